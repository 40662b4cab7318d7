/*
 * Tests View: camera presets stored with add and replace, the projection and modelview that
 * reshape and run load, timed interpolation between presets, and arcball drags that turn or zoom.
 * It also tests the UI lock shared between views and the Enter key that prints the pose. Mouse and
 * key events are built by hand on a lone Canvas and passed straight to the view's handlers, so
 * only the matrix test needs a window.
 */
package org.ixvemex.core.common;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.media.opengl.GL;

import org.ixvemex.core.maths.Matrix;
import org.ixvemex.core.maths.Quat;
import org.junit.Test;

public class ViewTest
{
    /**
     * Cos and sin of 45 degrees, so (S45, 0, 0, S45) is a 90-degree turn about z.
     */
    static final float S45 = (float)Math.sqrt(0.5);
    static final Canvas source = new Canvas();
    
    static MouseEvent mouse(int id, int button, int x, int y)
    {
        return new MouseEvent(source, id, 0, 0, x, y, 1, false, button);
    }
    
    /**
     * Press, one drag step and release at the end point: one whole gesture, which also releases
     * any lock the press took.
     */
    static void drag(View view, int button, int x0, int y0, int x1, int y1)
    {
        view.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, button, x0, y0));
        view.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, button, x1, y1));
        view.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, button, x1, y1));
    }
    
    static void assertQuat(float w, float x, float y, float z, Quat q)
    {
        // The four components are compared one by one, so sign matters: q and -q describe the same
        // rotation but do not match here.
        assertArrayEquals(new float[] { w, x, y, z }, new float[] { q.w, q.x, q.y, q.z }, 1e-4f);
    }
    
    /**
     * A view on a 400x400 area whose arcball has radius 200 about (200, 200).
     */
    static View view()
    {
        View view = new View(60, 1, 100, 2);
        view.add(1, 0, 0, 0, 10, 0, 0, 0);
        view.set(0);
        view.arcball.resize(200, 200, 200);
        return view;
    }
    
    @Test
    public void setReshapeAndRunPlaceTheCamera() throws Exception
    {
        View view = new View(60, 1, 100, 2);
        view.add(1, 0, 0, 0, 10, 0, 0, 0);
        view.add(S45, 0, 0, S45, 5, 1, 2, 3);
        // replace overwrites preset 0's pose, and set(1) then loads preset 1's rotation and
        // distance into the arcball.
        view.replace(0, 1, 0, 0, 0, 20, 0, 0, 0);
        view.set(1);
        assertQuat(S45, 0, 0, S45, view.arcball.q_now);
        assertEquals(5, view.arcball.distance, 0);
        
        Sketch s = GLTest.open(new Sketch(), 320, 240, null);
        
        try
        {
            float[][] m = GLTest.onGL(s, gl ->
            {
                view.reshape(gl, 400, 200);
                float[] projection = new float[16], modelview = new float[16];
                gl.glGetFloatv(GL.GL_PROJECTION_MATRIX, projection, 0);
                view.run(gl, s.timer);
                gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, modelview, 0);
                return new float[][] { projection, modelview };
            });
            // A 60-degree field gives f = 1/tan(30°) ≈ 1.732 on the y scale. The 400x200 aspect of
            // 2 halves it on x.
            float f = (float)(1 / Math.tan(Math.toRadians(30)));
            assertEquals(f, m[0][5], 1e-4f);
            assertEquals(f / 2, m[0][0], 1e-4f);
            // reshape also sizes the arcball; for this 400x200 area its radius is 100.
            assertEquals(100, view.arcball.radius, 0);
            
            // Distance, then the rotation, then y flipped, then the centre.
            Matrix expected = new Matrix();
            expected.translate(0, 0, -5);
            expected.apply(new Matrix(Quat.exportMatrix(view.arcball.q_now), true));
            expected.apply(1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
            expected.translate(1, 2, 3);
            assertArrayEquals(expected.data, m[1], 1e-5f);
        }
        finally
        {
            GLTest.close(s);
        }
    }
    
    @Test
    public void interpolationTakesTheShorterArcAndEndsOnTheTarget()
    {
        View view = new View(60, 1, 100, 3);
        view.add(1, 0, 0, 0, 10, 0, 0, 0);
        // 90 degrees about z, given with the negative sign: the shorter arc is still 90 degrees.
        view.add(-S45, 0, 0, -S45, 20, 4, 0, 0);
        Timer timer = new Timer();
        
        view.beginInterpolation(0, 1, 1000, timer);
        timer.elapsed = 500;
        view.runInterpolation(timer);
        // Half the time of a 90-degree turn is 45 degrees. A quaternion holds half the angle,
        // which is π/8.
        float c = (float)Math.cos(Math.PI / 8), s = (float)Math.sin(Math.PI / 8);
        assertQuat(c, 0, 0, s, view.arcball.q_now);
        // Distance and centre move linearly: 10 to 20 gives 15 at half time, and x from 0 to 4
        // gives 2.
        assertEquals(15, view.arcball.distance, 1e-4f);
        assertEquals(2, view.center.x, 1e-4f);
        
        // Past the end the view is clamped to the target instead of running beyond it.
        timer.elapsed = 1200;
        view.runInterpolation(timer);
        assertQuat(S45, 0, 0, S45, view.arcball.q_now);
        assertEquals(20, view.arcball.distance, 0);
        // Ended: the next drag starts from the target, and time no longer moves the view.
        assertQuat(S45, 0, 0, S45, view.arcball.q_down);
        view.arcball.distance = 7;
        timer.elapsed = 1500;
        view.runInterpolation(timer);
        assertEquals(7, view.arcball.distance, 0);
        
        // With ease, a quarter of the time covers ease(0.25) = 0.15625 of the arc.
        timer.elapsed = 0;
        view.beginInterpolation(0, 1, 1000, true, timer);
        timer.elapsed = 250;
        view.runInterpolation(timer);
        // 0.15625 of the 90-degree arc, halved for the quaternion: 0.15625 × π/4.
        double half = 0.15625 * Math.PI / 4;
        assertQuat((float)Math.cos(half), 0, 0, (float)Math.sin(half), view.arcball.q_now);
    }
    
    @Test
    public void dragsTurnOrZoomWithinTheAxisAndTheLock()
    {
        // Half a radius to the right turns the sphere point (0,0,1) to (0.5,0,0.866): 60 degrees
        // about y.
        View view = view();
        drag(view, MouseEvent.BUTTON1, 200, 200, 300, 200);
        // A 60-degree turn about y has half angle 30 degrees: w = cos 30° ≈ 0.866 and y = sin 30°
        // = 0.5.
        assertQuat(0.8660254f, 0, 0.5f, 0, view.arcball.q_now);
        
        // Another button moves the camera: 20 px up at zoom factor 0.5 adds 5.
        view.setZoomFactor(0.5f);
        drag(view, MouseEvent.BUTTON3, 200, 100, 200, 80);
        assertEquals(20, view.arcball.distance, 1e-5f);
        assertQuat(0.8660254f, 0, 0.5f, 0, view.arcball.q_now);
        
        // About x alone, a horizontal drag does nothing and a vertical one turns about x.
        view = view();
        view.arcball.axis = 0;
        drag(view, MouseEvent.BUTTON1, 200, 200, 300, 200);
        assertQuat(1, 0, 0, 0, view.arcball.q_now);
        drag(view, MouseEvent.BUTTON1, 200, 200, 200, 100);
        // 100 pixels up is again half the radius and turns 60 degrees. Screen y grows downward, so
        // the x component comes out negative.
        assertQuat(0.8660254f, -0.5f, 0, 0, view.arcball.q_now);
        
        // With interactive off, the zoom drag leaves the distance at 10.
        view.arcball.interactive = false;
        drag(view, MouseEvent.BUTTON3, 200, 100, 200, 0);
        assertEquals(10, view.arcball.distance, 0);
        
        // While one ball holds the shared lock, another stays still.
        UI ui = new UI();
        View a = view(), b = view();
        a.setUI(ui);
        b.setUI(ui);
        // a's press takes the shared lock and holds it until a's release, so b's drag meanwhile
        // changes nothing.
        a.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 200, 200));
        drag(b, MouseEvent.BUTTON1, 200, 200, 300, 200);
        assertQuat(1, 0, 0, 0, b.arcball.q_now);
        assertTrue(ui.isLocked());
        a.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 200, 200));
        drag(b, MouseEvent.BUTTON1, 200, 200, 300, 200);
        assertQuat(0.8660254f, 0, 0.5f, 0, b.arcball.q_now);
        assertFalse(ui.isLocked());
    }
    
    @Test
    public void enterPrintsThePoseAsAnAddCall()
    {
        View view = new View(60, 1, 100, 1);
        view.add(1, 0, 0, 0, 10, 1, 2, 3);
        view.set(0);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        
        try
        {
            view.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        }
        finally
        {
            System.setOut(out);
        }
        
        // The printed line is a ready-made add call: the quaternion w, x, y and z, then the
        // distance and the centre, in add's argument order.
        assertEquals("view.add(1.0f, 0.0f, 0.0f, 0.0f, 10.0f, 1.0f, 2.0f, 3.0f);", printed.toString().trim());
    }
}
