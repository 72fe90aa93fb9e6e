/*
 * Cache preference for the quick start snapshot: clearing empties the user's cache/start
 * directory, and applying the preferences clears it whenever the preference is switched off.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;

import java.io.File;

final class QuickStartCachePref extends CachePreference {
    public QuickStartCachePref(App app) {
        super(app, "quickStartCache", Msg.msg("quickStartCache.label"), true);
    }

    @Override
    public boolean clear() {
        File quickStartCacheDir =
            app.getUserPreferencesFile("cache", "start");
        if (quickStartCacheDir != null && quickStartCacheDir.isDirectory()) {
            // Returns the result of emptying the directory; a missing directory counts as already
            // clear.
            return FileUtil.doEmptyDir(quickStartCacheDir);
        }

        return true;
    }

    @Override
    public void apply(Preferences pref) {
        // Quick start disabled: empty its cache.
        if (!getState(pref)) {
            clear();
        }
    }
}
