/*
 * Holds a 4x4 float matrix and maps font geometry through it. Callers start from reset or
 * setPosition, compose rotations onto the right of the current matrix with the rotate methods,
 * then project points or glyph rectangles into caller-supplied arrays with the transform methods.
 * Every method works on the same sixteen fields, so the order of rotate calls changes the result,
 * and setPosition discards earlier rotations.
 */
package org.ixvemex.core.font;

public final class FontMatrix 
{
	/**
	 * Named m<row><col>; a point p maps to M·p, so m03, m13 and m23 hold the translation and row 3
	 * gives the w used for the perspective divide.
	 */
	float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;
	
	public FontMatrix()
	{
		reset();
	}

	/**
	 * Identity: transforms then return their inputs unchanged, with z = 0 for the rectangle forms.
	 */
	public void reset()
	{
		m00 = 1;
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = 1;
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		m22 = 1;
		m23 = 0;
		m30 = 0;
		m31 = 0;
		m32 = 0;
		m33 = 1;
	}

	// Writes the four transformed corners (x1y2, x1y1, x2y1, x2y2) as xyz triplets
	public void transform(float x1, float y1, float x2, float y2, float[] res, int index)
	{
		// The rectangle lies in the z = 0 plane, so column 2 is never read, and each product is
		// computed once and shared by the two corners that use it. Writes 12 floats from index.
		// Example: after setPosition(10, 0, 0), transform(0, 0, 2, 1, res, 0) writes (10,1,0),
		// (10,0,0), (12,0,0), (12,1,0).
		float x100 = x1 * m00;
	    float x110 = x1 * m10;
	    float x120 = x1 * m20;
	    float x130 = x1 * m30;
	    
	    float y101 = y1 * m01;
	    float y111 = y1 * m11;
	    float y121 = y1 * m21;
	    float y131 = y1 * m31;
	    
	    float x200 = x2 * m00;
	    float x210 = x2 * m10;
	    float x220 = x2 * m20;
	    float x230 = x2 * m30;
	    
	    float y201 = y2 * m01;
	    float y211 = y2 * m11;
	    float y221 = y2 * m21;
	    float y231 = y2 * m31;
	    
	    float ax, ay, az, aw;
	    
	    ax = x100 + y201 + m03;
	    ay = x110 + y211 + m13;
	    az = x120 + y221 + m23;
	    aw = x130 + y231 + m33;
	    
	    // Dividing by a zero w would give infinities, so the raw coordinates are kept; with row 3
	    // at 0, 0, 0, 1 the value of w is 1.
	    if (aw != 0)
	    {
	    	res[index++] = ax / aw;
	    	res[index++] = ay / aw;
	    	res[index++] = az / aw;
	    }
	    else
	    {
	    	res[index++] = ax;
	    	res[index++] = ay;
	    	res[index++] = az;
	    }
	    
	    ax = x100 + y101 + m03;
	    ay = x110 + y111 + m13;
	    az = x120 + y121 + m23;
	    aw = x130 + y131 + m33;
	    
	    if (aw != 0)
	    {
	    	res[index++] = ax / aw;
	    	res[index++] = ay / aw;
	    	res[index++] = az / aw;
	    }
	    else
	    {
	    	res[index++] = ax;
	    	res[index++] = ay;
	    	res[index++] = az;
	    }
	    
	    ax = x200 + y101 + m03;
	    ay = x210 + y111 + m13;
	    az = x220 + y121 + m23;
	    aw = x230 + y131 + m33;
	    
	    if (aw != 0)
	    {
	    	res[index++] = ax / aw;
	    	res[index++] = ay / aw;
	    	res[index++] = az / aw;
	    }
	    else
	    {
	    	res[index++] = ax;
	    	res[index++] = ay;
	    	res[index++] = az;
	    }
	    
	    ax = x200 + y201 + m03;
	    ay = x210 + y211 + m13;
	    az = x220 + y221 + m23;
	    aw = x230 + y231 + m33;
	    
	    if (aw != 0)
	    {
	    	res[index++] = ax / aw;
	    	res[index++] = ay / aw;
	    	res[index++] = az / aw;
	    }
	    else
	    {
	    	res[index++] = ax;
	    	res[index++] = ay;
	    	res[index++] = az;
	    }
	}
	
	/**
	 * Same corner order as transform, but only rows 0 and 1 are used, with no divide, writing 8
	 * floats as x, y pairs; it matches transform only while row 3 is 0, 0, 0, 1.
	 */
	public void transform2D(float x1, float y1, float x2, float y2, float[] res, int index)
	{
		float x100 = x1 * m00;
	    float x110 = x1 * m10;
	    
	    float y101 = y1 * m01;
	    float y111 = y1 * m11;
	    
	    float x200 = x2 * m00;
	    float x210 = x2 * m10;
	    
	    float y201 = y2 * m01;
	    float y211 = y2 * m11;
	    
	    res[index++] = x100 + y201 + m03;
	    res[index++] = x110 + y211 + m13;
	    
	    res[index++] = x100 + y101 + m03;
	    res[index++] = x110 + y111 + m13;
	    
	    res[index++] = x200 + y101 + m03;
	    res[index++] = x210 + y111 + m13;
	    
	    res[index++] = x200 + y201 + m03;
	    res[index++] = x210 + y211 + m13;
	}
	
	/**
	 * Applies the whole matrix to (x, y, z, 1) and writes 3 floats at index. Example: after reset
	 * and rotateZ(0, 1), the point (1, 0, 0) maps to (0, 1, 0).
	 */
	public void transform(float x, float y, float z, float[] res, int index)
	{
	    float ax, ay, az, aw;
	    
	    ax = m00 * x + m01 * y + m02 * z + m03;
	    ay = m10 * x + m11 * y + m12 * z + m13;
	    az = m20 * x + m21 * y + m22 * z + m23;
	    aw = m30 * x + m31 * y + m32 * z + m33;
	    
	    if (aw != 0)
	    {
	    	res[index++] = ax / aw;
	    	res[index++] = ay / aw;
	    	res[index++] = az / aw;
	    }
	    else
	    {
	    	res[index++] = ax;
	    	res[index++] = ay;
	    	res[index++] = az;
	    }
	}
	
	/**
	 * Overwrites all sixteen entries, not only the translation, so it must come before any rotate
	 * call.
	 */
	public void setPosition(float tx, float ty, float tz)
	{
		m00 = 1; m01 = 0; m02 = 0; m03 = tx;
	    m10 = 0; m11 = 1; m12 = 0; m13 = ty;
	    m20 = 0; m21 = 0; m22 = 1; m23 = tz;
	    m30 = 0; m31 = 0; m32 = 0; m33 = 1;
	}
	
	/**
	 * Angles are in radians. Right-multiplies columns 0 to 2 of all four rows by Rz·Ry·Rx, whose
	 * columns are a, b and c, so a point turns about x, then y, then z before the existing matrix
	 * applies; column 3 is untouched.
	 */
	public void rotateZYX(float _rx, float _ry, float _rz)
	{
		float cosRx = (float) Math.cos(_rx);
		float sinRx = (float) Math.sin(_rx);
		
		float cosRy = (float) Math.cos(_ry);
		float sinRy = (float) Math.sin(_ry);
		
		float cosRz = (float) Math.cos(_rz);
		float sinRz = (float) Math.sin(_rz);
		
		float a0 = cosRz * cosRy;
		float a1 = sinRz * cosRy;
		
		float b0 = cosRz * sinRy * sinRx - sinRz * cosRx;
		float b1 = cosRz * cosRx + sinRz * sinRy * sinRx;
		float b2 = cosRy * sinRx;
		
		float c0 = cosRz * sinRy * cosRx + sinRz * sinRx;
		float c1 = sinRz * sinRy * cosRx - cosRz * sinRx;
		float c2 = cosRy * cosRx;
		
		// Every new entry is built from old values before any field is written, because each row's
		// three results read all three old columns.
		float m00_ = m00 * a0 + m01 * a1 - m02 * sinRy;
		float m01_ = m00 * b0 + m01 * b1 + m02 * b2;
		float m02_ = m00 * c0 + m01 * c1 + m02 * c2;
		
		float m10_ = m10 * a0 + m11 * a1 - m12 * sinRy;
		float m11_ = m10 * b0 + m11 * b1 + m12 * b2;
		float m12_ = m10 * c0 + m11 * c1 + m12 * c2;
		
		float m20_ = m20 * a0 + m21 * a1 - m22 * sinRy;
		float m21_ = m20 * b0 + m21 * b1 + m22 * b2;
		float m22_ = m20 * c0 + m21 * c1 + m22 * c2;
		
		float m30_ = m30 * a0 + m31 * a1 - m32 * sinRy;
		float m31_ = m30 * b0 + m31 * b1 + m32 * b2;
		float m32_ = m30 * c0 + m31 * c1 + m32 * c2;
		
		m00 = m00_;
		m01 = m01_;
		m02 = m02_;
		
		m10 = m10_;
		m11 = m11_;
		m12 = m12_;
		
		m20 = m20_;
		m21 = m21_;
		m22 = m22_;
		
		m30 = m30_;
		m31 = m31_;
		m32 = m32_;
	}
	
	/**
	 * Takes only sines and derives each cosine by square root, so the cosines are never negative
	 * and a sine above 1 in magnitude gives NaN. Right-multiplies columns 0 to 2 by the matrix
	 * with columns (cosY, 0, -sinY), (0, cosX, sinX) and (sinY, -sinX, cosX·cosY).
	 */
	public void rotateXY(float sinX, float sinY)
	{
		float cosX = (float) Math.sqrt(1 - sinX * sinX);
		float cosY = (float) Math.sqrt(1 - sinY * sinY);
		float cosXcosY = cosX * cosY;
		
		float m00_ = m00 * cosY - m02 * sinY;
		float m01_ = m01 * cosX + m02 * sinX;
		float m02_ = m00 * sinY + m02 * cosXcosY - m01 * sinX;
		
		float m10_ = m10 * cosY - m12 * sinY;
		float m11_ = m11 * cosX + m12 * sinX;
		float m12_ = m10 * sinY + m12 * cosXcosY - m11 * sinX;
		
		float m20_ = m20 * cosY - m22 * sinY;
		float m21_ = m21 * cosX + m22 * sinX;
		float m22_ = m20 * sinY + m22 * cosXcosY - m21 * sinX;
		
		float m30_ = m30 * cosY - m32 * sinY;
		float m31_ = m31 * cosX + m32 * sinX;
		float m32_ = m30 * sinY + m32 * cosXcosY - m31 * sinX;
		
		m00 = m00_;
		m01 = m01_;
		m02 = m02_;
		
		m10 = m10_;
		m11 = m11_;
		m12 = m12_;
		
		m20 = m20_;
		m21 = m21_;
		m22 = m22_;
		
		m30 = m30_;
		m31 = m31_;
		m32 = m32_;
	}
	
	/**
	 * The caller supplies the cosine and sine, and they are not checked to satisfy cos² + sin² =
	 * 1. Mixes columns 1 and 2 only; the temporaries keep the old column 1 for the column 2
	 * results.
	 */
	public void rotateX(float cosX, float sinX)
	{
		float m01_ = m01 * cosX + m02 * sinX;
		float m02_ = m02 * cosX - m01 * sinX;
		float m11_ = m11 * cosX + m12 * sinX;
		float m12_ = m12 * cosX - m11 * sinX;
		float m21_ = m21 * cosX + m22 * sinX;
		float m22_ = m22 * cosX - m21 * sinX;
		float m31_ = m31 * cosX + m32 * sinX;
		float m32_ = m32 * cosX - m31 * sinX;
		
		m01 = m01_;
		m02 = m02_;
		m11 = m11_;
		m12 = m12_;
		m21 = m21_;
		m22 = m22_;
		m31 = m31_;
		m32 = m32_;
	}
	
	/**
	 * Same scheme about y: only columns 0 and 2 change, each from the old values of both.
	 */
	public void rotateY(float cosY, float sinY)
	{
		float m00_ = m00 * cosY - m02 * sinY;
		float m02_ = m00 * sinY + m02 * cosY;
		float m10_ = m10 * cosY - m12 * sinY;
		float m12_ = m10 * sinY + m12 * cosY;
		float m20_ = m20 * cosY - m22 * sinY;
		float m22_ = m20 * sinY + m22 * cosY;
		float m30_ = m30 * cosY - m32 * sinY;
		float m32_ = m30 * sinY + m32 * cosY;
		
		m00 = m00_;
		m02 = m02_;
		m10 = m10_;
		m12 = m12_;
		m20 = m20_;
		m22 = m22_;
		m30 = m30_;
		m32 = m32_;
	}
	
	/**
	 * Same scheme about z: only columns 0 and 1 change.
	 */
	public void rotateZ(float cosZ, float sinZ)
	{
		float m00_ = m00 * cosZ + m01 * sinZ;
		float m01_ = m01 * cosZ - m00 * sinZ;
		float m10_ = m10 * cosZ + m11 * sinZ;
		float m11_ = m11 * cosZ - m10 * sinZ;
		float m20_ = m20 * cosZ + m21 * sinZ;
		float m21_ = m21 * cosZ - m20 * sinZ;
		float m30_ = m30 * cosZ + m31 * sinZ;
		float m31_ = m31 * cosZ - m30 * sinZ;
		
		m00 = m00_;
		m01 = m01_;
		m10 = m10_;
		m11 = m11_;
		m20 = m20_;
		m21 = m21_;
		m30 = m30_;
		m31 = m31_;
	}
}
