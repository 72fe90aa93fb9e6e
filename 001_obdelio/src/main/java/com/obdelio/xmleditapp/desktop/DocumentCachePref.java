/*
 * Cache preference for the process-wide DocumentCache: clearing empties the cache, and apply
 * copies the capacity stored in the preferences into it.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.Preferences;
import com.obdelio.xml.load.DocumentCache;

public final class DocumentCachePref
    extends CachePreference
{
    public DocumentCachePref(App app)
    {
        super(app, "documentCache", 
              Msg.msg("documentCache.label"), 
              0, 10000, 200);
    }

    public boolean clear()
    {
        DocumentCache cache = DocumentCache.getCache();
        cache.clear();
        return true;
    }

    public void apply(Preferences prefs)
    {
        DocumentCache cache = DocumentCache.getCache();
        int capacity = getCapacity(prefs);
        // The capacity is changed only when the preferred value differs from the current one.
        if (capacity != cache.getCapacity()) {
            cache.setCapacity(capacity);
        }
    }
}
