/*
 * Wraps one uploaded OpenGL texture with its size and texture-coordinate extent, and draws it as a
 * screen quad in immediate mode. begin and end bracket drawing: the outermost begin enables the
 * texture target and the depth, alpha-test or alpha-to-coverage state, and the matching end
 * disables them when the nesting depth returns to zero. draw calls both around its quad, so it
 * works inside or outside an outer begin/end pair.
 */
package org.ixvemex.core.texture;

import javax.media.opengl.GL;

public class Texture
{
  public final static int TYPE_RGB = 0x0001;
  public final static int TYPE_RGB_ALPHA = 0x0002;
  public final static int TYPE_GRAY = 0x0004;
  public final static int TYPE_GRAY_ALPHA = 0x0008;
  public final static int TYPE_TRANSLUCENT = 0x0010;

  public final static int DEPTHPOLICY_NONE = 0x0001;
  public final static int DEPTHPOLICY_MASK = 0x0002;
  public final static int DEPTHPOLICY_ALPHATEST = 0x0004;
  public final static int DEPTHPOLICY_ALPHACOVERAGE = 0x0008;

  public int glName;

  public int target;
  public int type;
  public float sourceW;
  public float sourceH;
  /**
   * Texture coordinate of the right edge: 1 for a full texture, a fraction for a power-of-two
   * padded one, or the pixel width for a rectangle target.
   */
  public float coordsW;
  public float coordsH;

  /* nesting depth of begin() / end() calls */
  private int began;
  /**
   * Compared by equality, not as bit flags; NONE turns depth writes off, so the texture draws
   * without writing to the depth buffer.
   */
  private int depthPolicy = DEPTHPOLICY_NONE;

  private float alphaTestThreshold = 0.5f;

  public Texture(int target, int glName, int type, float sourceW, float sourceH,
      float coordsW, float coordsH)
  {
    this.target = target;
    this.glName = glName;
    this.type = type;
    this.sourceW = sourceW;
    this.sourceH = sourceH;
    this.coordsW = coordsW;
    this.coordsH = coordsH;
  }

  public void setDepthSortingMode(int depthPolicy) {
    this.depthPolicy = depthPolicy;
  }

  public void setAlphaTestThreshold(float alphaTestThreshold) {
    this.alphaTestThreshold = alphaTestThreshold;
  }

  public void begin(GL gl) {
    if(0 == began) {
      gl.glEnable(target);
      gl.glBindTexture(target, glName);

      if(DEPTHPOLICY_NONE != depthPolicy) {
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(true);

        if(DEPTHPOLICY_ALPHATEST == depthPolicy) {
          gl.glEnable(GL.GL_ALPHA_TEST);
          // Fragments pass only when their alpha is strictly greater than the threshold, which is
          // 0.5 by default.
          gl.glAlphaFunc(GL.GL_GREATER, alphaTestThreshold);
        }
        else if(DEPTHPOLICY_ALPHACOVERAGE == depthPolicy) {
          gl.glEnable(GL.GL_SAMPLE_ALPHA_TO_COVERAGE);
        }
      }
      else {
        gl.glDepthMask(false);
      }
    }

    began++;
  }

  public void end(GL gl) {
    began--;

    if(0 == began) {
      gl.glDisable(target);

      if(DEPTHPOLICY_ALPHATEST == depthPolicy) {
        gl.glDisable(GL.GL_ALPHA_TEST);
      }
      else if(DEPTHPOLICY_ALPHACOVERAGE == depthPolicy) {
        gl.glDisable(GL.GL_SAMPLE_ALPHA_TO_COVERAGE);
      }
    }
  }

  public void draw(GL gl) {
    draw(gl, 0.0f, 0.0f, 1.0f);
  }

  public void draw(GL gl, float x, float y) {
    draw(gl, x, y, 1.0f);
  }

  public void draw(GL gl, float x, float y, float factor) {
    // Far corner of the quad; a 100x60 source at x=10, y=0 with factor 2 ends at u=210, v=120.
    float u = x + sourceW * factor;
    float v = y + sourceH * factor;

    begin(gl); {
      gl.glBegin(GL.GL_QUADS); {
        gl.glTexCoord2f(0, 0);
        gl.glVertex2f(x, y);

        gl.glTexCoord2f(coordsW, 0);
        gl.glVertex2f(u, y);

        gl.glTexCoord2f(coordsW, coordsH);
        gl.glVertex2f(u, v);

        gl.glTexCoord2f(0, coordsH);
        gl.glVertex2f(x, v);
      }
      gl.glEnd();
    }
    end(gl);
  }
}
