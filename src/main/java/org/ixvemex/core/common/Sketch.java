/*
 * Opens an AWT frame holding a JOGL GLCanvas, drives it with an animator, and turns the JOGL
 * callbacks into the hooks init(GL), reshape(GL), display(GL) and dispose(GL) that subclasses
 * override. setup must run first: it picks the clock, sizes the frame through update, creates the
 * canvas and starts the animator, after which the GL thread calls init, reshape and display. Each
 * display fills the shared Timer, draws, paints the margins, lets an optional FrameGrabber capture
 * the frame, and then either exits or runs one pending request. Key presses and releases are
 * passed to the grabber; the mouse handlers are empty hooks.
 */
package org.ixvemex.core.common;

import com.sun.opengl.util.Animator;
import com.sun.opengl.util.FPSAnimator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

import org.ixvemex.core.grabbing.FrameGrabber;

public class Sketch implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener
{
    protected GLU glu = new GLU();
    
    /**
     * Multiply by R2D to turn radians into degrees and by D2R for the reverse; e.g. PI/2 * R2D =
     * 90.
     */
    public static final float R2D = 180 / (float)Math.PI;
    public static final float D2R = (float)Math.PI / 180;
    
    public Frame frame;
    protected GLCanvas canvas;
    protected Animator animator;
    protected GraphicsDevice screen;
    
    /**
     * Pixel size of the drawable area, set in reshape; clearMargins uses it as the outer bound of
     * the margin strips.
     */
    protected Dimension size;
    /**
     * Area inside size that the sketch draws into, in GL window coordinates with y counted from
     * the bottom.
     */
    protected Rectangle viewport;
    
    /**
     * Decides the swap interval set in init; setup derives it from targetFPS.
     */
    protected boolean vsync;
    public SketchConfig config;
    
    protected Runnable syncRequest;
    /**
     * Set by exitRequest and read at the end of display, which then shuts down on the GL thread.
     */
    protected boolean exitRequested;
    /**
     * Set by update when the frame keeps its size, so the next display still calls reshape(gl)
     * once.
     */
    protected boolean reshapeRequested;
    
    protected boolean verbose = false;
    
    public Timer timer = new Timer();
    public int defaultRefreshRate = 60;
    /**
     * Time source for display and the exit statistics; it is the grabber itself when one is given.
     */
    public Clock clock;
    
    FrameGrabber grabber;
    
    // INIT ----------------------------------------------------------------------------------------
    
    public void setup(final SketchConfig newConfig, final FrameGrabber grabber, final String title)
    {
        this.grabber = grabber;
        this.clock = (grabber != null) ? grabber : new DefaultClock();
        
        screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        
        frame = new Frame();
        // update needs frame to exist, and it sets config, which the following lines read.
        update(newConfig, title);
        
        if (config.desiredCapabilities == null)
        {
            canvas = new GLCanvas();
        }
        else
        {
            canvas = new GLCanvas(config.desiredCapabilities);
        }
        
        canvas.setIgnoreRepaint(true);
        canvas.addGLEventListener(this);
        frame.add(canvas);
        
        if (config.fullScreen)
        {
            // setUndecorated is only allowed while the frame is not displayable, which holds here
            // because update skips pack() in full-screen mode.
            frame.setUndecorated(true);
            screen.setFullScreenWindow(frame);
        }
        else
        {
            frame.setVisible(true);
        }
        
        // Examples: targetFPS -1 (FPS_MAX) gives Animator with vsync off; 0 (FPS_VSYNC) gives
        // Animator with vsync on; 60 on a 60 Hz display gives Animator with vsync on; 30 on that
        // display gives an FPSAnimator at 30 with vsync off.
        if (config.targetFPS == SketchConfig.FPS_MAX || config.targetFPS == SketchConfig.FPS_VSYNC || screen.getDisplayMode().getRefreshRate() == config.targetFPS)
        {
            animator = new Animator(canvas);
            vsync = config.targetFPS != SketchConfig.FPS_MAX;
        }
        else
        {
            animator = new FPSAnimator(canvas, config.targetFPS, false);
            vsync = false;
        }
        
        animator.start();
        // Focus goes to the canvas, where init registers this object as key listener.
        canvas.requestFocusInWindow();
        
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Closing the window only flags the exit; teardown runs later inside display.
                exitRequest();
            }
        });
    }
    
    /**
     * Can be called again after setup to apply a new config; in full-screen mode only the title
     * and background change here.
     */
    public void update(final SketchConfig newConfig, final String title)
    {
        if (title != null)
        {
            frame.setTitle(title);
        }
        
        // Colour components go from 0..1 to 0..255 by truncation, e.g. 0.5 becomes 127.
        frame.setBackground(new Color((int)(newConfig.screenColor.r * 255), (int)(newConfig.screenColor.g * 255), (int)(newConfig.screenColor.b * 255)));
        
        if (!newConfig.fullScreen)
        {
            int oldW = frame.getWidth();
            int oldH = frame.getHeight();
            Rectangle ur = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            
            int newW, newH;
            
            // Without canvasSize or canvasRatio the whole frame, decorations included, fills the
            // usable screen area, so the canvas is smaller than that area.
            if (newConfig.canvasSize == null && newConfig.canvasRatio == null)
            {
                newW = ur.width;
                newH = ur.height;
                
                frame.setBounds(ur.x, ur.y, newW, newH);
            }
            else
            {
                // pack makes the frame displayable so that getInsets reports the real decoration
                // sizes used below.
                frame.pack();
                Insets insets = frame.getInsets();
                
                // canvasRatio wins over canvasSize; e.g. 1600x900 usable after insets with ratio
                // 4:3 gives a 1200x900 canvas.
                Dimension size = (newConfig.canvasRatio != null) ? applyRatio(ur.width - insets.left - insets.right, ur.height - insets.top - insets.bottom, newConfig.canvasRatio.width, newConfig.canvasRatio.height) : newConfig.canvasSize;
                newW = insets.left + insets.right + size.width;
                newH = insets.top + insets.bottom + size.height;
                // Centres the frame in the usable area; e.g. ur.width 1600 and newW 1216 put it
                // 192 pixels from ur.x.
                frame.setBounds(ur.x + (ur.width - newW) / 2, ur.y + (ur.height - newH) / 2, newW, newH);
            }
            
            // Bounds with an unchanged size may bring no new reshape callback, so the flag makes
            // display run reshape(gl) for the new config.
            if (oldW == newW && oldH == newH)
            {
                reshapeRequested = true;
            }
        }
        
        config = newConfig;
    }
    
    // Largest size fitting into w x h with the aspect ratio ratio_w : ratio_h
    private Dimension applyRatio(final int w, final int h, final float ratio_w, final float ratio_h)
    {
        Dimension res = new Dimension(w, h);
        
        // Compares aspect ratios and shrinks the dimension that is too long; e.g. 1600x900 at 4:3:
        // 1.78 > 1.33, so width becomes (int)(900 * 4 / 3) = 1200.
        if ((float)w / h < ratio_w / ratio_h)
        {
            res.height = (int)(w * ratio_h / ratio_w);
        }
        else
        {
            res.width = (int)(h * ratio_w / ratio_h);
        }
        
        return res;
    }
    
    public void init(GLAutoDrawable drawable)
    {
        GL gl = drawable.getGL();
        // Interval 1 makes each buffer swap wait for the display refresh; 0 swaps at once.
        gl.setSwapInterval(vsync ? 1 : 0);
        // The subclass hook runs before the listeners are added, so no input reaches this object
        // before init(GL) has run.
        init(gl);
        
        drawable.addMouseListener(this);
        drawable.addMouseMotionListener(this);
        drawable.addMouseWheelListener(this);
        drawable.addKeyListener(this);
    }
    
    public void init(GL gl)
    {
    }
    
    protected synchronized void addRequest(Runnable request)
    {
        // Only one request is held. A later call replaces one that has not run yet. It runs on the
        // GL thread after the next frame; synchronized with display, so a request added while
        // another runs is not cleared with it.
        syncRequest = request;
    }
    
    // When a frame exists, exiting is deferred to the end of the next displayed frame
    public void exitRequest()
    {
        if (frame != null)
        {
            exitRequested = true;
        }
        else
        {
            System.exit(0);
        }
    }
    
    /**
     * Called from display on the GL thread; teardown order is the dispose hook, animator, grabber,
     * full-screen window, frame, then process exit.
     */
    private void exit(GL gl)
    {
        if (verbose)
        {
            long t1 = clock.getTimeMillis();
            // Average rate over all frames; e.g. 10000 ms for 600 frames gives 1000 / 16.67 = 60.
            System.out.println("FPS: ~" + (1000 / ((float)(t1 - timer.t0Global) / timer.ticksGlobal)) + " (" + timer.ticksGlobal + " FRAMES)");
        }
        
        dispose(gl);
        animator.stop();
        
        if (grabber != null)
        {
            // The grabber is ended before it is disposed.
            grabber.end();
        	grabber.dispose();
        }
        
        if (config.fullScreen)
        {
            // Full-screen mode is left before the frame is disposed.
            screen.setFullScreenWindow(null);
        }
        
        frame.dispose();
        System.exit(0);
    }
    
    public void dispose(GL gl)
    {
    }
    
    // FRAME MANAGEMENT --------------------------------------------------------------
    
    public void setTitle(String title)
    {
        frame.setTitle(title);
    }
    
    public void setCursor(Cursor cursor)
    {
        frame.setCursor(cursor);
    }
    
    // RESHAPE & VIEWPORT --------------------------------------------------------------
    
    public synchronized void reshape(GLAutoDrawable drawable, int x, int y, int w, int h)
    {
        GL gl = drawable.getGL();
        
        // With a viewport ratio the available size comes from the screen or frame bounds minus
        // insets, not from the w and h arguments.
        if (config.viewportRatio != null)
        {
            if (config.fullScreen)
            {
                Rectangle bounds = screen.getDefaultConfiguration().getBounds();
                size = new Dimension(bounds.width, bounds.height);
            }
            else
            {
                Rectangle bounds = frame.getBounds();
                Insets insets = frame.getInsets();
                size = new Dimension(bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
            }
            
            // Margins are taken off both sides before fitting the ratio; e.g. 1920x1080 with no
            // margins and ratio 4:3 gives 1440x1080.
            Dimension newSize = applyRatio(size.width - config.margin_w * 2, size.height - config.margin_h * 2, config.viewportRatio.width, config.viewportRatio.height);
            
            viewport = new Rectangle
            (
                (int)((size.width - newSize.width) / 2f * (1 + config.viewportShift_x)),
                (int)((size.height - newSize.height) / 2f * (1 + config.viewportShift_y)),
                newSize.width,
                newSize.height
            );
            
            gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
        }
        else
        {
            // This branch sets no glViewport; margins reach the grabber region and clearMargins
            // through viewport, e.g. 800x600 with margin_w 10 gives x 10 and width 780.
            size = new Dimension(w, h);
            viewport = new Rectangle
            (
                x + config.margin_w,
                y + config.margin_h,
                w - config.margin_w * 2,
                h - config.margin_h * 2
            );
        }
        
        if (grabber != null)
        {
        	// The grabber receives the viewport rectangle in window pixels.
        	grabber.resize(viewport.x, viewport.y, viewport.width, viewport.height);
        }
        
        // The hook runs after size and viewport are updated, so subclasses can read them.
        reshape(gl);
    }
    
    /**
     * Paints the area outside the viewport with screenColor. It runs after display(gl), so it
     * covers anything drawn there. The strips are left, bottom, right and top.
     */
    protected void clearMargins(GL gl)
    {
        // The clear colour stays at screenColor afterwards, so a subclass clearing in display(gl)
        // has to set its own; the strips overlap in the corners.
        if (config.viewportRatio != null || config.margin_w > 0 || config.margin_h > 0)
        {
            gl.glClearColor(config.screenColor.r, config.screenColor.g, config.screenColor.b, 1);
            
            gl.glEnable(gl.GL_SCISSOR_TEST);
            
            gl.glScissor(0, 0, viewport.x, size.height);
            gl.glClear(gl.GL_COLOR_BUFFER_BIT);
            
            gl.glScissor(0, 0, size.width, viewport.y);
            gl.glClear(gl.GL_COLOR_BUFFER_BIT);
            
            // E.g. size width 1920 with viewport x 240 and width 1440 gives a right strip from
            // 1680, 240 wide.
            gl.glScissor(viewport.x + viewport.width, 0, size.width - viewport.x - viewport.width, size.height);
            gl.glClear(gl.GL_COLOR_BUFFER_BIT);
            
            gl.glScissor(0, viewport.y + viewport.height, size.width, size.height - viewport.y - viewport.height);
            gl.glClear(gl.GL_COLOR_BUFFER_BIT);
            
            gl.glDisable(gl.GL_SCISSOR_TEST);
        }
    }
    
    public void reshape(GL gl)
    {
    }
    
    // DRAW  --------------------------------------------------------------
    
    public synchronized void display(GLAutoDrawable drawable)
    {
        GL gl = drawable.getGL();
        
        // A pending reshape from update is handled before any drawing of this frame.
        if (reshapeRequested)
        {
            reshapeRequested = false;
            reshape(gl);
        }
        
        // TIMING ---------------------------
        
        long now = clock.getTimeMillis();
        
        // ticksGlobal is never reset, so t0Global and grabber.begin() happen on the first frame
        // only.
        if (timer.ticksGlobal == 0)
        {
            timer.t0Global = now;

            if (grabber != null) 
        	 {
        		grabber.begin();
        	}
        }
        
        timer.ticksGlobal++;
        
        // Setting timer.ticks to 0 from outside restarts elapsed from this frame.
        if (timer.ticks <= 0)
        {
            timer.ticks = 0;
            timer.t0 = now;
        }
        
        timer.elapsed = (int)(now - timer.t0);
        // dt is in seconds: the first frame of a run uses 1/defaultRefreshRate (1/60 ≈ 0.0167),
        // later frames use the time since the previous one, e.g. 20 ms gives 0.02.
        timer.dt = (timer.t0 == now) ? 1.0f / defaultRefreshRate : (now - timer.then) / 1000.0f;
        
        // DRAW ---------------------------
        
        display(gl);
        // Margins are painted after the subclass draws and before the grabber captures, so the
        // capture includes them.
        clearMargins(gl);
        
        if (grabber != null) 
        {
        	grabber.grab();
        }
        
        // TIMING ---------------------------
        
        timer.ticks++;
        timer.then = now;
        
        // An exit request wins over a pending request; the request runs after the frame is
        // complete, still under this lock.
        if (exitRequested)
        {
            exitRequested = false;
            exit(gl);
        }
        else if (syncRequest != null)
        {
            Runnable request = syncRequest;
            syncRequest = null;
            request.run();
        }
    }
    
    public void display(GL gl)
    {
    }
    
    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
    {
    }
    
    
    // EVENTS --------------------------------------------------------------
    
    @Override
    public void mouseEntered(MouseEvent me)
    {
    }
    
    @Override
    public void mouseClicked(MouseEvent me)
    {
    }
    
    @Override
    public void mouseExited(MouseEvent me)
    {
    }
    
    @Override
    public void mouseMoved(MouseEvent me)
    {
    }
    
    @Override
    public void mouseReleased(MouseEvent me)
    {
    }
    
    @Override
    public void mouseDragged(MouseEvent me)
    {
    }
    
    @Override
    public void mousePressed(MouseEvent me)
    {
    }
    
    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe)
    {
    }
    
    @Override
    public void keyPressed(KeyEvent ke)
    {
        // Key presses go to the grabber, which receives all key events this class gets.
        if (grabber != null)
        {
            grabber.keyPressed(ke);
        }
    }
    
    @Override
    public void keyReleased(KeyEvent ke)
    {
        if (grabber != null)
        {
            grabber.keyReleased(ke);
        }
    }
    
    @Override
    public void keyTyped(KeyEvent ke)
    {
    }
}
