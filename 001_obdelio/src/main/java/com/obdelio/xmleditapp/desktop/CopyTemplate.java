/*
 * Copies a template to a destination URL. The template is either a single XML document or a zip
 * archive that is expanded into a temporary directory and whose files are copied next to the
 * destination. copy first rejects copying onto the source, an existing read-only local file, or a
 * scheme with no registered drive, and shows an error alert for each. For a zip, unzipTemplate
 * extracts the archive and listCompositeTemplate flattens it into source/destination URL pairs
 * with the main document first. One Upload.upload call then copies all pairs, and the temporary
 * directory is deleted afterwards.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.Zip;
import com.obdelio.xmleditapp.base.Upload;
import com.obdelio.xmleditapp.vdrive.DriveFactories;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

/**
 * Functions for copying a (composite) template file.
 */
public final class CopyTemplate
{
    private CopyTemplate() {}

    /**
     * @see #copy(App, URL, boolean, URL).
     */
    public static boolean copy(App app, URL src, URL dst)
    {
        // The template counts as composite only when its URL has the extension "zip", compared
        // case-insensitively.
        final boolean isZip = "zip".equalsIgnoreCase(URLUtil.getExtension(src));
        return copy(app, src, isZip, dst);
    }

    /**
     * Copies a template file or a composite template file, src, to the
     * location, dst.
     * @param app the application.
     * @param src the source of the copy.
     * @param isZip true if the source is a composite template, false if it is a
     * normal XML.
     * @param dst the destination of the copy.
     * @return true iff the copy operation was successful.
     */
    public static boolean copy(App app, URL src, boolean isZip, URL dst)
    {
        // Refuses to write the copy over the template itself.
        if (dst.equals(src)) {
            final String mesg = Msg.msg("willNotOverwriteTemplate",
                                        URLUtil.toLabel(src));
            Alert.showError(app.getFrameHost(), mesg);
            return false;
        }

        final String scheme = dst.getProtocol();
        // A local destination that does not exist yet is accepted; only an existing, unwritable
        // file is refused. Any non-file scheme must be served by a registered virtual drive.
        if ("file".equals(scheme)) {
            final File file = URLUtil.urlToFile(dst);
            if (file != null && file.exists() && !file.canWrite()) {
                final String mesg = 
                    Msg.msg("templateCopyNotWriteable", file);
                Alert.showError(app.getFrameHost(), mesg);
                return false;
            }
        } else if (!DriveFactories.isRegisteredProtocol(scheme)) {
            final String mesg = 
                Msg.msg("templateCopyNotPossible", URLUtil.toLabel(dst));
            Alert.showError(app.getFrameHost(), mesg);
            return false;
        }

        // Holds alternating source and destination URLs, one pair per file to copy.
        final ArrayList<URL> list = new ArrayList<URL>();
        File tmp = null;

        if (isZip) {
            try {
                tmp = unzipTemplate(src);
                listCompositeTemplate(tmp, src, dst, list);
            } catch (Exception ex) {
                final String mesg = 
                    Msg.msg("cannotCopyCompositeTemplate", URLUtil.toLabel(src),
                            ThrowableUtil.reason(ex));
                Alert.showError(app.getFrameHost(), mesg);
                // Extraction may have succeeded before listing failed, so the temporary directory
                // is removed here too.
                if (tmp != null) {
                    FileUtil.doDeleteFileOrDir(tmp);
                }

                return false;
            }
        } else {
            list.add(src);
            list.add(dst);
        }

        boolean copyOk = false;

        if (list.size() >= 2) {
            final URL[] src2dst = new URL[list.size()];
            list.toArray(src2dst);

            // There is one content type per source/destination pair. Only the first pair, the main
            // document, gets "application/xml"; the other entries stay null.
            final String[] contentTypes = new String[src2dst.length / 2];
            contentTypes[0] = "application/xml";

            copyOk = Upload.upload(app.getCommandEnv(), src2dst, contentTypes, 
                                   false, true, true);
        }

        // Upload has finished reading the extracted files, so the temporary copy can now be
        // removed.
        if (tmp != null) {
            FileUtil.doDeleteFileOrDir(tmp);
        }

        return copyOk;
    }

    /**
     * createTempFile reserves a unique name, and deleting that file frees the name so it can be
     * recreated as a directory to receive the extracted entries.
     */
    private static File unzipTemplate(URL template) throws IOException
    {
        final File dir = File.createTempFile("template", "");
        dir.delete(); // Beware of the race condition.
        FileUtil.checkedMkdir(dir);

        final ZipInputStream in = 
            new ZipInputStream(template.openStream());
        try {
            Zip.unzip(in, dir);
        } finally {
            in.close(); // Also closes the underlying InputStream
        }

        return dir;
    }

    /**
     * Splits the extracted files into the main document and its companions. The main document is
     * the one file directly in tmp whose name, after setExtension(..., null), equals the
     * template's base name after the same call. Companions keep their relative paths under the
     * destination's parent directory. Example: template t.zip holds t.xml, t.css and img/a.png,
     * and dst is P/out.xml. The list becomes [t.xml, P/out.xml, t.css, P/t.css, img/a.png,
     * P/img/a.png]. Only the main document takes dst's name.
     */
    private static void listCompositeTemplate(File tmp, URL template, URL dst, 
            ArrayList<URL> list) 
        throws IllegalArgumentException,IOException,MalformedURLException
    {
        final String xml = URLUtil.getBaseName(template);
        if (xml == null) {
            throw new IllegalArgumentException(template.toString());
        }
        final String name = URIComponent.setExtension(xml, null);
        File main = null;

        // The prefix ends with a separator, so substring(prefixLength) yields a relative path with
        // no leading separator.
        String prefix = tmp.getPath();
        if (!prefix.endsWith(File.separator)) {
            prefix += File.separator;
        }
        final int prefixLength = prefix.length();

        // Every companion file is placed relative to the destination's parent, so dst needs a
        // parent.
        final URL parent = URLUtil.getParent(dst);
        if (parent == null) {
            throw new IllegalArgumentException(dst.toString());
        }

        final File[] kids = FileUtil.checkedListFiles(tmp);
        for (File kid : kids) {
            if (kid.isDirectory()) {
                listCompositeTemplate(
                    kid, prefixLength, parent, list); // recurse
            } else if (FileUtil.setExtension(kid.getName(), null).equals(name)) {
                // More than one main document: the template is invalid.
                if (main != null) {
                    main = null;
                    break;
                }
                main = kid;
            } else {
                list.add(FileUtil.fileToURL(kid));

                // URLs use '/' between path segments, so platform separators such as '\' are
                // converted before quoting.
                String path = kid.getPath().substring(prefixLength);
                if (File.separatorChar != '/') {
                    path = path.replace(File.separatorChar, '/');
                }

                list.add(URLUtil.createURL(parent, URIComponent.quoteFullPath(path)));
            }
        }

        // A template that has no main document, or more than one (main reset to null), is
        // rejected.
        if (main == null) {
            throw new IOException(
                Msg.msg("badCompositeTemplate", URLUtil.toLabel(template), 
                        name));
        }

        // Both insertions are at index 0, in reverse order, so the list starts with the pair main,
        // dst.
        list.add(0, dst);
        list.add(0, FileUtil.fileToURL(main));
    }

    /**
     * Recursion for subdirectories. Nested files are never taken as the main document; each one is
     * added as a pair.
     */
    private static void listCompositeTemplate(File dir, int prefixLength, 
            URL parent, ArrayList<URL> list) 
        throws IOException,MalformedURLException
    {
        final File[] kids = FileUtil.checkedListFiles(dir);
        for (File kid : kids) {
            if (kid.isDirectory()) {
                listCompositeTemplate(kid, prefixLength, parent, list);
            } else {
                list.add(FileUtil.fileToURL(kid));

                String path = kid.getPath().substring(prefixLength);
                if (File.separatorChar != '/') {
                    path = path.replace(File.separatorChar, '/');
                }

                list.add(URLUtil.createURL(parent, URIComponent.quoteFullPath(path)));
            }
        }
    }
}
