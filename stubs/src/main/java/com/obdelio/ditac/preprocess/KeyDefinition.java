/*
 * Stand-in for the DITA converter's KeyDefinition (the maker's DITA library is not on Maven
 * Central): a key defined in a map, with the href it points to, its URL and its text.
 */
package com.obdelio.ditac.preprocess;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class KeyDefinition
{
    public final String key;
    private final String href;
    private final URL url;
    private final String text;

    /**
     * @param href the href of the key, as written; may be null
     * @param url href resolved; may be null
     * @param text the text the key gives; may be null
     */
    public KeyDefinition(String key, String href, URL url, String text)
    {
        this.key = key;
        this.href = href;
        this.url = url;
        this.text = text;
    }

    /**
     * The href resolved (url) when it could be, else as written.
     */
    public String getHref()
    {
        return (url != null)? url.toExternalForm() : href;
    }

    public URL getURL()
    {
        return url;
    }

    public String getText()
    {
        return text;
    }

    /**
     * True when href, as written, is an absolute URI (e.g. a web address), which is not resolved
     * against the map.
     */
    public boolean isAbsoluteHref()
    {
        if (href == null) {
            return false;
        }
        try {
            return new URI(href).isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
