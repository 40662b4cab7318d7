/*
 * Checks that TextReader.getSequence decodes a file's bytes in the named charset, that a byte
 * invalid in that charset raises CharacterCodingException instead of being replaced, and that the
 * failed read leaves the file closed.
 */
package org.ixvemex.core.helpers;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;

import org.junit.Test;

public class TextReaderTest
{
    @Test
    public void decodesInTheNamedCharsetAndThrowsOnBadBytes() throws Exception
    {
        File file = File.createTempFile("text", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[] { 'c', 'a', 'f', (byte)0xe9 });
        assertEquals("caf\u00e9", TextReader.getSequence(file.getPath(), "ISO-8859-1").toString());
        
        try
        {
            TextReader.getSequence(file.getPath(), "UTF-8");
            fail("0xe9 alone is no UTF-8");
        }
        catch (CharacterCodingException e)
        {
        }
        
        // The failed read leaves no descriptor open on the file.
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            // Each entry in /proc/self/fd links to a file this process holds open; resolving it
            // canonically gives that file's path.
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
