package maze;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.media.opengl.GL;

import org.ixvemex.core.common.GLTest;
import org.junit.Test;

public class MazeTest
{
    /**
     * Counts the band's blue pixels and the terms' light ones.
     */
    static int[] count(Maze maze)
    {
        int[] frame = GLTest.onGL(maze, gl ->
        {
            IntBuffer pixels = IntBuffer.allocate(640 * 480);
            gl.glReadPixels(0, 0, 640, 480, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixels);
            return pixels.array();
        });
        int[] counts = new int[2];
        
        for (int rgba : frame)
        {
            int r = rgba & 255, b = (rgba >> 16) & 255;
            counts[0] += (b > 100 && r < 80) ? 1 : 0;
            counts[1] += (r > 180) ? 1 : 0;
        }
        
        return counts;
    }
    
    static void mouse(Component canvas, int id, int x)
    {
        canvas.dispatchEvent(new MouseEvent(canvas, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, 240, 1, false, MouseEvent.BUTTON1));
    }
    
    @Test
    public void trendsAreWrittenAlongTheSpiralAndADragTurnsIt() throws Exception
    {
        Maze maze = new Maze(new File("stubs/trends.json").toURI().toURL());
        
        // Newest time slot first; a repeated name is one Term, counted each time.
        List<Term> terms = maze.parser.termList;
        List<String> names = terms.stream().map(t -> t.text).collect(Collectors.toList());
        assertEquals(Arrays.asList("Aurora", "Snowfall", "Mulled Wine", "Snowfall", "Night Trains", "#WinterSolstice", "#WinterSolstice", "Snowfall", "Caf\u00e9 Culture", "#OpenData"), names);
        assertEquals(7, maze.parser.uniqueTermList.size());
        assertSame(terms.get(1), terms.get(7));
        assertEquals(3, terms.get(1).frequency);
        assertEquals(2, terms.get(5).frequency);
        assertEquals(1, terms.get(0).frequency);
        assertEquals(String.join(" ", names), maze.text);
        
        // The spiral starts at r1 straight up the y axis, unturned, and ends at r2 after its turns.
        Path path = maze.path;
        Values v = new Values();
        path.pos2values(0, v);
        assertArrayEquals(new float[] { 0, -path.r1, 0, -path.r1 + path.strokeWidth / 2, -path.r1 - path.strokeWidth / 2, 0 }, new float[] { v.x, v.y, v.x1, v.y1, v.y2, v.az }, 1e-4f);
        path.pos2values(maze.length, v);
        assertEquals(path.r2, Math.hypot(v.x, v.y), path.r2 * 1e-3);
        assertEquals(2 * Math.PI * path.turns, v.az, 1e-2);
        
        // Shown as the program shows it: the band with the terms on it.
        GLTest.open(maze, 640, 480, null);
        
        try
        {
            int[] before = count(maze);
            assertTrue(before[0] > 5000);
            assertTrue(before[1] > 500);
            
            // A button-1 drag across the window turns the spiral away, so it covers less.
            Component canvas = maze.frame.getComponent(0);
            mouse(canvas, MouseEvent.MOUSE_PRESSED, 320);
            mouse(canvas, MouseEvent.MOUSE_DRAGGED, 480);
            mouse(canvas, MouseEvent.MOUSE_RELEASED, 480);
            assertEquals(0, maze.view.arcball.q_now.x, 1e-6f);
            assertTrue(maze.view.arcball.q_now.y > 0.3f);
            assertTrue(count(maze)[0] < before[0] * 0.9);
        }
        finally
        {
            GLTest.close(maze);
        }
        
        // Parsing again rebuilds both lists.
        maze.parser.parse("{\"trends\": {\"1\": [{\"name\": \"Aurora\"}]}}");
        assertEquals(1, maze.parser.termList.size());
        assertEquals(1, maze.parser.uniqueTermList.get(0).frequency);
        
        // A character that the body's first 1024 bytes split in two reads back whole.
        File split = File.createTempFile("trends", ".json");
        split.deleteOnExit();
        String head = "{\"trends\": {\"1\": [{\"name\": \"";
        String name = "x".repeat(1020 - head.length()) + "Caf\u00e9";
        Files.write(split.toPath(), (head + name + "\"}]}}").getBytes(StandardCharsets.UTF_8));
        maze.parser.parse(split.toURI().toURL());
        assertEquals(name, maze.parser.termList.get(0).text);
    }
}
