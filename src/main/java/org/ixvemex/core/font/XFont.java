/*
 * Builds a bitmap font for OpenGL: each requested character is drawn with Java2D, cropped to its
 * inked box, packed with the others into one power-of-two alpha atlas and uploaded as a texture.
 * save runs the same build but writes a binary file instead of an atlas, and load reads that file
 * back, placing the stored crops at their stored spots without rendering or packing. Characters
 * map to a glyph index through a direct 8-bit table and a sorted 16-bit table, and every per-glyph
 * array shares that index. Drawing batches one quad per character into vertex and
 * texture-coordinate arrays, then draws them with glDrawElements or hands them to an
 * XFontSequence. Metrics are kept at the native size and scaled by setSize.
 */
package org.ixvemex.core.font;

import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

import org.ixvemex.core.common.Util;

public class XFont
{
  /**
   * Count of distinct importable characters. Every per-glyph array below has this length and uses
   * the glyph index: 8-bit characters first, then 16-bit ones, each group ascending.
   */
  int numChars;
  int[] widths;
  int[] heights;
  /**
   * Offsets in native pixels from the pen position to the crop's left edge and to the row just
   * past its last line; addSequenceCharacter turns them into quad corners.
   */
  int[] leftOffsets;
  int[] topOffsets;
  /**
   * Advance widths from each glyph vector's logical bounds, used to measure text, not to size
   * quads.
   */
  float[] logicalWidths;
  float spaceWidth;
  float height;
  float maxAscent;
  float maxDescent;
  float strikethroughOffset;

  /**
   * lookup8bits holds the glyph index for characters 33 to 255 at position ch - 33, or -1.
   * ordered16bits holds the characters above 255 in ascending order so they can be
   * binary-searched, and lookup16bits holds the glyph index for the same position.
   */
  int[] lookup8bits;
  int[] lookup16bits;
  int[] ordered16bits;

  /**
   * Glyph used to draw and measure characters that have none; -1 means they draw nothing and
   * measure zero.
   */
  int undefinedCharLookupIndex;
  char[] indexUnicode;

  /**
   * Powers of two, chosen by pack or read from a saved file.
   */
  int atlasWidth;
  int atlasHeight;

  /**
   * One byte per texel, row-major. atlasDelete drops it once it is uploaded, so the texture can be
   * built only once.
   */
  byte[] atlasData;

  int textureId[] = new int[1];
  /**
   * Normalized corners of each glyph in the atlas: x1, y1 at its first texel, x2, y2 one past its
   * last.
   */
  float[] texX1; /* coords in texture */
  float[] texY1;
  float[] texX2;
  float[] texY2;

  /**
   * Native pixels times this ratio gives caller units; see setSize.
   */
  float sizeRatio;

  /**
   * Size the glyphs were drawn at. Every stored metric is in these pixels.
   */
  int nativeFontSize;

  /**
   * Nesting depth of begin and end calls; GL state changes only at depth 0.
   */
  int began;
  boolean initialized;

  boolean anisotropyAvailable;
  float[] maxAnisotropy;
  boolean autoMipmapAvailable;
  /**
   * Starts true. If it were false, initTexture would switch GLU mipmaps to manual ones.
   */
  boolean gluMipmapAvailable = true;

  CreationParams creationParams;
  RenderingParams renderingParams;

  /**
   * Characters held in the current slot, from 0 up to charactersPerSlot.
   */
  int sequenceCount;
  int sequenceDimensions;
  /**
   * During a sequence, exactly one of sequenceGL and sequence is set, and that choice makes the
   * font draw directly or hand off its arrays.
   */
  GL sequenceGL;
  XFontSequence sequence;

  boolean allocated;
  /**
   * Direct buffers that receive vertice and coords at each flush. indices is filled once by
   * allocate.
   */
  FloatBuffer verticeBuffer;
  FloatBuffer coordsBuffer;
  protected ShortBuffer indices;

  float[] vertice;
  float[] coords;

  FontMatrix matrix;

  /**
   * renderingParams stays null for instances made by save, which never reach the GL code.
   */
  private XFont(RenderingParams renderingParams)
  {
    this.renderingParams = renderingParams;
  }

  /**
   * Builds the atlas in memory and ends with init, so the font is ready for prepare or begin.
   */
  public static XFont create(String fontName, int style, int size, char[] charList, String encoding, CreationParams creationParams, RenderingParams renderingParams) throws Exception
  {
    XFont xFont = new XFont(renderingParams);
    xFont.create2(fontName, style, size, charList, encoding, creationParams, null);
    return xFont;
  }

  /**
   * The returned object has metrics but no atlas, and init isn't called, so its matrix stays null.
   */
  public static XFont save(String fontName, String savedFontName, int style, int size, char[] charList, String encoding, CreationParams creationParams) throws Exception
  {
    XFont xFont = new XFont(null);
    xFont.create2(fontName, style, size, charList, encoding, creationParams, savedFontName);
    return xFont;
  }

  public static XFont load(String binaryData, RenderingParams renderingParams) throws Exception
  {
    XFont xFont = new XFont(renderingParams);
    xFont.load2(binaryData);
    return xFont;
  }

  private void create2(String fontName, int style, int size, char[] charList, String encoding, CreationParams creationParams, String saveDestination) throws Exception
  {
    // A 1x1 image only supplies a FontRenderContext with fractional metrics for measuring, before
    // the real bitmap size is known.
    Graphics2D g2d = (Graphics2D) new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).getGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    FontRenderContext baseFrc = g2d.getFontRenderContext();

    // textureMargin pixels are later added on each side of every crop, so the font is made smaller
    // to match: size 32 with margin 2 gives fontSize 28.
    int fontSize = size - 2 * creationParams.textureMargin;
    Font f = new Font(fontName, style, fontSize);

    importCharacters(f, charList, encoding);

    /* calculate native font size */
    nativeFontSize = (int) Math.floor(fontSize * fontSize / getMaxSideSize(f, baseFrc, indexUnicode));

    // nativeFontSize, computed just above, scales the font so its largest glyph side comes to
    // about fontSize. With fontSize 28 and a largest side of 35, 784 / 35 = 22.4 floors to 22. The
    // font is derived again only if the size changed.
    Font lf = (nativeFontSize == fontSize) ? f : f.deriveFont((float) nativeFontSize);

    Rectangle2D maxBounds = lf.getMaxCharBounds(baseFrc);
    float maxWidth = (float) maxBounds.getWidth();
    // The max bounds' getY is minus the ascent, so getY + getHeight is the descent, and the height
    // covers the baseline at nativeFontSize plus that descent.
    float maxHeight = (float) (nativeFontSize + maxBounds.getY() + maxBounds.getHeight());

    // A fifth of the larger side goes on each edge: a max side of 30 gives padding 6 and a bitmap
    // 12 pixels wider and taller than the core.
    int padding = (int) (0.2f * Math.max(maxWidth, maxHeight));
    int paddingX2 = 2 * padding;

    int coreWidth = (int) maxWidth;
    int coreHeight = (int) maxHeight;

    int bitmapWidth = coreWidth + paddingX2;
    int bitmapHeight = coreHeight + paddingX2;

    /* render glyphs into byte arrays */
    BufferedImage bi = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_BYTE_GRAY);
    // The raster's own bytes, one gray byte per pixel with row stride bitmapWidth, are scanned
    // directly after each draw.
    byte[] bitmap = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();

    g2d = (Graphics2D) bi.getGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    FontRenderContext frc = g2d.getFontRenderContext();

    ArrayList<Unit> units = new ArrayList<Unit>(numChars);

    /* assemble characters data */
    widths = new int[numChars];
    heights = new int[numChars];
    leftOffsets = new int[numChars];
    topOffsets = new int[numChars];
    logicalWidths = new float[numChars];
    byte[][] charactersData = new byte[numChars][];

    texX1 = new float[numChars];
    texY1 = new float[numChars];
    texX2 = new float[numChars];
    texY2 = new float[numChars];

    // Pixels above this count as ink: 255 * 0.125 = 31.875 truncates to 31.
    int threshold = (int) (255 * creationParams.textureMarginThreshold);
    int margin = creationParams.textureMargin;

    for (int i = 0; i < numChars; i++)
    {
      /* get shape */
      GlyphVector gv = lf.createGlyphVector(frc, String.valueOf(indexUnicode[i]));
      float logicalWidth = (float) gv.getLogicalBounds().getWidth();

      /* render onto bitmap */
      g2d.setColor(Color.BLACK);
      // All glyphs share one bitmap, so it is cleared to black first; without this the scan would
      // find ink left by the previous glyph.
      g2d.fillRect(0, 0, bitmapWidth, bitmapHeight);
      g2d.setColor(Color.WHITE);
      // The baseline lies nativeFontSize rows below the padding, matching the maxHeight estimate.
      g2d.drawGlyphVector(gv, padding, padding + nativeFontSize);
      /* find top, left, right and bottom */
      int left = Integer.MAX_VALUE;
      // The bounds start inverted so the first inked pixel sets all four; if right < left
      // afterwards, no pixel passed the threshold.
      int top = left;
      int right = Integer.MIN_VALUE;
      int bottom = right;

      for (int y = 0; y < bitmapHeight; y++)
      {
        for (int x = 0; x < bitmapWidth; x++)
        {
          int px = bitmap[y * bitmapWidth + x] & 0xff;
          if (px > threshold)
          {
            if (x < left)
            {
              left = x;
            }
            if (y < top)
            {
              top = y;
            }
            if (x > right)
            {
              right = x;
            }
            if (y > bottom)
            {
              bottom = y;
            }
          }
        }
      }

      // A glyph with no pixel above the threshold, such as a blank one, keeps a 1x1 box.
      if (right < left)
      {
        left = right = top = bottom = padding;
      }

      // Grows the box by margin on each side, so every crop also carries nearby faint edge pixels
      // and background.
      left -= margin;
      top -= margin;
      right += margin;
      bottom += margin;

      // Capped at size, the requested pixel size; the cap trims the right or bottom of a larger
      // box.
      int glyphWidth = Math.min((right - left + 1), size);
      int glyphHeight = Math.min((bottom - top + 1), size);

      // Packing slots are rounded up to powers of two. A 13 x 20 crop gets a 16 x 32 slot, but
      // only its 13 x 20 bytes are copied, so the rest of the slot stays zero.
      int safeWidth = nextpow2(glyphWidth);
      int safeHeight = nextpow2(glyphHeight);

      units.add(new Unit(i, safeWidth, safeHeight));

      widths[i] = glyphWidth;
      heights[i] = glyphHeight;
      // leftOffsets is measured from the pen x, drawn at padding. topOffsets is measured from the
      // baseline row padding + nativeFontSize to the row after the crop: with nativeFontSize 22,
      // padding 7, top 12 and glyphHeight 18, 12 - 7 + 18 - 22 = 1.
      leftOffsets[i] = left - padding;
      topOffsets[i] = top - padding + glyphHeight - nativeFontSize;
      logicalWidths[i] = logicalWidth;

      /* allocate byte array */
      charactersData[i] = new byte[glyphWidth * glyphHeight];
      /* copy to character array */
      for (int y = 0; y < glyphHeight; y++)
      {
        for (int x = 0; x < glyphWidth; x++)
        {
          charactersData[i][y * glyphWidth + x] = bitmap[(y + top) * bitmapWidth + (x + left)];
        }
      }
    }

    /* collect some line metrics */
    GlyphVector spaceGV = lf.createGlyphVector(frc, " ");
    // Spaces never get a glyph, so their advance is measured here on its own.
    spaceWidth = (float) spaceGV.getLogicalBounds().getWidth();
    Rectangle2D mcb = lf.getMaxCharBounds(frc);
    height = (float) mcb.getHeight();
    maxAscent = (float) -mcb.getY();
    maxDescent = height - maxAscent;
    g2d.setFont(lf);
    FontMetrics metrics = g2d.getFontMetrics();
    LineMetrics lMetrics = metrics.getLineMetrics(" ", g2d);
    strikethroughOffset = lMetrics.getStrikethroughOffset();

    /* pack glyphs */
    int[] atlasSize = new int[2];
    // pack fills atlasSize and records each unit's left and top.
    if (pack(units, creationParams.maxAtlasWidth, creationParams.maxAtlasHeight, atlasSize))
    {
      atlasWidth = atlasSize[0];
      atlasHeight = atlasSize[1];
    }
    else
    {
      throw new RuntimeException("TEXTURE ATLAS IS TOO SMALL");
    }

    if (saveDestination == null)
    {
      atlasCreate();

      // After packing, the units are in area order, so u.index picks the matching crop and
      // per-glyph slots.
      for (int i = 0, n = units.size(); i < n; i++)
      {
        Unit u = units.get(i);
        int index = u.index;
        int x = u.left;
        int y = u.top;

        atlasAddUnit(charactersData[index], index, x, y);
      }

      // init needs lookup8bits and nativeFontSize, both set by now.
      init();
    }
    else
    {
      save2(charactersData, units, saveDestination);
    }
  }

  /**
   * Writes big-endian fields in exactly the order load2 reads them, so changing either side breaks
   * saved files. Glyph blocks follow the packed unit order, each giving its index and atlas
   * position before its widths[index] * heights[index] bytes.
   */
  private void save2(byte[][] charactersData, ArrayList<Unit> units, String saveDestination) throws Exception
  {
    FileOutputStream fos = new FileOutputStream(saveDestination);
    DataOutputStream dos = new DataOutputStream(fos);

    dos.writeShort(numChars);
    dos.writeShort(nativeFontSize);
    dos.writeFloat(spaceWidth);
    dos.writeFloat(height);
    dos.writeFloat(maxAscent);
    dos.writeFloat(maxDescent);
    dos.writeFloat(strikethroughOffset);

    for (int i = 0; i < numChars; i++)
    {
      dos.writeShort(widths[i]);
      dos.writeShort(heights[i]);
      dos.writeShort(leftOffsets[i]);
      dos.writeShort(topOffsets[i]);
      dos.writeFloat(logicalWidths[i]);
    }

    // The 8-bit table always has 223 entries, so no count is written; the 16-bit table is preceded
    // by its length.
    for (int i = 0; i < lookup8bits.length; i++)
    {
      dos.writeShort(lookup8bits[i]);
    }

    dos.writeShort(lookup16bits.length);
    for (int i = 0; i < lookup16bits.length; i++)
    {
      dos.writeShort(lookup16bits[i]);
      dos.writeShort(ordered16bits[i]);
    }

    dos.writeShort(atlasWidth);
    dos.writeShort(atlasHeight);

    for (int i = 0; i < numChars; i++)
    {
      Unit u = units.get(i);
      dos.writeShort(u.index);
      dos.writeShort(u.left);
      dos.writeShort(u.top);
      dos.write(charactersData[u.index]);
    }

    dos.close();
  }

  /**
   * Mirrors save2 field for field, so the saved numbers are used as written.
   */
  private void load2(String binaryData) throws Exception
  {
    InputStream is = Util.getResource(binaryData);
    DataInputStream dis = new DataInputStream(is);

    numChars = dis.readShort();
    nativeFontSize = dis.readShort();
    spaceWidth = dis.readFloat();
    height = dis.readFloat();
    maxAscent = dis.readFloat();
    maxDescent = dis.readFloat();
    strikethroughOffset = dis.readFloat();

    widths = new int[numChars];
    heights = new int[numChars];
    leftOffsets = new int[numChars];
    topOffsets = new int[numChars];
    logicalWidths = new float[numChars];

    for (int i = 0; i < numChars; i++)
    {
      widths[i] = dis.readShort();
      heights[i] = dis.readShort();
      leftOffsets[i] = dis.readShort();
      topOffsets[i] = dis.readShort();
      logicalWidths[i] = dis.readFloat();
    }

    lookup8bits = new int[223];

    for (int i = 0; i < lookup8bits.length; i++)
    {
      lookup8bits[i] = dis.readShort();
    }

    int lookup16bitsCount = dis.readShort();
    lookup16bits = new int[lookup16bitsCount];
    ordered16bits = new int[lookup16bitsCount];

    for (int i = 0; i < lookup16bitsCount; i++)
    {
      lookup16bits[i] = dis.readShort();
      // The character is read unsigned so values above 0x7FFF stay positive and the table stays
      // sorted for binarySearch.
      ordered16bits[i] = dis.readUnsignedShort();
    }

    texX1 = new float[numChars];
    texY1 = new float[numChars];
    texX2 = new float[numChars];
    texY2 = new float[numChars];

    atlasWidth = dis.readShort();
    atlasHeight = dis.readShort();

    atlasCreate();

    for (int i = 0; i < numChars; i++)
    {
      int index = dis.readShort();
      short x = dis.readShort();
      short y = dis.readShort();

      // A crop's byte count comes from the metrics read earlier, so the metrics block has to come
      // before the glyph blocks.
      byte[] charData = new byte[widths[index] * heights[index]];
      dis.readFully(charData);

      atlasAddUnit(charData, index, x, y);
    }

    dis.close();

    init();
  }

  /**
   * Zero-filled, so the unused parts of each slot stay transparent. It needs the atlas size and
   * must run before any atlasAddUnit.
   */
  void atlasCreate()
  {
    atlasData = new byte[atlasWidth * atlasHeight];
  }

  /**
   * Places one crop at (left, top) and records its normalized corners: left 64, width 13 and
   * atlasWidth 256 give texX1 0.25 and texX2 77 / 256 ≈ 0.301, so the quad maps the crop exactly.
   */
  void atlasAddUnit(byte[] bitmap, int index, int left, int top)
  {
    byte[] tbitmap = atlasData;

    int tbitmapWidth = atlasWidth;
    int tbitmapHeight = atlasHeight;

    int w = widths[index];
    int h = heights[index];

    /* compute texture coordinates */
    texX1[index] = (float) left / tbitmapWidth;
    texY1[index] = (float) top / tbitmapHeight;
    texX2[index] = (float) (left + w) / tbitmapWidth;
    texY2[index] = (float) (top + h) / tbitmapHeight;

    /* copy */
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        tbitmap[(top + y) * tbitmapWidth + (left + x)] = bitmap[y * w + x];
      }
    }
  }

  void atlasDelete()
  {
    atlasData = null;
  }

  /**
   * Looks for the smallest atlas, width first, in which every unit fits. Dry runs test each size,
   * and a final real run stores the positions. size receives the chosen width and height even when
   * the result is false.
   */
  static boolean pack(ArrayList<Unit> units, int maxWidth, int maxHeight, int[] size)
  {
    /* sort by area, ascending (units are inserted from the largest) */
    Collections.sort(units, new Comparator<Unit>()
    {
      public int compare(Unit u1, Unit u2)
      {
        return (u1.width * u1.height) - (u2.width * u2.height);
      }
    });

    int width = 1;
    int height = 1;

    // With the default 1024 limits, sizes are tried as 1x1, 1x2, ... 1x1024, then 2x1, 2x2 and so
    // on, and the first fit ends the search.
    outerLoop: while (width <= maxWidth)
    {
      height = 1;

      while (height <= maxHeight)
      {
        boolean fit = process(true, units, width, height);
        if (!fit)
        {
          if (height != maxHeight)
          {
            height *= 2;
          }
          else
          {
            if (width != maxWidth)
            {
              width *= 2;
              continue outerLoop;
            }
            else
            {
              break outerLoop;
            }
          }
        }
        else
        {
          break outerLoop;
        }
      }

      /* height went past maxHeight without fitting */
      if (width != maxWidth)
      {
        width *= 2;
      }
      else
      {
        break;
      }
    }

    // Reached either at the first fit or at the limits; the real run below tells which.
    size[0] = width;
    size[1] = height;

    return process(false, units, width, height);
  }

  /**
   * Builds a new tree for the area on each call and inserts the units from the end of the list,
   * largest area first. A unit that doesn't fit is skipped while the rest are still tried; true
   * only if all of them fit.
   */
  static boolean process(boolean dryRun, ArrayList<Unit> units, int areaWidth, int areaHeight)
  {
    int unitsInserted = 0;
    Node root = new Node(0, 0, areaWidth, areaHeight);

    for (int i = units.size() - 1; i >= 0; i--)
    {
      Unit u = units.get(i);
      Node n = root.insert(u);

      if (n != null)
      {
        unitsInserted++;

        if (!dryRun)
        {
          u.left = n.left;
          u.top = n.top;
        }
      }
    }

    if (unitsInserted == units.size())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Keeps the characters the font can display, drops duplicates, and assigns glyph indices, then
   * builds indexUnicode and the lookup tables from them.
   */
  void importCharacters(Font f, char[] charList, String encoding)
  {
    TreeSet<Character> list8bits = new TreeSet<Character>();
    TreeSet<Character> list16bits = new TreeSet<Character>();

    for (int i = 0; i < charList.length; i++)
    {
      char ch = charList[i];

      // Control characters and spaces never get a glyph, and lookup returns -1 for them.
      if (ch > 31 && !isSpace(ch))
      {
        if (f.canDisplay(ch))
        {
          if (ch > 255)
          {
            list16bits.add(ch);
          }
          else
          {
            list8bits.add(ch);
          }
        }
      }
    }

    /* build character list of unicode values; a character listed twice counts once */
    numChars = list8bits.size() + list16bits.size();
    indexUnicode = new char[numChars];

    /* build 8 bits lookup table */
    lookup8bits = new int[223]; // 33 to 255
    for (int i = 0; i < lookup8bits.length; i++)
    {
      lookup8bits[i] = -1;
    }

    int index = 0;
    // TreeSet iterates in ascending order, which keeps ordered16bits sorted for binarySearch.
    for (char ch : list8bits)
    {
      /* add to lookup table */
      lookup8bits[ch - 33] = index;
      /* add to character list */
      indexUnicode[index] = ch;
      index++;
    }

    /* build 16 bits lookup tables */
    int n = list16bits.size();
    lookup16bits = new int[n];
    ordered16bits = new int[n];

    Charset charset = null;
    CharBuffer chars = null;

    if (encoding != null)
    {
      // Charset.forName throws for an unknown or unsupported name.
      charset = Charset.forName(encoding);
      chars = CharBuffer.allocate(1);
    }

    int index16 = 0;
    for (char ch : list16bits)
    {
      /* add to lookup table */
      lookup16bits[index16] = index;
      ordered16bits[index16] = ch;
      index16++;

      if (charset != null)
      {
        /* map the local 8 bits version to the same glyph */
        chars.rewind();
        chars.put(0, ch);
        ByteBuffer bytes = charset.encode(chars);
        // Only the first encoded byte is used.
        int value = bytes.get() & 0xFF;

        if (lookup8bits[value - 33] == -1)
        {
          lookup8bits[value - 33] = index;
        }
      }

      /* add to character list */
      indexUnicode[index] = ch;
      index++;
    }
  }

  /**
   * Largest visual width or height over the given characters, in pixels at the font's size.
   */
  static float getMaxSideSize(Font f, FontRenderContext frc, char[] chList)
  {
    float maxWidth = 0;
    float maxHeight = 0;

    for (int i = 0; i < chList.length; i++)
    {
      GlyphVector gv = f.createGlyphVector(frc, String.valueOf(chList[i]));
      Rectangle2D visualRect = gv.getVisualBounds();
      float w = (float) visualRect.getWidth();
      float h = (float) visualRect.getHeight();

      if (w > maxWidth)
      {
        maxWidth = w;
      }
      if (h > maxHeight)
      {
        maxHeight = h;
      }
    }

    return (Math.max(maxWidth, maxHeight));
  }

  /**
   * Smallest power of two at or above n: 13 gives 16, 16 gives 16, and 0 or 1 gives 1.
   */
  static int nextpow2(int n)
  {
    int p = 1;

    while (p < n)
    {
      p <<= 1;
    }

    return (p);
  }

  /**
   * Runs once per font, on the first prepare or begin: it sets up the texture, uploads the atlas,
   * then drops atlasData.
   */
  private void initTexture(GL gl)
  {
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

      // The texture stays bound for the parameter and upload calls below.
      gl.glGenTextures(1, textureId, 0);
      gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);

      if (renderingParams.useAnisotropy && anisotropyAvailable)
      {
        gl.glTexParameterfv(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAX_ANISOTROPY_EXT, maxAnisotropy, 0);
      }

      if (renderingParams.useMipmap)
      {
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR_MIPMAP_LINEAR);
      }
      else
      {
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
      }

      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);

      // Falls back from SGIS to GLU, and from GLU to manual, by writing into renderingParams, so
      // anything else holding that object sees the change.
      boolean useAutoMipmap = renderingParams.mipmapType == RenderingParams.MIPMAP_AUTO;
      if (useAutoMipmap && !autoMipmapAvailable)
      {
        useAutoMipmap = false;
        renderingParams.mipmapType = RenderingParams.MIPMAP_GLU;
      }

      boolean useGluMipmap = renderingParams.mipmapType == RenderingParams.MIPMAP_GLU;
      if (!gluMipmapAvailable)
      {
        useGluMipmap = false;
        renderingParams.mipmapType = RenderingParams.MIPMAP_MANUAL;
      }

      // Three paths follow: manual levels, GLU-built levels, or one level-0 upload, with SGIS
      // generating the chain when auto mipmaps are used.
      if (renderingParams.useMipmap && !useAutoMipmap)
      {
        if (!useGluMipmap)
        {
          /* manual mipmap */
          int level, width, height;
          byte[] data = atlasData;
          level = 0;
          width = atlasWidth;
          height = atlasHeight;
          // One-byte alpha rows can have widths not divisible by 4, so row alignment drops to 1
          // while uploading and returns to GL's default of 4 afterwards.
          gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
          // Each pass uploads a level, then halves each side but never below 1: a 256 x 128 atlas
          // gives levels down through 2 x 1 and 1 x 1, nine in all.
          while (true)
          {
            ByteBuffer bb = ByteBuffer.wrap(data);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, level, GL.GL_ALPHA, width, height, 0, GL.GL_ALPHA, GL.GL_UNSIGNED_BYTE, bb);
            if (width == 1 && height == 1)
            {
              break;
            }
            int newWidth = (width < 2) ? 1 : width >> 1;
            int newHeight = (height < 2) ? 1 : height >> 1;
            byte[] newData = new byte[(width * height)];
            scaleGray(data, width, height, newData, newWidth, newHeight);
            data = newData;
            level++;
            width = newWidth;
            height = newHeight;
          }
          gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        }
        else
        {
          /* glu mipmap */
          GLU glu = new GLU();
          ByteBuffer bb = ByteBuffer.wrap(atlasData);
          glu.gluBuild2DMipmaps(GL.GL_TEXTURE_2D, GL.GL_ALPHA, atlasWidth, atlasHeight, GL.GL_ALPHA, GL.GL_UNSIGNED_BYTE, bb);
        }
      }
      else
      {
        if (renderingParams.useMipmap && useAutoMipmap)
        {
          // SGIS builds the chain during the glTexImage2D upload below, so it is enabled just for
          // that call.
          gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_GENERATE_MIPMAP_SGIS, 1);
          gl.glHint(GL.GL_GENERATE_MIPMAP_HINT_SGIS, GL.GL_NICEST);
        }

        ByteBuffer bb = ByteBuffer.wrap(atlasData);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_ALPHA, atlasWidth, atlasHeight, 0, GL.GL_ALPHA, GL.GL_UNSIGNED_BYTE, bb);

        if (renderingParams.useMipmap && useAutoMipmap)
        {
          gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_GENERATE_MIPMAP_SGIS, 0);
        }
      }

      // The CPU copy is dropped; the texture now holds the only atlas.
      atlasDelete();
    }
  }

  /**
   * 2x2 box filter from a wsrc x hsrc source; a source one texel wide or tall is halved along its
   * other side only. The pixels 0, 255, 255 and 255 average to 765 >> 2 = 191.
   */
  static void scaleGray(byte[] src, int wsrc, int hsrc, byte[] dst, int wdst, int hdst)
  {
    int sx, sy;
    // splus and tplus are the row and column steps to the second sample; they are 0 when that
    // source side is 1, so the same texel is read twice.
    final int splus = (hsrc > 1) ? 1 : 0;
    final int tplus = (wsrc > 1) ? 1 : 0;

    for (int y = 0; y < hdst; y++)
    {
      for (int x = 0; x < wdst; x++)
      {
        sx = x << 1;
        sy = y << 1;
        // The sum of four bytes is at most 1020, and >> 2 divides it by four, rounding down.
        dst[(y * wdst) + x] = (byte) (((src[(sy * wsrc) + sx] & 0xff) + (src[(sy * wsrc) + sx + tplus] & 0xff) + (src[((sy + splus) * wsrc) + sx] & 0xff) + (src[((sy + splus) * wsrc) + sx + tplus] & 0xff)) >> 2);
      }
    }
  }

  private void init()
  {
    // setSize(1) below makes sizeRatio 1 / nativeFontSize, so metrics come out for a 1-unit font
    // until the caller sets a size.
    matrix = new FontMatrix();

    began = 0;
    setSize(1);
    undefinedCharLookupIndex = lookup8bits['?' - 33]; // index of '?', or -1 if the character set doesn't contain it
  }

  /************ PUBLIC ************/

  public void prepare(GL gl)
  {
    // Creates the texture and sequence buffers now rather than on the first begin or
    // beginSequence.
    initTexture(gl);
    allocate();
  }

  /**
   * initialized stays true afterwards, so a later begin will not create the texture again.
   */
  public void dispose(GL gl)
  {
    if (initialized)
    {
      gl.glDeleteTextures(1, textureId, 0);
    }
  }

  /**
   * Returns a glyph index, the fallback index for characters without a glyph, or -1 for control
   * characters and spaces, which draw nothing.
   */
  public int lookup(char ch)
  {
    if (ch > 31 && !isSpace(ch))
    {
      if (ch > 255)
      {
        int index = binarySearch(ordered16bits, ch);
        if (index < 0)
        {
          return undefinedCharLookupIndex;
        }
        else
        {
          return lookup16bits[index];
        }
      }
      else
      {
        int index = lookup8bits[ch - 33];
        if (index < 0)
        {
          return undefinedCharLookupIndex;
        }
        else
        {
          return index;
        }
      }
    }

    return -1;
  }

  /**
   * Needs an ascending array. An absent key gives -1, not an insertion point.
   */
  static int binarySearch(int[] array, int key)
  {
    int low = 0;
    int high = array.length - 1;
    while (low <= high)
    {
      int mid = (low + high) >> 1;
      if (key > array[mid])
      {
        low = mid + 1;
      }
      else if (key < array[mid])
      {
        high = mid - 1;
      }
      else
      {
        return mid;
      }
    }
    return -1;
  }

  /**
   * Spaces use spaceWidth. Control characters, and characters with no glyph in a set without '?',
   * are zero width.
   */
  public float getCharWidth(char ch)
  {
    if (isSpace(ch))
    {
      return (spaceWidth * sizeRatio);
    }
    else if (ch > 31)
    {
      if (ch > 255)
      {
        int index = binarySearch(ordered16bits, ch);
        if (index < 0)
        {
          // An unknown character measures as the fallback glyph, or as zero when there is none.
          return (undefinedCharLookupIndex < 0) ? 0 : (logicalWidths[undefinedCharLookupIndex] * sizeRatio);
        }
        else
        {
          return (logicalWidths[lookup16bits[index]] * sizeRatio);
        }
      }
      else
      {
        int index = lookup8bits[ch - 33];
        if (index < 0)
        {
          return (undefinedCharLookupIndex < 0) ? 0 : (logicalWidths[undefinedCharLookupIndex] * sizeRatio);
        }
        else
        {
          return (logicalWidths[index] * sizeRatio);
        }
      }
    }

    return (0);
  }

  public float getStringWidth(CharSequence csq)
  {
    return getSubStringWidth(csq, 0, csq.length());
  }

  /**
   * Sums the advances of characters start to end - 1, with no kerning.
   */
  public float getSubStringWidth(CharSequence csq, int start, int end)
  {
    float sum = 0;

    for (int i = start; i < end; i++)
    {
      sum += getCharWidth(csq.charAt(i));
    }

    return sum;
  }

  public float getHeight()
  {
    return (height * sizeRatio);
  }

  public float getMaxAscent()
  {
    return (maxAscent * sizeRatio);
  }

  public float getMaxDescent()
  {
    return (maxDescent * sizeRatio);
  }

  public float getStrikethroughOffset()
  {
    return (strikethroughOffset * sizeRatio);
  }

  public FontMatrix getMatrix()
  {
    return matrix;
  }

  public void setSize(float size)
  {
    // With nativeFontSize 22, setSize(11) gives ratio 0.5, so an advance of 12 native pixels
    // measures 6.
    this.sizeRatio = size / nativeFontSize;
  }

  public void setUndefinedCharLookupIndex(int undefinedCharLookupIndex)
  {
    // Takes any glyph index, or -1 to skip characters that have no glyph.
    this.undefinedCharLookupIndex = undefinedCharLookupIndex;
  }

  public static boolean isSpace(char ch)
  {
    return ((ch == ' ') || (ch == '\u00a0'));
  }

  public int getTextureAtlasLoad()
  {
    // Texel count, which equals the bytes in texture level 0.
    return (atlasWidth * atlasHeight);
  }

  /************ DIRECT RENDERING ************/

  public void begin(GL gl)
  {
    // Only the outermost begin sets GL state; nested calls, such as the one beginSequence makes,
    // only count.
    if (began == 0)
    {
      initTexture(gl);

      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);

      gl.glEnableClientState(GL.GL_TEXTURE_COORD_ARRAY);
      gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
    }

    began++;
  }

  public void end(GL gl)
  {
    // Each begin needs its own end; GL state is reset only when the count reaches 0, and the
    // texture stays bound.
    began--;

    if (began == 0)
    {
      gl.glDisable(GL.GL_TEXTURE_2D);

      gl.glDisableClientState(GL.GL_TEXTURE_COORD_ARRAY);
      gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
    }
  }

  /************ SEQUENCE RENDERING ************/

  private void allocate()
  {
    // Runs once, so changes to charactersPerSlot or maxDimensions after this have no effect on the
    // buffers.
    if (!allocated)
    {
      allocated = true;

      // Four vertices per character, each with up to maxDimensions floats: 4 * 256 * 3 = 3072
      // floats by default.
      int n = 4 * renderingParams.charactersPerSlot * renderingParams.maxDimensions;
      verticeBuffer = BufferUtil.newFloatBuffer(n);
      vertice = new float[n];

      n = 8 * renderingParams.charactersPerSlot;
      coordsBuffer = BufferUtil.newFloatBuffer(n);
      coords = new float[n];

      int offset = 0;
      // Character k uses vertices 4k to 4k+3 and triangles (4k, 4k+1, 4k+2) and (4k+2, 4k+3, 4k);
      // 256 characters take 1536 indices.
      indices = BufferUtil.newShortBuffer(6 * renderingParams.charactersPerSlot);

      for (int i = 0; i < renderingParams.charactersPerSlot; i++)
      {
        indices.put((short) (offset + 0));
        indices.put((short) (offset + 1));
        indices.put((short) (offset + 2));

        indices.put((short) (offset + 2));
        indices.put((short) (offset + 3));
        indices.put((short) (offset + 0));

        offset += 4;
      }
    }
  }

  /**
   * object is either a GL to draw on or an XFontSequence that receives the arrays.
   * sequenceDimensions has to match the add method used, 2 or 3 floats per vertex.
   */
  public void beginSequence(Object object, int sequenceDimensions)
  {
    allocate();

    this.sequenceDimensions = sequenceDimensions;
    sequenceCount = 0;

    if (object instanceof GL)
    {
      sequenceGL = (GL) object;
      begin(sequenceGL);
    }
    else
    {
      sequence = (XFontSequence) object;
      sequence.begin(this, sequenceDimensions);
    }
  }

  public void endSequence()
  {
    // Draws whatever is left in the last slot before closing the sequence.
    if (sequenceGL != null)
    {
      flush(sequenceCount);
      end(sequenceGL);
      sequenceGL = null;
    }
    else
    {
      sequence.flush(vertice, coords, sequenceCount);
      sequence.end();
      sequence = null;
    }
  }

  private void flush(int count)
  {
    /* coords is an array of floats */
    coordsBuffer.put(coords, 0, count * 2 * 4); // floats
    // put advanced the buffer's position, so rewind makes GL read from element 0 and the next
    // flush write from the start.
    coordsBuffer.rewind();
    sequenceGL.glTexCoordPointer(2, GL.GL_FLOAT, 0, coordsBuffer); // floats

    /* vertice is an array of floats */
    verticeBuffer.put(vertice, 0, count * sequenceDimensions * 4); // floats
    verticeBuffer.rewind();
    sequenceGL.glVertexPointer(sequenceDimensions, GL.GL_FLOAT, 0, verticeBuffer);

    /* indices is an array of shorts */
    indices.rewind();
    // Six indices per character, matching the two triangles built in allocate.
    sequenceGL.glDrawElements(GL.GL_TRIANGLES, count * 6, GL.GL_UNSIGNED_SHORT, indices);
  }

  private void flushIfRequired()
  {
    // Called before each character is written, so a full slot is drawn only when another character
    // arrives; the last slot waits for endSequence.
    if (sequenceCount == renderingParams.charactersPerSlot)
    {
      if (sequenceGL != null)
      {
        flush(sequenceCount);
      }
      else
      {
        sequence.flush(vertice, coords, sequenceCount);
      }
      sequenceCount = 0;
    }
  }

  public void addSequenceCharacter(char ch, float x, float y)
  {
    int index = lookup(ch);
    // Spaces, control characters and unknown characters with no fallback add nothing; the caller
    // positions each character itself, for instance with getCharWidth.
    if (index < 0)
    {
      return;
    }
    flushIfRequired();

    // ty is where the crop's row after the last lands and by = ty - height its first row; with
    // sizeRatio 0.5 and topOffsets 1, ty = y + 0.5.
    float lx = x + (leftOffsets[index] * sizeRatio);
    float rx = lx + (widths[index] * sizeRatio);
    float ty = y + (topOffsets[index] * sizeRatio);
    float by = ty - (heights[index] * sizeRatio);

    int i = sequenceCount * 8; // 8 = (2 floats/vertex) x (4 vertices)
    float[] v = vertice;
    // Vertex order (lx,ty), (lx,by), (rx,by), (rx,ty) matches addCoords and the 0-1-2, 2-3-0 index
    // pattern.
    v[i++] = lx;
    v[i++] = ty;
    v[i++] = lx;
    v[i++] = by;
    v[i++] = rx;
    v[i++] = by;
    v[i++] = rx;
    v[i] = ty;

    addCoords(texX1[index], texY1[index], texX2[index], texY2[index]);
    sequenceCount++;
  }

  public void addSequenceCharacter(char ch, float x, float y, float z)
  {
    // Same quad as the 2D overload with z on every vertex, so the sequence must use 3 dimensions.
    int index = lookup(ch);
    if (index < 0)
    {
      return;
    }
    flushIfRequired();

    float lx = x + (leftOffsets[index] * sizeRatio);
    float rx = lx + (widths[index] * sizeRatio);
    float ty = y + (topOffsets[index] * sizeRatio);
    float by = ty - (heights[index] * sizeRatio);

    int i = sequenceCount * 12; // 12 = (3 floats/vertex) x (4 vertices)
    float[] v = vertice;
    v[i++] = lx;
    v[i++] = ty;
    v[i++] = z;
    v[i++] = lx;
    v[i++] = by;
    v[i++] = z;
    v[i++] = rx;
    v[i++] = by;
    v[i++] = z;
    v[i++] = rx;
    v[i++] = ty;
    v[i] = z;

    addCoords(texX1[index], texY1[index], texX2[index], texY2[index]);
    sequenceCount++;
  }

  public void addTransformedEntity(int index, float x, float y)
  {
    // index is a glyph index, such as a non-negative result of lookup; it is not looked up here.
    // The matrix writes 12 floats per character, so this needs 3 dimensions.
    flushIfRequired();

    float lx = x + (leftOffsets[index] * sizeRatio);
    float rx = lx + (widths[index] * sizeRatio);
    float ty = y + (topOffsets[index] * sizeRatio);
    float by = ty - (heights[index] * sizeRatio);

    matrix.transform(lx, by, rx, ty, vertice, sequenceCount * 12); // 12 = (3 floats/vertex) x (4 vertices)
    addCoords(texX1[index], texY1[index], texX2[index], texY2[index]);
    sequenceCount++;
  }

  public void addTransformedEntity2D(int index, float x, float y)
  {
    // The 2D form writes 8 floats per character, so this needs 2 dimensions.
    flushIfRequired();

    float lx = x + (leftOffsets[index] * sizeRatio);
    float rx = lx + (widths[index] * sizeRatio);
    float ty = y + (topOffsets[index] * sizeRatio);
    float by = ty - (heights[index] * sizeRatio);

    matrix.transform2D(lx, by, rx, ty, vertice, sequenceCount * 8); // 8 = (2 floats/vertex) x (4 vertices)
    addCoords(texX1[index], texY1[index], texX2[index], texY2[index]);
    sequenceCount++;
  }

  final void addCoords(float x1, float y1, float x2, float y2)
  {
    // The ty vertices get texY2 and the by vertices texY1, so the crop's first row is drawn at by.
    int i = sequenceCount * 8; // 8 = (2 floats/vertex) x (4 vertices)
    float[] c = coords;
    c[i++] = x1;
    c[i++] = y2;
    c[i++] = x1;
    c[i++] = y1;
    c[i++] = x2;
    c[i++] = y1;
    c[i++] = x2;
    c[i] = y2;
  }

  public static class CreationParams
  {
    /**
     * Pixels of margin added around each crop, taken off the requested size when the font is made.
     */
    public int textureMargin = 2;
    public float textureMarginThreshold = 0.125f;
    /**
     * Upper limits for the atlas search in pack; create throws if the glyphs don't fit.
     */
    public int maxAtlasWidth = 1024;
    public int maxAtlasHeight = 1024;
  }

  public static class RenderingParams
  {
    /**
     * Read by initTexture, which may lower mipmapType to a fallback.
     */
    public static final int MIPMAP_AUTO = 0; // SGIS Auto Mipmap
    public static final int MIPMAP_GLU = 1; // GLU
    public static final int MIPMAP_MANUAL = 2; // manual

    public boolean useAnisotropy = true;
    public boolean useMipmap = true;
    public int mipmapType = MIPMAP_AUTO;

    /**
     * Sizes the vertex arrays, so sequences can use up to this many floats per vertex.
     */
    public int maxDimensions = 3;
    public int charactersPerSlot = 256;
  }

  /**
   * A glyph's packing slot: index into the per-glyph arrays, power-of-two size, and the position
   * set by the final run of process.
   */
  static class Unit
  {
    final int index;
    int width;
    int height;

    int left;
    int top;

    Unit(int index, int safeWidth, int safeHeight)
    {
      this.index = index;
      this.width = safeWidth;
      this.height = safeHeight;
    }
  }

  /**
   * Node of the binary packing tree over a rectangle of the atlas. A leaf is free or holds one
   * unit; a split node holds two children that tile it.
   */
  static class Node
  {
    final int left;
    final int top;
    final int width;
    final int height;

    Unit unit;

    Node child1;
    Node child2;

    Node(int l, int t, int w, int h)
    {
      this.left = l;
      this.top = t;
      this.width = w;
      this.height = h;
    }

    /**
     * Returns the node the unit now fills, or null. A new leaf split along the axis with more room
     * left gives child1 exactly the unit's extent on that axis, then recurses into child1.
     */
    Node insert(Unit u)
    {
      if (this.unit != null)
      {
        return null;
      }

      if (child1 != null)
      {
        Node n = child1.insert(u);
        if (n != null)
        {
          return n;
        }
        return child2.insert(u);
      }

      if (u.width > width || u.height > height)
      {
        return null;
      }

      if (u.width == width && u.height == height)
      {
        this.unit = u;
        return this;
      }

      // A 64 x 64 leaf with a 16 x 32 unit leaves 48 across and 32 down, so it splits into 16 x 64
      // and 48 x 64. The 16 x 64 child then splits into two 16 x 32 nodes, and the first one fits
      // the unit exactly.
      if (width - u.width > height - u.height)
      {
        child1 = new Node(left, top, u.width, height);
        child2 = new Node(left + u.width, top, width - u.width, height);
      }
      else
      {
        child1 = new Node(left, top, width, u.height);
        child2 = new Node(left, top + u.height, width, height - u.height);
      }

      return child1.insert(u);
    }
  }
}
