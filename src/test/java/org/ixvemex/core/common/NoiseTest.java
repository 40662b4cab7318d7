/*
 * Tests Noise: the same seed gives the same values, a different seed changes at least some of
 * them, and every 1D, 2D and 3D value lies in [0, 1). Negating the coordinates gives the same
 * value. With a single octave, a value between two integers is a smoothstep blend of the values at
 * those integers.
 */
package org.ixvemex.core.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class NoiseTest
{
    @Test
    public void seededNoiseRepeatsStaysInRangeAndMirrors()
    {
        Noise a = new Noise(), b = new Noise(), c = new Noise();
        a.setSeed(42);
        b.setSeed(42);
        c.setSeed(43);
        boolean differs = false;
        
        for (int i = 0; i < 500; i++)
        {
            float x = i * 0.37f, y = i * 0.11f, z = i * 0.53f;
            assertEquals(a.get(x), b.get(x), 0);
            assertEquals(a.get(x, y, z), b.get(x, y, z), 0);
            // A single differing sample among the 500 is enough; seeds 42 and 43 need not differ
            // at every point.
            differs |= a.get(x, y) != c.get(x, y);
            
            for (float v : new float[] { a.get(x), a.get(x, y), a.get(x, y, z) })
            {
                assertTrue(v >= 0 && v < 1);
            }
            
            // Negating x in 1D, both coordinates in 2D, or x and z in 3D with y kept, returns
            // exactly the same value.
            assertEquals(a.get(x), a.get(-x), 0);
            assertEquals(a.get(x, y), a.get(-x, -y), 0);
            assertEquals(a.get(x, y, z), a.get(-x, y, -z), 0);
        }
        
        assertTrue(differs);
    }
    
    @Test
    public void oneOctaveEasesBetweenLatticeValuesAndMoreAddDetail()
    {
        Noise noise = new Noise();
        noise.setSeed(7);
        float many = noise.get(2.3f, 5.7f);
        noise.setOctaves(1);
        assertNotEquals(many, noise.get(2.3f, 5.7f), 1e-6f);
        
        // Halfway the smoothstep weight is 1/2, a quarter of the way it is 0.15625.
        float n0 = noise.get(3), n1 = noise.get(4);
        assertEquals((n0 + n1) / 2, noise.get(3.5f), 1e-6f);
        assertEquals(n0 + 0.15625f * (n1 - n0), noise.get(3.25f), 1e-6f);
        // With one octave, 2D and 3D noise at integer x, on the x axis, give the 1D lattice value
        // there.
        assertEquals(n0, noise.get(3, 0), 1e-6f);
        assertEquals(n0, noise.get(3, 0, 0), 1e-6f);
    }
}
