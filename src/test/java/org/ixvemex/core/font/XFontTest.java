/*
 * Tests that an XFont built from a fixed set of characters measures text like AWT, substitutes '?'
 * for missing characters, maps an 8-bit charset onto its glyphs, draws the same through its
 * FontMatrix or a recorded XFontSequenceVA as directly, survives a save and load, and builds
 * manual mipmaps. One Sketch, opened before the first test and closed after the last, supplies the
 * GL context. A test hands a drawing to frame, which runs it on that context through draw: draw
 * clears to black, sets a y-down projection and reads the pixels back. The test then either counts
 * bright pixels with lit against the box the metrics predict, or compares whole frames pixel for
 * pixel.
 */
package org.ixvemex.core.font;

import static org.junit.Assert.*;

import java.awt.Font;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import javax.media.opengl.GL;

import org.ixvemex.core.common.GLTest;
import org.ixvemex.core.common.Sketch;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XFontTest
{
    /**
     * The window size in pixels; draw's projection, the read-back buffer and lit's index
     * arithmetic all use it, so they stay in step only while these two values are shared.
     */
    static final int W = 160, H = 80;
    static Sketch sketch;
    
    @BeforeClass
    public static void open()
    {
        sketch = GLTest.open(new Sketch(), W, H, null);
    }
    
    @AfterClass
    public static void close()
    {
        GLTest.close(sketch);
    }
    
    /**
     * Fonts are built at 48 points with two characters per slot, so a three-character string
     * recorded into a sequence spans two slots.
     */
    static XFont create(String chars, String encoding) throws Exception
    {
        XFont.RenderingParams params = new XFont.RenderingParams();
        params.charactersPerSlot = 2;
        return XFont.create("SansSerif", Font.PLAIN, 48, chars.toCharArray(), encoding, new XFont.CreationParams(), params);
    }
    
    /**
     * Draws in window pixels, y down as XFont lays out its glyphs, white on black, and returns the
     * frame.
     */
    static int[] draw(GL gl, Runnable drawing)
    {
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // Top is 0 and bottom is H, so y grows downward from the top-left corner as XFont lays out
        // glyphs; the depth range of -10 to 10 keeps the 3D pass at z = 1 inside the volume.
        gl.glOrtho(0, W, H, 0, -10, 10);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Blending by source alpha makes the white follow each glyph's alpha.
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor3f(1, 1, 1);
        drawing.run();
        gl.glDisable(GL.GL_BLEND);
        // A heap buffer, so array() can return its contents; each int packs one pixel's four RGBA
        // bytes.
        IntBuffer pixels = IntBuffer.allocate(W * H);
        gl.glReadPixels(0, 0, W, H, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixels);
        return pixels.array();
    }
    
    static int[] frame(Consumer<GL> drawing)
    {
        // Wraps a Consumer so that a test can draw in a lambda and get the finished frame back
        // from GLTest.onGL.
        return GLTest.onGL(sketch, gl -> draw(gl, () -> drawing.accept(gl)));
    }
    
    /**
     * Counts lit pixels inside and outside the box x0..x1, y0..y1 (window pixels, y down).
     */
    static int[] lit(int[] frame, float x0, float y0, float x1, float y1)
    {
        int[] counts = new int[2];
        
        for (int i = 0; i < frame.length; i++)
        {
            // glReadPixels starts at the bottom row, so the row index is flipped into y-down
            // window coordinates; for example, i = 0 is x 0, y 79.
            int x = i % W, y = H - 1 - i / W;
            
            // Only the low byte of each packed pixel is tested, and only values over 64 of 255
            // count as lit, so faint antialiased fringes are ignored.
            if ((frame[i] & 0xff) > 64)
            {
                // The box grows by one pixel on every side to allow for antialiasing past the
                // exact metrics. A box with x1 below x0, such as (0, 0, -5, -5), holds nothing, so
                // every lit pixel lands in counts[1].
                counts[(x >= x0 - 1 && x <= x1 + 1 && y >= y0 - 1 && y <= y1 + 1) ? 0 : 1]++;
            }
        }
        
        return counts;
    }
    
    /**
     * Writes text from (x, y) into a GL, directly, or into a sequence.
     */
    static void text(XFont font, Object target, String text, float x, float y)
    {
        // The 2 here is also what the 2D matrix pass passes; the 3D pass passes 3.
        font.beginSequence(target, 2);
        
        for (int i = 0; i < text.length(); i++)
        {
            font.addSequenceCharacter(text.charAt(i), x, y);
            // The pen advances by each character's width at the current size, so positions agree
            // with getCharWidth and getStringWidth.
            x += font.getCharWidth(text.charAt(i));
        }
        
        font.endSequence();
    }
    
    @Test
    public void createMeasuresAndDrawsGlyphsWhereTheyBelong() throws Exception
    {
        XFont font = create("AB?", null);
        // At the native size the widths must equal AWT's logical bounds at the same size, measured
        // with antialiasing and fractional metrics on.
        font.setSize(font.nativeFontSize);
        Font awt = new Font("SansSerif", Font.PLAIN, font.nativeFontSize);
        java.awt.font.FontRenderContext frc = new java.awt.font.FontRenderContext(null, true, true);
        assertEquals(awt.createGlyphVector(frc, "A").getLogicalBounds().getWidth(), font.getCharWidth('A'), 0.01);
        // The space has no glyph in this set, yet it still takes AWT's width.
        assertEquals(awt.createGlyphVector(frc, " ").getLogicalBounds().getWidth(), font.getCharWidth(' '), 0.01);
        assertEquals(0, font.getCharWidth('\n'), 0);
        // "AB A" is two A's, one B and one space, so each width sums independently.
        assertEquals(2 * font.getCharWidth('A') + font.getCharWidth('B') + font.getCharWidth(' '), font.getStringWidth("AB A"), 1e-4);
        assertEquals(font.getHeight(), font.getMaxAscent() + font.getMaxDescent(), 1e-4);
        
        font.setSize(30);
        float width = font.getStringWidth("AB");
        // Widths scale linearly from the native size; for example, native widths of 32 and 32 at
        // 48 points become (30 / 48) × 64 = 40 at size 30.
        assertEquals(30f / font.nativeFontSize * (font.logicalWidths[font.lookup('A')] + font.logicalWidths[font.lookup('B')]), width, 1e-4);
        // The expected box spans from the pen x to x plus the width, and from the baseline minus
        // the ascent to the baseline plus the descent; no lit pixel may fall outside it.
        int[] counts = lit(frame(gl -> text(font, gl, "AB", 20, 50)), 20, 50 - font.getMaxAscent(), 20 + width, 50 + font.getMaxDescent());
        assertTrue(counts[0] > 100);
        assertEquals(0, counts[1]);
    }
    
    @Test
    public void missingCharactersDrawAsQuestionMarksAndEncodingsMapTo8Bits() throws Exception
    {
        XFont font = create("AB?\u20ac", "windows-1252");
        font.setSize(30);
        // 'Z' and U+4E00 are absent, so both resolve to the glyph of '?'.
        assertEquals(font.lookup('?'), font.lookup('Z'));
        assertEquals(font.lookup('?'), font.lookup('\u4e00'));
        assertEquals(font.getCharWidth('?'), font.getCharWidth('Z'), 0);
        // The space still gives -1 even when '?' exists, so it is never substituted.
        assertEquals(-1, font.lookup(' '));
        // In windows-1252 the euro sign is 0x80.
        assertEquals(font.lookup('\u20ac'), font.lookup((char)0x80));
        assertNotEquals(font.lookup('?'), font.lookup('\u20ac'));
        
        int[] question = frame(gl -> text(font, gl, "?", 20, 50));
        // A missing character draws pixel for pixel like '?'.
        assertArrayEquals(question, frame(gl -> text(font, gl, "Z", 20, 50)));
        // With the empty box every lit pixel counts as outside, so counts[1] is the total: the '?'
        // really drew something.
        assertEquals(0, lit(question, 0, 0, -5, -5)[0]);
        assertTrue(lit(question, 0, 0, -5, -5)[1] > 30);
        
        // Without '?' a missing character takes no room; the em space's glyph is blank.
        XFont plain = create("AB\u2003", null);
        // Without '?' in the set, a missing character has no glyph and no width.
        assertEquals(-1, plain.lookup('Z'));
        assertEquals(0, plain.getCharWidth('Z') + plain.getCharWidth('\u4e00'), 0);
        // The em space is in the set but draws nothing, and 'Z' draws nothing at all, so the whole
        // frame stays dark.
        assertEquals(0, lit(frame(gl -> text(plain, gl, "\u2003Z", 20, 50)), 0, 0, -5, -5)[1]);
    }
    
    @Test
    public void matrixAndRecordedSequencesDrawTheSame() throws Exception
    {
        XFont font = create("AB?", null);
        font.setSize(30);
        // Glyph indices from lookup are what the transformed-entity calls take.
        int a = font.lookup('A'), b = font.lookup('B');
        float wa = font.getCharWidth('A');
        int[] direct = frame(gl -> text(font, gl, "ABA", 20, 50));
        FontMatrix matrix = font.getMatrix();
        
        // Through the matrix, in 2D and in 3D.
        int[] moved = frame(gl ->
        {
            font.beginSequence(gl, 2);
            // The matrix carries the text origin, so each entity's offset is relative to (20, 50).
            matrix.setPosition(20, 50, 0);
            font.addTransformedEntity2D(a, 0, 0);
            font.addTransformedEntity2D(b, wa, 0);
            font.addTransformedEntity2D(a, wa + font.getCharWidth('B'), 0);
            font.endSequence();
        });
        assertArrayEquals(direct, moved);
        int[] moved3D = frame(gl ->
        {
            font.beginSequence(gl, 3);
            // In 3D the matrix only lifts to z = 1 and each entity carries absolute x and y; the
            // orthographic projection ignores depth, so the frame must match.
            matrix.setPosition(0, 0, 1);
            font.addTransformedEntity(a, 20, 50);
            font.addTransformedEntity(b, 20 + wa, 50);
            font.addTransformedEntity(a, 20 + wa + font.getCharWidth('B'), 50);
            font.endSequence();
        });
        assertArrayEquals(direct, moved3D);
        
        // Turned a quarter turn about its origin (y down), the glyph runs down and stands right.
        int[] turned = frame(gl ->
        {
            font.beginSequence(gl, 2);
            matrix.setPosition(80, 20, 0);
            matrix.rotateZ(0, 1);
            font.addTransformedEntity2D(b, 0, 0);
            font.endSequence();
        });
        // After the turn the glyph's advance runs down and its ascent points right, so the box is
        // the ascent wide and the character width tall, starting at (80, 20).
        int[] counts = lit(turned, 80, 20, 80 + font.getMaxAscent(), 20 + font.getCharWidth('B'));
        assertTrue(counts[0] > 50);
        assertEquals(0, counts[1]);
        
        // Recorded over two slots of two characters, then replayed; later passes move it.
        XFontSequenceVA sequence = new XFontSequenceVA();
        text(font, sequence, "ABA", 20, 50);
        // The first recording, replayed, equals the direct draw at (20, 50).
        assertArrayEquals(direct, frame(gl -> sequence.replay(gl)));
        text(font, sequence, "ABA", 40, 70);
        text(font, sequence, "ABA", 30, 60);
        // After two more passes the replay equals a direct draw at (30, 60), so only the latest
        // pass's positions are drawn.
        assertArrayEquals(frame(gl -> text(font, gl, "ABA", 30, 60)), frame(gl -> sequence.replay(gl)));
    }
    
    @Test
    public void savedFontLoadsWithTheSameMetricsAndDrawing() throws Exception
    {
        File file = File.createTempFile("font", ".bin");
        file.deleteOnExit();
        String chars = "AB?\u20ac\ufb01";
        // The saved font is loaded with default RenderingParams, while created uses two characters
        // per slot; metrics and pixels must match regardless.
        XFont.save("SansSerif", file.getPath(), Font.PLAIN, 48, chars.toCharArray(), "windows-1252", new XFont.CreationParams());
        XFont loaded = XFont.load(file.getPath(), new XFont.RenderingParams());
        XFont created = create(chars, "windows-1252");
        created.setSize(30);
        loaded.setSize(30);
        
        // The probes include a missing 'Z', the raw 0x80 that the euro maps to, the glyph-less
        // space and the fi ligature.
        for (char ch : "AB?Z\u20ac\u0080 \ufb01".toCharArray())
        {
            assertEquals(created.lookup(ch), loaded.lookup(ch));
            assertEquals(created.getCharWidth(ch), loaded.getCharWidth(ch), 0);
        }
        
        assertEquals(created.getHeight(), loaded.getHeight(), 0);
        assertEquals(created.getMaxAscent(), loaded.getMaxAscent(), 0);
        assertEquals(created.getStrikethroughOffset(), loaded.getStrikethroughOffset(), 0);
        // The fi ligature lies outside windows-1252 yet keeps its own glyph rather than falling
        // back to '?'.
        assertNotEquals(loaded.lookup('?'), loaded.lookup('\ufb01'));
        assertArrayEquals(frame(gl -> text(created, gl, "B\u20acA\ufb01", 20, 50)), frame(gl -> text(loaded, gl, "B\u20acA\ufb01", 20, 50)));
    }
    
    @Test
    public void manualMipmapsOfATallAtlasDrawAndKeepTheAtlasMean() throws Exception
    {
        XFont.RenderingParams params = new XFont.RenderingParams();
        params.mipmapType = XFont.RenderingParams.MIPMAP_MANUAL;
        // Many characters at 64 points give an atlas taller than wide, which the assertion below
        // requires.
        XFont font = XFont.create("SansSerif", Font.PLAIN, 64, "Hello, w\u00f6rld \u20a4?\ufb01\u20ac".toCharArray(), null, new XFont.CreationParams(), params);
        font.setSize(20);
        float width = font.getStringWidth("Hello");
        int[] counts = lit(frame(gl -> text(font, gl, "Hello", 20, 50)), 20, 50 - font.getMaxAscent(), 20 + width, 50 + font.getMaxDescent());
        assertTrue(counts[0] > 100);
        assertEquals(0, counts[1]);
        
        // Each level halves the one before it, a 1-wide one along its height only, so every level
        // keeps level 0's mean but for the rounding down at each step.
        assertTrue(font.atlasWidth < font.atlasHeight);
        GLTest.onGL(sketch, gl ->
        {
            gl.glBindTexture(GL.GL_TEXTURE_2D, font.textureId[0]);
            // A pack alignment of 1 stops rows of odd width being padded, so a level fits exactly
            // in w * h bytes.
            gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
            int w = font.atlasWidth, h = font.atlasHeight;
            double mean0 = 0;
            
            for (int level = 0; ; level++)
            {
                ByteBuffer b = ByteBuffer.allocate(w * h);
                gl.glGetTexImage(GL.GL_TEXTURE_2D, level, GL.GL_ALPHA, GL.GL_UNSIGNED_BYTE, b);
                double sum = 0;
                
                for (int i = 0; i < w * h; i++)
                {
                    sum += b.get(i) & 0xff;
                }
                
                // Level 0's mean is kept as the reference for every later level.
                mean0 = (level == 0) ? sum / (w * h) : mean0;
                // The tolerance equals the level number, allowing one unit of drift per halving
                // from rounding down; for example, level 3 may differ by up to 3.
                assertEquals(mean0, sum / (w * h), level);
                
                // The 1×1 level is the last one checked.
                if (w == 1 && h == 1)
                {
                    break;
                }
                
                // Each dimension halves with the remainder dropped, but never goes below 1; for
                // example, 64×256 goes to 32×128, …, 1×4, 1×2, 1×1.
                w = Math.max(w / 2, 1);
                h = Math.max(h / 2, 1);
            }
            
            return null;
        });
    }
}
