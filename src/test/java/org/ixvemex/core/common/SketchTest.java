/*
 * Opens real sketches through GLTest and checks how a SketchConfig shapes the result. The config
 * sets the window, full-screen mode, the viewport inside margins and the frame rate. The tests
 * also check the timer, requests that run after a frame, and a FrameGrabber that serves as both
 * clock and capture. Pixel and timer reads run as GL-thread jobs, so they see a finished frame.
 * Each test closes its sketch in finally, so a failed assertion does not leave a window or
 * animator running.
 */
package org.ixvemex.core.common;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.opengl.GL;

import com.sun.opengl.util.FPSAnimator;

import org.ixvemex.core.grabbing.FrameGrabber;
import org.junit.Test;

public class SketchTest
{
    /**
     * Clears the whole frame to red, so that what clearMargins paints shows.
     */
    static class RedSketch extends Sketch
    {
        /**
         * Set to timer.ticksGlobal on each display call, so a request can compare the tick its
         * frame was drawn at with the current tick. Volatile, so a read on another thread sees the
         * latest write.
         */
        volatile int drawnAt;
        
        public void display(GL gl)
        {
            gl.glClearColor(1, 0, 0, 1);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT);
            drawnAt = timer.ticksGlobal;
        }
    }
    
    @Test
    public void windowFollowsCanvasSizeThenRatioThenScreen() throws Exception
    {
        Sketch s = GLTest.open(new Sketch(), 320, 240, null);
        
        try
        {
            assertEquals(new Dimension(320, 240), s.canvas.getSize());
            // The largest window bounds minus the frame's insets give the largest canvas the
            // window can hold.
            Rectangle ur = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            Insets insets = s.frame.getInsets();
            int w = ur.width - insets.left - insets.right, h = ur.height - insets.top - insets.bottom;
            
            // canvasRatio wins over canvasSize: the largest 2:1 area in the usable screen, centred.
            SketchConfig config = new SketchConfig();
            config.canvasSize = new Dimension(320, 240);
            config.canvasRatio = new Dimension(2, 1);
            s.update(config, "ratio");
            // The 2:1 fit is limited by the tighter side. For example, usable 1900x1000: 1900 >
            // 2000 is false, so width limits and the fit is 1900x950. Usable 2400x1000 would give
            // 2000x1000.
            Dimension fit = (w > 2 * h) ? new Dimension(2 * h, h) : new Dimension(w, w / 2);
            int fw = fit.width + insets.left + insets.right, fh = fit.height + insets.top + insets.bottom;
            // The frame is the fitted canvas plus the insets, centred by halving the leftover
            // space on each axis.
            assertEquals(new Rectangle(ur.x + (ur.width - fw) / 2, ur.y + (ur.height - fh) / 2, fw, fh), s.frame.getBounds());
            assertEquals("ratio", s.frame.getTitle());
            
            // With neither a size nor a ratio, the frame fills the largest window bounds. A null
            // title keeps the one set before.
            s.update(new SketchConfig(), null);
            assertEquals(ur, s.frame.getBounds());
            assertEquals("ratio", s.frame.getTitle());
        }
        finally
        {
            GLTest.close(s);
        }
    }
    
    @Test
    public void fullScreenCoversTheScreenAndAFixedRateIsKept() throws Exception
    {
        SketchConfig config = new SketchConfig();
        config.fullScreen = true;
        config.targetFPS = 20;
        Sketch s = GLTest.open(new Sketch(), config, null);
        
        try
        {
            // In full screen the frame is undecorated and becomes the screen's full-screen window,
            // and the canvas takes the whole display size.
            assertTrue(s.frame.isUndecorated());
            assertSame(s.frame, s.screen.getFullScreenWindow());
            assertEquals(s.screen.getDefaultConfiguration().getBounds().getSize(), s.canvas.getSize());
            assertTrue(s.animator instanceof FPSAnimator);
            int ticks = s.timer.ticksGlobal;
            // A target of 20 frames per second gives about 10 frames in 500 ms. The 3 to 12 range
            // allows for start-up and scheduling delays.
            Thread.sleep(500);
            int frames = s.timer.ticksGlobal - ticks;
            assertTrue(frames + " frames in 500 ms", frames >= 3 && frames <= 12);
        }
        finally
        {
            // Leaving full-screen mode before disposing restores the display even when an
            // assertion above failed.
            s.screen.setFullScreenWindow(null);
            GLTest.close(s);
        }
    }
    
    @Test
    public void viewportRatioFitsInsideMarginsAndMarginsTakeScreenColor() throws Exception
    {
        SketchConfig config = new SketchConfig();
        config.canvasSize = new Dimension(400, 200);
        config.viewportRatio = new Dimension(1, 1);
        config.margin_w = 10;
        config.margin_h = 20;
        config.viewportShift_x = 1;
        config.screenColor = new Color3f(0, 1, 0);
        RedSketch s = GLTest.open(new RedSketch(), config, null);
        
        try
        {
            // 380x160 left inside the margins gives 160x160, pushed right by the shift.
            assertEquals(new Rectangle(240, 20, 160, 160), s.viewport);
            GLTest.onGL(s, gl ->
            {
                // The points at x 300 and 395 lie inside the viewport and show the sketch's red.
                // The point at x 100 lies left of it, and the points at y 10 and 190 lie in the
                // 20-pixel margins; these show the green screen colour.
                assertArrayEquals(new int[] { 255, 0, 0 }, GLTest.rgb(gl, 300, 100));
                assertArrayEquals(new int[] { 255, 0, 0 }, GLTest.rgb(gl, 395, 100));
                assertArrayEquals(new int[] { 0, 255, 0 }, GLTest.rgb(gl, 100, 100));
                assertArrayEquals(new int[] { 0, 255, 0 }, GLTest.rgb(gl, 300, 10));
                assertArrayEquals(new int[] { 0, 255, 0 }, GLTest.rgb(gl, 300, 190));
                return null;
            });
        }
        finally
        {
            GLTest.close(s);
        }
        
        // Without a viewport ratio the margins alone are cleared.
        config.viewportRatio = null;
        s = GLTest.open(new RedSketch(), config, null);
        
        try
        {
            // 380x160 is the 400x200 canvas less a 10-pixel margin at each side and 20 pixels at
            // the top and bottom. With no ratio, the viewport is exactly the area inside the
            // margins.
            assertEquals(new Rectangle(10, 20, 380, 160), s.viewport);
            GLTest.onGL(s, gl ->
            {
                assertArrayEquals(new int[] { 255, 0, 0 }, GLTest.rgb(gl, 200, 100));
                assertArrayEquals(new int[] { 0, 255, 0 }, GLTest.rgb(gl, 5, 100));
                assertArrayEquals(new int[] { 0, 255, 0 }, GLTest.rgb(gl, 395, 100));
                assertArrayEquals(new int[] { 0, 255, 0 }, GLTest.rgb(gl, 200, 190));
                return null;
            });
        }
        finally
        {
            GLTest.close(s);
        }
    }
    
    @Test
    public void timerAdvancesAndRequestsRunOnceAfterAFrame() throws Exception
    {
        RedSketch s = GLTest.open(new RedSketch(), 320, 240, null);
        
        try
        {
            // A first snapshot of the global tick, the tick count and elapsed time, taken on the
            // GL thread after a frame.
            int[] first = GLTest.onGL(s, gl -> new int[] { s.timer.ticksGlobal, s.timer.ticks, s.timer.elapsed });
            Thread.sleep(100);
            AtomicInteger runs = new AtomicInteger();
            int[] seen = new int[3];
            // The request records the tick at which its frame was drawn and the tick when it runs.
            // If the two are equal, it ran right after that frame and before the next display.
            s.addRequest(() ->
            {
                seen[0] = s.drawnAt;
                seen[1] = s.timer.ticksGlobal;
                runs.incrementAndGet();
                // One added from inside a request runs after the next frame.
                s.addRequest(() -> { seen[2] = s.timer.ticksGlobal; runs.incrementAndGet(); });
            });
            
            // Waits for both requests, up to about ten seconds, instead of a fixed sleep.
            for (int i = 0; i < 1000 && runs.get() < 2; i++)
            {
                Thread.sleep(10);
            }
            
            // dt is read on the GL thread. Per the grabber test it is in seconds, so one frame of
            // a running animation stays under 0.5.
            float dt = GLTest.onGL(s, gl -> s.timer.dt);
            assertTrue(s.timer.ticksGlobal > first[0]);
            assertTrue(s.timer.ticks > first[1]);
            assertTrue(s.timer.elapsed >= first[2] + 100);
            assertTrue(dt >= 0 && dt < 0.5f);
            assertEquals(seen[1], seen[0]);
            // The nested request ran one tick after its parent, so a request added during a
            // request waits exactly one frame.
            assertEquals(seen[1] + 1, seen[2]);
            
            // ticks set to 0 restarts elapsed from the next frame.
            GLTest.onGL(s, gl -> s.timer.ticks = 0);
            assertTrue(GLTest.onGL(s, gl -> s.timer.elapsed) < 100);
            // Exactly two runs: each request ran once and was not repeated on later frames.
            assertEquals(2, runs.get());
        }
        finally
        {
            GLTest.close(s);
        }
    }
    
    /**
     * Records every call in order and acts as the sketch's clock. Vector and the synchronized
     * clock keep both consistent across the threads that call them.
     */
    static class Grabber implements FrameGrabber
    {
        List<String> calls = new Vector<String>();
        long time = 1000;
        
        public synchronized long getTimeMillis()
        {
            // Each read returns a time 40 ms after the last, starting at 1040. The frame times
            // therefore depend only on how many reads have been made.
            return time += 40;
        }
        
        public void begin()
        {
            calls.add("begin");
        }
        
        public void grab()
        {
            calls.add("grab");
        }
        
        public void end()
        {
            calls.add("end");
        }
        
        public void dispose()
        {
            calls.add("dispose");
        }
        
        public void resize(int x, int y, int w, int h)
        {
            calls.add("resize " + x + " " + y + " " + w + " " + h);
        }
        
        public void keyPressed(KeyEvent ke)
        {
            calls.add("pressed " + ke.getKeyChar());
        }
        
        public void keyReleased(KeyEvent ke)
        {
            calls.add("released " + ke.getKeyChar());
        }
    }
    
    @Test
    public void grabberIsTheClockAndSeesEveryFrame() throws Exception
    {
        Grabber grabber = new Grabber();
        Sketch s = GLTest.open(new Sketch(), 320, 240, grabber);
        
        try
        {
            List<String> calls = grabber.calls;
            // Read after a frame, on the GL thread: one grab for each frame so far.
            float[] seen = GLTest.onGL(s, gl -> new float[] { s.timer.ticksGlobal, calls.stream().filter(c -> c.equals("grab")).count(), s.timer.dt, s.timer.elapsed });
            // Setup gives the grabber the 320x240 viewport, from the lower left, before its single
            // begin.
            assertEquals("resize 0 0 320 240", calls.get(0));
            assertEquals("begin", calls.get(1));
            assertEquals(1, calls.stream().filter(c -> c.equals("begin")).count());
            assertEquals(seen[0], seen[1], 0);
            // One call of the grabber's clock a frame, 40 ms apart.
            assertEquals(0.04f, seen[2], 1e-6f);
            // Elapsed is a whole multiple of 40, so all the sketch's time came from the grabber's
            // clock.
            assertEquals(0, seen[3] % 40, 0);
            
            // Keys dispatched on the canvas reach the grabber through the sketch's own key
            // handlers.
            s.canvas.dispatchEvent(new KeyEvent(s.canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_G, 'g'));
            s.canvas.dispatchEvent(new KeyEvent(s.canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_G, 'g'));
            assertTrue(calls.contains("pressed g"));
            assertTrue(calls.contains("released g"));
        }
        finally
        {
            GLTest.close(s);
        }
    }
}
