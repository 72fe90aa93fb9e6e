package com.obdelio.xml.product;

/**
 * Describes the product: vendor, name, edition and release number
 * (version string).
 *
 * <p>Also helps {@code xmltool} find the product's installation directory
 * in order to autodetect add-ons.
 */
public class Product
{
    /**
     * Only static members are used; the protected constructor still allows subclassing.
     */
    protected Product() {}

    public static final String VENDOR = "ObdeLio";
    public static final String VENDOR_URL = "https://www.obdelio.com/";

    public static final String PRODUCT_FAMILY = "ObdeLio XML Editor";

    public static final String PRODUCT_NAME = "ObdeLio XML Editor";
    public static final int PRODUCT_NUMBER = 0;
    public static final String PRODUCT_EDITION = "Personal";
    public static final String PRODUCT_URL = "https://www.obdelio.com/xmleditor/";
  
    public static final long BUILD_DATE = 1790169228921L;

    public static final int VERSION_MAJOR = 11;
    public static final int VERSION_MINOR = 3;
    public static final int VERSION_MICRO = 0;
    public static final com.obdelio.util.VersionNumber.LevelType VERSION_LEVEL_TYPE = com.obdelio.util.VersionNumber.LevelType.PATCH;
    public static final int VERSION_LEVEL = 0;

    /**
     * Three rows of configuration names. Row 0 is empty. Row 1 lists the DITA and LwDITA names and
     * row 2 the DocBook ones. Both rows also list the XHTML, Ebook, TEI Lite and ObdeLio XML
     * Editor names.
     */
    public static final String[][] SKIPPED_CONFIGURATION_NAMES =
    {
        { },

        {
            "DITA BookMap",
            "DITA Map",
            "DITA",
            "DITAVAL",
            "Subject Scheme Map",

            "LwDITA Map",
            "LwDITA",

            "XHTML Strict",
            "XHTML Transitional",
            "XHTML 1.1",
            "XHTML 5",

            "Ebook Specification",
            "Ebook Page",

            "TEI Lite",

            "ObdeLio XML Editor Configuration",
            "ObdeLio XML Editor GUI",
            "ObdeLio XML Editor Add-on",
            "Translate ObdeLio XML Editor"
        },

        {
            "DocBook 4",
            "DocBook 5.0",
            "DocBook Assembly 5.1",
            "DocBook 5.1",
            "DocBook Assembly 5.2",
            "DocBook 5.2",

            "XHTML Strict",
            "XHTML Transitional",
            "XHTML 1.1",
            "XHTML 5",

            "Ebook Specification",
            "Ebook Page",

            "TEI Lite",

            "ObdeLio XML Editor Configuration",
            "ObdeLio XML Editor GUI",
            "ObdeLio XML Editor Add-on",
            "Translate ObdeLio XML Editor"
        }
    };
    
    /**
     * Same three-row layout as SKIPPED_CONFIGURATION_NAMES, holding add-on names instead of
     * configuration names.
     */
    public static final String[][] SKIPPED_ADDON_NAMES =
    {
        { },
        
        {
            "DITA configuration",
            "Lightweight DITA configuration",
            "XHTML configuration",
            "Ebook configuration",
            "ObdeLio XML Editor Configuration Pack",
            "Translate ObdeLio XML Editor",

            "TEI Lite configuration"        
        },
        
        {
            "DocBook 4 configuration",
            "DocBook 5.0 configuration",
            "DocBook 5.1+ configuration",
            "XHTML configuration",
            "Ebook configuration",
            "ObdeLio XML Editor Configuration Pack",
            "Translate ObdeLio XML Editor",

            "TEI Lite configuration"        
        }
    };
    
    /**
     * Guards the lazy creation of versionNumber and versionString. In this class both fields are
     * read and written only while holding this lock.
     */
    protected static final Object LOCK = new Object();
    protected static com.obdelio.util.VersionNumber versionNumber;
    protected static String versionString;

    public static final com.obdelio.util.VersionNumber
        getVersionNumber()
    {
        synchronized (LOCK) {
            // Built once, on the first call, from the VERSION_* constants. Later calls return the
            // same instance.
            if (versionNumber == null) {
                versionNumber = new com.obdelio.util.VersionNumber(
                    VERSION_MAJOR, VERSION_MINOR, VERSION_MICRO,
                    VERSION_LEVEL_TYPE, VERSION_LEVEL);
            }

            return versionNumber;
        }
    }

    public static final String
        getVersionString()
    {
        synchronized (LOCK) {
            if (versionString == null) {
                // getVersionNumber() takes LOCK again from the same thread. Java monitors are
                // reentrant, so this does not block.
                versionString = getVersionNumber().toString();
            }

            return versionString;
        }
    }

    // ------------------------------------------------------------------------

    /**
     * Returns the product's installation directory, found by scanning the
     * "java.class.path" system property. The first classpath entry which
     * is either a file named <code>productFile</code> or a directory named
     * "class" decides: the installation directory is the parent of the
     * directory containing this entry (resp. the parent of this directory).
     * <p>Returns null if the classpath is not available or if no matching
     * entry is found.
     */
    public static final java.io.File
        findInstallDirectory(String productFile)
    {
        String classpath = System.getProperty("java.class.path");
        // Without a classpath there is nothing to scan.
        if (classpath == null) {
            return null;
        }

        java.io.File installDir = null;

        String[] parts = com.obdelio.util.StringUtil.split(classpath,
            java.io.File.pathSeparatorChar);
        for (String path : parts) {
            path = path.trim();
            if (path.length() == 0) {
                continue;
            }

            // The endsWith test is a cheap filter. classpathPartMatches then requires a whole name
            // component, so "myxxe.jar" does not match "xxe.jar".
            if (path.endsWith(productFile) &&
                classpathPartMatches(path, productFile)) {

                java.io.File file = new java.io.File(path);
                // An entry that matches by name but is not an existing file is skipped, and the
                // scan goes on with the next entry.
                if (file.isFile()) {
                    try {
                        // The canonical form resolves relative entries and "..", so the parents
                        // taken below are real directories. If this fails, the scan stops and null
                        // is returned.
                        file = file.getCanonicalFile();
                    } catch (java.io.IOException e) {
                        break;
                    }

                    installDir = file.getParentFile();
                    if (installDir == null) {
                        break;
                    }

                    // installDir is '{install.dir}/lib' => go up 1 level.
                    installDir = installDir.getParentFile();
                    break;
                }

            } else if (path.endsWith("class") &&
                classpathPartMatches(path, "class")) {

                java.io.File file = new java.io.File(path);
                if (file.isDirectory()) {
                    try {
                        file = file.getCanonicalFile();
                    } catch (java.io.IOException e) {
                        break;
                    }

                    // installDir is '{install.dir}/class' => go up 1 level.
                    installDir = file.getParentFile();
                    break;
                }
            }
        }

        return installDir;
    }

    /**
     * True when the path is exactly name, or ends with a separator followed by name. Where the
     * separator is not '/', '/' is accepted as well.
     */
    private static final boolean
        classpathPartMatches(String part, String name)
    {
        if (part.equals(name)) {
            return true;
        }

        if (part.endsWith(java.io.File.separatorChar + name)) {
            return true;
        }
        if ((java.io.File.separatorChar != '/') &&
            part.endsWith('/' + name)) {
            return true;
        }

        return false;
    }
}
