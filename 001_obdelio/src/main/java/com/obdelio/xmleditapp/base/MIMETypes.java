package com.obdelio.xmleditapp.base;

import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.vdrive.dialog.KnownMIMETypes;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Repository of MIME types recognized by XXE. Provides an icon or
 * a document type specifier (file extensions) for each MIME type.
 *
 * <p>
 * The contents of this repository is defined by <i>xxe-config:common/mime_types/mime_types.list</i>.
 * </p>
 */
public final class MIMETypes implements KnownMIMETypes {
    /**
     * One repository entry. Entries sort by MIME type alone, which is the order getAll returns.
     */
    public static final class Info implements Comparable<Info> {
        public final String mimeType; // lowercase
        public final boolean isZipArchive;
        public final String[] extensions; // lowercase
        public final Icon icon;

        public Info(String mimeType, boolean isZipArchive, String[] extensions, Icon icon) {
            this.mimeType = mimeType;
            this.isZipArchive = isZipArchive;
            this.extensions = extensions;
            this.icon = icon;
        }

        public boolean isImage() {
            return isImageType(mimeType);
        }

        public boolean isXMLDocument() {
            return isXMLDocumentType(mimeType, extensions);
        }

        /**
         * Only an IconResource exposes its image. Any other Icon, such as one taken from a
         * configuration, yields null.
         */
        public Image getIconImage() {
            return (icon != null && (icon instanceof IconResource)) ?
                ((IconResource) icon).image : null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            toString(sb);
            return sb.toString();
        }

        public void toString(StringBuilder sb) {
            sb.append("MIMETypes.Info[mimeType=");
            sb.append(mimeType);

            // extensions must not be null. The file loader and the configuration loader always
            // pass at least an empty array.
            int n = extensions.length;
            if (n > 0) {
                sb.append(",extensions=");

                for (int i = 0; i < n; ++i) {
                    if (i > 0) {
                        sb.append(' ');
                    }
                    sb.append(extensions[i]);
                }
            }

            if (icon != null) {
                sb.append(",icon=");
                if (icon instanceof IconResource) {
                    String description = ((IconResource) icon).getDescription();
                    if (description != null) {
                        sb.append(description);
                    }
                }
            }

            sb.append(']');
        }

        @Override
        public int compareTo(Info other) {
            return this.mimeType.compareTo(other.mimeType);
        }
    }

    /**
     * Expects a lowercase MIME type. "Image/png" would not match.
     */
    private static boolean isImageType(String mimeType) {
        assert mimeType != null;
        return mimeType.startsWith("image/");
    }

    /*
     * Used for determining whether the xml icon is to be associated
     * with a MIME type or not.
     */
    private static boolean isXMLDocumentType(String mimeType,
                                             String[] extensions) {
        assert mimeType != null; // lowercase
        assert extensions != null; // lowercase

        // "> 0" requires at least one character before "/xml" or "+xml". "application/xml" and
        // "image/svg+xml" match; "text/xml-dtd" is excluded by the next test.
        if ((mimeType.indexOf("/xml") > 0 || mimeType.indexOf("+xml") > 0) &&
            mimeType.indexOf("/xml-dtd") < 0 &&
            mimeType.indexOf("/xml-external-parsed-entity") < 0) {
            /*
             * This mime type denotes an XML document. When this mime type
             * is text/xml-dtd or text/xml-external-parsed-entity, it
             * denotes a DTD rather than an XML document.
             */
            return true;
        }

        /*
         * Is this file represented by a well-known document extension
         * such as .xml?
         */
        for (String extension : extensions) {
            if ("xml".equals(extension)) {
                return true;
            }
        }

        /*
         * No, not an XML document.
         */
        return false;
    }

    /**
     * Whether file is a ZIP archive.
     *
     * @param mimeType MIME type of file, possibly null
     * @param fileName path of file, possibly null
     * @return true if file is a ZIP archive, false otherwise
     */
    public static boolean isZipArchive(String mimeType, String fileName) {
        // Case-insensitive, so "A.ZIP" matches. Names shorter than 4 characters give a negative
        // offset, for which regionMatches returns false rather than throwing.
        if (fileName != null &&
            fileName.regionMatches(true, fileName.length()-4, ".zip", 0, 4)) {

            return true; // *.zip are ZIP archives
        }

        if (mimeType != null) {
            mimeType = mimeType.toLowerCase();
            // The suffix test covers types such as "application/epub+zip".
            if (mimeType.equals("application/zip") ||
                (mimeType.startsWith("application/") &&
                 mimeType.endsWith("+zip"))) {

                return true;
            }
        }

        return false;
    }

    /**
     * Whether some file is an XML <em>text</em> document.
     *
     * <p>
     * Treats *.xml and other MIME type such as application/xml(-dtd)?,
     * image/svg+xml, text/xml, etc. specially.
     * </p>
     *
     * @param mimeType MIME type of file, possibly null
     * @param fileName path of file, possibly null
     * @return true if fileName is an XML text file, false otherwise
     */
    public static boolean isXMLText(String mimeType, String fileName) {
        // Same suffix rule as isZipArchive: case-insensitive, and false for names shorter than 4
        // characters.
        if (fileName != null &&
            fileName.regionMatches(true, fileName.length()-4, ".xml", 0, 4)) {

            return true; // *.xml are XML files.
        }

        if (mimeType != null) {
            mimeType = mimeType.toLowerCase();

            // Unlike isXMLDocumentType, image types are excluded here, so "image/svg+xml" is not
            // XML text.
            return ((mimeType.indexOf("/xml") > 0 ||
                     mimeType.indexOf("+xml") > 0) &&
                    mimeType.indexOf("/xml-dtd") < 0 &&
                    mimeType.indexOf("/xml-external-parsed-entity") < 0 &&
                    !mimeType.startsWith("image/"));
        }

        return false;
    }

    /* The contents is defined by "xxe-config:common/mime_types/mime_types.list" */
    private HashMap<String, Info> mimeTypeToInfo = new HashMap<String, Info>();
    private HashMap<String, Info> extensionToInfo = new HashMap<String, Info>();

    private IconResource xmlIcon;
    private boolean configurationsLoaded;

    /*
     * This is an expensive operation! Called only when/if the
     * repository is requested for the first time.
     */
    private MIMETypes() {
        // Map of all icons already loaded, indexed by now resolved URLs
        HashMap<URL, IconResource> resolvedURLToLoadedIcon =
            new HashMap<URL, IconResource>();

        // The xml icon is loaded first because loadFromFile falls back to it. Caching it lets a
        // list line that names the same URL reuse it.
        URL url = resolveURL("xxe-config:common/mime_types/xml.png");
        if (url != null) {
            xmlIcon = new IconResource(url);

            // A null image means loading failed. Keeping a null xmlIcon makes the later fallbacks
            // give no icon at all.
            if (xmlIcon.image != null) {
                xmlIcon.setDescription(url.toExternalForm());
                resolvedURLToLoadedIcon.put(url, xmlIcon);
            } else {
                xmlIcon = null;
            }
        }

        // Must run after xmlIcon is set, since loadFromFile reads it.
        loadFromFiles(resolvedURLToLoadedIcon);
    }

    /**
     * Returns null, after reporting, when the URI is malformed.
     */
    private static URL resolveURL(String uri) {
        URL url = null;

        try {
            url = XMLCatalogs.resolveURI(uri, null);
        } catch (MalformedURLException e) {
            reportError("Cannot resolve '" + uri + "': " +
                        ThrowableUtil.reason(e));
        }

        return url;
    }

    private void loadFromFiles(Map<URL, IconResource> resolvedURLToLoadedIcon) {
        URL list = resolveURL("xxe-config:common/mime_types/mime_types.list");

        if (list != null) {
            try {
                loadFromFile(list, resolvedURLToLoadedIcon);
            } catch (IOException e) {
                reportError("Cannot load '" + list + "': " +
                            ThrowableUtil.reason(e));
            }
        }
    }

    /**
     * Each significant line is "[zip!]type icon ext...", where "-" means no icon. For example,
     * "zip!application/epub+zip - epub" gives type "application/epub+zip", isZipArchive true and
     * extensions {"epub"}. Bad lines are reported and skipped, never fatal.
     */
    private void loadFromFile(URL list,
                              Map<URL, IconResource> resolvedURLToLoadedIcon)
        throws IOException {

        String[] lines =
            StringUtil.split(URLUtil.loadString(list, "UTF-8"), '\n');
        String[] tokens;
        int n = lines.length;

        for (int i = 0; i < n; ++i) {
            String line = lines[i].trim();

            // Trimming first lets indented comments be skipped too.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue; // empty line or comment
            }

            tokens = StringUtil.split(line); // split at whitespace
            // At least one extension is required. Reported line numbers are 1-based.
            if (tokens.length < 3) {
                reportError("'" + list + "', line " + (1+i) +
                            ": syntax error");
                continue;
            }

            String mimeType = tokens[0].toLowerCase();
            boolean isZipArchive = false;
            // Tested after lowercasing, so "ZIP!" is accepted too.
            if (mimeType.startsWith("zip!")) {
                mimeType = mimeType.substring(4);
                isZipArchive = true;
            }

            String iconURI = tokens[1];
            String[] extensions = toLowerCase(ArrayUtil.subArray(tokens, 2));

            /*
             * Resolve and load the icon.
             */

            URL resolvedURL;
            IconResource icon = null;

            if (!"-".equals(iconURI)) {
                resolvedURL = null;
                try {
                    // Relative icon URIs are resolved against the list file's URL.
                    resolvedURL = XMLCatalogs.resolveURI(iconURI, list);
                } catch (MalformedURLException e) {
                    // just ignore -- reported below.
                }

                if (resolvedURL != null) {
                    // Do not load the same icon twice.
                    icon = resolvedURLToLoadedIcon.get(resolvedURL);

                    if (icon == null) {
                        icon = new IconResource(resolvedURL);

                        if (icon.image != null) {
                            icon.setDescription(resolvedURL.toExternalForm());
                            resolvedURLToLoadedIcon.put(resolvedURL, icon);
                        } else {
                            icon = null; // icon not available
                        }
                    }
                }

                // Reached both for an unresolvable URI and for an image that failed to load.
                if (icon == null) {
                    reportError("'" + list + "', line " + (1+i) +
                                ": bad icon '" + iconURI + "'");
                }
            }

            // May still leave icon null if xml.png could not be loaded.
            if (icon == null && isXMLDocumentType(mimeType, extensions)) {
                icon = xmlIcon;
            }

            Info info =
                new Info(mimeType, isZipArchive, extensions, icon);
            // (icon can be null)

            mimeTypeToInfo.put(mimeType, info);

            // A later line with the same MIME type or extension replaces the earlier mapping.
            for (String extension : extensions) {
                extensionToInfo.put(extension, info);
            }
        }
    }

    /**
     * Lowercases the given array's elements in place and returns that same array. A null array
     * becomes StringUtil.EMPTY_LIST.
     */
    private static String[] toLowerCase(String[] extensions) {
        if (extensions == null) {
            extensions = StringUtil.EMPTY_LIST;
        }

        int n = extensions.length;
        for (int i = 0; i < n; ++i) {
            extensions[i] = extensions[i].toLowerCase();
        }

        return extensions;
    }

    private static void reportError(String message) {
        System.err.println("*** MIME types error: " + message);
    }

    /*
     * "Lazy" because it should be called only when needed.
     */
    private synchronized void loadFromConfigurations(AppBase app) {
        // The flag is set before loading and belongs to the shared instance. Only the first
        // AppBase passed to getMIMETypes has its configurations added; later ones add nothing.
        if (!configurationsLoaded) {
            configurationsLoaded = true;

            for (Configuration config : app.getConfigurations()) {
                String mimeType = config.getMIMEType(); // mind the null!
                // Configurations without a MIME type contribute nothing.
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase();
                    String[] extensions = toLowerCase(config.getExtensions());

                    Icon icon = config.getIcon(); // mind the null!
                    if (icon == null && isXMLDocumentType(mimeType, extensions)) {
                        icon = xmlIcon;
                    }

                    // An entry with neither icon nor extensions is not added, so it cannot replace
                    // a list entry. Added entries override list entries with the same type or
                    // extension, and always have isZipArchive false.
                    if (icon != null || extensions.length > 0) {
                        Info info = new Info(mimeType, false, extensions, icon);
                        // (icon can be null)

                        mimeTypeToInfo.put(mimeType, info);

                        for (String extension : extensions) {
                            extensionToInfo.put(extension, info);
                        }
                    }
                }
            }
        }
    }

    public Icon getIcon(String mimeType, String fileName) {
        Info info = get(mimeType, fileName);
        return (info == null ? null : info.icon);
    }

    /*
     * Note that mimeType can include MIME-type parameters such as
     * "; charset=...".
     */
    public synchronized Info get(String mimeType, String fileName) {
        Info info = null;

        // The lookup key is normalized: lowercased, with the charset parameter stripped.
        if (mimeType != null) {
            mimeType = toMIMEType(mimeType);
            info = mimeTypeToInfo.get(mimeType);
        }

        if (info == null && fileName != null) {
            /* Not specified or not found: use the file extension. */

            int extStart = fileName.lastIndexOf('.');
            // A name with no dot is used whole as the extension. This is why
            // getMIMETypeForExtension can pass a bare "PNG". "a.tar.gz" looks up "gz".
            if (extStart >= 0) {
                fileName = fileName.substring(extStart+1);
            }
            String extension = fileName.toLowerCase();
            info = extensionToInfo.get(extension);
        }

        return info;
    }

    /**
     * mimeType must not be null. Parameters are cut only when "charset=" is present, from the ';'
     * just before it. "text/plain; format=flowed; charset=x" gives "text/plain; format=flowed".
     * Other parameters are kept.
     */
    public static String toMIMEType(String mimeType) {
        mimeType = mimeType.toLowerCase();

        /*
         * Lookup any charset attribute in mimeType. For example,
         * transform "text/css; charset=ISO-8859-1" into "text/css".
         */
        int i = mimeType.indexOf("charset=");
        if (i >= 0) {
            int semicolon = mimeType.lastIndexOf(';', i);
            if (semicolon >= 0) {
                mimeType = mimeType.substring(0, semicolon).trim();
            }
        }

        return mimeType;
    }

    /**
     * Returns a new array sorted by MIME type, one Info per type, however many extensions map to
     * it.
     */
    public synchronized Info[] getAll() {
        int n = mimeTypeToInfo.size();
        Info[] array = new Info[n];

        mimeTypeToInfo.values().toArray(array);

        if (n > 1) {
            Arrays.sort(array);
        }

        return array;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        Info[] all = getAll();

        for (int i = 0; i < all.length; ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(all[i]);
        }

        return sb.toString();
    }

    @Override
    public String getMIMETypeForExtension(String extension) {
        // The extension is passed as a file name, so both "png" and "x.png" work.
        Info info = get(null, extension);
        return (info == null ? null : info.mimeType);
    }

    @Override
    public String[] getExtensionsForMIMEType(String mimeType) {
        Info info = get(mimeType, null);
        if (info == null) {
            return null;
        }

        String[] extensions = info.extensions;

        // An empty extension list is reported as null, so callers see a single "none" value.
        if (extensions != null && extensions.length == 0) {
            /* No extensions. */
            extensions = null;
        }

        return extensions;
    }

    /**
     * A convenient, possibly enhanced, MIMETypes instance.
     * May be common to many AppBase instances -- see getMIMETypes().
     */
    private static final MIMETypes[] mimeTypes = new MIMETypes[1];

    /**
     * Get a convenient, possibly enhanced, MIMETypes instance.
     *
     * <p>
     * When an AppBase is specified, the MIME types, extensions and icons
     * of its configurations are added to the returned instance.
     * </p>
     *
     * <p>
     * All the methods of class MIMETypes are thread-safe.
     * </p>
     *
     * @param app an AppBase instance. Can be null.
     * @return a MIMETypes instance
     */
    public static final MIMETypes getMIMETypes(AppBase app) {
        // One repository is shared by every AppBase. Its expensive construction happens inside
        // this lock on the first call.
        synchronized (mimeTypes) {
            if (mimeTypes[0] == null) {
                mimeTypes[0] = new MIMETypes();
            }

            if (app != null) {
                mimeTypes[0].loadFromConfigurations(app);
            }

            return mimeTypes[0];
        }
    }
}
