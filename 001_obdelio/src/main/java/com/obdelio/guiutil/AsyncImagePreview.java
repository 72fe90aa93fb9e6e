package com.obdelio.guiutil;

import java.awt.Image;
import java.net.URL;
import javax.swing.SwingUtilities;

/**
 * An {@link ImagePreview} which creates its images in a background thread,
 * so that a slow image does not freeze the chooser. Only the image of the
 * last selected URL is displayed.
 */
public class AsyncImagePreview extends ImagePreview
{
    private URL pending;

    @Override
    protected void showPreview(URL url)
    {
        synchronized (this) {
            pending = url;
        }
        setImage(null);
        if (url == null) {
            return;
        }

        Thread thread = new Thread(() -> {
            Image preview = createPreview(url);
            SwingUtilities.invokeLater(() -> {
                boolean current;
                synchronized (AsyncImagePreview.this) {
                    current = (url == pending);
                }
                if (current) {
                    setImage(preview);
                }
            });
        }, "AsyncImagePreview");
        thread.setDaemon(true);
        thread.start();
    }
}
