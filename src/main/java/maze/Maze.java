package maze;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.media.opengl.GL;

import org.ixvemex.core.common.Color3f;
import org.ixvemex.core.common.FogManager;
import org.ixvemex.core.common.Sketch;
import org.ixvemex.core.common.SketchConfig;
import org.ixvemex.core.common.View;
import org.ixvemex.core.font.FontMatrix;
import org.ixvemex.core.font.XFont;

/**
 * The program: reads the trends document at args[0] and writes its terms, in order and a space
 * apart, along a spiral band.
 */
public class Maze extends Sketch
{
    static final int SAMPLES_PER_TURN = 120;
    
    TwitterParser parser = new TwitterParser();
    String text;
    float length;
    
    XFont font;
    Path path;
    Values values = new Values();
    int samples;
    
    View view = new View(45, 1, 10000, 1);
    FogManager fog = new FogManager(GL.GL_EXP, GL.GL_NICEST, 1);
    
    public Maze(URL url) throws Exception
    {
        parser.parse(url);
        
        StringBuilder sb = new StringBuilder();
        
        for (Term term : parser.termList)
        {
            sb.append((sb.length() == 0) ? "" : " ").append(term.text);
        }
        
        text = sb.toString();
        // '?' stands in for any character the font can't show.
        font = XFont.create("SansSerif", Font.PLAIN, 64, (text + "?").toCharArray(), null, new XFont.CreationParams(), new XFont.RenderingParams());
        font.setSize(24);
        length = font.getStringWidth(text);
        
        // The band is twice the ascent wide and its turns touch, so the radius grows by that width
        // each turn; the spiral's length from r1 over t turned is r1*t + k*t*t/2.
        float strokeWidth = 2 * font.getMaxAscent();
        float r1 = 100;
        float k = strokeWidth / (2 * (float)Math.PI);
        float t = ((float)Math.sqrt(r1 * r1 + 2 * k * length) - r1) / k;
        float r2 = r1 + k * t;
        path = new Path(r1, r2, t / (2 * (float)Math.PI), 1, strokeWidth);
        samples = (int)(t / (2 * (float)Math.PI) * SAMPLES_PER_TURN) + 2;
        
        // Seen whole, from a distance at which the outer edge fits the 45 degree field.
        float distance = 2.6f * (r2 + strokeWidth);
        view.add(1, 0, 0, 0, distance, 0, 0, 0);
        view.set(0);
        fog.add(new Color3f(0.05f, 0.07f, 0.15f), 0.15f / distance);
    }
    
    public static void main(String[] args) throws Exception
    {
        new Maze(new URL(args[0])).setup(new SketchConfig(), null, "Maze");
    }
    
    public void reshape(GL gl)
    {
        view.reshape(gl, viewport.width, viewport.height);
    }
    
    public void display(GL gl)
    {
        fog.run(gl, timer);
        view.run(gl, timer);
        
        // The band, between the inner (x1, y1) and outer (x2, y2) edges.
        gl.glColor3f(0.2f, 0.3f, 0.55f);
        gl.glBegin(GL.GL_QUAD_STRIP);
        
        for (int i = 0; i <= samples; i++)
        {
            path.pos2values(length * i / samples, values);
            gl.glVertex2f(values.x1, values.y1);
            gl.glVertex2f(values.x2, values.y2);
        }
        
        gl.glEnd();
        
        // The terms, each character at its place on the spiral and turned along it.
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor3f(1, 1, 0.9f);
        FontMatrix matrix = font.getMatrix();
        font.beginSequence(gl, 2);
        float pos = 0;
        
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            int index = font.lookup(ch);
            
            if (index != -1)
            {
                path.pos2values(pos, values);
                matrix.setPosition(values.x, values.y, 0);
                matrix.rotateZ((float)Math.cos(values.az), (float)Math.sin(values.az));
                font.addTransformedEntity2D(index, 0, 0);
            }
            
            pos += font.getCharWidth(ch);
        }
        
        font.endSequence();
        gl.glDisable(GL.GL_BLEND);
    }
    
    @Override
    public void mousePressed(MouseEvent me)
    {
        view.mousePressed(me);
    }
    
    @Override
    public void mouseDragged(MouseEvent me)
    {
        view.mouseDragged(me);
    }
    
    @Override
    public void mouseReleased(MouseEvent me)
    {
        view.mouseReleased(me);
    }
    
    @Override
    public void keyPressed(KeyEvent ke)
    {
        super.keyPressed(ke);
        view.keyPressed(ke);
    }
    
    @Override
    public void keyReleased(KeyEvent ke)
    {
        super.keyReleased(ke);
        view.keyReleased(ke);
    }
}
