package com.obdelio.xml.load;

import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.SchemaKind;

import java.net.URL;
import java.util.Arrays;

/**
 * Which schema to load: a DTD, a RELAX NG schema or W3C XML Schemas.
 */
public final class SubDocumentTypeSpec
{
    public final SchemaKind schemaKind;

    /** DTD: public id, may be null. */
    public final String publicId;

    /** DTD: system id; RELAX NG: schema. */
    public final URL location;

    /** DTD: the internal subset of the document, may be null. */
    public String internalSubset;

    /** RELAX NG: compact syntax, and its encoding (may be null). */
    public final boolean compactSyntax;
    public final String encoding;

    /** W3C XML Schema. */
    public final NamespaceURLPair[] schemaLocations;

    /** The elements where white space is preserved. May be null. */
    public ElementMatcher preserveSpaceElements;

    /** The inclusion schemes of the documents of this type. May be null. */
    public XInclusionScheme[] xInclusionSchemes;

    /**
     * A DTD.
     */
    public SubDocumentTypeSpec(String publicId, URL systemId)
    {
        this(SchemaKind.DTD, publicId, systemId, false, null, null);
    }

    /**
     * A RELAX NG schema.
     */
    public SubDocumentTypeSpec(URL location, boolean compactSyntax, String encoding)
    {
        this(SchemaKind.RNG, null, location, compactSyntax, encoding, null);
    }

    /**
     * W3C XML Schemas.
     */
    public SubDocumentTypeSpec(NamespaceURLPair[] schemaLocations)
    {
        this(SchemaKind.WXS, null, null, false, null, schemaLocations);
    }

    private SubDocumentTypeSpec(SchemaKind schemaKind, String publicId, URL location,
                                boolean compactSyntax, String encoding,
                                NamespaceURLPair[] schemaLocations)
    {
        this.schemaKind = schemaKind;
        this.publicId = publicId;
        this.location = location;
        this.compactSyntax = compactSyntax;
        this.encoding = encoding;
        this.schemaLocations = schemaLocations;
    }

    /**
     * The URLs of the schemas.
     */
    public URL[] getURLs()
    {
        if (schemaLocations == null) {
            return (location == null) ? new URL[0] : new URL[] {location};
        }
        URL[] urls = new URL[schemaLocations.length];
        for (int i = 0; i < urls.length; ++i) {
            urls[i] = schemaLocations[i].url;
        }
        return urls;
    }

    /**
     * Identifies the loaded schema: equal keys give the same grammar.
     */
    public String getKey()
    {
        return getKey(internalSubset);
    }

    private String getKey(String subset)
    {
        StringBuilder key = new StringBuilder(schemaKind.name());
        if (publicId != null) {
            key.append(" PUBLIC ").append(publicId);
        }
        if (location != null) {
            key.append(' ').append(location.toExternalForm());
        }
        if (subset != null) {
            key.append(" [").append(subset).append(']');
        }
        if (compactSyntax) {
            key.append(" compact");
        }
        if (schemaLocations != null) {
            key.append(' ').append(Arrays.toString(schemaLocations));
        }
        return key.toString();
    }

    /**
     * The key, with a short label in place of the internal subset.
     */
    public String toString()
    {
        return getKey((internalSubset == null) ? null : "internal subset");
    }
}
