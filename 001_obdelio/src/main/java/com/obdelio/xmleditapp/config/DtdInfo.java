/*
 * Loads and saves a dtd configuration element holding a required system identifier and an optional
 * public identifier. load validates both before storing either. save writes them back only when a
 * system identifier is set.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.List;

/**
 * LoadSave for &lt;configuration:dtd&gt;.
 */
public final class DtdInfo extends Info
{
    private String publicId;
    /**
     * Built from the systemId attribute together with the base URL of the element it was loaded
     * from.
     */
    private Location systemId;

    public DtdInfo()
    {
        this(null, null);
    }

    public DtdInfo(String publicId, Location systemId)
    {
        this.publicId = publicId;
        this.systemId = systemId;
    }

    @Override
    public DtdInfo copy()
    {
        return new DtdInfo(getPublicId(), getSystemId());
    }

    /**
     * Returns null if not set.
     */
    public String getPublicId()
    {
        return publicId;
    }

    public Location getSystemId()
    {
        return systemId;
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors)
    {
        Location systemId = null;

        // An empty value and a value that makes Location throw MalformedURLException are both
        // treated as missing.
        String str = elem.getAnyURIAttribute(SYSTEM_ID_ATTRIBUTE, null);
        if (str != null && str.length() > 0) {
            try {
                systemId = new Location(str, elem.getBaseURL());
            } catch (MalformedURLException ignored) {
            }
        }

        if (systemId == null) {
            // error
            LoadError.add(errors, elem, "missingOrInvalidAttribute",
                          SYSTEM_ID_ATTRIBUTE.localPart);
            return false;
        }

        // publicId is optional and stays null when absent, but a present attribute that comes back
        // empty is rejected.
        String publicId = elem.getTokenAttribute(PUBLIC_ID_ATTRIBUTE, null);
        if (publicId != null && publicId.length() == 0) {
            // error
            LoadError.add(errors, elem, "invalidAttribute", PUBLIC_ID_ATTRIBUTE.localPart);
            return false;
        }

        // Both fields are set only after every check passes, so a failed load keeps the previous
        // values.
        this.publicId = publicId;
        this.systemId = systemId;
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
    {
        // Without a system identifier nothing is appended and false is returned.
        if (systemId == null) {
            return false;
        }

        Element elem = new Element(DTD_ELEMENT);
        parent.appendChild(elem);

        // Only the systemId string of the Location is written; its base URL is not saved here.
        elem.putAttribute(SYSTEM_ID_ATTRIBUTE, systemId.systemId);
        if (publicId != null) {
            elem.putAttribute(PUBLIC_ID_ATTRIBUTE, publicId);
        }
        return true;
    }

    public static final Name DTD_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "dtd");

    public static final Name PUBLIC_ID_ATTRIBUTE =
        Name.get(Namespace.NONE, "publicId");

    public static final Name SYSTEM_ID_ATTRIBUTE =
        Name.get(Namespace.NONE, "systemId");
}
