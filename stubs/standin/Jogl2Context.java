/*
 * STAND-IN, not part of the project (see Jogl2DrawableFactory): a JOGL 1 context over a JOGL 2
 * offscreen GL2 drawable kept at the canvas's size. It is also made current for JOGL 1, so that
 * JOGL 1's GLU finds it.
 */
package standin;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;
import javax.media.opengl.GLException;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

public class Jogl2Context extends GLContext
{
    private final Jogl2Drawable drawable;
    private GLOffscreenAutoDrawable offscreen;
    private GL gl;
    private boolean synchronizedContext;
    int surfaceWidth, surfaceHeight;
    
    Jogl2Context(Jogl2Drawable drawable)
    {
        this.drawable = drawable;
    }
    
    public GLDrawable getGLDrawable()
    {
        return drawable;
    }
    
    GL2 gl2()
    {
        return (offscreen == null) ? null : offscreen.getGL().getGL2();
    }
    
    public int makeCurrent()
    {
        boolean created = offscreen == null;
        
        if (created)
        {
            GLProfile profile = GLProfile.get(GLProfile.GL2);
            GLCapabilities caps = new GLCapabilities(profile);
            caps.setOnscreen(false);
            caps.setDoubleBuffered(false);
            caps.setAlphaBits(drawable.capabilities.getAlphaBits());
            caps.setDepthBits(drawable.capabilities.getDepthBits());
            caps.setStencilBits(drawable.capabilities.getStencilBits());
            surfaceWidth = Math.max(1, drawable.getWidth());
            surfaceHeight = Math.max(1, drawable.getHeight());
            // Drawing goes to an offscreen surface sized from the canvas, at least 1×1, rather
            // than to the canvas's window as a JOGL 1 context would.
            offscreen = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, caps, null, surfaceWidth, surfaceHeight);
            // The JOGL 2 context is made on the first display.
            offscreen.display();
        }
        
        if (offscreen.getContext().makeCurrent() == com.jogamp.opengl.GLContext.CONTEXT_NOT_CURRENT)
        {
            throw new GLException("JOGL 2 could not make its offscreen context current");
        }
        
        if (gl == null)
        {
            gl = ForwardingGL.create(offscreen.getGL().getGL2());
        }
        
        setCurrent(this);
        return created ? CONTEXT_CURRENT_NEW : CONTEXT_CURRENT;
    }
    
    /**
     * Follows the canvas's size, while the context is current.
     */
    void resize()
    {
        int w = Math.max(1, drawable.getWidth()), h = Math.max(1, drawable.getHeight());
        
        if (offscreen != null && (w != surfaceWidth || h != surfaceHeight))
        {
            offscreen.setSurfaceSize(w, h);
            surfaceWidth = w;
            surfaceHeight = h;
            offscreen.getContext().makeCurrent();
        }
    }
    
    public void release()
    {
        setCurrent(null);
        offscreen.getContext().release();
    }
    
    public void copy(GLContext source, int mask)
    {
        // Always throws GLException, whatever the source and mask, while JOGL 1's GLContext copies
        // the selected state from the source context.
        throw new GLException("The stand-in copies no contexts");
    }
    
    public void destroy()
    {
        if (offscreen != null)
        {
            offscreen.destroy();
            offscreen = null;
        }
    }
    
    public boolean isSynchronized()
    {
        return synchronizedContext;
    }
    
    public void setSynchronized(boolean isSynchronized)
    {
        synchronizedContext = isSynchronized;
    }
    
    public GL getGL()
    {
        return gl;
    }
    
    public void setGL(GL gl)
    {
        this.gl = gl;
    }
}
