package com.obdelio.xmleditapp.config;

import com.obdelio.xml.name.Name;

import java.net.URL;
import java.util.HashSet;

/**
 * State shared while the elements of one configuration, and of the configurations it includes,
 * are loaded.
 */
public final class LoadContext
{
    /**
     * The configuration being loaded. May be null.
     */
    public final Configuration config;
    /**
     * Configuration elements which are ignored. May be null.
     */
    public final Name[] skippedElementNames;
    /**
     * Loads the included configurations. May be null: a plain document loader is then used.
     */
    public final Loader loader;

    /**
     * The URLs of the documents loaded so far, so that an include cycle loads each one once.
     */
    final HashSet<URL> loadedURLs = new HashSet<URL>();

    /**
     * 0 while the elements of the top configuration are loaded, more inside an included one.
     */
    int depth;

    public LoadContext(Configuration config, Name[] skippedElementNames,
                       Loader loader)
    {
        this.config = config;
        this.skippedElementNames = skippedElementNames;
        this.loader = loader;
    }

    public boolean isSkipped(Name name)
    {
        if (skippedElementNames != null) {
            for (Name skipped : skippedElementNames) {
                if (skipped == name) {
                    return true;
                }
            }
        }
        return false;
    }
}
