/*
 * Plain settings read by Sketch.setup, update and reshape; fields are public and set directly.
 */
package org.ixvemex.core.common;

import java.awt.Dimension;

import javax.media.opengl.GLCapabilities;

public class SketchConfig
{
    /**
     * FPS_MAX runs frames unthrottled without vsync; FPS_VSYNC, the default, paces them by vsync.
     */
    public static final int FPS_MAX = -1;
    public static final int FPS_VSYNC = 0;
    
    public boolean fullScreen;
    
    public Dimension canvasSize;
    /**
     * Used instead of canvasSize when both are set.
     */
    public Dimension canvasRatio;
    
    public Dimension viewportRatio;
    /**
     * Range -1..1 moves the viewport from one edge to the other.
     */
    public float viewportShift_x = 0;
    public float viewportShift_y = 0;
    public int margin_w = 0;
    public int margin_h = 0;
    
    public Color3f screenColor = new Color3f(0, 0, 0);
    
    public int targetFPS = 0;
    public GLCapabilities desiredCapabilities = new GLCapabilities();
}
