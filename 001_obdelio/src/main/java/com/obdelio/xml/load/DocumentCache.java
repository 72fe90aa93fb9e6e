/*
 * Holds one shared, access-ordered cache of loaded documents, keyed by the URL's external form,
 * where each entry records the load options used. getEntry returns a cached entry only if its
 * options match exactly. Otherwise it fires LOADING_DOCUMENT, loads through LoadDocument and fires
 * LOADED_DOCUMENT with the outcome. It then throws on failure, or stores the entry and trims to
 * capacity. Listeners are called outside the cache lock, from a copy of the list. setCapacity,
 * remove and clear notify them as well.
 */
package com.obdelio.xml.load;

import com.obdelio.util.Log;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import org.xml.sax.SAXException;

/**
 * Keeps the documents loaded last, read-only, for the commands which look into other documents
 * (links, inclusions...).
 */
public final class DocumentCache
{
    public enum EventType
    {
        LOADING_DOCUMENT,
        LOADED_DOCUMENT,
        REMOVED_DOCUMENT,
        CLEARED
    }

    /**
     * An immutable record of one cache change; url is null for CLEARED, and document, ioError and
     * the two lists are filled in only for LOADED_DOCUMENT.
     */
    public static final class Event
    {
        private final EventType type;
        private final URL url;
        private final Document document;
        private final String ioError;
        private final List<LoadError> loadErrors;
        private final List<LoadError> loadWarnings;

        Event(EventType type, URL url, Document document, String ioError,
              List<LoadError> loadErrors, List<LoadError> loadWarnings)
        {
            this.type = type;
            this.url = url;
            this.document = document;
            this.ioError = ioError;
            this.loadErrors = loadErrors;
            this.loadWarnings = loadWarnings;
        }

        public EventType getType()
        {
            return type;
        }

        public URL getURL()
        {
            return url;
        }

        /** LOADED_DOCUMENT: null if the document could not be loaded. */
        public Document getDocument()
        {
            return document;
        }

        /** LOADED_DOCUMENT: why the document could not be loaded. */
        public String getIOError()
        {
            return ioError;
        }

        public List<LoadError> getLoadErrors()
        {
            return loadErrors;
        }

        public List<LoadError> getLoadWarnings()
        {
            return loadWarnings;
        }

        /**
         * Logs at error level when loading failed and at info level otherwise; the message is the
         * event type followed by the URL.
         */
        public void log(Log log)
        {
            String message = type + " " + url;
            if (ioError != null) {
                log.error(message + ": " + ioError);
            } else {
                log.info(message);
            }
        }
    }

    public interface Listener
    {
        void documentCacheEvent(Event event);
    }

    /**
     * A cached document, the options it was loaded with, and values computed from it.
     */
    public static final class Entry
    {
        public final Document document;
        public final int loadOptions;
        /**
         * Values derived from the document, computed lazily by addProperty and shared by every
         * caller that gets this entry.
         */
        private final HashMap<Object, Object> properties = new HashMap<Object, Object>();

        Entry(Document document, int loadOptions)
        {
            this.document = document;
            this.loadOptions = loadOptions;
        }

        /**
         * Returns the value of key, computed by supplier the first time.
         */
        public synchronized Object addProperty(Object key, Supplier<Object> supplier)
        {
            Object value = properties.get(key);
            // Null counts as not yet computed, so a supplier that returns null is called again on
            // each later request.
            if (value == null) {
                value = supplier.get();
                properties.put(key, value);
            }
            return value;
        }
    }

    private static final DocumentCache cache = new DocumentCache();

    public static DocumentCache getCache()
    {
        return cache;
    }

    private int capacity = 10;
    private int defaultLoadOptions = LoadOptions.INCLUSIONS | LoadOptions.LINE_COLUMN |
        LoadOptions.GUESS_IGNORABLE_SPACE | LoadOptions.QUIET;
    /**
     * Access-ordered, so get moves an entry to the end and trim removes the least recently used
     * entries from the front.
     */
    private final LinkedHashMap<String, Entry> entries =
        new LinkedHashMap<String, Entry>(16, 0.75f, true);
    private final List<Listener> listeners =
        Collections.synchronizedList(new ArrayList<Listener>());

    private DocumentCache()
    {
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    private void fire(Event event)
    {
        // Copying to an array first lets a listener add or remove listeners during the loop
        // without breaking the iteration.
        Listener[] list = listeners.toArray(new Listener[0]);
        for (Listener listener : list) {
            listener.documentCacheEvent(event);
        }
    }

    public synchronized int getCapacity()
    {
        return capacity;
    }

    /**
     * 0 disables the cache.
     */
    public void setCapacity(int capacity)
    {
        synchronized (this) {
            this.capacity = Math.max(0, capacity);
            trim();
        }
        // CLEARED is fired even when trimming removed nothing. It is fired outside the lock, so
        // listeners can call back into the cache.
        fire(new Event(EventType.CLEARED, null, null, null, null, null));
    }

    public synchronized int getSize()
    {
        return entries.size();
    }

    public synchronized int getDefaultLoadOptions()
    {
        return defaultLoadOptions;
    }

    public synchronized void setDefaultLoadOptions(int options)
    {
        defaultLoadOptions = options;
    }

    public Document get(URL url)
        throws IOException
    {
        return getEntry(url, getDefaultLoadOptions()).document;
    }

    public Document get(URL url, int options)
        throws IOException
    {
        return getEntry(url, options).document;
    }

    /**
     * Like get, but returns null instead of throwing an exception.
     */
    public Document getDocument(URL url)
    {
        try {
            return get(url);
        } catch (IOException e) {
            return null;
        }
    }

    public Entry getEntry(URL url)
        throws IOException
    {
        return getEntry(url, getDefaultLoadOptions());
    }

    /**
     * Returns the entry of url, loading the document if it is not cached with these options.
     */
    public Entry getEntry(URL url, int options)
        throws IOException
    {
        String key = url.toExternalForm();
        // The lock is not held while loading, so two threads that miss on the same URL may both
        // load it; the later put replaces the earlier entry.
        synchronized (this) {
            Entry entry = entries.get(key);
            // An entry loaded with different options is not reused: the document is loaded again
            // and replaces it under the same key.
            if (entry != null && entry.loadOptions == options) {
                return entry;
            }
        }

        fire(new Event(EventType.LOADING_DOCUMENT, url, null, null, null, null));

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        ArrayList<LoadError> warnings = new ArrayList<LoadError>();
        Document document = null;
        String ioError = null;
        try {
            document = LoadDocument.load(url, options, null, errors, warnings);
        } catch (SAXException e) {
            // Parse exceptions are formatted by DocumentLoader.format; other SAX and I/O failures
            // are reduced to their reason text.
            ioError = (e instanceof org.xml.sax.SAXParseException) ?
                DocumentLoader.format((org.xml.sax.SAXParseException) e) :
                ThrowableUtil.reason(e);
        } catch (IOException e) {
            ioError = ThrowableUtil.reason(e);
        }

        // With QUIET, listeners receive empty error and warning lists, although the load still
        // collected them.
        boolean quiet = (options & LoadOptions.QUIET) != 0;
        fire(new Event(EventType.LOADED_DOCUMENT, url, document, ioError,
                       quiet ? new ArrayList<LoadError>() : errors,
                       quiet ? new ArrayList<LoadError>() : warnings));
        // Listeners hear about a failed load before the exception is thrown. Nothing is cached for
        // it, so the next call tries to load again.
        if (document == null) {
            throw new IOException(ioError);
        }

        Entry entry = new Entry(document, options);
        synchronized (this) {
            entries.put(key, entry);
            trim();
        }
        return entry;
    }

    public void remove(URL url)
    {
        synchronized (this) {
            // No event is fired when the URL was not in the cache.
            if (entries.remove(url.toExternalForm()) == null) {
                return;
            }
        }
        fire(new Event(EventType.REMOVED_DOCUMENT, url, null, null, null, null));
    }

    public void clear()
    {
        synchronized (this) {
            entries.clear();
        }
        fire(new Event(EventType.CLEARED, null, null, null, null, null));
    }

    /**
     * Callers hold the lock. Removes entries from the front of the access order until the size
     * fits: with capacity 10 and 12 entries, the two least recently used go, and capacity 0
     * empties the map.
     */
    private void trim()
    {
        Iterator<Entry> iter = entries.values().iterator();
        while (entries.size() > capacity && iter.hasNext()) {
            iter.next();
            iter.remove();
        }
    }
}
