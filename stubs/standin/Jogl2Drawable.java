/*
 * STAND-IN, not part of the project (see Jogl2DrawableFactory): the drawable of one AWT canvas.
 * swapBuffers reads the frame that JOGL 2 drew off screen and paints it onto the canvas.
 */
package standin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;

import com.jogamp.opengl.GL2;

public class Jogl2Drawable implements GLDrawable
{
    final Component component;
    final GLCapabilities capabilities;
    Jogl2Context context;
    
    private BufferedImage image;
    private IntBuffer pixels;
    
    Jogl2Drawable(Component component, GLCapabilities capabilities)
    {
        this.component = component;
        this.capabilities = capabilities;
    }
    
    public GLContext createContext(GLContext shareWith)
    {
        context = new Jogl2Context(this);
        return context;
    }
    
    public void setRealized(boolean realized)
    {
    }
    
    /**
     * The canvas's own size counts, as for a native window.
     */
    public void setSize(int width, int height)
    {
    }
    
    public int getWidth()
    {
        return component.getWidth();
    }
    
    public int getHeight()
    {
        return component.getHeight();
    }
    
    public GLCapabilities getChosenGLCapabilities()
    {
        return capabilities;
    }
    
    /**
     * Runs while the context is current, after each frame: GL's rows go bottom up, the image's top
     * down. JOGL 1 keeps the context current between frames, so the surface follows the canvas's
     * size here, ready for the next frame.
     */
    public void swapBuffers()
    {
        GL2 gl = context.gl2();
        int w = context.surfaceWidth, h = context.surfaceHeight;
        Graphics g = component.getGraphics();
        
        if (gl == null || g == null)
        {
            context.resize();
            return;
        }
        
        if (image == null || image.getWidth() != w || image.getHeight() != h)
        {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            pixels = IntBuffer.allocate(w * h);
        }
        
        pixels.clear();
        // Packed as 0xAARRGGBB, the layout of TYPE_INT_RGB.
        gl.glReadPixels(0, 0, w, h, GL2.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        int[] data = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        
        for (int y = 0; y < h; y++)
        {
            System.arraycopy(pixels.array(), (h - 1 - y) * w, data, y * w, w);
        }
        
        g.drawImage(image, 0, 0, null);
        g.dispose();
        context.resize();
    }
}
