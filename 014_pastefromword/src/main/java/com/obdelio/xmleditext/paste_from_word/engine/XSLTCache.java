/*
 * Compiles each XSLT stylesheet once per URL into Templates, keeps them in a static map, and
 * returns a new Transformer from the cached Templates on every call. All access to the map locks
 * on the map itself. The shared TransformerFactory is created lazily under that same lock: a Saxon
 * factory is tried first, with the default JAXP factory as fallback, and it is given a catalog
 * URIResolver. clear empties the map, so the next request recompiles its stylesheet.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

// Caching an arbitrary number of stylesheets.

public final class XSLTCache
{
    // Prevent accidental instantiation.
    private XSLTCache() {}

    public static Transformer newTransformer(URL url, Console console)
        throws Exception
    {
        // Lookup, compilation and insertion happen under one lock, so concurrent callers for the
        // same URL compile it once, and the lazy factory set-up below is guarded too.
        synchronized (cache) {
            Templates t = cache.get(url);

            if (t == null) {
                if (console != null) {
                    console.showMessage(
                        Msg.msg("loadingXSLT", url),
                        Console.MessageType.DEBUG);
                }

                // The URL's external form serves as the system id, so relative imports and
                // includes resolve against it.
                t = getTransformerFactory(console).newTemplates(
                    new StreamSource(url.toExternalForm()));
                cache.put(url, t);
            }

            // Templates can be shared, while a JAXP Transformer is not thread-safe, so each caller
            // gets its own.
            return t.newTransformer();
        }
    }

    private static TransformerFactory getTransformerFactory(Console console)
        throws Exception
    {
        if (transformerFactory == null) {
            try { // Prefer Saxon if available.
                transformerFactory = TransformerFactory.newInstance(
                    "com.icl.saxon.TransformerFactoryImpl", null);
            } catch (Throwable t) {
                transformerFactory = null;
            }

            if (transformerFactory == null) {
                transformerFactory = TransformerFactory.newInstance();
            }

            // Important so that <xsl:import> or <xsl:include> using
            // URN, public IDs and/or localized XML catalogs work as expected.
            URIResolver uriResolver = XMLCatalogs.getURIResolver();
            transformerFactory.setURIResolver(uriResolver);
        }

        ConsoleErrorListener listener = new ConsoleErrorListener(console);
        // The listener is replaced on every call, so compilation errors go to the console of the
        // most recent caller.
        transformerFactory.setErrorListener(listener);

        return transformerFactory;
    }

    public static void clear()
    {
        synchronized (cache) {
            cache.clear();
        }
    }

    // ---

    // Warning: use 'cache' only in synchronized block.
    private static final HashMap<URL,Templates> cache =
        new HashMap<URL,Templates>();

    /**
     * Created once and kept; clear does not reset it.
     */
    private static TransformerFactory transformerFactory;
}
