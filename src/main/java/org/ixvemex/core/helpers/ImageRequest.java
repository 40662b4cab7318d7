/*
 * Holds the settings of one queued image load, copied one by one from the arguments of
 * ImageLoader.add and read by its worker thread.
 */
package org.ixvemex.core.helpers;

public class ImageRequest
{
    public String id;
    public String sourceRef;
    /**
     * Null means the texture is built without a mask.
     */
    public String maskRef;
    public int filter;
    public boolean repeat;
    public boolean useMipmap;
    public boolean useAnisotropy;

    public ImageRequest(String id, String sourceRef, String maskRef, int filter, boolean repeat, boolean useMipmap, boolean useAnisotropy)
    {
        this.id = id;
        this.sourceRef = sourceRef;
        this.maskRef = maskRef;
        this.filter = filter;
        this.repeat = repeat;
        this.useMipmap = useMipmap;
        this.useAnisotropy = useAnisotropy;
    }
}
