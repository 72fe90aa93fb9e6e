/*
 * Preference that controls the capacity and directory of the schema caches used by LoadDocument.
 * clear empties the in-memory sub-document type cache, the DTD accelerator and the schema cache
 * directory. apply compares the configured capacity and the resolved directory with those of the
 * installed cache. When either differs, it clears the old caches and installs new ones, or none
 * when the capacity is not positive.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.DTDAccelerator;
import com.obdelio.xml.load.DTDAcceleratorImpl;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.SubDocumentTypeCache;
import com.obdelio.xml.load.SubDocumentTypeCacheImpl;

import java.io.File;
import java.io.IOException;

public final class SchemaCachePref extends CachePreference {
    private File schemaCacheDir;

    public SchemaCachePref(App app) {
        super(app, "schemaCache",
              Msg.msg("schemaCache.label"), 0, 100, 10);
    }

    @Override
    public boolean clear() {
        SubDocumentTypeCache subDocTypeCache =
            LoadDocument.getSubDocumentTypeCache();
        if (subDocTypeCache != null) {
            doClear(subDocTypeCache);
        }

        File schemaCacheDir = getSchemaCacheDir();
        if (schemaCacheDir != null) {
            FileUtil.doEmptyDir(schemaCacheDir);
        }

        // Returns true even when emptying the directory fails.
        return true;
    }

    private void doClear(SubDocumentTypeCache subDocTypeCache) {
        subDocTypeCache.uncacheSubDocumentTypes(null);

        DTDAccelerator accelerator = LoadDocument.getDTDAccelerator();
        if (accelerator != null) {
            accelerator.clear(null);
        }
    }

    private File getSchemaCacheDir() {
        // The directory is resolved once and canonicalized; if canonicalization fails, the
        // original path is kept. A path that is not a directory is reset to null, which makes the
        // next call look it up again.
        if (schemaCacheDir == null) {
            schemaCacheDir = app.getSchemaCacheDirectory();

            if (schemaCacheDir != null) {
                try {
                    schemaCacheDir = schemaCacheDir.getCanonicalFile();
                } catch (IOException dropped) {}

                if (!schemaCacheDir.isDirectory()) {
                    schemaCacheDir = null;
                }
            }
        }

        return schemaCacheDir;
    }

    @Override
    public void apply(Preferences pref) {
        File oldCacheDir = null;
        int oldCapacity = 0;

        SubDocumentTypeCache subDocTypeCache = 
            LoadDocument.getSubDocumentTypeCache();
        // Only SubDocumentTypeCacheImpl exposes its directory and capacity; for any other cache
        // the old values stay null and 0, so a positive capacity or a non-null directory forces a
        // rebuild.
        if (subDocTypeCache != null &&
            subDocTypeCache instanceof SubDocumentTypeCacheImpl)
        {
            SubDocumentTypeCacheImpl impl =
                (SubDocumentTypeCacheImpl) subDocTypeCache;

            oldCacheDir = impl.cacheDir;
            oldCapacity = impl.capacity;
        }

        int newCapacity = getCapacity(pref);
        File newCacheDir = getSchemaCacheDir();

        // When the settings are equal, the current caches and their contents are kept.
        if (newCapacity != oldCapacity || !ObjectUtil.equals(newCacheDir, oldCacheDir)) {
            if (subDocTypeCache != null) {
                doClear(subDocTypeCache);
            }

            SubDocumentTypeCacheImpl newSubDocTypeCache = null;
            DTDAcceleratorImpl newDTDAccelerator = null;

            // A capacity of 0 leaves both new objects null, and the installs below then remove the
            // current caches.
            if (newCapacity > 0) {
                try {
                    newSubDocTypeCache =
                        new SubDocumentTypeCacheImpl(newCapacity, newCacheDir);
                    newDTDAccelerator = new DTDAcceleratorImpl(newCapacity);
                } catch (IOException e) {
                    // After an IOException the error is reported, and whatever was not built stays
                    // null when installed below.
                    app.getCommandEnv().
                        reportError("schema cache: cannot use \"" + newCacheDir +
                                    "\" as a schema cache: " +
                                    ThrowableUtil.detailedReason(e));
                }
            }

            LoadDocument.setSubDocumentTypeCache(newSubDocTypeCache);
            LoadDocument.setDTDAccelerator(newDTDAccelerator);
        }
    }
}
