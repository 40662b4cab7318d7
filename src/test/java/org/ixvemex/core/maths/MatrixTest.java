/*
 * Checks Matrix, a 4×4 transform whose 16 floats sit in data, against hand-worked points. Calls
 * post-multiply, so the last transform called acts on a point first. The tests cover how rotateZ
 * and rotateZYX relate to axis rotations, how the bottom-right element divides results, and that
 * apply, getApplication and the GL-based getGLApplication give one product. The point helper
 * transforms one point into a fresh array. The last test opens its own Sketch for a GL context and
 * closes it in finally.
 */
package org.ixvemex.core.maths;

import static org.junit.Assert.*;

import javax.media.opengl.GL;

import org.ixvemex.core.common.GLTest;
import org.ixvemex.core.common.Sketch;
import org.junit.Test;

public class MatrixTest
{
    static final float HALF_PI = (float)Math.PI / 2;
    
    static float[] point(Matrix m, float x, float y, float z)
    {
        float[] res = new float[3];
        m.transform(x, y, z, res, 0);
        return res;
    }
    
    @Test
    public void translateThenRotateMovesPointsAndRectangles()
    {
        // Post-multiplied: the rotation acts on the point first, then the translation.
        Matrix m = new Matrix();
        m.translate(1, 2, 3);
        m.rotateZ(HALF_PI);
        // The quarter turn takes (1, 0, 0) to (0, 1, 0), and the translation then adds (1, 2, 3),
        // giving (1, 3, 3).
        assertArrayEquals(new float[] { 1, 3, 3 }, point(m, 1, 0, 0), 1e-6f);
        Vec3f v = new Vec3f();
        m.transform(0, 1, 0, v);
        // (0, 1, 0) turns to (-1, 0, 0) and then moves to (0, 2, 3).
        assertArrayEquals(new float[] { 0, 2, 3 }, new float[] { v.x, v.y, v.z }, 1e-6f);
        assertArrayEquals(new float[] { 1, 2, 3 }, new float[] { m.origin().x, m.origin().y, m.origin().z }, 0);
        
        // Corners in the order (x1,y2), (x1,y1), (x2,y1), (x2,y2).
        Matrix t = new Matrix();
        t.translate(10, 20, 0);
        float[] corners = new float[13];
        // The rectangle (0, 0)–(2, 3) writes four x, y, z corners from index 1: (10, 23, 0), (10,
        // 20, 0), (12, 20, 0), (12, 23, 0). Indices 0 and 12 are left untouched.
        t.transform(0, 0, 2, 3, corners, 1);
        assertArrayEquals(new float[] { 0, 10, 23, 0, 10, 20, 0, 12, 20, 0, 12, 23, 0 }, corners, 0);
        
        // A bottom row gives w, which divides.
        t.data[15] = 2;
        // The translated point (10, 20, 0) divided by w = 2 gives (5, 10, 0).
        assertArrayEquals(new float[] { 5, 10, 0 }, point(t, 0, 0, 0), 0);
        t.data[15] = 0;
        // With w set to zero, the result is left undivided rather than divided by zero.
        assertArrayEquals(new float[] { 10, 20, 0 }, point(t, 0, 0, 0), 0);
    }
    
    @Test
    public void rotationsAgreeWithHandWorkedValues()
    {
        Matrix x = new Matrix();
        x.rotate(HALF_PI, 1, 0, 0);
        // A quarter turn about x takes y to z.
        assertArrayEquals(new float[] { 0, 0, 1 }, point(x, 0, 1, 0), 1e-6f);
        
        Matrix z = new Matrix(), zAxis = new Matrix();
        z.rotateZ(0.3f);
        zAxis.rotate(0.3f, 0, 0, 1);
        assertArrayEquals(zAxis.data, z.data, 1e-6f);
        
        Matrix y = new Matrix();
        y.rotateZYX(0, HALF_PI, 0);
        // The middle argument is the y angle; a quarter turn about y takes x to -z.
        assertArrayEquals(new float[] { 0, 0, -1 }, point(y, 1, 0, 0), 1e-6f);
        
        // Rz * Ry * Rx: x turns first.
        Matrix zyx = new Matrix(), composed = new Matrix();
        zyx.translate(1, 2, 3);
        composed.translate(1, 2, 3);
        // The arguments are the x, y and z angles in that order, but z is applied outermost, as
        // the three rotate calls below show.
        zyx.rotateZYX(0.2f, -0.5f, 1.1f);
        composed.rotate(1.1f, 0, 0, 1);
        composed.rotate(-0.5f, 0, 1, 0);
        composed.rotate(0.2f, 1, 0, 0);
        assertArrayEquals(composed.data, zyx.data, 1e-6f);
        
        Matrix n = new Matrix();
        n.translate(4, 5, 6);
        n.apply(x);
        // normal() gives the transformed z axis, which the quarter turn about x sends to -y.
        assertArrayEquals(new float[] { 0, -1, 0 }, new float[] { n.normal().x, n.normal().y, n.normal().z }, 1e-6f);
        n.clearRotation();
        assertArrayEquals(new float[] { 4, 5, 6 }, point(n, 0, 0, 0), 1e-6f);
        // clearRotation keeps the translation, so (1, 0, 0) merely shifts to (5, 5, 6).
        assertArrayEquals(new float[] { 5, 5, 6 }, point(n, 1, 0, 0), 1e-6f);
        n.clearTranslation();
        // Clearing both rotation and translation leaves the identity.
        assertArrayEquals(new Matrix().data, n.data, 0);
    }
    
    @Test
    public void applyMultipliesOnTheRightAndMatchesGL()
    {
        Matrix a = new Matrix(), b = new Matrix();
        a.rotate(0.7f, 0, 1, 0);
        b.translate(1, 2, 3);
        b.rotateZ(0.4f);
        Matrix ab = new Matrix(a);
        ab.apply(b);
        // ab applies b first and then a, so it equals a applied to b's result.
        assertArrayEquals(point(a, point(b, 1, 1, 1)[0], point(b, 1, 1, 1)[1], point(b, 1, 1, 1)[2]), point(ab, 1, 1, 1), 1e-5f);
        // getApplication treats the given array as the left factor, giving a × b in doubles.
        double[] application = b.getApplication(a.data);
        
        for (int i = 0; i < 16; i++)
        {
            assertEquals(ab.data[i], application[i], 1e-6);
        }
        
        Sketch s = GLTest.open(new Sketch(), 64, 64, null);
        
        try
        {
            GLTest.onGL(s, gl ->
            {
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glLoadIdentity();
                // applyToGL multiplies onto GL's modelview, here the identity, and new Matrix(gl)
                // reads the current matrix back.
                a.applyToGL(gl);
                assertArrayEquals(a.data, new Matrix(gl).data, 1e-6f);
                // GL's current modelview, a, is the left factor here, so the result must again be
                // a × b.
                double[] byGL = b.getGLApplication(gl);
                
                for (int i = 0; i < 16; i++)
                {
                    assertEquals(ab.data[i], byGL[i], 1e-5);
                }
                
                // The stack is left as it was.
                assertArrayEquals(a.data, new Matrix(gl).data, 1e-6f);
                return null;
            });
        }
        finally
        {
            GLTest.close(s);
        }
    }
}
