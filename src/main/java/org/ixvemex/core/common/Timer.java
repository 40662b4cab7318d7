package org.ixvemex.core.common;

/**
 * Frame timing filled in by Sketch.display; times in milliseconds, dt in seconds.
 */
public class Timer
{
    public int ticks;
    public int ticksGlobal;
    public long t0;
    public long t0Global;
    public long then;
    public int elapsed;
    public float dt;
}
