/*
 * Keeps up to capacity fog presets, each a color and a density. Each frame it applies one preset
 * or blends two, then clears the screen in the fog color so the background matches the fog. set
 * picks the preset, and beginInterpolation starts a blend from one index to another over duration.
 * run, called each frame, drives either case, and exit stops the blend and turns fog off. Presets
 * must be added before run reads them.
 */
package org.ixvemex.core.common;

import javax.media.opengl.GL;

public class FogManager
{
    /**
     * Reused buffer for the current color; its alpha stays 1.
     */
    private final float[] fogColor = { 0, 0, 0, 1 };
    
    private int size, current;
    
    private int mode;
    private int hint;
    
    private Color3f[] color;
    private float[] density;
    
    private float duration;
    private long t0;
    private int fromIndex, toIndex;
    
    private boolean interpolate;
    
    public FogManager(int mode, int hint, int capacity)
    {
        this.mode = mode;
        this.hint = hint;
        
        color = new Color3f[capacity];
        density = new float[capacity];
        
        size = 0;
        current = 0;
    }
    
    /**
     * Each call fills the next slot; more calls than capacity throw
     * ArrayIndexOutOfBoundsException.
     */
    public void add(Color3f color, float density)
    {
        this.color[size] = color;
        this.density[size] = density;
        size++;
    }
    
    public void set(int index)
    {
        current = index;
    }
    
    public void run(GL gl, Timer timer)
    {        
        if (interpolate)
        {
            runInterpolation(gl, timer);
        }
        else
        {
            // clear color
            fogColor[0] = color[current].r;
            fogColor[1] = color[current].g;
            fogColor[2] = color[current].b;
            
            // fog
            if (density[current] > 0)
            {
                gl.glFogfv(GL.GL_FOG_COLOR, fogColor, 0);
                gl.glFogf(GL.GL_FOG_DENSITY, density[current]);
                gl.glFogi(GL.GL_FOG_MODE, mode);
                gl.glHint(GL.GL_FOG_HINT, hint);
                gl.glEnable(GL.GL_FOG);
            }
            else
            {
                gl.glDisable(GL.GL_FOG);
            }
        }
        
        // clear color
        gl.glClearColor(fogColor[0], fogColor[1], fogColor[2], 1f);
        
        // clear the screen
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
    }
    
    public void exit(GL gl)
    {
        interpolate = false;
        gl.glDisable(GL.GL_FOG);
    }
    
    public void beginInterpolation(int fromIndex, int toIndex, float duration, Timer timer)
    {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.current = this.fromIndex;
        this.interpolate = true;
        this.duration = duration;
        this.t0 = timer.elapsed;
    }
    
    public void runInterpolation(GL gl, Timer timer)
    {
        if (interpolate)
        {
            // Example: duration 2000 and 500 elapsed since begin give u 0.25, so color and density
            // are three quarters the from preset and one quarter the to preset.
            float u = Math.min((timer.elapsed-t0)/duration, 1);
            
            if (u >= 1)
            {
                // Once finished, the non-blending branch of run takes over with the target preset.
                current = toIndex;
                interpolate = false;
            }
            
            fogColor[0] = (1-u)*color[fromIndex].r + u*color[toIndex].r;
            fogColor[1] = (1-u)*color[fromIndex].g + u*color[toIndex].g;
            fogColor[2] = (1-u)*color[fromIndex].b + u*color[toIndex].b;
            
            gl.glFogfv(GL.GL_FOG_COLOR, fogColor, 0);
            
            float d = (1-u)*density[fromIndex] + u*density[toIndex];
            gl.glFogf(GL.GL_FOG_DENSITY, d);
            
            gl.glFogi(GL.GL_FOG_MODE, mode);
            gl.glHint(GL.GL_FOG_HINT, hint);
            gl.glEnable(GL.GL_FOG);
        }
    }
}
