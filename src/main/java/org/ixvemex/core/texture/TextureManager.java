/*
 * Turns AWT images into OpenGL textures on the thread that owns the GL context and keeps them in a
 * string-keyed map. Other threads queue a TextureRequest with addRequest and block in its
 * waitForCompletion. run, called with a current GL, processes each queued request once per filter,
 * stores the results and errors in the request and wakes its waiter. process converts the image
 * into a padded RGBA byte buffer and applies the gray, translucency and mask steps, then
 * createFromBuffer uploads it. Extension support is probed on the first process call, and dispose
 * deletes stored textures, sparing persisted ids unless all items are requested.
 */
package org.ixvemex.core.texture;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

import org.ixvemex.core.helpers.Debug;

public class TextureManager
{
  public final static int FILTER_NONE = 0;
  public final static int FILTER_GRAY = 1;
  public final static int FILTER_TRANSLUCENT = 2;
  public final static int FILTER_TRANSLUCENT_INVERSED = 4;

  private GLU glu = new GLU();
  private boolean initialized;

  private ArrayList<TextureRequest> requests;
  private HashMap<String, Texture> itemMap;
  private ArrayList<String> persistedItems;

  private boolean anisotropyAvailable;
  private float[] maxAnisotropy;
  private boolean autoMipmapAvailable;
  private boolean autoMipmapEnabled = true;

  /**
   * Shared pixel layout for every built image: four 8-bit bands in R, G, B, A order, not
   * premultiplied, so byte 4*i is red and byte 4*i+3 is alpha of raster pixel i.
   */
  private static final ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
      new int[] { 8, 8, 8, 8 },
      true,
      false,
      Transparency.TRANSLUCENT,
      DataBuffer.TYPE_BYTE);

  /* SINGLETON */

  private static TextureManager instance;

  public static synchronized TextureManager getInstance()
  {
    if (null == instance)
    {
      instance = new TextureManager();
    }
    return instance;
  }

  /* END OF SINGLETON */

  /* CONSTRUCTOR */

  private TextureManager()
  {
    this.requests = new ArrayList<TextureRequest>();
    this.itemMap = new HashMap<String, Texture>();
    this.persistedItems = new ArrayList<String>();
  }

  /* END OF CONSTRUCTOR */

  public synchronized void addRequest(TextureRequest request)
  {
    requests.add(request);
  }

  /**
   * Runs on the GL thread; holding the manager lock also blocks addRequest, so the list cannot
   * change while it is iterated and then cleared.
   */
  public synchronized void run(GL gl)
  {
    if (null != requests)
    {
      Iterator<TextureRequest> it = requests.iterator();
      while (it.hasNext())
      {
        TextureRequest request = it.next();
        handleRequest(gl, request);
      }
      requests.clear();
    }
  }

  /**
   * Each filter yields its own texture in the matching output slot; a failure is kept in errors
   * and the other filters still run. The notify happens only after every slot is handled and under
   * the request's lock, so a waiter checking the last slot wakes once all results are in.
   */
  private void handleRequest(GL gl, TextureRequest request)
  {
    for (int i = 0; i < request.filters.length; i++)
    {
      try
      {
        request.output[i] = process(gl,
            generateId(request, request.filters[i]),
            request.source,
            request.mask,
            request.filters[i],
            request.repeat,
            request.useMipmap,
            request.useAnisotropy);
      }
      catch (Exception e)
      {
        request.errors[i] = e;
      }
    }
    synchronized (request)
    {
      request.notify();
    }
  }

  /* PUBLIC API */

  public void put(String id, Texture texture)
  {
    itemMap.put(id, texture);
  }

  public Texture get(String id)
  {
    return itemMap.get(id);
  }

  /**
   * Without a caller id, the key is built from the source and mask hash codes. Any key ending in
   * '|' gets the filter and the three flags appended, so 'a|' with filter 1, repeat on, mipmap off
   * and anisotropy on becomes 'a|1|1|0|1'. A caller id without a trailing '|' is used unchanged,
   * so every filter of that request is stored under one key and the last one put wins.
   */
  private static String generateId(TextureRequest request, int filter)
  {
    String id = request.id;

    if (null == request.id)
    {
      id = Integer.toHexString(request.source.hashCode()) + "|" +
          (null == request.mask ? "" : Integer.toHexString(request.mask.hashCode())) + "|";
    }

    if (id.endsWith("|"))
    {
      id += filter + "|";
      id += (request.repeat ? "1" : "0") + "|";
      id += (request.useMipmap ? "1" : "0") + "|";
      id += (request.useAnisotropy ? "1" : "0");
    }

    return id;
  }

  /**
   * Returns the loaded texture, which is also stored under the given id.
   */
  public Texture process(GL gl,
      String id,
      BufferedImage source,
      BufferedImage mask,
      int filter,
      boolean repeat,
      boolean useMipmap,
      boolean useAnisotropy) throws Exception
  {
    int type = 0;
    int format = 0;
    int target = 0;

    init(gl);

    boolean hasMask = (null != mask);
    byte[] maskData = null;

    boolean isGray = isGray(source);
    boolean hasAlpha = source.getColorModel().hasAlpha();

    boolean forceGray = (FILTER_GRAY == filter);
    boolean forceTranslucent = (FILTER_TRANSLUCENT == filter || FILTER_TRANSLUCENT_INVERSED == filter);
    boolean translucentInversed = (FILTER_TRANSLUCENT_INVERSED == filter);

    // The filter decides before the image does: translucent filters always produce an alpha-only
    // texture. Otherwise a gray source or the gray filter gives luminance, and an alpha channel or
    // a mask adds an alpha component.
    if (forceTranslucent)
    {
      type = Texture.TYPE_TRANSLUCENT;
      format = GL.GL_ALPHA;
    }
    else if (isGray || forceGray)
    {
      if (!hasAlpha && !hasMask)
      {
        type = Texture.TYPE_GRAY;
        format = GL.GL_LUMINANCE;
      }
      else
      {
        type = Texture.TYPE_GRAY_ALPHA;
        format = GL.GL_LUMINANCE_ALPHA;
      }
    }
    else
    {
      if (!hasAlpha && !hasMask)
      {
        type = Texture.TYPE_RGB;
        format = GL.GL_RGB;
      }
      else
      {
        type = Texture.TYPE_RGB_ALPHA;
        format = GL.GL_RGBA;
      }
    }

    int sourceW = source.getWidth();
    int sourceH = source.getHeight();
    int textureW = sourceW;
    int textureH = sourceH;

    float coordsW = 1;
    float coordsH = 1;

    // Without non-power-of-two support, a rectangle target keeps the exact size but needs pixel
    // coordinates and allows no mipmaps. Otherwise the image is padded, so 100x60 becomes 128x64
    // with coordinates 0.78125 and 0.9375.
    if (gl.isExtensionAvailable("GL_ARB_texture_non_power_of_two"))
    {
      target = GL.GL_TEXTURE_2D;
    }
    else
    {
      if (!useMipmap && gl.isExtensionAvailable("GL_ARB_texture_rectangle"))
      {
        target = GL.GL_TEXTURE_RECTANGLE_ARB;
        coordsW = sourceW;
        coordsH = sourceH;
      }

      else
      {
        textureW = nextPowerOfTwo(sourceW);
        textureH = nextPowerOfTwo(sourceH);

        coordsW = (float) sourceW / (float) textureW;
        coordsH = (float) sourceH / (float) textureH;

        target = GL.GL_TEXTURE_2D;
      }
    }

    /* BUILD TEXTURE */

    BufferedImage image = new BufferedImage(cm,
        cm.createCompatibleWritableRaster(textureW, textureH),
        false,
        null);
    // The raster's backing array is wrapped without copying, so the pixel edits below reach the
    // buffer that gets uploaded; the padding beyond the source stays zero.
    byte data[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    ByteBuffer buffer = ByteBuffer.wrap(data);

    Graphics2D g2d = image.createGraphics();

    if (hasMask)
    {
      // The mask is drawn into the same buffer first only to sample its red byte for each source
      // pixel into maskData, stepping rows by the padded stride of textureW * 4.
      g2d.drawImage(mask, 0, 0, null);
      // The source then replaces the mask's pixels instead of blending over them.
      g2d.setComposite(AlphaComposite.Src);
      maskData = new byte[sourceW * sourceH];
      int n = 0;
      for (int y = 0, oy = 0; y < sourceH; y++, oy += (textureW * 4))
      {
        for (int x = 0, ox = oy; x < sourceW; x++, ox += 4)
        {
          maskData[n++] = data[ox];
        }
      }
    }

    g2d.drawImage(source, 0, 0, null);

    /* NTSC formula */

    if (forceGray && !isGray)
    {
      // Writes the weighted sum into the red byte of each pixel. The left index is taken before
      // the three reads advance ox by 3, and the loop's ox++ then moves to the next pixel; the
      // luminance upload keeps red as the gray value.
      for (int y = 0, oy = 0; y < sourceH; y++, oy += (textureW * 4))
      {
        for (int x = 0, ox = oy; x < sourceW; x++, ox++)
        {
          data[ox] = (byte) (0.299f * (data[ox++] & 0xFF)
              + 0.587f * (data[ox++] & 0xFF)
              + 0.114f * (data[ox++] & 0xFF));
        }
      }
    }

    if (forceTranslucent)
    {
      // Alpha becomes the red byte, or 255 minus it for the inversed filter, so a red of 200 gives
      // alpha 200 or 55.
      if (translucentInversed)
      {
        for (int y = 0, oy = 0; y < sourceH; y++, oy += (textureW * 4))
        {
          for (int x = 0, ox = oy; x < sourceW; x++, ox += 4)
          {
            data[ox + 3] = (byte) (255 - data[ox]);
          }
        }
      }

      else
      {
        for (int y = 0, oy = 0; y < sourceH; y++, oy += (textureW * 4))
        {
          for (int x = 0, ox = oy; x < sourceW; x++, ox += 4)
          {
            data[ox + 3] = data[ox];
          }
        }
      }
    }

    if (hasMask)
    {
      int n = 0;
      for (int y = 0, oy = 0; y < sourceH; y++, oy += (textureW * 4))
      {
        for (int x = 0, ox = oy; x < sourceW; x++)
        {
          // Steps past red, green and blue to the alpha byte and replaces it with the mask's red
          // value, overriding any alpha set by the translucency step.
          ox += 3;
          data[ox++] = maskData[n++];
        }
      }
    }

    // Pixels are always supplied as RGBA bytes; the internal format chosen above decides which
    // channels OpenGL keeps.
    int name = createFromBuffer(gl, buffer,
        target,
        format,
        GL.GL_RGBA,
        textureW,
        textureH,
        repeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE,
        useMipmap,
        useAnisotropy);
    Texture texture = new Texture(target, name, type, sourceW, sourceH, coordsW, coordsH);

    put(id, texture);

    g2d.dispose();
    g2d = null;
    buffer = null;
    data = null;
    image.flush();
    image = null;

    return texture;
  }

  private int createFromBuffer(GL gl,
      ByteBuffer buffer,
      int target,
      int internalFormat,
      int format,
      int width,
      int height,
      int wrap,
      boolean useMipmap,
      boolean useAnisotropy)
  {
    /* OPENGL */

    int[] glName = new int[1];

    gl.glGenTextures(1, glName, 0);
    gl.glBindTexture(target, glName[0]);

    // Three upload paths exist. Without mipmaps, a single level is uploaded. With automatic
    // generation available and enabled, SGIS mipmap generation is switched on just for this
    // upload. Otherwise GLU builds every level itself.
    if (!useMipmap || (autoMipmapEnabled && autoMipmapAvailable))
    {
      if (useMipmap && autoMipmapEnabled && autoMipmapAvailable)
      {
        gl.glTexParameteri(target, GL.GL_GENERATE_MIPMAP_SGIS, 1);
        gl.glHint(GL.GL_GENERATE_MIPMAP_HINT_SGIS, GL.GL_NICEST);
      }

      gl.glTexImage2D(target, 0, internalFormat, width, height, 0, format, GL.GL_UNSIGNED_BYTE, buffer);

      if (useMipmap && autoMipmapEnabled && autoMipmapAvailable)
      {
        gl.glTexParameteri(target, GL.GL_GENERATE_MIPMAP_SGIS, 0);
      }
    }
    else
    {
      glu.gluBuild2DMipmaps(target,
          internalFormat,
          width,
          height,
          format,
          GL.GL_UNSIGNED_BYTE,
          buffer);
    }

    if (useMipmap)
    {
      gl.glTexParameteri(target, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR_MIPMAP_LINEAR);
    }
    else
    {
      gl.glTexParameteri(target, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
    }

    gl.glTexParameteri(target, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
    gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_S, wrap);
    gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_T, wrap);

    // Uses the largest anisotropy the driver reported in init; skipped when the extension is
    // missing.
    if (useAnisotropy && anisotropyAvailable)
    {
      gl.glTexParameterfv(target, GL.GL_TEXTURE_MAX_ANISOTROPY_EXT, maxAnisotropy, 0);
    }

    /* END OF OPENGL */

    return glName[0];
  }

  /* END OF PUBLIC API */

  /* ANISO, AUTO-MIPMAP */

  private void init(GL gl)
  {
    // Probes extensions only once; later calls reuse these flags.
    if (!initialized)
    {
      initialized = true;

      if (gl.isExtensionAvailable("GL_EXT_texture_filter_anisotropic"))
      {
        anisotropyAvailable = true;
        maxAnisotropy = new float[1];
        gl.glGetFloatv(GL.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, maxAnisotropy, 0);
      }

      if (gl.isExtensionAvailable("GL_SGIS_generate_mipmap"))
      {
        autoMipmapAvailable = true;
      }
    }
  }

  /* DISPOSAL */

  public static void dispose(GL gl)
  {
    dispose(gl, true);
  }

  public static void dispose(GL gl, boolean allItems)
  {
    if (null != instance)
    {
      instance.dispose2(gl, allItems);
    }
  }

  private void dispose2(GL gl, boolean allItems)
  {
    // Returns at once if process has never run, leaving the map untouched.
    if (!initialized)
      return;

    int[] glName = new int[1];

    Iterator<Map.Entry<String, Texture>> it1 = itemMap.entrySet().iterator();
    while (it1.hasNext())
    {
      Map.Entry<String, Texture> entry = it1.next();
      String id = entry.getKey();
      boolean dispose = true;

      // When only some items go, ids in persistedItems survive; when all go, the persisted list is
      // emptied as well.
      if (!allItems)
      {
        Iterator<String> it2 = persistedItems.iterator();
        while (it2.hasNext())
        {
          if (id.equals(it2.next()))
          {
            dispose = false;
            break;
          }
        }
      }

      else
      {
        clearPersistedItems();
      }

      if (dispose)
      {
        Texture texture = entry.getValue();

        glName[0] = texture.glName;
        gl.glDeleteTextures(1, glName, 0);

        // Removing through the iterator keeps the entry-set traversal valid.
        it1.remove();
        Debug.info("DISPOSAL OF TEXTURE: " + id);
      }
    }

    // Pending requests are dropped without being processed.
    requests.clear();
  }

  /**
   * Marks an id to survive dispose(gl, false); duplicates are ignored.
   */
  public void addPersistedItem(String id)
  {
    if (!persistedItems.contains(id))
    {
      persistedItems.add(id);
    }
  }

  public void removePersistedItem(String id)
  {
    persistedItems.remove(id);
  }

  public void clearPersistedItems()
  {
    persistedItems.clear();
  }

  /* UTIL */

  public static int nextPowerOfTwo(int val)
  {
    // Smallest power of two at least val: 100 gives 128, 128 stays 128, and zero or negative
    // values give 1.
    int ret = 1;
    while (ret < val)
    {
      ret <<= 1;
    }
    return ret;
  }

  public static boolean isGray(BufferedImage source)
  {
    ColorModel cm = source.getColorModel();

    // An indexed image counts as gray only if every palette entry has equal red, green and blue;
    // other images need a gray color space.
    if (cm instanceof IndexColorModel)
    {
      IndexColorModel icm = (IndexColorModel) cm;
      int mapSize = icm.getMapSize();
      int r, g, b;

      for (int i = 0; i < mapSize; i++)
      {
        r = icm.getRed(i);
        g = icm.getGreen(i);
        b = icm.getBlue(i);

        if (r != g || g != b)
          return false;
      }

      return true;
    }

    if (cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY)
      return true;

    return false;
  }

}
