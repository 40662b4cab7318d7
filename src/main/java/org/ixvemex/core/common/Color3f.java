package org.ixvemex.core.common;

/**
 * RGB colour with components in 0..1.
 */
public class Color3f
{
    public float r, g, b;
    
    public Color3f(float r, float g, float b)
    {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
