/*
 * STAND-IN, not part of the project: a replacement for the native layer of JOGL 1.1.1 (libjogl,
 * libjogl_awt, libgluegen-rt), which no registry reachable here serves. JOGL 1.1.1 takes it from
 * the system property opengl.factory.class.name=standin.Jogl2DrawableFactory; its drawables hand
 * the drawing to JOGL 2.6.0, which brings its own natives, over Mesa's software GL. A machine with
 * JOGL 1.1.1's own natives leaves the property off.
 */
package standin;

import java.awt.Component;

import javax.media.opengl.AbstractGraphicsConfiguration;
import javax.media.opengl.AbstractGraphicsDevice;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLCapabilitiesChooser;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLException;
import javax.media.opengl.GLPbuffer;

public class Jogl2DrawableFactory extends GLDrawableFactory
{
    /**
     * The canvas keeps AWT's default configuration.
     */
    public AbstractGraphicsConfiguration chooseGraphicsConfiguration(GLCapabilities capabilities, GLCapabilitiesChooser chooser, AbstractGraphicsDevice device)
    {
        return null;
    }
    
    public GLDrawable getGLDrawable(Object target, GLCapabilities capabilities, GLCapabilitiesChooser chooser)
    {
        return new Jogl2Drawable((Component)target, (capabilities != null) ? capabilities : new GLCapabilities());
    }
    
    public boolean canCreateGLPbuffer()
    {
        return false;
    }
    
    public GLPbuffer createGLPbuffer(GLCapabilities capabilities, GLCapabilitiesChooser chooser, int width, int height, GLContext shareWith)
    {
        throw new GLException("The stand-in makes no pbuffers");
    }
    
    public GLContext createExternalGLContext()
    {
        throw new GLException("The stand-in makes no external contexts");
    }
    
    public boolean canCreateExternalGLDrawable()
    {
        return false;
    }
    
    public GLDrawable createExternalGLDrawable()
    {
        throw new GLException("The stand-in makes no external drawables");
    }
}
