/*
 * Loads image files on a single background thread and hands each decoded image, with an optional
 * mask, to TextureManager. Callers queue requests with add, call begin once, then poll ready. The
 * worker takes requests in insertion order and waits on each texture request before reading the
 * next file. When the queue is exhausted it empties the queue and sets done.
 */
package org.ixvemex.core.helpers;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.ixvemex.core.common.Util;
import org.ixvemex.core.texture.TextureManager;
import org.ixvemex.core.texture.TextureRequest;

public class ImageLoader implements Runnable
{
    /**
     * Only changed before begin: add ignores calls once started is set, because the worker thread
     * iterates this list.
     */
    private ArrayList<ImageRequest> requests = new ArrayList<ImageRequest>();
    private volatile boolean started;
    private volatile boolean done;

    private static ImageLoader instance;

    public static ImageLoader getInstance()
    {
        if (instance == null)
        {
            instance = new ImageLoader();
        }

        return instance;
    }

    private ImageLoader()
    {

    }

    public synchronized void add(String id, String sourceRef, String maskRef, int filter, boolean repeat, boolean useMipmap, boolean useAnisotropy)
    {
        if (!started)
        {
            requests.add(new ImageRequest(id, sourceRef, maskRef, filter, repeat, useMipmap, useAnisotropy));
        }
    }

    public synchronized void begin()
    {
        if (!started)
        {
            started = true;
            new Thread(this).start();
        }
    }

    /**
     * Also true before begin has ever been called, not only after run finishes.
     */
    public boolean ready()
    {
        if (!done && started)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void run()
    {
        Iterator<ImageRequest> it = requests.iterator();

        while (it.hasNext())
        {
            ImageRequest request = it.next();
            BufferedImage source = null;
            BufferedImage mask = null;

            try
            {
                // ImageIO.read returns null when no registered reader recognises the data; that
                // image passes this catch and is then skipped by the null check below.
                source = ImageIO.read(Util.getResource(request.sourceRef));
            }
            catch (Exception e)
            {
                Debug.error("UNABLE TO LOAD IMAGE: " + request.sourceRef);
                continue;
            }

            // A failed mask is only logged; the texture is still built, with a null mask.
            if (request.maskRef != null)
            {
                try
                {
                    mask = ImageIO.read(Util.getResource(request.maskRef));
                }
                catch (Exception e)
                {
                    Debug.error("UNABLE TO LOAD MASK: " + request.maskRef);
                }
            }

            if (source != null)
            {
                TextureRequest textureRequest = new TextureRequest(request.id, source, mask, new int[]
                {
                    request.filter
                }, request.repeat, request.useMipmap, request.useAnisotropy);

                TextureManager.getInstance().addRequest(textureRequest);
                // errors[0] is read only after this wait returns.
                textureRequest.waitForCompletion();

                if (textureRequest.errors[0] != null)
                {
                    Debug.error("UNABLE TO PROCESS TEXTURE: " + request.id);
                }

                source.flush();
                source = null;

                if (mask != null)
                {
                    mask.flush();
                    mask = null;
                }
            }
        }

        // Cleared before done is set, so once ready reports true the queue is already empty.
        requests.clear();
        done = true;
    }
}
