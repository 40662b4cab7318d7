/*
 * Prints error messages to standard error and all others to standard output.
 */
package org.ixvemex.core.helpers;

public class Debug
{
    public static void error(String message)
    {
        System.err.println(message);
    }
    
    public static void info(String message)
    {
        System.out.println(message);
    }
}
