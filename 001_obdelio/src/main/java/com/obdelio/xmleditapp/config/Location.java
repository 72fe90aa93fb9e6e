package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A reference found in a configuration: the system ID as written, the base URL it was resolved
 * against and the resulting URL (XML catalogs applied).
 */
public final class Location
{
    public final String systemId;
    /**
     * May be null.
     */
    public final URL baseURL;
    public final URL url;

    public Location(String systemId, URL baseURL)
        throws MalformedURLException
    {
        this.systemId = systemId;
        this.baseURL = baseURL;
        this.url = XMLCatalogs.resolveURI(systemId, baseURL);
    }

    /**
     * Returns the location attribute of element, resolved against the base URL of element; null,
     * after adding an error to errors, when the attribute is missing, empty or invalid.
     */
    static Location parse(Element element, List<LoadError> errors)
    {
        Location location = null;

        String value = element.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, null);
        if (value != null && value.length() > 0) {
            try {
                location = new Location(value, element.getBaseURL());
            } catch (MalformedURLException ignored) {
            }
        }

        if (location == null) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "location");
        }
        return location;
    }

    /**
     * Returns the absolute URL of systemId resolved against baseURL, or null when it is not a
     * valid URL.
     */
    public static String toSystemId(String systemId, URL baseURL)
    {
        try {
            return toSystemId(XMLCatalogs.resolveURI(systemId, baseURL));
        } catch (MalformedURLException ignored) {
            return null;
        }
    }

    /**
     * Returns the external form of url, or null for a null url.
     */
    public static String toSystemId(URL url)
    {
        return (url == null) ? null : url.toExternalForm();
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Location)) {
            return false;
        }

        Location o = (Location) other;
        return systemId.equals(o.systemId) &&
            String.valueOf(url).equals(String.valueOf(o.url));
    }

    @Override
    public int hashCode()
    {
        return systemId.hashCode();
    }

    @Override
    public String toString()
    {
        return String.valueOf(url);
    }
}
