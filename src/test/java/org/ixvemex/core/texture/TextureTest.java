/*
 * Follows images from ImageLoader to TextureManager. Images are queued with a filter and optional
 * mask, and they become textures only as manager.run is called with a GL; the test repeats that
 * call until the loader reports ready. It then reads texels back to check each filter's texture
 * type and values, draws one texture scaled up, and checks that dispose(gl, false) drops every
 * texture not persisted while dispose(gl) drops the rest.
 */
package org.ixvemex.core.texture;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;

import org.ixvemex.core.common.GLTest;
import org.ixvemex.core.common.Sketch;
import org.ixvemex.core.helpers.ImageLoader;
import org.junit.Test;

public class TextureTest
{
    /**
     * Writes a 2×1 RGB PNG with the given left and right colours and returns its path.
     */
    static String png(File dir, String name, int left, int right) throws Exception
    {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, left);
        image.setRGB(1, 0, right);
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file.getPath();
    }
    
    /**
     * The two texels as r, g, b, a each.
     */
    static int[] texels(GL gl, String id)
    {
        Texture texture = TextureManager.getInstance().get(id);
        gl.glBindTexture(texture.target, texture.glName);
        ByteBuffer b = ByteBuffer.allocateDirect(8);
        // Level 0 is read as RGBA whatever the stored format, so a single-channel texture comes
        // back expanded; the 8 bytes hold exactly the two texels.
        gl.glGetTexImage(texture.target, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, b);
        int[] texels = new int[8];
        
        for (int i = 0; i < 8; i++)
        {
            texels[i] = b.get(i) & 255;
        }
        
        return texels;
    }
    
    @Test
    public void loadedImagesBecomeFilteredTexturesAndPersistedOnesSurvive() throws Exception
    {
        File dir = Files.createTempDirectory("images").toFile();
        dir.deleteOnExit();
        String colour = png(dir, "colour.png", 0xc81e0a, 0x0a1ec8);
        ImageLoader loader = ImageLoader.getInstance();
        loader.add("none", colour, null, TextureManager.FILTER_NONE, false, false, false);
        // A file that does not exist must leave no texture behind once loading ends.
        loader.add("missing", new File(dir, "missing.png").getPath(), null, TextureManager.FILTER_NONE, false, false, false);
        loader.add("gray", colour, null, TextureManager.FILTER_GRAY, false, false, false);
        loader.add("translucent", colour, null, TextureManager.FILTER_TRANSLUCENT, false, false, false);
        loader.add("inversed", colour, null, TextureManager.FILTER_TRANSLUCENT_INVERSED, false, false, false);
        // The mask's left pixel has red 0x40 (64) and its right pixel 255.
        loader.add("masked", colour, png(dir, "mask.png", 0x400000, 0xffffff), TextureManager.FILTER_NONE, true, true, true);
        loader.begin();
        Sketch s = GLTest.open(new Sketch(), 64, 64, null);
        TextureManager manager = TextureManager.getInstance();
        
        try
        {
            // Capping the waiting at 2000 passes makes a stalled load fail the assertion below
            // instead of hanging.
            for (int i = 0; i < 2000 && !loader.ready(); i++)
            {
                GLTest.onGL(s, gl -> { manager.run(gl); return null; });
            }
            
            assertTrue(loader.ready());
            assertNull(manager.get("missing"));
            GLTest.onGL(s, gl ->
            {
                assertEquals(Texture.TYPE_RGB, manager.get("none").type);
                assertArrayEquals(new int[] { 200, 30, 10, 255, 10, 30, 200, 255 }, texels(gl, "none"));
                // 0.299 r + 0.587 g + 0.114 b, which glGetTexImage hands back as red.
                assertEquals(Texture.TYPE_GRAY, manager.get("gray").type);
                // Left: 0.299·200 + 0.587·30 + 0.114·10 = 78.55, which becomes 78. Right: 0.299·10
                // + 0.587·30 + 0.114·200 = 43.4, which becomes 43.
                assertArrayEquals(new int[] { 78, 0, 0, 255, 43, 0, 0, 255 }, texels(gl, "gray"));
                // Alpha alone, from red, or from its inverse.
                assertEquals(Texture.TYPE_TRANSLUCENT, manager.get("translucent").type);
                assertArrayEquals(new int[] { 0, 0, 0, 200, 0, 0, 0, 10 }, texels(gl, "translucent"));
                // The inverse is 255 minus red: 255 − 200 = 55 and 255 − 10 = 245.
                assertArrayEquals(new int[] { 0, 0, 0, 55, 0, 0, 0, 245 }, texels(gl, "inversed"));
                // The mask's red becomes alpha.
                assertEquals(Texture.TYPE_RGB_ALPHA, manager.get("masked").type);
                // The RGB stays as in "none", and alpha takes the mask's red, 64 and 255.
                assertArrayEquals(new int[] { 200, 30, 10, 64, 10, 30, 200, 255 }, texels(gl, "masked"));
                
                // Drawn ten times its size, clamped at the edges, the outer halves show each texel.
                gl.glMatrixMode(GL.GL_PROJECTION);
                gl.glLoadIdentity();
                gl.glOrtho(0, 64, 0, 64, -1, 1);
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glLoadIdentity();
                gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                gl.glColor3f(1, 1, 1);
                // At scale 10 the 2×1 texture covers 20×10 pixels; x 4 lies in the left texel's
                // outer half and x 15 in the right one's, where filtering still yields the pure
                // colour.
                manager.get("none").draw(gl, 0, 0, 10);
                assertArrayEquals(new int[] { 200, 30, 10 }, GLTest.rgb(gl, 4, 5));
                assertArrayEquals(new int[] { 10, 30, 200 }, GLTest.rgb(gl, 15, 5));
                // draw turns texturing back off once it has finished.
                assertFalse(gl.glIsEnabled(GL.GL_TEXTURE_2D));
                
                // The GL name is kept so that the deletion can be checked after its Texture is
                // gone.
                int gray = manager.get("gray").glName;
                manager.addPersistedItem("none");
                TextureManager.dispose(gl, false);
                assertNotNull(manager.get("none"));
                assertNull(manager.get("gray"));
                assertFalse(gl.glIsTexture(gray));
                TextureManager.dispose(gl);
                assertNull(manager.get("none"));
                return null;
            });
        }
        finally
        {
            GLTest.close(s);
        }
    }
}
