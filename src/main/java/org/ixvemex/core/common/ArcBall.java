/*
 * Turns mouse drags into a view orientation and distance, which run applies to OpenGL. A
 * left-button press records where the pointer meets a virtual sphere and the orientation at that
 * moment. Each drag then rebuilds the rotation from that press point, while other buttons change
 * the distance through vertical motion. Press must come before drag, because drags need the locked
 * flag it sets. When a UI is set, press sets that flag only after getting the lock from it.
 */
package org.ixvemex.core.common;

import java.awt.event.MouseEvent;

import javax.media.opengl.GL;

import org.ixvemex.core.maths.Quat;
import org.ixvemex.core.maths.Vec3f;

public class ArcBall 
{
    // vector pointing from the center of the
    // sphere to the point where the mouse initially intersected
    // the sphere when the drag started
    Vec3f v_down;
    
    // vector pointing from the center of the
    // sphere to the point where the mouse intersects the sphere
    // now
    Vec3f v_drag;
    
    /**
     * q_now is the orientation applied by run, q_down a copy taken at press, and q_drag the turn
     * made since.
     */
    public Quat q_now;
    public Quat q_down;
    public Quat q_drag;
    
    // radius of the sphere
    float radius;
    
    // center of the on screen arc ball
    float center_x, center_y;
    
    public float distance;
    float distance_last;
    int mouse_y_last;
    int button_last;
    
    float zoom_factor = 1;
    
    /**
     * -1 leaves rotation free; 0, 1 or 2 keeps sphere points perpendicular to that entry of
     * axisSet.
     */
    public int axis;
    final Vec3f[] axisSet = { new Vec3f(1, 0, 0), new Vec3f(0, 1, 0), new Vec3f(0, 0, 1) };
    
    UI ui;
    public boolean locked, interactive;
    
    public ArcBall(float x, float y, float radius, float distance, Quat q) 
    { 
        this.center_x = x;
        this.center_y = y;
        this.radius = radius;
        this.distance = distance;
        
        v_down = new Vec3f();
        v_drag = new Vec3f();
        
        q_now = q;
        q_down = new Quat(q_now);
        q_drag = new Quat();
        
        axis = -1;
        
        interactive = true;
    }
    
    public void resize(float centerX, float centerY, float radius)
    {
        this.center_x = centerX;
        this.center_y = centerY;
        this.radius = radius;
    }
    
    public void setUI(UI ui)
    {
        this.ui = ui;
    }
    
    public void setZoomFactor(float zoomFactor)
    {
        this.zoom_factor = zoomFactor;
    }
    
    public synchronized void mousePressed(MouseEvent e)
    {
        button_last = e.getButton();
        
        if (interactive)
        {
            if (ui == null || ui.getLock(this))
            {
                locked = true;
                
                if (button_last == MouseEvent.BUTTON1)
                {
                    v_down = mouse_to_sphere(e.getX(), e.getY());
                    q_down.set(q_now);
                    q_drag.reset();
                }
                else
                {
                    distance_last = distance;
                    mouse_y_last = e.getY();
                }
            }
        }
    }
    
    public void mouseReleased(MouseEvent e)
    {
        if (ui != null)
        {
            ui.releaseLock(this);
        }
        
        locked = false;
    }
    
    public synchronized void mouseDragged(MouseEvent e)
    {
        if (interactive && locked)
        {
            if (button_last == MouseEvent.BUTTON1)
            {
                v_drag = mouse_to_sphere(e.getX(), e.getY());
                // The dot and cross of the two unit sphere points give the arcball quaternion,
                // which turns by twice the angle between them.
                q_drag.set(Vec3f.dot(v_down, v_drag), Vec3f.cross(v_down, v_drag));
                // Applied on top of the press orientation, not the last frame's, so each drag
                // replaces the previous drag's turn instead of adding to it.
                q_now = Quat.mul(q_drag, q_down);
            }
            else
            {
                // Moving up raises distance: start 10, pressed at y 200, now at y 150, zoom 1
                // gives 10 + 50 = 60.
                distance = distance_last + (mouse_y_last-e.getY())*zoom_factor;
            }
        }
    }
    
    public synchronized void run(GL gl)
    {
        locked = interactive && locked;
        
        // Translate before rotate, so the scene turns about its own origin.
        gl.glTranslatef(0, 0, -distance);
        gl.glMultMatrixf(Quat.exportMatrix(q_now), 0);
    }
    
    Vec3f mouse_to_sphere(float x, float y) 
    {
        Vec3f tmp = new Vec3f();

        // scale to screen
        tmp.x = (x - center_x) / radius;
        // Screen y grows downward, so it is flipped. With center (100,100) and radius 100, mouse
        // (150,100) gives x 0.5, y 0, z about 0.866.
        tmp.y = (center_y - y) / radius;
        
        float mag = tmp.x * tmp.x + tmp.y * tmp.y;
        
        if (mag > 1.0f) 
        {
            tmp.normalize();
        }
        else 
        {
            // pythagore
            tmp.z = (float) Math.sqrt(1.0f - mag);
        }
        
        return (axis == -1) ? tmp : constrain_vector(tmp, axisSet[axis]);
    }
    
    Vec3f constrain_vector(Vec3f vector, Vec3f axis) 
    {
        // Removes the part along the axis and rescales to unit length, keeping the point on the
        // circle around that axis.
        Vec3f res = Vec3f.sub(vector, Vec3f.mul(axis, Vec3f.dot(axis, vector)));
        res.normalize();
        
        return res;
    }
}
