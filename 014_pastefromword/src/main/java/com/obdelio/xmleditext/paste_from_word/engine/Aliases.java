/*
 * Maps lower-cased words to a canonical name read from a text resource resolved through XML
 * catalogs. The table is loaded on the first get call under a shared lock and reused afterwards.
 * If loading fails, an error is printed and the empty table is kept, so later lookups return null
 * with no retry.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class Aliases {
    private final static Object LOCK = new Object();
    private static HashMap<String,String> map;

    private Aliases()
    {
    }

    public static String get(String alias)
    {
        synchronized (LOCK) {
            if (map == null) {
                map = new HashMap<String,String>();
                String file_ = "paste-from-word:xed/aliases.txt";
                try {
                    load(file_, map);
                } catch (Exception e) {
                    System.err.println(
                        "cannot load the aliases found in '" + file_ +
                            "': " + ThrowableUtil.reason(e));
                }
            }

            // Lookup ignores case because both the stored keys and the queried alias are
            // lower-cased.
            return map.get(alias.toLowerCase());
        }
    }

    /**
     * Skips blank lines, lines starting with #, and lines with fewer than two words; otherwise the
     * first word is the name and each later word becomes a key for it.
     */
    private static void load(String file_, Map<String,String> aliases)
        throws MalformedURLException, IOException
    {
        URL url = XMLCatalogs.resolveURI(file_, null);
        String text = URLUtil.loadString(url, "UTF-8");

        String[] lines = StringUtil.split(text, '\n');
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            String[] words = StringUtil.split(line);
            int n = words.length;
            if (n < 2) {
                continue;
            }

            String alias = words[0];
            // A key met again on a later line is overwritten, so it maps to the last name read.
            // For example, "bold b strong" stores b and strong under bold.
            for (int i = n-1; i >= 1; --i) {
                aliases.put(words[i].toLowerCase(), alias);
            }
        }
    }
}
