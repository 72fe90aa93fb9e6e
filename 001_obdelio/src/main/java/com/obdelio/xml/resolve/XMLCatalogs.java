package com.obdelio.xml.resolve;

import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.transform.URIResolver;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;

/**
 * The OASIS XML catalogs used by the whole program to resolve public ids, system ids and URIs.
 */
public final class XMLCatalogs
{
    private static URL[] catalogURLs = null;
    private static final ArrayList<String[]> rewriteURIEntries = new ArrayList<String[]>();
    private static CatalogResolver resolver;

    private XMLCatalogs()
    {
    }

    /**
     * Returns the catalogs in use, null if none.
     */
    public static synchronized URL[] get()
    {
        return catalogURLs;
    }

    /**
     * Replaces the catalogs in use. The first one wins when several catalogs resolve an id.
     */
    public static synchronized void set(URL[] urls)
    {
        catalogURLs = (urls == null || urls.length == 0) ? null : urls.clone();
        resolver = null;
    }

    /**
     * Adds a rewriteURI entry: URIs starting with prefix start with replacement instead.
     */
    public static synchronized void addRewriteURIEntry(String prefix, String replacement)
    {
        rewriteURIEntries.add(new String[] {prefix, replacement});
        resolver = null;
    }

    /**
     * Returns the resolver which consults the catalogs.
     */
    public static synchronized CatalogResolver getCatalogResolver()
    {
        if (resolver == null) {
            CatalogManager manager = new CatalogManager();
            manager.setIgnoreMissingProperties(true);
            manager.setUseStaticCatalog(false);
            manager.setVerbosity(0);
            manager.setCatalogFiles("");

            CatalogResolver newResolver = new CatalogResolver(manager);
            Catalog catalog = newResolver.getCatalog();
            try {
                for (String[] entry : rewriteURIEntries) {
                    catalog.addEntry(new org.apache.xml.resolver.CatalogEntry(
                        Catalog.REWRITE_URI, new java.util.Vector<String>(
                            java.util.Arrays.asList(entry))));
                }
                if (catalogURLs != null) {
                    for (URL url : catalogURLs) {
                        catalog.parseCatalog(url);
                    }
                }
            } catch (Exception e) {
                System.err.println(Msg.msg("cannotLoadCatalog", e.getMessage()));
            }
            resolver = newResolver;
        }
        return resolver;
    }

    public static EntityResolver getEntityResolver()
    {
        return getCatalogResolver();
    }

    public static URIResolver getURIResolver()
    {
        return getCatalogResolver();
    }

    public static CatalogResolver getXMLResolver()
    {
        return getCatalogResolver();
    }

    /**
     * Maps a public id and/or a system id through the catalogs. Returns null if not mapped.
     */
    public static String resolveEntity(String publicId, String systemId)
    {
        Catalog catalog = getCatalogResolver().getCatalog();
        try {
            String resolved = null;
            if (systemId != null) {
                resolved = catalog.resolveSystem(systemId);
            }
            if (resolved == null && publicId != null) {
                resolved = catalog.resolvePublic(publicId, systemId);
            }
            return resolved;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps a URI through the catalogs. Returns null if not mapped.
     */
    public static String resolveURI(String uri)
    {
        Catalog catalog = getCatalogResolver().getCatalog();
        try {
            String mapped = catalog.resolveURI(uri);
            return (mapped != null) ? mapped : catalog.resolveSystem(uri);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Resolves href against base, then maps the result through the catalogs.
     */
    public static URL resolveURI(String href, URL base)
        throws MalformedURLException
    {
        URL mapped = toURL(resolveURI(href));
        if (mapped != null) {
            return mapped;
        }

        URL url = URLUtil.createURL(base, href);
        mapped = toURL(resolveURI(url.toExternalForm()));
        return (mapped != null) ? mapped : url;
    }

    /**
     * Null if uri is null or malformed.
     */
    private static URL toURL(String uri)
    {
        try {
            return (uri == null) ? null : URLUtil.createURL(uri);
        } catch (MalformedURLException ignored) {
            return null;
        }
    }
}
