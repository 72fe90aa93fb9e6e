/*
 * Maps alias names, case-insensitively, to element names read from an aliases file that is
 * resolved through the XML catalogs. The table is loaded lazily by the first get call under LOCK
 * and reused afterwards.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

final class Aliases
{
    private Aliases() {}

    public static String get(String alias)
    {
        String element = null;

        // If loading fails, the error is printed and the empty map is kept, so later calls neither
        // retry nor fail; an unknown alias gives null.
        synchronized (LOCK) {
            if (map == null) {
                map = new HashMap<String, String>();

                final String ALIASES = "paste-from-word:xed/aliases.txt";
                try {
                    load(ALIASES, map);
                } catch (Exception ex) {
                    System.err.println(
                        "cannot load the aliases found in '" +
                        ALIASES + "': " +
                        ThrowableUtil.reason(ex));
                }
            }

            element = map.get(alias.toLowerCase());
        }

        return element;
    }

    /**
     * Each non-blank line not starting with # is split into tokens. The first token is the element
     * and each later token is an alias for it, stored lower-cased; a line "blockquote quote
     * Quotation" maps quote and quotation to blockquote. Lines with fewer than two tokens are
     * ignored, and a later line overrides an earlier one for the same alias.
     */
    private static void load(String aliases, Map<String, String> map)
        throws MalformedURLException, IOException
    {
        aliases = XMLCatalogs.resolveURI(aliases, null);

        final String text = URLUtil.loadString(aliases, "UTF-8");

        String[] lines = StringUtil.split(text, '\n');
        for (String line : lines) {
            line = line.trim();

            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            String[] tokens = StringUtil.split(line);
            final int n = tokens.length;

            if (n < 2) {
                continue;
            }

            final String element = tokens[0];
            for (int i = n - 1; i >= 1; --i) {
                map.put(tokens[i].toLowerCase(), element);
            }
        }
    }

    private static final Object LOCK = new Object();
    private static HashMap<String, String> map;
}
