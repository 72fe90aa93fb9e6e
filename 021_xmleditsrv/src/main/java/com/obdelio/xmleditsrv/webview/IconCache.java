/*
 * Turns icon locations and images into PNG data: URLs for Web browsers. A string location is
 * returned unchanged if it is already a data: URL. Otherwise it becomes a URL whose image is read
 * with ImageIO, encoded by imageToDataURL and remembered in a process-wide cache, failures
 * included.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.Base64;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styled.StockImage;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

/*
 * For caching data:URLs used to render icons in Web browsers.
 */
public final class IconCache
{
    private IconCache()
    {
    }

    /*
     * Returns:
     * - the data:URL computed from 'location',
     * - null if the data:URL cannot be computed.
     */
    public static String toDataURL(String location)
    {
        if (location.startsWith("data:"))
        {
            // This is already a data:URL.
            return location;
        }

        URL url = null;

        // A malformed location yields null instead of an exception.
        try
        {
            url = URLUtil.createURL(location);
        }
        catch (MalformedURLException ex)
        {
            // NOP
        }

        String dataURL = null;

        if (url != null)
        {
            dataURL = toDataURL(url);
        }

        return dataURL;
    }
    private static final HashMap<URL, String> imageDataURLCache = new HashMap<>();
    /**
     * Marks a URL whose image could not be read or encoded, so the failure is cached too and the
     * URL is not fetched again.
     */
    private static final String NOT_A_DATA_URL = "NOT_A_DATA_URL";

    /*
     * Returns:
     * - the data:URL computed from 'url',
     * - null if the data:URL cannot be computed.
     */
    public static String toDataURL(URL url)
    {
        String dataURL;
        
        // The lock is held while the image is read, so concurrent callers for any URL wait until
        // the current load finishes.
        synchronized (imageDataURLCache)
        {
            dataURL = imageDataURLCache.get(url);

            if (dataURL == null)
            {
                BufferedImage image = null;

                try
                {
                    InputStream is = url.openStream();
                    try
                    {
                        image = ImageIO.read(is);
                    }
                    finally
                    {
                        // Closing in finally releases the stream even when ImageIO.read throws.
                        is.close();
                    }
                }
                catch (IOException ex)
                {
                    // NOP
                }

                if (image != null)
                {
                    dataURL = imageToDataURL(image, null);
                }

                if (dataURL == null)
                {
                    dataURL = NOT_A_DATA_URL;
                }

                imageDataURLCache.put(url, dataURL);
            }
        }

        // An identity comparison works because failures store this exact constant; it is turned
        // back into null for the caller.
        if (dataURL == NOT_A_DATA_URL)
        {
            dataURL = null;
        }

        return dataURL;
    }

    /*
     * Returns:
     * - the data:URL computed from 'image',
     * - null if the data:URL cannot be computed.
     */
    public static String imageToDataURL(Image image, String stockImageName)
    {
        // A missing image, or one that is not a RenderedImage, falls back to the named stock
        // image, and without a usable fallback the result is null.
        if (image == null || !(image instanceof RenderedImage))
        {
            if (stockImageName != null)
            {
                image = StockImage.get(stockImageName);
            }

            if (image == null || !(image instanceof RenderedImage))
            {
                return null;
            }
        }
        
        String base64 = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            // ImageIO.write returns false when no PNG writer accepts the image; that case and any
            // exception both leave base64 null.
            if (ImageIO.write((RenderedImage) image, "PNG", baos))
            {
                base64 = Base64.encode(baos.toByteArray(), 0);
            }            
        }
        catch (Exception ignored)
        {
            // NOP
        }

        if (base64 == null)
        {
            return null;
        }

        return "data:image/png;base64," + base64;
    }
}
