package org.ixvemex.core.helpers;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class TextReader
{
    // maps the whole file into memory and decodes it with the given charset
    public static CharSequence getSequence(String fileName, String charsetName) throws Exception
    {
        // The file is mapped read-only over its full size and decoded in one pass, so an empty
        // file gives an empty sequence.
        FileChannel fc = new FileInputStream(fileName).getChannel();
        try
        {
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            // A decoder from newDecoder() reports malformed input, so undecodable bytes throw
            // rather than being replaced; the file is closed either way.
            CharsetDecoder decoder = Charset.forName(charsetName).newDecoder();
            return decoder.decode(bb);
        }
        finally
        {
            fc.close();
        }
    }
}
