package org.ixvemex.core.maths;

/**
 * Quaternion w + xi + yj + zk; a unit one is a rotation.
 */
public class Quat
{
    public float w, x, y, z;
    
    /**
     * The identity.
     */
    public Quat()
    {
        reset();
    }
    
    public Quat(float w, float x, float y, float z)
    {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public Quat(Quat q)
    {
        set(q);
    }
    
    public void set(Quat q)
    {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }
    
    public void set(float w, Vec3f v)
    {
        this.w = w;
        x = v.x;
        y = v.y;
        z = v.z;
    }
    
    public void reset()
    {
        w = 1;
        x = y = z = 0;
    }
    
    /**
     * The product a·b, which rotates by b first and then by a.
     */
    public static Quat mul(Quat a, Quat b)
    {
        return new Quat
        (
            a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z,
            a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
            a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
            a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w
        );
    }
    
    /**
     * Rotation matrix of a unit quaternion, column-major as glMultMatrixf takes it.
     */
    public static float[] exportMatrix(Quat q)
    {
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        
        return new float[]
        {
            1 - 2 * (yy + zz), 2 * (xy + wz), 2 * (xz - wy), 0,
            2 * (xy - wz), 1 - 2 * (xx + zz), 2 * (yz + wx), 0,
            2 * (xz + wy), 2 * (yz - wx), 1 - 2 * (xx + yy), 0,
            0, 0, 0, 1
        };
    }
}
