package com.obdelio.xmledit.cssext.media;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers shared by the MediaPlayerDelegate implementations and the MediaPlayer.
 */
public final class MediaUtil
{
	private MediaUtil()
	{
	}

	/**
	 * Returns the location specified by attribute attrName of element, resolved against the base
	 * URL of element; null if the attribute is absent, blank or not a valid URL.
	 */
	public static Location getLocationAttribute(Element element, Name attrName)
	{
		String href = element.getAttribute(attrName);
		if (href == null) {
			return null;
		}

		return createLocation(element.getBaseURL(), href);
	}

	/**
	 * Returns href resolved against baseURL (which may be null); null if href is blank or cannot
	 * be resolved.
	 */
	public static Location createLocation(URL baseURL, String href)
	{
		href = href.trim();
		if (href.length() == 0) {
			return null;
		}

		URL url;
		try {
			url = URLUtil.createURL(baseURL, href);
		} catch (MalformedURLException ignored) {
			return null;
		}

		return new Location(url, href, isAbsolute(href));
	}

	/**
	 * Returns true if href is an absolute URL, i.e. starts with a scheme.
	 * A single letter followed by a colon is taken as a Windows drive.
	 */
	private static boolean isAbsolute(String href)
	{
		int colon = href.indexOf(':');
		if (colon < 2) {
			return false;
		}

		for (int i = 0; i < colon; ++i) {
			char c = href.charAt(i);
			boolean ok = (i == 0) ? 
				(c < 128 && Character.isLetter(c)) :
				(c < 128 && (Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.'));
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the value of attribute attrName of element with its white space collapsed; null if
	 * the attribute is absent or contains only white space.
	 */
	public static String getNonEmptyTokenAttribute(Element element, Name attrName)
	{
		String value = element.getAttribute(attrName);
		if (value == null) {
			return null;
		}

		value = XMLText.collapseWhiteSpace(value);
		return (value.length() == 0) ? null : value;
	}
}
