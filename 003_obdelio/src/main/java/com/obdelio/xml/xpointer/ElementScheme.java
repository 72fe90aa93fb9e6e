/*
 * Parses the XPointer element() scheme into ElementXPointer values. parseXPointer ignores the
 * scheme name and namespace map and passes the scheme data to parseSchemeData. parsePointer also
 * accepts either a bare XML name or any string holding "element(", and cuts out the text up to the
 * next ')'. parseSchemeData reads an optional leading id followed by '/'-separated positive child
 * positions, and returns null for any malformed input instead of throwing.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

public final class ElementScheme implements SimpleXPointerScheme
{
    public static final Name[] SCHEME_NAMES = new Name[] {
        Name.get("element")
    };

    public ElementScheme()
    {
    }
    
    public Name[] getSchemeNames()
    {
        return SCHEME_NAMES;
    }
    
    public ElementXPointer parseXPointer(Name schemeName, String schemeData,
                                         PrefixToNamespace prefixToNamespace)
        throws XPointerException
    {
        return ElementScheme.parseSchemeData(schemeData);
    }

    // ---
    
    public static final ElementXPointer parsePointer(String s)
    {
        // With no parenthesis the whole string is taken as a shorthand pointer, so it must be a
        // valid XML name.
        if (s.indexOf('(') < 0 ) {
            // A bare XML name.
            if (XMLText.isName(s)) {
                return new ElementXPointer(s);
            } else {
                return null;
            }
        }
        
        final String key = "element(";
        int i = s.indexOf(key);
        if (i < 0) {
            return null;
        }

        final char c = ')';
        // The search starts at the key, so it finds the first ')' after it; for "element(foo/2)",
        // i is 0, j is 13 and the scheme data is substring(8, 13), "foo/2".
        int j = s.indexOf(c, i);
        if (j < 0) {
            return null;
        }

        return parseSchemeData(s.substring(i + key.length(), j));
    }

    public static final ElementXPointer parseSchemeData(String s)
    {
        String[] a = StringUtil.split(s, '/');

        String id = null;
        int[] descendant = new int[a.length];
        int n = 0;

        for (int i = 0; i < a.length; ++i) {
            String sub = a[i];

            // Segment 0 is the id; when it is empty, as for data starting with '/', the pointer
            // has no id.
            if (i == 0) {
                if (sub.length() > 0) {
                    id = sub;
                    if (!XMLText.isName(id)) {
                        return null;
                    }
                }
            } else {
                int index;
                try {
                    index = Integer.parseInt(sub);
                } catch (NumberFormatException ex) {
                    index = -1;
                }

                // Non-numeric text is mapped to -1 so that it is rejected with zero and negatives;
                // child positions are 1-based.
                if (index <= 0) {
                    return null;
                } else {
                    descendant[n] = index;
                    ++n;
                }
            }
        }

        // With no id, at least one child step is required.
        if (id == null && n == 0) {
            // The case of element() or element(/) or element(/1/) or ...
            return null;
        }

        // Segment 0 never adds a step, so n is one less than a.length here and the array is
        // trimmed to the steps actually read.
        if (n < descendant.length) {
            int[] tmp = new int[n];
            System.arraycopy(descendant, 0, tmp, 0, n);
            descendant = tmp;
        }

        return new ElementXPointer(id, descendant);
    }
}
