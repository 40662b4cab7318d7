package org.ixvemex.core.texture;

import java.awt.image.BufferedImage;

/**
 * One image to load with several filters. output[i] and errors[i] receive the result of
 * filters[i].
 */
public class TextureRequest
{
  public String id;

  public BufferedImage source;
  public BufferedImage mask;
  public int[] filters;
  public boolean repeat;
  public boolean useMipmap;
  public boolean useAnisotropy;

  public Texture[] output;
  public Exception[] errors;

  public TextureRequest(String id,
      BufferedImage source,
      BufferedImage mask,
      int[] filters,
      boolean repeat,
      boolean useMipmap,
      boolean useAnisotropy)
  {
    this.id = id;
    this.source = source;
    this.mask = mask;
    this.filters = filters;
    this.repeat = repeat;
    this.useMipmap = useMipmap;
    this.useAnisotropy = useAnisotropy;

    this.output = new Texture[filters.length];
    this.errors = new Exception[filters.length];
  }

  /**
   * Returns once the GL thread has filled the last result, also when it did so before this call.
   * An interrupt ends the wait with the thread's interrupt status set again, and results possibly
   * still unfilled.
   */
  public synchronized void waitForCompletion()
  {
    try
    {
      while (null == output[filters.length - 1] && null == errors[filters.length - 1])
      {
        wait();
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}
