/*
 * Collects help locations from help configuration elements and writes them back. Each call to load
 * builds one location from the element's location attribute and base URL and appends it through
 * addLocation, so locations accumulate across elements. save writes one help element per location,
 * optionally adding xml:base.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.List;

/**
 * LoadSave for &lt;configuration:help&gt;.
 */
public final class HelpInfo extends Info
{
    private Location[] locations;

    public HelpInfo()
    {
        this(null);
    }

    public HelpInfo(Location[] locations)
    {
        // A null array is replaced with an empty one, so the other methods can read
        // locations.length without a null check.
        if (locations == null) {
            locations = new Location[0];
        }

        this.locations = locations;
    }

    @Override
    public HelpInfo copy()
    {
        return new HelpInfo(getLocations());
    }

    public void addLocation(Location location)
    {
        // A location that ArrayUtil.indexOf already finds in the array is not appended again.
        if (ArrayUtil.indexOf(locations, location) < 0) {
            locations = ArrayUtil.append(locations, location);
        }
    }

    public Location[] getLocations()
    {
        return locations;
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        Location loc = null;

        String str = elem.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
        // An empty value and a malformed URL both leave loc null.
        if (str != null && str.length() > 0) {
            try {
                loc = new Location(str, elem.getBaseURL());
            } catch (MalformedURLException ignored) {
            }
        }

        if (loc == null) {
            // error

            LoadError err = new LoadError(
                elem, Msg.msg("missingOrInvalidAttribute", LOCATION_ATTRIBUTE.localPart));
            // When the element also has a name attribute, the problem is only printed to standard
            // error and the element is skipped with success; otherwise the error is recorded and
            // the load fails.
            if (elem.hasAttribute(NAME_ATTRIBUTE)) {
                System.err.println(err.getMessageWithLocation());
                return true;
            } else {
                errors.add(err);
                return false;
            }
        }

        addLocation(loc);
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parentElem)
    {
        // The short form never writes xml:base.
        return save(false, nsToPrefixes, parentElem);
    }

    public boolean save(boolean saveBaseURL,
                        NamespaceToPrefixes nsToPrefixes, Element parentElem)
    {
        // No locations means nothing is appended and false is returned.
        if (locations.length == 0) {
            return false;
        }

        for (Location location : locations) {
            Element elem = new Element(
                Name.get(Namespace.CONFIGURATION, "help"));
            parentElem.appendChild(elem);

            elem.putAttribute(LOCATION_ATTRIBUTE, location.systemId);
            // With saveBaseURL, each location's base URL is written as xml:base, and only when it
            // is non-null.
            if (saveBaseURL) {
                if (location.baseURL != null) {
                    elem.putAttribute(Name.XML_BASE, location.baseURL.toExternalForm());
                }
            }
        }

        return true;
    }
}
