/*
 * Gathers prefix-to-namespace bindings from "prefix=uri" strings and resolves prefixes against
 * them for the XPointer schemes. add checks each binding and reports whether it was kept.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.HashMap;

/*package*/ final class NamespaceBindings implements PrefixToNamespace
{
    private HashMap<String, Namespace> bindings;

    public NamespaceBindings()
    {
        bindings = new HashMap<String, Namespace>();
    }

    public boolean add(String binding)
    {
        // Eg, "foo=http://foo.example"
        
        int i = binding.indexOf('=');
        // A missing '=' or one at position 0, meaning an empty prefix, is rejected.
        if (i <= 0) {
            return false;
        }
        
        String prefix = binding.substring(0, i).trim();
        // Prefixes starting with "xml" in any letter case are reserved, so they are refused.
        if (!XMLText.isNCName(prefix) ||
            prefix.regionMatches(true, 0, "xml", 0, 3)) {
            return false;
        }

        String uri = binding.substring(i + 1).trim();
        if (uri.length() == 0) {
            return false;
        }

        Namespace namespace = Namespace.get(uri);
        // Binding a prefix to the XML or XMLNS namespace is refused; adding the same prefix again
        // replaces the earlier binding.
        if (namespace != Namespace.XML && namespace != Namespace.XMLNS) {
            bindings.put(prefix, namespace);
            return true;
        } else {
            return false;
        }
    }

    public Namespace prefixToNamespace(String prefix)
    {
        // The empty prefix means no namespace and "xml" is always bound; any other unbound prefix
        // gives null.
        if (prefix.length() == 0) {
            return Namespace.NONE;
        } else if ("xml".equals(prefix)) {
            return Namespace.XML;
        } else {
            return bindings.get(prefix);
        }
    }
}
