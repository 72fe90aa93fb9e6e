package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JComponent;

/**
 * A file chooser accessory which displays a preview of the selected image
 * file. It follows the "SelectedFileChangedProperty" property of the chooser,
 * whose values are Files (<code>JFileChooser</code>) or URLs.
 * <p>Images are created by the {@link PreviewFactory} set by the
 * application, else read by {@link ImageResource#get(URL)}.
 */
public class ImagePreview extends JComponent
    implements PropertyChangeListener
{
    /**
     * Creates the preview images.
     */
    public interface PreviewFactory
    {
        /**
         * Returns a non-null object if a preview of <code>url</code> can be
         * created. This object is then passed to createPreview.
         */
        Object canCreatePreview(URL url);

        /**
         * Returns a preview no larger than maxWidth x maxHeight, or null.
         */
        Image createPreview(Object accepted, URL url,
                            int maxWidth, int maxHeight);
    }

    private static PreviewFactory previewFactory;

    public static synchronized void setPreviewFactory(PreviewFactory factory)
    {
        previewFactory = factory;
    }

    public static synchronized PreviewFactory getPreviewFactory()
    {
        return previewFactory;
    }

    protected Image image;

    public ImagePreview()
    {
        setPreferredSize(new Dimension(AWTUtil.px(160), AWTUtil.px(160)));
    }

    /**
     * Makes this preview follow the selection of <code>chooser</code>.
     */
    public void setFileChooser(Component chooser)
    {
        chooser.addPropertyChangeListener("SelectedFileChangedProperty", this);
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        Object value = event.getNewValue();
        URL url = null;
        if (value instanceof URL) {
            url = (URL) value;
        } else if (value instanceof File && ((File) value).isFile()) {
            try {
                url = ((File) value).toURI().toURL();
            } catch (MalformedURLException ignored) {}
        }
        showPreview(url);
    }

    /**
     * Displays the preview of <code>url</code>; nothing if it is null.
     */
    protected void showPreview(URL url)
    {
        setImage((url == null)? null : createPreview(url));
    }

    protected void setImage(Image image)
    {
        this.image = image;
        repaint();
    }

    /**
     * Returns the preview of <code>url</code> fitting this component, or
     * null if none can be created.
     */
    protected Image createPreview(URL url)
    {
        int maxWidth = Math.max(1, getPreferredSize().width - AWTUtil.px(10));
        int maxHeight =
            Math.max(1, getPreferredSize().height - AWTUtil.px(10));

        PreviewFactory factory = getPreviewFactory();
        if (factory != null) {
            Object accepted = factory.canCreatePreview(url);
            return (accepted == null)? null :
                factory.createPreview(accepted, url, maxWidth, maxHeight);
        }

        Image full = ImageResource.get(url);
        if (full == null) {
            return null;
        }
        int width = full.getWidth(null);
        int height = full.getHeight(null);
        if (width <= maxWidth && height <= maxHeight) {
            return full;
        }
        double scale = Math.min(maxWidth / (double) width,
                                maxHeight / (double) height);
        return AWTUtil.getScaledImage(
            full, Math.max(1, (int) (width * scale)),
            Math.max(1, (int) (height * scale)), true);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Image shown = image;
        if (shown != null) {
            int x = (getWidth() - shown.getWidth(null)) / 2;
            int y = (getHeight() - shown.getHeight(null)) / 2;
            g.drawImage(shown, Math.max(0, x), Math.max(0, y), this);
        }
    }
}
