/*
 * Supplies image previews to ImagePreview. canCreatePreview looks up an image toolkit by the URL's
 * extension and returns its renderer as an opaque token. createPreview casts that token back to
 * ImageRenderer and renders an image bounded by the given maximum width and height.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.ImagePreview;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Image;
import java.net.URL;

final class PreviewFactoryImpl implements ImagePreview.PreviewFactory {
    /**
     * Returns null when the URL has no extension, no toolkit handles the extension, or the toolkit
     * gives no renderer.
     */
    public Object canCreatePreview(URL url) {
        String ext = URLUtil.getExtension(url);
        if (ext == null) {
            return null;
        } else {
            // Lowercasing makes "PNG" and "png" select the same toolkit.
            ext = ext.toLowerCase();

            ImageRenderer renderer = null;

            ImageToolkit toolkit = 
                ImageToolkits.getToolkitForExtension(ext);
            if (toolkit != null) {
                renderer = toolkit.getImageRenderer(url);
            }

            return renderer; // Even if it is null.
        }
    }

    public Image createPreview(Object accepted, URL url, 
                               int maxWidth, int maxHeight) {
        Image image = null;
        // Any Throwable, including a failed cast or a null token, is reported on standard error,
        // and null is returned instead of an image.
        try {
            ImageRenderer renderer = (ImageRenderer) accepted;
            // SizeType.MAX makes both requested dimensions upper bounds rather than exact sizes.
            image = renderer.createImage(url, 
                                         maxWidth, SizeType.MAX, 
                                         maxHeight, SizeType.MAX, 
                                         true, true);
        } catch (Throwable e) {
            System.err.println("ImagePreview: ERROR: cannot load " + url +
                               ":\n" + ThrowableUtil.detailedReason(e));
        }

        return image;
    }
}
