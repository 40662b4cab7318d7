package org.ixvemex.core.common;

import java.io.FileInputStream;
import java.io.InputStream;

public class Util
{
    /**
     * Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends.
     */
    public static float ease(float u)
    {
        return u * u * (3 - 2 * u);
    }
    
    /**
     * Opens the class-path resource of that name, or else the file at that path; a name that is
     * neither throws FileNotFoundException.
     */
    public static InputStream getResource(String name) throws Exception
    {
        InputStream is = Util.class.getClassLoader().getResourceAsStream(name);
        return (is != null) ? is : new FileInputStream(name);
    }
}
