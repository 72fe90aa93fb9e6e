/*
 * Lazily creates one StyleSheetCache shared by all callers, guarding creation with a lock on the
 * holder array.
 */
package com.obdelio.xslutil;

import com.obdelio.ditac.util.Resolve;
import com.obdelio.ditac.util.ResolverFactory;
import com.obdelio.xml.resolve.XMLCatalogs;

import org.apache.xml.resolver.tools.CatalogResolver;

public final class DITAStyleSheetCache
{
    private static com.obdelio.ditac.convert.StyleSheetCache[] cacheHolder =
        new com.obdelio.ditac.convert.StyleSheetCache[1];

    public static com.obdelio.ditac.convert.StyleSheetCache get()
    {
        synchronized (cacheHolder) {
            if (cacheHolder[0] == null) {
                cacheHolder[0] = new com.obdelio.ditac.convert.StyleSheetCache();

                // Installed only together with the first cache, so from the first get() on,
                // Resolve's factory hands out the catalog resolver of XMLCatalogs.
                Resolve.setResolverFactory(new ResolverFactory() {
                    public CatalogResolver getCatalogResolver() {
                        return XMLCatalogs.getCatalogResolver();
                    }
                });
            }

            return cacheHolder[0];
        }
    }
}
