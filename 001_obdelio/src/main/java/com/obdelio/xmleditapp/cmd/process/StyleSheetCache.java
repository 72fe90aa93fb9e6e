/*
 * Caches compiled XSLT style sheets as Templates, keyed by the pair of factory spec and URL, and
 * hands out a fresh Transformer from them. newTransformer looks an entry up under a lock on the
 * shared map, drops it when its backing file has changed, and otherwise compiles the sheet with a
 * factory from createTransformerFactory. That factory is either Saxon 1 (falling back to the JDK
 * default) or Saxon 2+, optionally tuned by static hook methods named in the spec and found
 * through getMethod. clear empties the whole cache.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * A cache for compiled style-sheets.
 */
final class StyleSheetCache
{
    // Inner classes ----------------------------------------------------

    private static final class Entry
    {
        /**
         * The lookup key is factorySpec together with url; the other fields are payload or
         * freshness data.
         */
        public String factorySpec;
        public URL url;
        public Templates templates;
        
        /**
         * The file is null when the URL does not map to a local file; such entries are never
         * checked for staleness.
         */
        public File file;
        public long fileDate;
        public long fileSize;

        /**
         * Creates an empty key that newTransformer fills in before each lookup, so no new object
         * is allocated per call.
         */
        public Entry()
        {
        }
        
        public Entry(String factorySpec, URL url, Templates templates)
        {
            this.factorySpec = factorySpec;
            this.url = url;
            this.templates = templates;

            this.file = URLUtil.urlToFile(url);
            if (file == null) {
                // -1 marks the size and date as unknown for non-file URLs.
                fileDate = -1;
                fileSize = -1;
            } else {
                fileDate = file.lastModified();
                fileSize = file.length();
            }
        }
        
        /**
         * Uses the same two fields as equals, so a probe with the same spec and URL finds the
         * stored entry whatever its templates or file data hold.
         */
        public int hashCode()
        {
            return factorySpec.hashCode() ^ url.hashCode();
        }

        public boolean equals(Object o)
        {
            if (o != null && o instanceof Entry) {
                Entry e = (Entry) o;
                return factorySpec.equals(e.factorySpec) && url.equals(e.url);
            } else
                return false;
        }
    }
    
    // Class fields -----------------------------------------------------
    
    private static HashMap<Entry, Entry> entries = new HashMap<>();

    /* This is ok as long as newTransformer() is synchronized. */
    private static Entry probe = new Entry();
    
    // Methods ----------------------------------------------------------

    private StyleSheetCache()
    {
    }
    
    /**
     * Creates a new Transformer. Cache the compilation (aka
     * Templates) of <code>url</code>.
     */
    public static final Transformer newTransformer(
        String factorySpec, URL url, URIResolver resolver, ErrorListener l)
        throws Exception
    {
        // The lock on the map also guards the shared probe, which is written here before the get.
        synchronized (entries) {
            Entry entry;
            
            probe.factorySpec = factorySpec;
            probe.url = url;
            entry = entries.get(probe);
            
            // Freshness compares the file's current state with the date and size saved at compile
            // time. For example, saving the sheet changes lastModified, so the entry is removed
            // and the sheet is compiled again below.
            if (entry != null &&
                entry.file != null) {
                // This entry is associated with a real file.

                if (! entry.file.isFile() ||
                    entry.file.lastModified() != entry.fileDate ||
                    entry.file.length() != entry.fileSize) {
                    // Entry is now obsolete. Discard it.
                    
                    trace("discarding obsolete '" + entry.file + "'");
                    
                    // Removing with the probe works because the probe equals the stale entry.
                    entries.remove(probe);
                    entry = null;
                }
            }
            
            if (entry == null) {
                trace("caching '" + url + "'");

                TransformerFactory tf =
                    createTransformerFactory(factorySpec, resolver, l);
                
                // The sheet is read from the URL's external form. Any compile error propagates,
                // and nothing is cached for this key.
                Templates templates =
                    tf.newTemplates(new StreamSource(url.toExternalForm()));

                // A new Entry is stored rather than the probe, because the probe is changed again
                // on the next call.
                entry = new Entry(probe.factorySpec, url, templates);
                entries.put(entry, entry);
            } else
                trace("fetched '" + url + "'");

            // Each call gets its own Transformer built from the shared Templates.
            return entry.templates.newTransformer();
        }
    }

    /**
     * Clears all cache entries.
     */
    public static final void clear()
    {
        synchronized (entries) {
            entries.clear();
            trace("cleared cache");
        }
    }

    /**
     * Constant false, so trace output is switched off.
     */
    private final static boolean trace = false;

    private static final void trace(String s)
    {
        if (trace)
            System.out.println("MacroCommand.trace: " + s);
    }

    // -----------------------------------------------------------------------
    
    private static final String XSLT2_FACTORY = "net.sf.saxon.TransformerFactoryImpl";
    private static final String XSLT2_JAR = "saxon12.jar";
    private static final String XSLT1_FACTORY = "com.icl.saxon.TransformerFactoryImpl";
    private static final String XSLT1_JAR = "saxon.jar";

    /**
     * Creates a TransformerFactory.
     *
     * @param spec "1.x", "2.x" or "2.x;hook1;hook2;...". If spec
     * starts with "1." the transformer factory is preferably an instance
     * of com.icl.saxon.TransformerFactoryImpl; otherwise, the
     * transformer factory is an instance of
     * net.sf.saxon.TransformerFactoryImpl.
     * <p>
     * Each hook is the fully qualified name of a static method
     * (e.g. "className.methodName") taking a TransformerFactory as its
     * sole argument. This method is invoked on the newly created
     * transformer factory.
     *
     * @exception RuntimeException if the transformer factory cannot be
     * created.
     */
    public static TransformerFactory createTransformerFactory(
        String spec, URIResolver resolver, ErrorListener l)
        throws Exception
    {
        // spec must be non-null. Only a "1." prefix selects XSLT 1; any other value selects the
        // XSLT 2 factory.
        boolean xslt1 = spec.startsWith("1.");

        TransformerFactory tf;
        try {
            tf = newTransformerFactory(xslt1);
        } catch (Throwable t) {
            // The caught throwable is replaced by a message that names the factory class and jar
            // chosen by xslt1.
            throw new RuntimeException(
                Msg.msg("cannotCreateTransformerFactory",
                        (xslt1 ? XSLT1_FACTORY : XSLT2_FACTORY),
                        (xslt1 ? XSLT1_JAR : XSLT2_JAR)));
        }

        // With "2.x;com.x.Hooks.init", splitting gives "2.x" and "com.x.Hooks.init". The first
        // part starts with a digit, so the check below skips it, and only the hook is invoked.
        if (spec.indexOf(';') >= 0) {
            // Those pesky Saxon hooks!

            String hooks[] = StringUtil.split(spec, ';');
            for (int i = 0; i < hooks.length; ++i) {
                String hook = hooks[i].trim();
                // Blank parts and the leading version part are skipped.
                if (hook.length() == 0 ||
                    !Character.isJavaIdentifierStart(hook.charAt(0)))
                    continue;

                Method method = getMethod(hook);
                // Hooks run in the order written. An exception from a hook or from getMethod
                // propagates and stops factory creation.
                method.invoke(null/*static*/, new Object[]{tf});
            }
        }

        // The listener and resolver are set after the hooks, so they replace any that a hook
        // installed.
        tf.setErrorListener(l);
        tf.setURIResolver(resolver);
        return tf;
    }

    private static TransformerFactory newTransformerFactory(boolean xslt1)
        throws Exception
    {
        TransformerFactory tf = null;

        if (xslt1) {
            // Any failure here, including a missing Saxon 1 class, is swallowed so the default
            // factory can be used instead.
            try {
                tf = TransformerFactory.newInstance(
                    "com.icl.saxon.TransformerFactoryImpl", null);
            } catch (Throwable t) {}

            if (tf == null) {
                // Fall back to the default transformer factory.
                tf = TransformerFactory.newInstance();
            }
        } else {
            // No fallback exists for XSLT 2. A failure propagates and createTransformerFactory
            // turns it into a RuntimeException.
            tf = TransformerFactory.newInstance(
                "net.sf.saxon.TransformerFactoryImpl", null);
        }

        return tf;
    }

    /**
     * Gets a static method taking as sole argument a
     * TransformerFactory: methodSpec = className.methodName.
     */
    private static Method getMethod(String methodSpec)
        throws NoSuchMethodException
    {
        Method method = null;
        String reason = null;

        // The split is at the last dot: "com.x.Hooks.init" gives class "com.x.Hooks" and method
        // "init". A spec without a dot leaves method null, and the exception below then carries no
        // reason.
        int i = methodSpec.lastIndexOf('.');
        if (i >= 0) {
            String cn = methodSpec.substring(0, i);
            String mn = methodSpec.substring(i + 1);

            Class clazz = null;
            try {
                clazz = Class.forName(cn);
            } catch (Throwable t) {
                reason = ThrowableUtil.reason(t);
            }

            if (clazz != null) {
                try {
                    // Class.getMethod finds only public methods whose single parameter type is
                    // exactly TransformerFactory.
                    method = clazz.getMethod(mn, new Class[]{TransformerFactory.class});
                } catch (Throwable t) {
                    reason = ThrowableUtil.reason(t);
                }
            }
        }

        // An instance method cannot be invoked with a null target, so it is rejected here with its
        // own reason.
        if (method != null &&
            (method.getModifiers() & Modifier.STATIC) == 0) {
            method = null;
            reason = "not a static method";
        }

        if (method == null) {
            String msg = "invalid method '" + methodSpec + "'";
            if (reason != null)
                msg += ": " + reason;

            // The message holds the spec and, when known, the cause from class loading or method
            // lookup.
            throw new NoSuchMethodException(msg);
        }

        return method;
    }
}
