package com.obdelio.xslutil;

import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Caches compiled style sheets, one per transformer factory class and style sheet URL, so that
 * running a conversion again does not compile its style sheet again.
 */
public final class StyleSheetCache
{
    private static final HashMap<String, Templates> cache =
	new HashMap<String, Templates>();

    private StyleSheetCache()
    {
    }

    /**
     * Returns a new Transformer for the style sheet at url, compiling it with factory the first
     * time only.
     */
    public static Transformer newTransformer(TransformerFactory factory,
					     URL url)
	throws Exception
    {
	String key = factory.getClass().getName() + ' ' + url.toExternalForm();

	synchronized (cache) {
	    Templates templates = cache.get(key);
	    if (templates == null) {
		templates = factory.newTemplates(
		    new StreamSource(url.toExternalForm()));
		cache.put(key, templates);
	    }

	    return templates.newTransformer();
	}
    }

    /**
     * Forgets all compiled style sheets, for example after a style sheet has been modified.
     */
    public static void clear()
    {
	synchronized (cache) {
	    cache.clear();
	}
    }
}
