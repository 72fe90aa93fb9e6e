package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads the scripts found at URLs, each once.
 */
public final class ScriptCache
{
    private static final HashMap<String, Script> cache = new HashMap<String, Script>();

    private ScriptCache()
    {}

    /**
     * Returns the script at url (UTF-8 text), loading it the first time. console, which may be
     * null, is told of the load.
     */
    public static Script load(URL url, Console console)
        throws ScriptLoadException, IOException
    {
        String key = url.toExternalForm();
        synchronized (cache) {
            Script script = cache.get(key);
            if (script != null) {
                return script;
            }
        }

        if (console != null) {
            console.showMessage(Msg.msg("loadingScript", URLUtil.toLabel(url)),
                                Console.MessageType.VERBOSE);
        }
        Script script = new ScriptLoader().load(URLUtil.loadString(url, "UTF-8"), url);

        synchronized (cache) {
            cache.put(key, script);
        }
        return script;
    }
}
