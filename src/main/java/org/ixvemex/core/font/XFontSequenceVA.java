/*
 * Records glyph batches as a linked list of Slots, each holding direct-buffer copies of one
 * flush's vertices and texture coordinates plus its glyph count. Before the first end call, flush
 * appends slots in order. After it, begin moves mCurrent back to the head, and each flush
 * overwrites the next slot's vertices in place. replay draws every slot between mFont.begin and
 * mFont.end, reusing the font's shared index buffer.
 */
package org.ixvemex.core.font;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.media.opengl.GL;

public class XFontSequenceVA implements XFontSequence
{
	XFont mFont;
	int mDimensions;
	Slot mFirst, mLast, mCurrent;
	/**
	 * Counts end calls; any nonzero value freezes the slot list and the counts.
	 */
	int ended;
	
	@Override
	public void begin(XFont font, int verticeDimensions)
	{
		if (ended == 0)
		{
			mFont = font;
			mDimensions = verticeDimensions;
		}
		else
		{
			mCurrent = mFirst;
		}
	}
	
	@Override
	public void end()
	{
		ended++;
	}
	
	@Override
	public void flush(float[] vertice, float[] coords, int length)
	{
		boolean newInstance = (ended == 0);
		
		if (newInstance)
		{
			Slot slot = new Slot();
			
			// each glyph is a quad of four vertices
			slot.count = length;
			// Quads have four vertices, so 10 glyphs with 3D vertices copy 10·3·4 = 120 floats;
			// coords always take two floats per vertex.
			slot.vertice = clone(vertice, length * mDimensions * 4);
			slot.coords = clone(coords, length * 2 * 4);
			
			if (mLast != null)
			{
				mLast.next = slot;
				mLast = slot;
			}
			else
			{
				mLast = slot;
				mFirst = slot;
			}
		}
		else
		{
			// Later passes must flush the same batches in the same order, and coords and counts
			// keep their first values. Each slot is rewritten from 0, replayed or not.
			mCurrent.vertice.rewind();
			mCurrent.vertice.put(vertice, 0, length * mDimensions * 4);
			mCurrent = mCurrent.next;
		}
	}
	
	FloatBuffer clone(float[] source, int size)
	{
		FloatBuffer dst = BufferUtil.newFloatBuffer(size);
		dst.put(source, 0, size);
		return dst;
	}
	
	@Override
	public void replay(GL gl) 
	{		
		ShortBuffer indices = mFont.indices;
		
		mFont.begin(gl);
		
		Slot slot = mFirst;
		
		while (slot != null)
		{
			slot.vertice.rewind();
			gl.glVertexPointer(mDimensions, GL.GL_FLOAT, 0, slot.vertice);
			
			slot.coords.rewind();
			gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, slot.coords);
			
            indices.rewind();
            // Two triangles per quad need six indices, so mFont.indices must hold at least count·6
            // entries.
            gl.glDrawElements(GL.GL_TRIANGLES, slot.count * 6, GL.GL_UNSIGNED_SHORT, indices);
            
            slot = slot.next;
		}
		
		mFont.end(gl);
	}
	
	public void dispose()
	{
		mFirst = mLast = mCurrent = null;
	}
	
	static class Slot
	{
		int count;
		FloatBuffer vertice, coords;
		Slot next;
	}
}
