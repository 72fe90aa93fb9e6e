/*
 * Stand-in for the DITA converter's ResolverFactory (the maker's DITA library is not on Maven
 * Central): supplies the XML catalog resolver through which the DITA classes load documents.
 */
package com.obdelio.ditac.util;

import org.apache.xml.resolver.tools.CatalogResolver;

public interface ResolverFactory
{
    CatalogResolver getCatalogResolver();
}
