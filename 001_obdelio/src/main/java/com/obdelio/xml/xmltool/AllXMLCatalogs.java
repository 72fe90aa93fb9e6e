/*
 * Collects XML catalog files from the "addon" directories under the user preferences directory and
 * under the installation directory, then appends them to the catalogs already registered with
 * XMLCatalogs. find() returns the URLs in that search order and install() takes them; the two
 * methods share no state.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.product.Product;

import java.net.URL;

public final class AllXMLCatalogs
{
    public static final String addonBaseName = "addon";
    public static final String xmlCatalogSuffix = "atalog.xml";

    private AllXMLCatalogs()
    {}
    
    /**
     * Returns the XML catalogs found in the "addon" directories of the
     * user preferences directory and of the product installation directory.
     */
    public static URL[]
        find()
    {
        java.util.ArrayList<URL> urlList = new java.util.ArrayList<URL>();
        
        // The user's add-on catalogs are scanned first, so they come before the installation's
        // catalogs in the returned array.
        java.io.File dir = toAddonDir(SystemUtil.userPreferencesDir());
        if (dir != null) {
            scanAddonDir(dir, urlList);
        }
        
        // The installation directory is located through a classpath entry named "xxe.jar" or a
        // "class" directory; when neither is found the result is null and this step is skipped.
        dir = toAddonDir(Product.findInstallDirectory("xxe.jar"));
        if (dir != null) {
            scanAddonDir(dir, urlList);
        }
        
        return urlList.toArray(com.obdelio.util.URLUtil.EMPTY_LIST);
    }
    
    /**
     * @return Null if no "addon" directory exist.
     */
    private static java.io.File
        toAddonDir(java.io.File dir)
    {
        if ((dir != null) && dir.isDirectory()) {
            dir = new java.io.File(dir, addonBaseName);
            return dir.isDirectory() ? dir : null;
        }

        return null;
    }

    /**
     * Recurses into every subdirectory. Files whose name ends with "atalog.xml", such as
     * "catalog.xml" or "Catalog.xml", are added in the order listFiles gives them.
     */
    private static void
        scanAddonDir(java.io.File dir, java.util.List<URL> urlList)
    {
        java.io.File[] files = dir.listFiles();
        if (files != null) {
            for (java.io.File file : files) {
                if (file.isDirectory()) {
                    scanAddonDir(file, urlList);
                } else if (file.getName().endsWith(xmlCatalogSuffix)) {
                    urlList.add(FileUtil.fileToURL(file));
                }
            }
        }
    }

    public static void
        install(URL[] urls)
    {
        if ((urls != null) && (urls.length > 0)) {
            URL[] urls0 = com.obdelio.xml.resolve.XMLCatalogs.get();

            // Inserting at index urls0.length appends the new catalogs after those already set.
            URL[] urls1 = (urls0 != null && urls0.length != 0) ?
                com.obdelio.util.ArrayUtil.insert(urls0, urls0.length, urls) :
                urls;

            com.obdelio.xml.resolve.XMLCatalogs.set(urls1);
        }
    }
}
