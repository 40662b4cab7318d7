package org.ixvemex.core.common;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

import org.ixvemex.core.grabbing.FrameGrabber;

/**
 * Opens sketches for the tests and runs jobs on their GL thread, through Sketch.addRequest, so a
 * job runs after a whole frame and reads what it left.
 */
public class GLTest
{
    public static <S extends Sketch> S open(S sketch, int w, int h, FrameGrabber grabber)
    {
        SketchConfig config = new SketchConfig();
        config.canvasSize = new Dimension(w, h);
        return open(sketch, config, grabber);
    }
    
    public static <S extends Sketch> S open(S sketch, SketchConfig config, FrameGrabber grabber)
    {
        sketch.setup(config, grabber, "test");
        onGL(sketch, gl -> null);
        return sketch;
    }
    
    public static <T> T onGL(Sketch sketch, Function<GL, T> job)
    {
        FutureTask<T> task = new FutureTask<T>(() -> job.apply(GLContext.getCurrent().getGL()));
        sketch.addRequest(task);
        
        try
        {
            return task.get(20, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public static void close(Sketch sketch)
    {
        sketch.animator.stop();
        sketch.frame.dispose();
    }
    
    /**
     * The colour at (x, y), from the lower left, as 0..255 r, g, b.
     */
    public static int[] rgb(GL gl, int x, int y)
    {
        ByteBuffer b = ByteBuffer.allocateDirect(4);
        gl.glReadPixels(x, y, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, b);
        return new int[] { b.get(0) & 255, b.get(1) & 255, b.get(2) & 255 };
    }
}
