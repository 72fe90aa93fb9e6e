/*
 * Caches grammars by the key of their spec in an access-ordered map that drops the least recently
 * used entry once it holds more than capacity. getSubDocumentType looks the key up under the map's
 * lock, loads outside the lock on a miss, and stores only non-null results, so a failed load is
 * tried again next time. load picks a loader by schema kind and copies the loader's errors into
 * the caller's lists. uncacheSubDocumentTypes removes entries by the URLs they were loaded from.
 */
package com.obdelio.xml.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.rng.validate.RNGSchemaLoader;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.load.DTDLoader;
import com.obdelio.xml.wxs.load.WXSLoaderImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the capacity grammars used last. W3C XML Schemas and DTDs are loaded by WXSLoaders.
 */
public class SubDocumentTypeCacheImpl implements SubDocumentTypeCache
{
    public final int capacity;

    /**
     * The directory where compiled schemas may be kept. May be null.
     */
    public final File cacheDir;

    private final LinkedHashMap<String, Entry> cache;

    private static final class Entry
    {
        final SubDocumentType subDocumentType;
        /**
         * The URLs of the spec when the grammar was stored, matched against by
         * uncacheSubDocumentTypes.
         */
        final URL[] urls;

        Entry(SubDocumentType subDocumentType, URL[] urls)
        {
            this.subDocumentType = subDocumentType;
            this.urls = urls;
        }
    }

    public SubDocumentTypeCacheImpl(final int capacity, File cacheDir)
        throws IOException
    {
        // Fails only when cacheDir neither is a directory nor can be created with its parents.
        if (cacheDir != null && !cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException(Msg.msg("cannotCreateDir", cacheDir));
        }

        this.capacity = capacity;
        this.cacheDir = cacheDir;
        // Access order (true) moves an entry to the end on each get. For example, with capacity 2
        // holding A then B, get(A) then put(C) evicts B.
        this.cache = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest)
            {
                return size() > capacity;
            }
        };
    }

    public SubDocumentType getSubDocumentType(SubDocumentTypeSpec spec,
                                              List<LoadError> errors,
                                              List<LoadError> warnings)
    {
        String key = spec.getKey();
        // Locked even for a read, because get in an access-ordered map reorders it.
        synchronized (cache) {
            Entry entry = cache.get(key);
            if (entry != null) {
                return entry.subDocumentType;
            }
        }

        // Two threads missing the same key may both load it; the later put replaces the earlier
        // entry.
        SubDocumentType subDocumentType = load(spec, errors, warnings);
        if (subDocumentType != null) {
            synchronized (cache) {
                cache.put(key, new Entry(subDocumentType, spec.getURLs()));
            }
        }
        return subDocumentType;
    }

    protected SubDocumentType load(SubDocumentTypeSpec spec, List<LoadError> errors,
                                   List<LoadError> warnings)
    {
        URL[] urls = spec.getURLs();
        // Null when the spec has no URL; it is then passed on to the loaders and put in error
        // reports.
        URL location = (urls.length > 0) ? urls[0] : null;

        switch (spec.schemaKind) {
        case WXS:
        case DTD:
            try {
                boolean dtd = (spec.schemaKind == SchemaKind.DTD);
                // DTDs are compiled into W3C XML Schemas.
                WXSLoader loader = dtd ? new DTDLoader(spec.internalSubset) : new WXSLoaderImpl();
                // A DTD is loaded from its system id, while W3C XML Schemas are loaded from all
                // their namespace and URL pairs as one grammar.
                SubDocumentType loaded = dtd ? loader.loadSubDocumentType(location) :
                    loader.loadSubDocumentType(spec.schemaLocations);
                errors.addAll(Arrays.asList(loader.getLoadErrors()));
                warnings.addAll(Arrays.asList(loader.getLoadWarnings()));
                return loaded;
            } catch (Exception e) {
                // A thrown exception becomes one error without line or column (-1), and the break
                // leads to returning null.
                errors.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE, location, -1, -1,
                    null, Msg.msg("cannotLoadSchema", spec, ThrowableUtil.reason(e))));
            }
            break;
        case RNG: {
            RNGSchemaLoader loader = new RNGSchemaLoader();
            SubDocumentType loaded = loader.load(location, spec.compactSyntax, spec.encoding);
            // Only errors are copied for RELAX NG; this loader gives no warnings here.
            errors.addAll(Arrays.asList(loader.getLoadErrors()));
            return loaded;
        }
        default:
            warnings.add(new LoadErrorImpl(LoadError.Type.DOCUMENT_TYPE, location, -1, -1,
                null, Msg.msg("unsupportedSchema", spec.schemaKind)));
            break;
        }
        return null;
    }

    public void uncacheSubDocumentTypes(URL[] urls)
    {
        synchronized (cache) {
            if (urls == null) {
                cache.clear();
                return;
            }
            // Goes through values() so iter.remove drops the whole entry; an entry goes if any of
            // its URLs is in urls, and break stops a second remove of the same entry.
            for (Iterator<Entry> iter = cache.values().iterator(); iter.hasNext();) {
                Entry entry = iter.next();
                for (URL url : entry.urls) {
                    if (Arrays.asList(urls).contains(url)) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
    }
}
