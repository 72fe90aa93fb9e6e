/*
 * Stand-in for the DITA converter's StyleSheetCache (the maker's DITA library is not on Maven
 * Central): the cache of the converter's compiled XSLT style sheets. The stand-in converter
 * compiles none, so it holds nothing.
 */
package com.obdelio.ditac.convert;

public final class StyleSheetCache
{
    public StyleSheetCache()
    {
    }
}
