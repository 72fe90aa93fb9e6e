/*
 * Caches external entities by system id, keeping their bytes in an access-ordered LinkedHashMap
 * bounded by capacity, so the entry used longest ago goes first. On a miss, resolveEntity asks the
 * given resolver, reads the stream it returns or else opens the resolved id as a URL, and stores
 * the bytes with the id they were read from. A hit gives a fresh byte-array InputSource with that
 * id. clear drops the entry keyed by the URL's external form, or every entry.
 */
package com.obdelio.xml.load;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps the bytes of the capacity entities used last.
 */
public final class DTDAcceleratorImpl implements DTDAccelerator
{
    public final int capacity;
    /** System id to the id it was resolved to and the bytes read there. */
    private final LinkedHashMap<String, Object[]> cache;

    public DTDAcceleratorImpl(final int capacity)
    {
        this.capacity = capacity;
        // The third argument true orders iteration by access, so each get moves an entry to the
        // end and the eldest entry is the least recently used.
        this.cache = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest)
            {
                // Checked after each put: with capacity 2, putting a third id drops the one
                // touched longest ago; with capacity 0 or less the new entry itself is dropped, so
                // nothing is kept.
                return size() > capacity;
            }
        };
    }

    public InputSource resolveEntity(String publicId, String systemId, EntityResolver resolver)
        throws IOException, SAXException
    {
        if (systemId == null) {
            return null;
        }

        Object[] entry;
        // A get on an access-ordered map changes its order, so even lookups are made under the
        // lock.
        synchronized (cache) {
            entry = cache.get(systemId);
        }

        String actualId = systemId;
        byte[] bytes;
        if (entry != null) {
            actualId = (String) entry[0];
            bytes = (byte[]) entry[1];
        } else {
            InputSource source = (resolver == null) ? null :
                resolver.resolveEntity(publicId, systemId);
            if (source != null && source.getSystemId() != null) {
                actualId = source.getSystemId();
            }
            // A source that only supplies characters is returned as it is and is not cached, since
            // the cache holds only bytes.
            if (source != null && source.getByteStream() == null &&
                source.getCharacterStream() != null) {
                return source;
            }

            InputStream in = (source != null && source.getByteStream() != null) ?
                source.getByteStream() : URLUtil.openStreamUseCache(URLUtil.createURL(actualId));
            try {
                bytes = FileUtil.loadBytes(in);
            } finally {
                in.close();
            }
            synchronized (cache) {
                cache.put(systemId, new Object[] {actualId, bytes});
            }
        }

        InputSource source = new InputSource(new ByteArrayInputStream(bytes));
        source.setPublicId(publicId);
        source.setSystemId(actualId);
        return source;
    }

    public void clear(URL url)
    {
        synchronized (cache) {
            if (url == null) {
                cache.clear();
            } else {
                cache.remove(url.toExternalForm());
            }
        }
    }
}
