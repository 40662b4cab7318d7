/*
 * Keeps numbered camera poses (rotation quaternion, distance, centre) in parallel arrays and
 * applies one to an ArcBall and a centre point. set(index) loads a pose, beginInterpolation sets
 * up a timed blend between two poses, and run, once per frame, advances that blend and then builds
 * the modelview matrix through the arcball. reshape sets the perspective projection and passes the
 * window geometry to the arcball; mouse events go straight to the arcball, and Enter prints the
 * current pose.
 */
package org.ixvemex.core.common;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

import org.ixvemex.core.maths.Quat;
import org.ixvemex.core.maths.Vec3f;

public class View
{
    private GLU glu = new GLU();
    
    // GEOM ---------------------------------------------------------------------------------------------
    
    public float fovy;
    public float znear;
    public float zfar;
    
    public ArcBall arcball;
    
    /**
     * Highest index stored, -1 when empty, so the first add writes index 0.
     */
    private int size;
    /**
     * Entry i of q, distance, cx, cy and cz together form one pose; indices must stay below the
     * constructor's capacity or the array access throws.
     */
    public Quat[] q;
    public float[] distance;
    public float[] cx, cy, cz;
    
    /**
     * Stays at the start pose during and after a blend, since only set changes it.
     */
    public int current;
    public Vec3f center = new Vec3f();
    
    
    public View(float fovy, float znear, float zfar, int capacity)
    {
        this.fovy = fovy;
        this.znear = znear;
        this.zfar = zfar;
        q = new Quat[capacity];
        distance = new float[capacity];
        cx = new float[capacity];
        cy = new float[capacity];
        cz = new float[capacity];
        size = -1;
        current = 0;
        arcball = new ArcBall(0, 0, 0, 0, new Quat());
    }
    
    public void add(float qw, float qx, float qy, float qz, float distance, float cx, float cy, float cz)
    {
        replace(size + 1, qw, qx, qy, qz, distance, cx, cy, cz);
    }
    
    public void replace(int index, float qw, float qx, float qy, float qz, float distance, float cx, float cy, float cz)
    {
        // Writing past the end moves size to index, so e.g. replace(5, ...) followed by add(...)
        // writes index 6.
        if (index >= size)
        {
            size = index;
        }
        
        q[index] = new Quat(qw, qx, qy, qz);
        this.distance[index] = distance;
        this.cx[index] = cx;
        this.cy[index] = cy;
        this.cz[index] = cz;
    }
    
    // SET ---------------------------------------------------------------------------------------------
    
    public synchronized void set(int index)
    {
        current = index;
        
        // q_now and q_down take the stored rotation and q_drag is reset, the same arcball state
        // endInterpolation leaves.
        arcball.q_now.set(q[current]);
        arcball.q_down.set(q[current]);
        arcball.q_drag.reset();
        arcball.distance = distance[current];
        
        center.x = cx[current];
        center.y = cy[current];
        center.z = cz[current];
    }
    
    public void setZoomFactor(float factor)
    {
        arcball.setZoomFactor(factor);
    }
    
    public void setUI(UI ui)
    {
        arcball.setUI(ui);
    }
    
    // RUN ----------------------------------------------------------------------------------------------
    
    public synchronized void reshape(GL gl, float width, float height)
    {
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glLoadIdentity();
        
        // Aspect is width / height, e.g. 800x600 gives 1.333.
        glu.gluPerspective(fovy, width / height, znear, zfar);
        // The arcball gets the window centre and half the smaller side, e.g. (400, 300) and 300
        // for 800x600.
        arcball.resize(width / 2, height / 2, Math.min(width, height) / 2);
    }
    
    public synchronized void run(GL gl, Timer timer)
    {
        // The blend is advanced first so its values are in place before arcball.run(gl) and the
        // translation use them.
        runInterpolation(timer);
        
        gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        arcball.run(gl);
        
        // Because glTranslatef follows glScalef, vertices are moved by the centre before y is
        // flipped.
        gl.glScalef(1, -1, 1);
        gl.glTranslatef(center.x, center.y, center.z);
    }
    
    public void exit(GL gl)
    {
        // Unlike endInterpolation, this stops a blend without copying q_now into q_down.
        interpolating = false;
    }
    
    // INTERPOLATION ---------------------------------------------------------------------------------
    
    private Quat from_q = new Quat(), to_q = new Quat();
    private float from_distance, to_distance;
    private float from_cx, from_cy, from_cz;
    private float to_cx, to_cy, to_cz;
    private boolean interpolating;

    private float duration;
    private int t0;
    
    private boolean slerp, ease;
    /**
     * omega is the angle between the two rotations, sinom its sine, and sign -1 when the target is
     * taken negated.
     */
    float omega, cosom, sinom, sign;
    
    public void beginInterpolation(int fromIndex, int toIndex, float duration, Timer timer)
    {
        beginInterpolation(fromIndex, toIndex, duration, false, timer);
    }
    
    /**
     * duration uses the units of timer.elapsed, milliseconds; a blend started while another runs
     * replaces it.
     */
    public void beginInterpolation(int fromIndex, int toIndex, float duration, boolean ease, Timer timer)
    {
        this.duration = duration;
        this.ease = ease;
        
        set(fromIndex);
        from_q.set(q[fromIndex]);
        to_q.set(q[toIndex]);
        // Dot product of the two quaternions, the cosine of the angle between them.
        cosom = from_q.x * to_q.x + from_q.y * to_q.y + from_q.z * to_q.z + from_q.w * to_q.w;
        
        // q and -q give the same rotation, so a negative dot is flipped and the target negated
        // through sign, taking the shorter way.
        if (cosom < 0)
        {
            cosom = -cosom;
            sign = -1;
        }
        else
        {
            sign = 1;
        }
        
        // Nearly equal rotations (angle below about 0.014 rad) would make sinom almost zero, so
        // rotation stays fixed while distance and centre still blend.
        if ((1 - cosom) < 0.0001f)
        {
            slerp = false;
        }
        else
        {
            slerp = true;
            omega = (float)Math.acos(cosom);
            sinom = (float)Math.sin(omega);
        }
        
        from_distance = distance[fromIndex];
        to_distance = distance[toIndex];
        from_cx = cx[fromIndex];
        from_cy = cy[fromIndex];
        from_cz = cz[fromIndex];
        to_cx = cx[toIndex];
        to_cy = cy[toIndex];
        to_cz = cz[toIndex];
        
        interpolating = true;
        t0 = timer.elapsed;
    }
    
    public void runInterpolation(Timer timer)
    {
        if (interpolating)
        {
            // Fraction done, clamped at 1; e.g. duration 2000 and 500 ms since start give 0.25.
            float u = Math.min((timer.elapsed - t0) / duration, 1);
            
            if (ease)
            {
                u = Util.ease(u);
            }
            
            if (slerp)
            {
                // E.g. cosom 0.5 gives omega ≈ 1.047 and sinom ≈ 0.866; at u 0.5 both scales are
                // sin(0.524) / 0.866 ≈ 0.577.
                float domega = u * omega;
                float scale0 = (float)Math.sin(omega - domega) / sinom;
                float scale1 = (float)Math.sin(domega) / sinom * sign;
    
                arcball.q_now.x = scale0 * from_q.x + scale1 * to_q.x;
                arcball.q_now.y = scale0 * from_q.y + scale1 * to_q.y;
                arcball.q_now.z = scale0 * from_q.z + scale1 * to_q.z;
                arcball.q_now.w = scale0 * from_q.w + scale1 * to_q.w;
            }
            
            // Distance and centre blend linearly and reach the target exactly at u 1.
            arcball.distance = (1 - u) * from_distance + u * to_distance;
            
            center.x = (1 - u) * from_cx + u * to_cx;
            center.y = (1 - u) * from_cy + u * to_cy;
            center.z = (1 - u) * from_cz + u * to_cz;
            
            if (u >= 1)
            {
                endInterpolation();
            }
        }
    }
    
    public void endInterpolation()
    {
        if (interpolating)
        {
            interpolating = false;
            // q_down takes the final rotation and q_drag is reset, matching the state set()
            // leaves.
            arcball.q_down.set(arcball.q_now);
            arcball.q_drag.reset();
        }
    }
    
    // EVENTS ---------------------------------------------------------------------------------
    
    public void mouseReleased(MouseEvent me)
    {
        arcball.mouseReleased(me);
    }
    
    public void mouseDragged(MouseEvent me)
    {
        arcball.mouseDragged(me);
    }
    
    public void mousePressed(MouseEvent me)
    {
        arcball.mousePressed(me);
    }

    public void keyPressed(KeyEvent ke)
    {
        switch (ke.getKeyCode())
        {
            case KeyEvent.VK_ENTER:
                // Enter prints the current pose.
                dump();
                break;
        }
    }
    
    public void keyReleased(KeyEvent ke)
    {
    }
    
    public void dump()
    {
        // Prints a line that can be pasted as source, in the parameter order of add, with f
        // suffixes for float literals.
        System.out.print("view.add(" + arcball.q_now.w + "f");
        System.out.print(", " + arcball.q_now.x + "f");
        System.out.print(", " + arcball.q_now.y + "f");
        System.out.print(", " + arcball.q_now.z + "f");
        System.out.print(", " + arcball.distance + "f");
        System.out.print(", " + center.x + "f");
        System.out.print(", " + center.y + "f");
        System.out.print(", " + center.z + "f);");
        System.out.println();
    }
}
