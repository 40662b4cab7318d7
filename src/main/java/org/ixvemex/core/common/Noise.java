/*
 * Produces smooth pseudo-random values for one to three coordinates from a table of 4096 random
 * floats. setSeed fills that table and must run before any get. Each get sums octaves layers, each
 * sampling the table at double the previous frequency and half the weight, starting from 0.5.
 * Negative coordinates are mirrored to positive. With table values in [0,1) and the default 6
 * octaves, the result stays below 0.984375.
 */
package org.ixvemex.core.common;

import java.util.Random;

public class Noise
{
    /**
     * Each unit of y moves 16 entries in the table and each unit of z moves 256, so all three axes
     * share one table.
     */
    private static final int YWRAPB = 4;
    private static final int YWRAP = 1<<YWRAPB;
    private static final int ZWRAPB = 8;
    private static final int ZWRAP = 1<<ZWRAPB;
    /**
     * One less than the table size, a power of two, so "& PERLIN_SIZE" wraps any index into the
     * table.
     */
    private static final int PERLIN_SIZE = 4095;
    
    private float[] perlin;
    private int octaves = 6;
    private Random rnd;
    
    public void setOctaves(int octaves)
    { 
        this.octaves = octaves; 
    } 
    
    public void setSeed()
    {
        // The clock-based seed is printed so a run can be repeated through setSeed(long).
        long seed = System.currentTimeMillis();
        setSeed(seed);
        System.out.println("SEED: " + seed);
    }
    
    public void setSeed(long s)
    {
        rnd = new Random(s);
        
        if (perlin == null) 
        {
            perlin = new float[PERLIN_SIZE+1];
        }
        
        for (int i=0; i<perlin.length; i++) 
        {
            perlin[i] = rnd.nextFloat();
        }
    } 
    
    public float get(float x)
    {
        if (x < 0) 
        { 
            x = -x; 
        }
        
        // After mirroring, the cast floors; xi is the lattice cell and xf the place within it.
        int xi = (int)x;
        float xf = x-xi;
        float r = 0;
        float ampl = .5f;
        int i = 0;
        
        // A do-while, so at least one octave is summed even if octaves is zero or less.
        do 
        {
            float n1 = perlin[xi & PERLIN_SIZE];
            // Blends the two neighboring cells with the eased fraction.
            n1 += ease(xf)*(perlin[(xi+1) & PERLIN_SIZE] - n1);
            r += n1*ampl;
            ampl *= .5f;
            // Doubling with a carry keeps xi + xf equal to twice the last value: 1.75 goes to 3 +
            // 0.5.
            xi <<= 1;
            xf *= 2;
            
            if (xf >= 1) 
            {
                xi++;
                xf--;
            }
        } 
        while(++i < octaves);
        
        return r;
    }
    
    public float get(float x, float y) 
    {
        if (x < 0) 
        { 
            x = -x; 
        }
        
        if (y < 0) 
        { 
            y = -y; 
        }
        
        int xi = (int)x, yi = (int)y;
        float xf = x-xi, yf = y-yi;
        float r = 0, ampl = .5f;
        int i = 0;
        
        do 
        {
            // Cell index of (xi, yi); n1 and n2 are the blended rows at yi and yi+1.
            int of = xi+(yi<<YWRAPB);
            float rxf = ease(xf);
            float n1 = perlin[of & PERLIN_SIZE];
            
            n1 += rxf*(perlin[(of+1) & PERLIN_SIZE] - n1);
            
            float n2 = perlin[(of+YWRAP) & PERLIN_SIZE];
            
            n2 += rxf*(perlin[(of+YWRAP+1) & PERLIN_SIZE] - n2);
            n1 += ease(yf)*(n2-n1);
            
            r += n1*ampl;
            ampl *= .5f;
            xi <<= 1;
            xf *= 2;
            yi <<= 1;
            yf *= 2;
            
            if (xf >= 1) 
            {
                xi++;
                xf--;
            }
            
            if (yf >= 1) 
            {
                yi++;
                yf--;
            }
        } 
        while(++i < octaves);
        
        return r;
    }
    
    public float get(float x, float y, float z) 
    {
        if (x < 0) 
        { 
            x = -x; 
        }
        
        if (y < 0) 
        { 
            y = -y; 
        }
        
        if (z < 0) 
        { 
            z = -z; 
        }

        int xi = (int)x, yi = (int)y, zi = (int)z;
        float xf = x-xi, yf = y-yi, zf = z-zi;
        float r = 0, ampl = .5f;
        int i = 0;
        
        do 
        {
            int of = xi+(yi<<YWRAPB)+(zi<<ZWRAPB);
            float rxf = ease(xf);
            float ryf = ease(yf);
            float n1 = perlin[of & PERLIN_SIZE];
            n1 += rxf*(perlin[(of+1) & PERLIN_SIZE] - n1);
            float n2 = perlin[(of+YWRAP) & PERLIN_SIZE];
            n2 += rxf*(perlin[(of+YWRAP+1) & PERLIN_SIZE] - n2);
            n1 += ryf*(n2-n1);

            // Moves to the layer at zi+1 and blends its two rows the same way before easing
            // between the layers.
            of += ZWRAP;
            n2 = perlin[of & PERLIN_SIZE];
            
            n2 += rxf*(perlin[(of+1) & PERLIN_SIZE] - n2);
            float n3 = perlin[(of+YWRAP) & PERLIN_SIZE];
            
            n3 += rxf*(perlin[(of+YWRAP+1) & PERLIN_SIZE] - n3);
            n2 += ryf*(n3-n2);
            n1 += ease(zf)*(n2-n1);

            r += n1*ampl;
            ampl *= .5f;
            xi <<= 1;
            xf *= 2;
            yi <<= 1;
            yf *= 2;
            zi <<= 1;
            zf *= 2;

            if (xf >= 1) 
            {
                xi++;
                xf--;
            }
            
            if (yf >= 1) 
            {
                yi++;
                yf--;
            }
            
            if (zf >= 1) 
            {
                zi++;
                zf--;
            }
        } 
        while(++i < octaves);
        
        return r;
    }
    
    // smoothstep curve
    private static final float ease(float t) 
    {
        // Smoothstep: ease(0) = 0, ease(0.5) = 0.5 and ease(1) = 1, with zero slope at both ends
        // so neighboring cells join smoothly.
        return t*t*(3 - 2*t);
    }
}
