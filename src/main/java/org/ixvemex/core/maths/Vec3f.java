/*
 * A mutable three-component float vector, with in-place normalization and static helpers for dot
 * product, cross product, difference and scaling. Each static helper that yields a vector returns
 * a new one and leaves its arguments as they were.
 */
package org.ixvemex.core.maths;

public class Vec3f
{
    public float x, y, z;
    
    public Vec3f()
    {
    }
    
    public Vec3f(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    /**
     * Scales to unit length; a zero vector stays zero.
     */
    public void normalize()
    {
        float length = (float)Math.sqrt(x * x + y * y + z * z);
        
        // The zero check stops a zero vector from becoming NaN through a division by zero.
        if (length != 0)
        {
            x /= length;
            y /= length;
            z /= length;
        }
    }
    
    public static float dot(Vec3f a, Vec3f b)
    {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }
    
    public static Vec3f cross(Vec3f a, Vec3f b)
    {
        return new Vec3f(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
    
    public static Vec3f sub(Vec3f a, Vec3f b)
    {
        return new Vec3f(a.x - b.x, a.y - b.y, a.z - b.z);
    }
    
    public static Vec3f mul(Vec3f a, float f)
    {
        return new Vec3f(a.x * f, a.y * f, a.z * f);
    }
}
