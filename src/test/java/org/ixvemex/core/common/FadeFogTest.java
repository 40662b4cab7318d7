/*
 * Tests the fade and fog helpers by drawing on one 64x64 sketch and reading the centre pixel back.
 * Each test runs as a single job on the sketch's GL thread. Time moves only when the test sets
 * timer.elapsed by hand, so each reading falls at an exact point of a transition. Fade checks
 * start from a red clear so that the cover colour, blue, shows how far the fade has got.
 */
package org.ixvemex.core.common;

import static org.junit.Assert.*;

import javax.media.opengl.GL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FadeFogTest
{
    /**
     * One sketch serves every test in the class. It is opened before the first test and closed
     * after the last.
     */
    static Sketch sketch;
    
    @BeforeClass
    public static void open()
    {
        sketch = GLTest.open(new Sketch(), 64, 64, null);
    }
    
    @AfterClass
    public static void close()
    {
        GLTest.close(sketch);
    }
    
    /**
     * Clears to red, runs the fade at the given time and reads the centre.
     */
    static int[] fade(GL gl, FadeManager fade, Timer timer, int elapsed)
    {
        // Elapsed is set directly, so the fade is read at this exact moment and not at wall-clock
        // time.
        timer.elapsed = elapsed;
        // Blend is switched off before each run, so a later glIsEnabled check shows whether run
        // itself turned it on.
        gl.glDisable(GL.GL_BLEND);
        gl.glClearColor(1, 0, 0, 1);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        fade.run(gl, timer);
        return GLTest.rgb(gl, 32, 32);
    }
    
    @Test
    public void fadeInUncoversThenStopsAndFadeOutStaysCovering()
    {
        GLTest.onGL(sketch, gl ->
        {
            FadeManager fade = new FadeManager();
            Timer timer = new Timer();
            // At time 0 a fade-in still covers the whole frame with blue, so none of the red clear
            // shows.
            fade.begin(new Color3f(0, 0, 1), FadeManager.FADE_IN, 1000, timer);
            assertArrayEquals(new int[] { 0, 0, 255 }, fade(gl, fade, timer, 0));
            // Halfway through, the blue cover is half transparent over red, giving about 128 in
            // both the red and blue channels. The tolerance of 2 allows for rounding.
            int[] half = fade(gl, fade, timer, 500);
            assertEquals(128, half[0], 2);
            assertEquals(128, half[2], 2);
            assertFalse(fade.done());
            assertArrayEquals(new int[] { 255, 0, 0 }, fade(gl, fade, timer, 1000));
            assertTrue(fade.done());
            // Finished: it no longer draws, so the blend it turns on stays off.
            fade(gl, fade, timer, 1100);
            assertFalse(gl.glIsEnabled(GL.GL_BLEND));
            
            // Elapsed is reset before begin, so the fade-out counts its 1000 ms from 0.
            timer.elapsed = 0;
            fade.begin(new Color3f(0, 0, 1), FadeManager.FADE_OUT, 1000, timer);
            assertArrayEquals(new int[] { 255, 0, 0 }, fade(gl, fade, timer, 0));
            assertFalse(fade.done());
            assertArrayEquals(new int[] { 0, 0, 255 }, fade(gl, fade, timer, 1000));
            assertTrue(fade.done());
            // Long after it ends, a fade-out keeps drawing the full cover, while a finished
            // fade-in stops drawing.
            assertArrayEquals(new int[] { 0, 0, 255 }, fade(gl, fade, timer, 5000));
            return null;
        });
    }
    
    /**
     * Reads the GL_FOG_DENSITY currently set; run sets it from the active preset or the blend.
     */
    static float density(GL gl)
    {
        float[] d = new float[1];
        gl.glGetFloatv(GL.GL_FOG_DENSITY, d, 0);
        return d[0];
    }
    
    @Test
    public void fogClearsWithItsPresetAndBlendsToTheTarget()
    {
        GLTest.onGL(sketch, gl ->
        {
            FogManager fog = new FogManager(GL.GL_EXP, GL.GL_NICEST, 2);
            // Preset 0 has density 0. With it active, run only clears to green and leaves GL_FOG
            // disabled, as the next checks show.
            fog.add(new Color3f(0, 1, 0), 0);
            fog.add(new Color3f(0, 0, 1), 0.5f);
            Timer timer = new Timer();
            
            fog.run(gl, timer);
            assertArrayEquals(new int[] { 0, 255, 0 }, GLTest.rgb(gl, 32, 32));
            assertFalse(gl.glIsEnabled(GL.GL_FOG));
            
            fog.set(1);
            fog.run(gl, timer);
            assertArrayEquals(new int[] { 0, 0, 255 }, GLTest.rgb(gl, 32, 32));
            assertTrue(gl.glIsEnabled(GL.GL_FOG));
            assertEquals(0.5f, density(gl), 1e-6f);
            
            // Halfway from preset 0 to preset 1, the colour and density are both mixed evenly.
            // Green and blue come out near 128, and the density is (0 + 0.5) / 2 = 0.25.
            fog.beginInterpolation(0, 1, 1000, timer);
            timer.elapsed = 500;
            fog.run(gl, timer);
            int[] half = GLTest.rgb(gl, 32, 32);
            assertEquals(128, half[1], 2);
            assertEquals(128, half[2], 2);
            assertEquals(0.25f, density(gl), 1e-6f);
            
            timer.elapsed = 1000;
            fog.run(gl, timer);
            // Ended on the target: the next runs take preset 1 without blending.
            fog.set(1);
            timer.elapsed = 1100;
            fog.run(gl, timer);
            assertArrayEquals(new int[] { 0, 0, 255 }, GLTest.rgb(gl, 32, 32));
            assertEquals(0.5f, density(gl), 1e-6f);
            
            // exit disables fog again, so later drawing is not fogged.
            fog.exit(gl);
            assertFalse(gl.glIsEnabled(GL.GL_FOG));
            return null;
        });
    }
}
