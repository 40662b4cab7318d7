package org.ixvemex.core.grabbing;

import java.awt.event.KeyEvent;

import org.ixvemex.core.common.Clock;

/**
 * Captures the frames of a Sketch, which also takes its time from it. The caller of Sketch.setup
 * hands one in.
 */
public interface FrameGrabber extends Clock
{
    public void begin();
    
    public void grab();
    
    public void end();
    
    public void dispose();
    
    /**
     * The viewport region to capture, in window pixels from the lower left.
     */
    public void resize(int x, int y, int w, int h);
    
    public void keyPressed(KeyEvent ke);
    
    public void keyReleased(KeyEvent ke);
}
