/*
 * Attribute-name wildcard that accepts any no-namespace attribute whose local name begins with
 * "data-", such as the sample data-x. It labels and describes itself with messages built from that
 * prefix.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.wxs.validate.NameWildcard;

/**
 * @hidden
 */
public final class XHTML5DataNameWildcard extends NameWildcard
{
    /**
     * Passed to the base class as its included namespaces. match never tests against this object,
     * since it requires the name to have no namespace.
     */
    private final static Namespace[] PSEUDO_INCLUDED_NAMESPACES =
        new Namespace[] { Namespace.get("data-") };

    public XHTML5DataNameWildcard()
    {
        super(PSEUDO_INCLUDED_NAMESPACES);
    }

    public boolean match(Name name)
    {
        return name.namespace == Namespace.NONE &&
            name.localPart.startsWith("data-");
    }

    public Name getSampleName()
    {
        return Name.get(Namespace.NONE, "data-x");
    }

    public String getLabel(NamespaceToPrefixes nsToPrefixes)
    {
        return Msg.msg("prefixedAttributeName", "data-");
    }

    public void getHTMLDescription(boolean full, StringBuilder sb)
    {
        sb.append(Msg.msg("prefixedAttribute", "data-"));
    }
}
