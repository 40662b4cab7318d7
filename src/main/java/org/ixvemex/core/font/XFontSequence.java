/*
 * Records batches of glyph quads for a font between begin and end, then draws them through GL.
 */
package org.ixvemex.core.font;

import javax.media.opengl.GL;

public interface XFontSequence 
{
	public void begin(XFont font, int verticeDimensions);
	
	public void end();
	
	public void flush(float[] vertice, float[] coords, int length);
	
	public void replay(GL gl);
	
	public void dispose();
}
