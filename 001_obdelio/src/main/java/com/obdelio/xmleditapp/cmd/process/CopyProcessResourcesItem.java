/*
 * Copies one or more resources, located relative to the process command's configuration URL, into
 * a file or directory resolved against the working directory. execute picks the source from a
 * per-document override found by getCustomResource, falling back to srcPath, and runs both source
 * and destination through substitute. listResources turns the source string into URLs: it either
 * globs a local file name or reads a list file when the source starts with "@". copyFiles then
 * maps each URL to a target file. The property name used for the override is computed on first use
 * and cached in resourceProperty.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public final class CopyProcessResourcesItem extends ProcessCommandItem {
    public CopyProcessResourcesItem(String srcPath, String dstPath,
        String resourceName, Info info)
    {
        this.srcPath = srcPath;
        this.dstPath = dstPath;

        this.resourceName = resourceName;
        this.info = info;
    }

    /**
     * The copy gets the same configuration but not the cached resourceProperty, which it
     * recomputes on first use.
     */
    public CopyProcessResourcesItem copy() {
        return new CopyProcessResourcesItem(
            srcPath, dstPath, resourceName, info);
    }

    public String getSourcePath() {
        return srcPath;
    }

    public String getDestinationPath() {
        return dstPath;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Info getInfo() {
        return info;
    }

    public String execute(Document document, File workingDir,
        String[] args, String allArgs, String[] variables,
        Console console) throws Exception
    {
        // A per-document override, when present, replaces srcPath entirely, and it still goes
        // through substitute like the configured path.
        String source = getCustomResource(document);

        if (source == null) {
            source = srcPath;
        }
        source = substitute(
            source, args, allArgs, variables);

        String destination = dstPath;
        destination = substitute(
            destination, args, allArgs, variables);

        console.showMessage(
            Msg.msg("copyingProcessRessources", source, destination),
            Console.MessageType.INFO);

        // Sources resolve against the process command's configuration URL, while the destination
        // resolves against the working directory; the item produces no output string.
        copyFiles(listResources(
                      processCommand.getConfigurationURL(), source),
            resolve(destination, workingDir),
            console);

        return null;
    }

    /**
     * Several sources require an existing directory, else cannotCopyToNonDir is thrown, and each
     * copy keeps its base name. A single source goes inside the destination when that is a
     * directory and onto the destination path otherwise. An empty source array copies nothing and
     * raises no error.
     */
    private void copyFiles(URL[] source, File destination, Console console)
        throws Exception
    {
        boolean destinationIsFolder = destination.isDirectory();

        if (source.length > 1) {
            if (!destinationIsFolder) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotCopyToNonDir", destination));
            }

            for (int i = 0; i < source.length; ++i) {
                URL srcURL = source[i];

                String name = URLUtil.getBaseName(srcURL);
                // The empty-string fallback keeps a null name from reaching the File constructor,
                // which rejects a null child.
                if (name == null) {
                    name = "";
                }

                File dstFile = new File(destination, name);
                copyFile(srcURL, dstFile, console);
            }
        } else if (source.length == 1) {
            URL srcURL = source[0];

            if (destinationIsFolder) {
                String name = URLUtil.getBaseName(srcURL);
                if (name == null) {
                    name = "";
                }

                File dstFile = new File(destination, name);
                copyFile(srcURL, dstFile, console);
            } else {
                copyFile(srcURL, destination, console);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private String getCustomResource(Document document) {
        // Returns null when no resource name was configured, so the caller uses srcPath.
        if (resourceName == null) {
            return null;
        }

        // The true flag is passed to DocumentView.getCommandEnv, and commandEnv is then
        // dereferenced without a null check.
        CommandEnv commandEnv = DocumentView.getCommandEnv(document, true);
        
        // The property name is built from the registered process name, for example process "toPDF"
        // with resource "css" gives "toPDF.resource.css". While the process has no registered
        // name, it stays null and the lookup is retried on the next call.
        if (resourceProperty == null) {
            String processName =
                commandEnv.getCommandRegistry().getName(processCommand);

            if (processName != null) {
                StringBuilder buf = new StringBuilder(processName);
                buf.append(".resource.");
                buf.append(resourceName);

                resourceProperty = buf.toString();
            }
        }

        if (resourceProperty == null) {
            return null;
        }

        String resource = null;

        // For a "css" resource with Info, a stylesheet chosen from the document through the
        // alternate resources takes precedence over the system property.
        if ("css".equals(resourceName) && info != null) {
            URL url = AlternateResource.getStylesheetFromDocument(
                document, info.alternateResourceList,
                info.alternateResourcesProperty);
            if (url != null) {
                resource = url.toExternalForm();
            }
        }

        if (resource == null) {
            // The property value is trimmed, and a blank value counts as absent, so execute falls
            // back to srcPath.
            resource = commandEnv.getSystemProperty(resourceProperty);

            if (resource != null) {
                resource = resource.trim();

                if (resource.length() == 0) {
                    resource = null;
                }
            }
        }

        return resource;
    }

    private static final URL[] listResources(URL base, String source)
        throws Exception
    {
        boolean list = false;

        // A leading "@" followed by at least one character marks a list file, while a lone "@" is
        // treated as an ordinary name.
        if (source.startsWith("@") && source.length() > 1) {
            list = true;
            source = source.substring(1);
        }

        URL url = XMLCatalogs.resolveURI(source, base);

        if (!list) {
            // @xxe-url-string-filenameOrURL@
            File file = URLUtil.urlToFile(url);

            // For a local file, the base name taken from the source string is globbed in that
            // file's parent directory, so "*.png" may yield several URLs or none. Non-file URLs
            // come back as a single element without globbing.
            if (file != null) {
                String basename = URIComponent.getBaseName(source);
                File[] files = glob(new File(file.getParent(), basename));

                URL[] urls = new URL[files.length];
                for (int i = 0; i < files.length; ++i) {
                    urls[i] = FileUtil.fileToURL(files[i]);
                }
                return urls;
            }

            return new URL[] {url};
        }

        // The list file is read as UTF-8, and each trimmed line that is neither blank nor starting
        // with '#' becomes a URL created with the list file's URL as context.
        String text = URLUtil.loadString(url, "UTF-8");
        ArrayList<URL> L = new ArrayList<URL>();

        String[] lines = StringUtil.split(text, '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();

            if (line.length() != 0 && !line.startsWith("#")) {
                // @xxe-url-string-URLLine@
                URL lineURL = URLUtil.createURL(url, line);
                L.add(lineURL);
            }
        }

        URL[] result = new URL[L.size()];
        L.toArray(result);
        return result;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private final String srcPath;
    private final String dstPath;

    private final String resourceName;
    private final Info info;
    /**
     * Cached property name, filled lazily by getCustomResource, which is why it is not final.
     */
    private String resourceProperty;

    // ---------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------

    public static final class Info {
        /**
         * Passed to AlternateResource only when the resource name is "css".
         */
        public AlternateResource[] alternateResourceList;
        public String alternateResourcesProperty;
    }
}
