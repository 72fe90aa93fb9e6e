/*
 * Stand-in for edtFTPj's AdvancedFTPSettings (edtFTPj is not on Maven Central): the locales in
 * which the month names of directory listings are read.
 */
package com.enterprisedt.net.ftp;

import java.util.Locale;

public class AdvancedFTPSettings
{
    Locale[] parserLocales;

    AdvancedFTPSettings()
    {
    }

    /**
     * commons-net reads one language: the first of these that it knows is used.
     */
    public void setParserLocales(Locale[] locales)
    {
        parserLocales = locales;
    }
}
