package com.obdelio.xml.xpointer;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * An XPointer scheme, such as <code>element()</code>, registered with
 * {@link XPointer#registerScheme}.
 */
public interface SimpleXPointerScheme
{
    /**
     * Returns the names of the scheme; a scheme may have several.
     */
    Name[] getSchemeNames();

    /**
     * Parses the (unescaped) data of a pointer part using this scheme.
     *
     * @param prefixToNamespace the bindings of the xmlns() parts which precede the part
     */
    SimpleXPointer parseXPointer(Name schemeName, String schemeData,
                                 PrefixToNamespace prefixToNamespace)
        throws XPointerException;
}
