package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.HashMap;

/**
 * The namespace prefixes declared by the <code>[xmlns=URI]</code> (default namespace) and
 * <code>[xmlns.prefix=URI]</code> options of the pasteFromWord command. A prefix declared again
 * is bound to the namespace declared last.
 */
final class PrefixHelper implements PrefixToNamespace
{
    private final HashMap<String, Namespace> prefixes = new HashMap<String, Namespace>();

    public void clear()
    {
        prefixes.clear();
    }

    /**
     * Adds the declaration found in option, an option without its brackets.
     *
     * @exception IllegalArgumentException if option is not a valid declaration
     */
    public void add(String option)
        throws IllegalArgumentException
    {
        int eq = option.indexOf('=');
        String key = (eq < 0)? option.trim() : option.substring(0, eq).trim();
        String uri = (eq < 0)? "" : option.substring(eq+1).trim();

        String prefix = null;
        if ("xmlns".equals(key)) {
            prefix = "";
        } else if (key.startsWith("xmlns.")) {
            prefix = key.substring(6);
            if (!XMLText.isNCName(prefix)) {
                prefix = null;
            }
        }
        if (prefix == null || uri.length() == 0) {
            throw new IllegalArgumentException(Msg.msg("invalidXmlnsOption", option));
        }

        prefixes.put(prefix, Namespace.get(uri));
    }

    public Namespace prefixToNamespace(String prefix)
    {
        return prefixes.get(prefix);
    }
}
