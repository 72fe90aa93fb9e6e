/*
 * Stand-in for the DITA converter's Resolve (the maker's DITA library is not on Maven Central):
 * holds the ResolverFactory used when the DITA classes load documents.
 */
package com.obdelio.ditac.util;

import org.apache.xml.resolver.tools.CatalogResolver;

public final class Resolve
{
    private static volatile ResolverFactory resolverFactory;

    private Resolve() {}

    public static void setResolverFactory(ResolverFactory factory)
    {
        resolverFactory = factory;
    }

    /**
     * Returns null when no factory was set.
     */
    public static CatalogResolver getCatalogResolver()
    {
        ResolverFactory factory = resolverFactory;
        return (factory == null) ? null : factory.getCatalogResolver();
    }
}
