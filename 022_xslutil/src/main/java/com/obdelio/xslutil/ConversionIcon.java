package com.obdelio.xslutil;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;

/**
 * The icon of a conversion or of a conversion category. It keeps the location found in the
 * specification (for example "xslutil-config:icons/pdf.png") and loads the image on first use.
 * An image which cannot be loaded is painted as a blank 16x16 icon.
 */
public final class ConversionIcon implements Icon
{
    public final String location;
    public final URL url;

    private Image image;
    private boolean loaded;

    private static final int SIZE = 16;

    public ConversionIcon(String location, URL baseURL)
    {
	this.location = location;
	url = parseIconURL(location, baseURL);
    }

    /**
     * Resolves location against baseURL (which may be null) and through the XML catalogs.
     * Returns null if location is not a valid URL.
     */
    public static URL parseIconURL(String location, URL baseURL)
    {
	try {
	    return XMLCatalogs.resolveURI(location, baseURL);
	} catch (MalformedURLException e) {
	    return null;
	}
    }

    /**
     * Returns the icons found in the "icons" directory of the configuration directory (see
     * {@link ConversionSet#getConfigURI}), sorted by name.
     */
    public static ConversionIcon[] getStockIcons()
    {
	ArrayList<ConversionIcon> list = new ArrayList<ConversionIcon>();

	String configURI = ConversionSet.getConfigURI();
	File dir = null;
	if (configURI != null) {
	    try {
		dir = URLUtil.urlToFile(URLUtil.createURL(configURI + "icons/"));
	    } catch (MalformedURLException ignored) {}
	}

	String[] names = (dir == null)? null : dir.list();
	if (names != null) {
	    Arrays.sort(names);
	    for (String name : names) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".png") || lower.endsWith(".gif") ||
		    lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
		    list.add(new ConversionIcon("xslutil-config:icons/" + name,
						null));
	    }
	}

	return list.toArray(new ConversionIcon[list.size()]);
    }

    private synchronized Image getImage()
    {
	if (!loaded) {
	    loaded = true;
	    if (url != null)
		image = ImageResource.get(url);
	}
	return image;
    }

    public int getIconWidth()
    {
	Image img = getImage();
	return (img == null)? SIZE : ImageResource.getImageWidth(img);
    }

    public int getIconHeight()
    {
	Image img = getImage();
	return (img == null)? SIZE : ImageResource.getImageHeight(img);
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
	Image img = getImage();
	if (img != null)
	    ImageResource.drawImage(g, img, x, y);
    }

    public int hashCode()
    {
	return location.hashCode();
    }

    public boolean equals(Object o)
    {
	return (o instanceof ConversionIcon) &&
	    location.equals(((ConversionIcon) o).location);
    }
}
