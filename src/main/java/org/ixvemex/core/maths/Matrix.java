/*
 * Stores a 4x4 float matrix in OpenGL's column-major order, with the translation in data[12..14],
 * and composes transforms onto it in place. The composing methods (apply, translate, rotate,
 * rotateZ, rotateZYX) all post-multiply, so the newest transform acts on points first, as
 * glMultMatrixf does. Points are transformed with a divide by w unless w is zero. The GL-taking
 * members multiply GL's current matrix by this one or read back GL_MODELVIEW_MATRIX.
 */
package org.ixvemex.core.maths;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;

public final class Matrix
{
    /*
    0  4  8 12
    1  5  9 13
    2  6 10 14
    3  7 11 15
     */
    
    public float[] data = new float[16];
    
    public Matrix()
    {
        identity();
    }
    
    /**
     * Copies element by element, so later changes to either matrix leave the other alone.
     */
    public Matrix(Matrix m)
    {
        for (int i=0; i<16; i++)
        {
            data[i] = m.data[i];
        }
    }
    
    /**
     * With copy false the array itself becomes data and is shared, so changes through either
     * reference show in both; it needs at least 16 elements or later indexing throws.
     */
    public Matrix(float[] in, boolean copy)
    {
        if (copy)
        {
            load(in);
        }
        else
        {
            data = in;
        }
    }
    
    /**
     * The query returns the modelview matrix whatever the current matrix mode is.
     */
    public Matrix(GL gl)
    {
        gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, data, 0);
    }
    
    public void identity()
    {
        data[0] = 1.0f;
        data[4] = 0.0f;
        data[8] = 0.0f;
        data[12] = 0.0f;

        data[1] = 0.0f;
        data[5] = 1.0f;
        data[9] = 0.0f;
        data[13] = 0.0f;

        data[2] = 0.0f;
        data[6] = 0.0f;
        data[10] = 1.0f;
        data[14] = 0.0f;

        data[3] = 0.0f;
        data[7] = 0.0f;
        data[11] = 0.0f;
        data[15] = 1.0f;
    }
    
    /**
     * Reads the first 16 entries of in, in column-major order; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void load(float[] in)
    {
        for (int i=0; i<16; i++)
        {
            data[i] = in[i];
        }
    }
    
    /**
     * Each double is narrowed to float, so precision beyond float is lost.
     */
    public void load(double[] in)
    {
        for (int i=0; i<16; i++)
        {
            data[i] = (float)in[i];
        }
    }
    
    public void save(float[] out)
    {
        for (int i=0; i<16; i++)
        {
            out[i] = data[i];
        }
    }
    
    public void save(double[] out)
    {
        for (int i=0; i<16; i++)
        {
            out[i] = data[i];
        }
    }
    
    /**
     * Multiplies the matrix of GL's active matrix mode by this one, on the right.
     */
    public void applyToGL(GL gl)
    {
        gl.glMultMatrixf(data, 0);
    }
    
    /**
     * Push, multiply, read back as doubles, then pop, so GL's stack is left as it was. The
     * multiply acts on the active mode's matrix while the read is always the modelview, so the
     * result equals modelview × this only when modelview mode is active.
     */
    public double[] getGLApplication(GL gl)
    {
        gl.glPushMatrix();
        gl.glMultMatrixf(data, 0);
        double[] tmp = new double[16];
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, tmp, 0);
        gl.glPopMatrix();
        return tmp;
    }
    
    /**
     * Returns in × this as doubles, leaving both unchanged; in must hold 16 values in the same
     * column-major order.
     */
    public double[] getApplication(float[] in)
    {
        Matrix tmp1 = new Matrix(in, true);
        tmp1.apply(this);
        double[] tmp2 = new double[16];
        tmp1.save(tmp2);
        return tmp2;
    }
    
    /**
     * m.data[0], [4], [8], [12] form row 0 of m, so m is passed row by row and this becomes this ×
     * m.
     */
    public void apply(Matrix m)
    {
        apply(
        m.data[0], m.data[4], m.data[8], m.data[12],
        m.data[1], m.data[5], m.data[9], m.data[13],
        m.data[2], m.data[6], m.data[10], m.data[14],
        m.data[3], m.data[7], m.data[11], m.data[15]
        );
    }
    
    /**
     * Arguments are n<row><column> of the right-hand matrix; each r<row><column> is a row of this
     * dotted with a column of n. All sixteen go into locals before any write, because each data
     * entry feeds four results and writing early would corrupt them.
     */
    public void apply(
    float n00, float n01, float n02, float n03,
    float n10, float n11, float n12, float n13,
    float n20, float n21, float n22, float n23,
    float n30, float n31, float n32, float n33
    )
    {
        float r00 = data[0]*n00 + data[4]*n10 + data[8]*n20 + data[12]*n30;
        float r01 = data[0]*n01 + data[4]*n11 + data[8]*n21 + data[12]*n31;
        float r02 = data[0]*n02 + data[4]*n12 + data[8]*n22 + data[12]*n32;
        float r03 = data[0]*n03 + data[4]*n13 + data[8]*n23 + data[12]*n33;
        float r10 = data[1]*n00 + data[5]*n10 + data[9]*n20 + data[13]*n30;
        float r11 = data[1]*n01 + data[5]*n11 + data[9]*n21 + data[13]*n31;
        float r12 = data[1]*n02 + data[5]*n12 + data[9]*n22 + data[13]*n32;
        float r13 = data[1]*n03 + data[5]*n13 + data[9]*n23 + data[13]*n33;
        float r20 = data[2]*n00 + data[6]*n10 + data[10]*n20 + data[14]*n30;
        float r21 = data[2]*n01 + data[6]*n11 + data[10]*n21 + data[14]*n31;
        float r22 = data[2]*n02 + data[6]*n12 + data[10]*n22 + data[14]*n32;
        float r23 = data[2]*n03 + data[6]*n13 + data[10]*n23 + data[14]*n33;
        float r30 = data[3]*n00 + data[7]*n10 + data[11]*n20 + data[15]*n30;
        float r31 = data[3]*n01 + data[7]*n11 + data[11]*n21 + data[15]*n31;
        float r32 = data[3]*n02 + data[7]*n12 + data[11]*n22 + data[15]*n32;
        float r33 = data[3]*n03 + data[7]*n13 + data[11]*n23 + data[15]*n33;
        
        data[0] = r00;
        data[4] = r01;
        data[8] = r02;
        data[12] = r03;
        
        data[1] = r10;
        data[5] = r11;
        data[9] = r12;
        data[13] = r13;
        
        data[2] = r20;
        data[6] = r21;
        data[10] = r22;
        data[14] = r23;
        
        data[3] = r30;
        data[7] = r31;
        data[11] = r32;
        data[15] = r33;
    }
    
    // transforms the four corners of the rectangle (x1,y1)-(x2,y2),
    // in the order (x1,y2), (x1,y1), (x2,y1), (x2,y2)
    public void transform(float x1, float y1, float x2, float y2, float[] res, int index)
    {
        // z is taken as 0, so data[8..11] are unused, and each coordinate's products are computed
        // once and shared by the two corners that use them. For identity with (0,0)-(2,1), res
        // receives 0,1,0 then 0,0,0 then 2,0,0 then 2,1,0: twelve floats from index on.
        float x100 = x1 * data[0];
        float x110 = x1 * data[1];
        float x120 = x1 * data[2];
        float x130 = x1 * data[3];
        
        float y101 = y1 * data[4];
        float y111 = y1 * data[5];
        float y121 = y1 * data[6];
        float y131 = y1 * data[7];
        
        float x200 = x2 * data[0];
        float x210 = x2 * data[1];
        float x220 = x2 * data[2];
        float x230 = x2 * data[3];
        
        float y201 = y2 * data[4];
        float y211 = y2 * data[5];
        float y221 = y2 * data[6];
        float y231 = y2 * data[7];
        
        float ax,ay,az,aw;
        
        ax = x100 + y201 + data[12];
        ay = x110 + y211 + data[13];
        az = x120 + y221 + data[14];
        aw = x130 + y231 + data[15];

        // With w zero the undivided values are stored rather than infinities or NaN; the same rule
        // holds for every corner.
        if (aw != 0)
        {
            res[index++] = ax/aw;
            res[index++] = ay/aw;
            res[index++] = az/aw;
        }
        else
        {
            res[index++] = ax;
            res[index++] = ay;
            res[index++] = az;
        }
        
        ax = x100 + y101 + data[12];
        ay = x110 + y111 + data[13];
        az = x120 + y121 + data[14];
        aw = x130 + y131 + data[15];

        if (aw != 0)
        {
            res[index++] = ax/aw;
            res[index++] = ay/aw;
            res[index++] = az/aw;
        }
        else
        {
            res[index++] = ax;
            res[index++] = ay;
            res[index++] = az;
        }
        
        ax = x200 + y101 + data[12];
        ay = x210 + y111 + data[13];
        az = x220 + y121 + data[14];
        aw = x230 + y131 + data[15];

        if (aw != 0)
        {
            res[index++] = ax/aw;
            res[index++] = ay/aw;
            res[index++] = az/aw;
        }
        else
        {
            res[index++] = ax;
            res[index++] = ay;
            res[index++] = az;
        }
        
        ax = x200 + y201 + data[12];
        ay = x210 + y211 + data[13];
        az = x220 + y221 + data[14];
        aw = x230 + y231 + data[15];

        if (aw != 0)
        {
            res[index++] = ax/aw;
            res[index++] = ay/aw;
            res[index++] = az/aw;
        }
        else
        {
            res[index++] = ax;
            res[index++] = ay;
            res[index++] = az;
        }
    }
    
    /**
     * Writes res[out..out+2]; out is a local copy, so the caller's offset does not advance.
     */
    public void transform(float x, float y, float z, float[] res, int out)
    {
        float ax = data[0]*x + data[4]*y + data[8]*z + data[12];
        float ay = data[1]*x + data[5]*y + data[9]*z + data[13];
        float az = data[2]*x + data[6]*y + data[10]*z + data[14];
        float aw = data[3]*x + data[7]*y + data[11]*z + data[15];

        if (aw != 0)
        {
            res[out++] = ax/aw;
            res[out++] = ay/aw;
            res[out++] = az/aw;
        }
        else
        {
            res[out++] = ax;
            res[out++] = ay;
            res[out++] = az;
        }
    }
    
    /**
     * Same computation as the array form, written into the fields of out.
     */
    public void transform(float x, float y, float z, Vec3f out)
    {
        float ax = data[0]*x + data[4]*y + data[8]*z + data[12];
        float ay = data[1]*x + data[5]*y + data[9]*z + data[13];
        float az = data[2]*x + data[6]*y + data[10]*z + data[14];
        float aw = data[3]*x + data[7]*y + data[11]*z + data[15];

        if (aw != 0)
        {
            out.x = ax/aw;
            out.y = ay/aw;
            out.z = az/aw;
        }
        else
        {
            out.x = ax;
            out.y = ay;
            out.z = az;
        }
    }
    
    /**
     * Relative puts advance the buffer's position by three; a buffer that runs out of room throws
     * BufferOverflowException.
     */
    public void transform(float x, float y, float z, FloatBuffer out)
    {
        float ax = data[0]*x + data[4]*y + data[8]*z + data[12];
        float ay = data[1]*x + data[5]*y + data[9]*z + data[13];
        float az = data[2]*x + data[6]*y + data[10]*z + data[14];
        float aw = data[3]*x + data[7]*y + data[11]*z + data[15];

        if (aw != 0)
        {
            out.put(ax/aw);
            out.put(ay/aw);
            out.put(az/aw);
        }
        else
        {
            out.put(ax);
            out.put(ay);
            out.put(az);
        }
    }
    
    /**
     * Transforms the point (0,0,0): the translation column divided by data[15] unless that is
     * zero. After translate(1,2,3) on identity this returns (1,2,3).
     */
    public Vec3f origin()
    {
        float ax = data[12];
        float ay = data[13];
        float az = data[14];
        float aw = data[15];
        
        if (aw != 0)
        {
            return new Vec3f(ax/aw, ay/aw, az/aw);
        }
        else
        {
            return new Vec3f(ax, ay, az);
        }
    }
    
    /**
     * Takes column 2, the image of the z axis, and divides it by data[11]+1 unless that sum is
     * zero; for identity this gives (0,0,1).
     */
    public Vec3f normal()
    {
        float ax = data[8];
        float ay = data[9];
        float az = data[10];
        float aw = data[11]+1;
        
        if (aw != 0)
        {
            return new Vec3f(ax/aw, ay/aw, az/aw);
        }
        else
        {
            return new Vec3f(ax, ay, az);
        }
    }
    
    /**
     * Adds tx·column0 + ty·column1 + tz·column2 to column 3, so the offset is measured along this
     * matrix's own axes. On identity, translate(1,2,3) sets data[12..14] to 1,2,3; after rotateZ
     * of π/2 the same call moves by about (-2,1,3).
     */
    public void translate(float tx, float ty, float tz)
    {
        data[12] += tx * data[0] + ty * data[4] + tz * data[8];
        data[13] += tx * data[1] + ty * data[5] + tz * data[9];
        data[14] += tx * data[2] + ty * data[6] + tz * data[10];
        data[15] += tx * data[3] + ty * data[7] + tz * data[11];
    }
    
    public void clearTranslation()
    {
        // Also zeroes the bottom row's first three entries and sets data[15] to 1, while the 3x3
        // rotation/scale block is kept.
        data[12]=data[13]=data[14]=data[7]=data[3]=data[11]=0.0f;
        data[15]=1.0f;
    }
    
    /**
     * Resets only the upper-left 3x3 block to identity; the translation column and bottom row stay
     * as they are.
     */
    public void clearRotation()
    {
        // FIXME one could argue that this method should never be applied to the ModelView matrix
        // (since it would remove both rotations and scalings)
        
        data[0]=1.0f;
        data[4]=0.0f;
        data[8]=0.0f;
        
        data[1]=0.0f;
        data[5]=1.0f;
        data[9]=0.0f;
        
        data[2]=0.0f;
        data[6]=0.0f;
        data[10]=1.0f;
    }
    
    // rotation around an arbitrary (unit) axis
    public void rotate(float angle, float axisX, float axisY, float axisZ)
    {
        // The angle is in radians. The 3x3 axis-angle rotation is padded to 4x4 with zeros and a
        // 1, then post-multiplied through apply. For π/2 about (0,0,1): c=0, s=1, t=1, so m01=-1
        // and m10=1, a quarter turn in the xy plane. A non-unit axis gives a matrix that is not a
        // pure rotation.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float t = 1 - c;

        float m00 = t*axisX*axisX + c;
        float m01 = t*axisX*axisY - s*axisZ;
        float m02 = t*axisX*axisZ + s*axisY;

        float m10 = t*axisX*axisY + s*axisZ;
        float m11 = t*axisY*axisY + c;
        float m12 = t*axisY*axisZ - s*axisX;

        float m20 = t*axisX*axisZ - s*axisY;
        float m21 = t*axisY*axisZ + s*axisX;
        float m22 = t*axisZ*axisZ + c;

        float m30 = 0;
        float m31 = 0;
        float m32 = 0;

        float m03 = 0;
        float m13 = 0;
        float m23 = 0;
        float m33 = 1;
    
        apply
        (
            m00,m01,m02,m03,
            m10,m11,m12,m13,
            m20,m21,m22,m23, 
            m30,m31,m32,m33
        );
    }
    
    /**
     * Post-multiplies by a rotation of az radians about z, so only columns 0 and 1 change: new
     * column 0 = cz·col0 + sz·col1 and new column 1 = cz·col1 − sz·col0, which is apply with the
     * zero terms dropped.
     */
    public void rotateZ(float az)
    {
        float cz = (float) Math.cos(az);
        float sz = (float) Math.sin(az);

        float r00 = data[0] * cz + data[4] * sz;
        float r01 = data[4] * cz - data[0] * sz;

        float r10 = data[1] * cz + data[5] * sz;
        float r11 = data[5] * cz - data[1] * sz;

        float r20 = data[2] * cz + data[6] * sz;
        float r21 = data[6] * cz - data[2] * sz;

        float r30 = data[3] * cz + data[7] * sz;
        float r31 = data[7] * cz - data[3] * sz;

        data[0] = r00;
        data[4] = r01;

        data[1] = r10;
        data[5] = r11;

        data[2] = r20;
        data[6] = r21;

        data[3] = r30;
        data[7] = r31;
    }
    
    /**
     * Post-multiplies by Rz(az)·Ry(ay)·Rx(ax) with angles in radians, so points turn about x
     * first, then y, then z; column 3 is left untouched.
     */
    public void rotateZYX(float ax, float ay, float az)
    {
        float cx = (float) Math.cos(ax);
        float sx = (float) Math.sin(ax);
        
        float cy = (float) Math.cos(ay);
        float sy = (float) Math.sin(ay);
        
        float cz = (float) Math.cos(az);
        float sz = (float) Math.sin(az);
        
        // rows of the combined Z*Y*X rotation (the third element of the first row is -sy)
        float a0 = cz * cy;
        float a1 = sz * cy;
        float b0 = cz * sy * sx - sz * cx;
        float b1 = cz * cx + sz * sy * sx;
        float b2 = cy * sx;
        float c0 = cz * sy * cx + sz * sx;
        float c1 = sz * sy * cx - cz * sx;
        float c2 = cy * cx;

        // New column j is old columns 0..2 weighted by one triple: (a0, a1, -sy) for column 0,
        // (b0, b1, b2) for column 1, (c0, c1, c2) for column 2. With all angles zero these are
        // unit vectors and data is unchanged.
        float r00 = a0*data[0] + a1*data[4] - sy*data[8];
        float r01 = b0*data[0] + b1*data[4] + b2*data[8];
        float r02 = c0*data[0] + c1*data[4] + c2*data[8];

        float r10 = a0*data[1] + a1*data[5] - sy*data[9];
        float r11 = b0*data[1] + b1*data[5] + b2*data[9];
        float r12 = c0*data[1] + c1*data[5] + c2*data[9];

        float r20 = a0*data[2] + a1*data[6] - sy*data[10];
        float r21 = b0*data[2] + b1*data[6] + b2*data[10];
        float r22 = c0*data[2] + c1*data[6] + c2*data[10];

        float r30 = a0*data[3] + a1*data[7] - sy*data[11];
        float r31 = b0*data[3] + b1*data[7] + b2*data[11];
        float r32 = c0*data[3] + c1*data[7] + c2*data[11];

        data[0] = r00;
        data[4] = r01;
        data[8] = r02;

        data[1] = r10;
        data[5] = r11;
        data[9] = r12;

        data[2] = r20;
        data[6] = r21;
        data[10] = r22;

        data[3] = r30;
        data[7] = r31;
        data[11] = r32;
    }
}
