/*
 * Draws a screen-wide quad in one color, with alpha running from 1 to 0 for FADE_IN or from 0 to 1
 * for FADE_OUT across duration. begin records the start time, and run, called each frame, draws
 * the quad. done turns true once the time is up. A finished FADE_IN stops drawing, while a
 * finished FADE_OUT keeps drawing the full color until exit.
 */
package org.ixvemex.core.common;

import javax.media.opengl.GL;

public class FadeManager
{
    public static final int FADE_IN = 1;
    public static final int FADE_OUT = 2;
    
    private Color3f color;
    private int mode;
    private float duration;
    private int t0;
    private boolean interpolate;
    private boolean done;
    
    public FadeManager()
    {
    }
    
    public void exit(GL gl)
    {
        interpolate = false;
    }
    
    public void begin(Color3f color, int mode, float duration, Timer timer)
    {
        this.color = color;
        this.mode = mode;
        this.duration = duration;
        this.t0 = timer.elapsed;
        
        interpolate = true;
        done = false;
    }
    
    public void run(GL gl, Timer timer)
    {   
        if (interpolate)
        {
            // Capped at 1: begun at elapsed 1000 with duration 500, elapsed 1250 gives 0.5 and
            // 1600 gives 1.
            float u = Math.min((timer.elapsed-t0)/duration, 1);
            
            if (u >= 1)
            {
                done = true;
                
                if (mode != FADE_OUT)
                {
                    interpolate = false;
                }
            }
            
            gl.glColor4f(color.r, color.g, color.b, ((mode == FADE_IN) ? 1-u : u));
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL.GL_DEPTH_TEST);
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glPushMatrix();
            // Identity matrices place the corners at the viewport's edges in clip space.
            gl.glLoadIdentity();
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glBegin(GL.GL_QUADS);
            gl.glVertex3i(-1, -1, -1);
            gl.glVertex3i(1, -1, -1);
            gl.glVertex3i(1, 1, -1);
            gl.glVertex3i(-1, 1, -1);
            gl.glEnd();
            gl.glPopMatrix();
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glPopMatrix();
        }
    }
    
    public boolean done()
    {
        return done;
    }
}
