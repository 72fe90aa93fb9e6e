/*
 * Moves a DOM document's embedded and external resources into a resource directory beside the
 * document file and rewrites the references to them. process runs the steps in order: process1
 * extracts embedded MathML or SVG under DocBook elements into numbered files and points a fileref
 * at each, with xml:base set to the resource directory URL. process2 then resolves each attribute
 * described by RESOURCE_SPECS and copies or converts the target into the resource directory under
 * a free name. Last, the extracted files are deleted and every xml:base attribute is removed. The
 * fields set in process are shared by all helpers, so the private methods work only after process
 * has set them.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.domutil.SaveDocument;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processes external, embedded or referenced, resources.
 */
final class ResourceProcessor
{
    public ResourceProcessor(ConsoleHelper console)
    {
        this.console = console;
    }

    /*
     * interface
     */

    public final ConsoleHelper console;

    /**
     * @param resourcePath Directory, relative to the document directory,
     * where resources are copied and embedded resources are extracted.
     * @param mathMLExtension If null, do not extract embedded MathML.
     * @param svgExtension If null, do not extract embedded SVG.
     */
    public void process(Document document,
                        String resourcePath,
                        String[] imageExtensions,
                        String mathMLExtension,
                        String svgExtension,
                        File documentFile)
        throws IOException
    {
        // Stored in fields because the step helpers and processResource read them instead of
        // taking them as parameters.
        this.resourcePath = resourcePath;
        this.imageExtensions = imageExtensions;

        // The directory is resolved against the document file's parent and made canonical, so the
        // file URL built from it in step 1 and the File objects built in step 2 name the same
        // place.
        resourceDir = new File(documentFile.getParentFile(), this.resourcePath);
        resourceDir = resourceDir.getCanonicalFile();
        if (!resourceDir.isDirectory())
            FileUtil.checkedMkdirs(resourceDir);

        Element root = document.getDocumentElement();

        // Step 1. Extract embedded resources (MathML, SVG, etc.).

        ArrayList embeddedFiles = null;

        // With both extensions null, embeddedFiles stays null, step 1 is skipped and step 3
        // deletes nothing.
        if (mathMLExtension != null || svgExtension != null) {
            embeddedFiles = new ArrayList();
            process1(root, mathMLExtension, svgExtension, embeddedFiles);
        }

        // Step 2. Process (linked and embedded) external resources.
        // Also detect references to extracted resources.

        this.urlToPath = new HashMap();
        // Must follow step 1: the extracted files are found here through the fileref and xml:base
        // written there, then copied under new names into the resource directory.
        process2(root);

        // Step 3. Delete temporary files.

        if (embeddedFiles != null) {
            // The extracted files are removed only after step 2 has copied them; a failed delete
            // is ignored.
            Iterator iter = embeddedFiles.iterator();
            while (iter.hasNext()) {
                File file = (File) iter.next();
                file.delete();
            }
        }

        // Runs last because process2 builds URLs from the element's base URL, which depends on the
        // xml:base attributes added in step 1; any xml:base already in the input is removed too.
        removeXMLBase(root);
    }

    /*
     * step 1
     */

    private void process1(Element element,
                          String mathMLExtension,
                          String svgExtension,
                          List<File> embeddedFiles)
        throws IOException
    {
        // Set when an embedded child was replaced, so the removed content is not walked again.
        boolean skipChildren = false;

        String nsuri = element.getNamespaceURI();
        String localname = element.getLocalName();

        if (Namespace.DOCBOOK.uri.equals(nsuri)) {
            String resourceDirURL =
                FileUtil.fileToURL(resourceDir).toExternalForm();

            // The trailing slash makes a relative fileref resolve inside the resource directory,
            // not beside it.
            assert resourceDirURL.endsWith("/");

            if ("imagedata".equals(localname)) {
                // Attempt extracting embedded MathML and SVG.

                Element mathMLElem;
                Element svgElem;
                String filename;

                // MathML is tried before SVG, so an imagedata holding both loses only its math
                // child in this pass.
                if (mathMLExtension != null &&
                    (mathMLElem = getMathMLChild(element)) != null) {

                    filename = extractMathML(mathMLElem,
                                             mathMLExtension, embeddedFiles);

                    element.removeChild(mathMLElem);
                    // The fileref names the extracted file relative to the xml:base set next,
                    // which step 2 uses to find it.
                    element.setAttributeNS(null, "fileref", filename);
                    element.setAttributeNS("http://www.w3.org/XML/1998/namespace",
                                           "xml:base", resourceDirURL);

                    // The embedded child is gone, so there is nothing below this imagedata left to
                    // extract.
                    skipChildren = true;

                } else if (svgExtension != null &&
                           (svgElem = getSVGChild(element)) != null) {

                    filename = extractSVG(svgElem, svgExtension, embeddedFiles);

                    element.removeChild(svgElem);
                    element.setAttributeNS(null, "fileref", filename);
                    element.setAttributeNS("http://www.w3.org/XML/1998/namespace",
                                           "xml:base", resourceDirURL);

                    skipChildren = true;
                }

            } else if (localname.endsWith("equation")) {
                // Attempt extracting embedded MathML.

                if (mathMLExtension != null) {
                    // Reached for any DocBook element whose local name ends in "equation", such as
                    // equation or inlineequation.
                    Element mathMLElem;
                    String filename;

                    if ((mathMLElem = getMathMLChild(element)) != null) {
                        filename = extractMathML(mathMLElem,
                                                 mathMLExtension, embeddedFiles);

                        Document document = element.getOwnerDocument();

                        // The wrapper depends on the element's name: "inlineequation" gets
                        // db:inlinemediaobject, "equation" gets db:mediaobject.
                        Element mediaObject = document.createElementNS
                            (Namespace.DOCBOOK.uri,
                             localname.startsWith("inline") ?
                             "db:inlinemediaobject" : "db:mediaobject");

                        Element imageObject = document.createElementNS
                            (Namespace.DOCBOOK.uri, "db:imageobject");

                        mediaObject.appendChild(imageObject);

                        Element imageData = document.createElementNS
                            (Namespace.DOCBOOK.uri, "db:imagedata");

                        imageData.setAttributeNS(null, "fileref", filename);
                        imageData.setAttributeNS("http://www.w3.org/XML/1998/namespace",
                                                 "xml:base", resourceDirURL);

                        imageObject.appendChild(imageData);

                        // replaceChild puts the new media object where the math child was, keeping
                        // its order among the equation's other children.
                        element.replaceChild(mediaObject, mathMLElem);

                        skipChildren = true;
                    }
                }
            }
        }

        if (skipChildren)
            return;

        // Recurse.

        Node child = element.getFirstChild();
        Node next;
        while (child != null) {
            // The next sibling is read before recursing, so changes made inside the child do not
            // affect this walk.
            next = child.getNextSibling();

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                process1((Element) child, mathMLExtension, svgExtension,
                         embeddedFiles);
            }

            child = next;
        }
    }

    private static Element getMathMLChild(Element parent)
    {
        return DOMUtil.getChildElementByName(parent,
                                             Namespace.MATHML.uri, "math");
    }

    private static Element getSVGChild(Element parent)
    {
        return DOMUtil.getChildElementByName(parent, Namespace.SVG.uri, "svg");
    }

    private String extractSVG(Element svgElem,
                              String svgExtension,
                              List<File> embeddedFiles)
        throws IOException
    {
        return extractEmbedded(svgElem, svgExtension, embeddedFiles);
    }

    private String extractMathML(Element mathElem,
                                 String mathExtension,
                                 List<File> embeddedFiles)
        throws IOException
    {
        return extractEmbedded(mathElem, mathExtension, embeddedFiles);
    }

    private String extractEmbedded(Element embeddedElem,
                                   String extension,
                                   List<File> embeddedFiles)
        throws IOException
    {
        // The number is the count of files already extracted, so names are unique within one call
        // to process: with extension "svg" the third extraction is "__EMBED2__.svg".
        String filename = "__EMBED" + Integer.toString(embeddedFiles.size()) +
            "__." + extension;

        File file = new File(resourceDir, filename);

        console.info
            (Msg.msg("extractingEmbedded",
                     extension + ":" + embeddedElem.getLocalName(), file));

        // A deep copy into a new document lets the element be saved as a standalone file; the
        // original stays in the tree for the caller to remove.
        Document embeddedDocument = DOMUtil.newDocument();
        Element root = (Element)
            embeddedDocument.importNode(embeddedElem, true);
        embeddedDocument.appendChild(root);

        SaveDocument.save(embeddedDocument, file);
        embeddedFiles.add(file);

        // The quoted name is returned because it is stored in a URI-valued fileref attribute.
        return URIComponent.quotePath(filename);
    }

    /*
     * step 2
     */

    // Each spec: resource type, element namespace, element local name,
    // attribute namespace, attribute local name, attribute qualified name.

    private static final String[] RESOURCE_SPECS = {
        // type
        // db:imagedata/@fileref
        "image",

        Namespace.DOCBOOK.uri,
        "imagedata",
        null,
        "fileref",
        "fileref",

        // type
        // svg:image/@xlink:href
        "image",

        Namespace.SVG.uri,
        "image",
        Namespace.XLINK.uri,
        "href",
        // bof: it is actually xlink:href, where xlink namespace prefix
        // need not be "xlink".
        "xlink:href",

        // type
        // db:textdata/@fileref
        "text",

        // External text resources are not processed at all.

        Namespace.DOCBOOK.uri,
        "textdata",
        null,
        "fileref",
        "fileref",

        // type
        // db:audiodata/@fileref
        "audio",

        Namespace.DOCBOOK.uri,
        "audiodata",
        null,
        "fileref",
        "fileref",

        // type
        // db:videodata/@fileref
        "video",

        Namespace.DOCBOOK.uri,
        "videodata",
        null,
        "fileref",
        "fileref",
    };

    /**
     * The loop in process2 steps by 6 through this flat array, one spec per step; the five specs
     * give 30 entries.
     */
    private static final int RESOURCE_SPEC_COUNT = RESOURCE_SPECS.length;

    private void process2(Element element)
        throws IOException
    {
        String nsuri = element.getNamespaceURI();
        String localname = element.getLocalName();

        // External and embedded resources.

        for (int i = 0; i < RESOURCE_SPEC_COUNT; i += 6) {
            // The first spec matching both namespace and local name is used, and the break below
            // stops the search.
            if (localname.equals(RESOURCE_SPECS[i + 2]) &&
                ObjectUtil.equals(nsuri, RESOURCE_SPECS[i + 1])) {

                // Process any external and embedded resource supported for
                // this spec.

                String foundNamespace = RESOURCE_SPECS[i + 3];
                String foundLocalname = RESOURCE_SPECS[i + 4];

                // Elements without the attribute, or with an empty value, are left unchanged.
                String href =
                    DOMUtil.getNonEmptyAttribute(element,
                                                 foundNamespace, foundLocalname);

                if (href != null) {
                    URL url;
                    try {
                        // An XML catalog lookup comes first; a malformed URL is treated like no
                        // match.
                        url = XMLCatalogs.resolveURI(href, null);
                    } catch (MalformedURLException e) {
                        url = null;
                    }

                    if (url == null) {
                        try {
                            // The href is resolved against the element's base URL, which includes
                            // any xml:base added in step 1.
                            url = URLUtil.createURL(DOMUtil.getBaseURL(element),
                                                    href);
                        } catch (MalformedURLException e) {
                            url = null;
                        }

                        String attrName = RESOURCE_SPECS[i + 5];

                        if (url == null) {
                            console.warning
                                (element, Msg.msg("invalidAttribute",
                                                  href, attrName));
                        } else {
                            String newHref = processResource
                                (element, url, RESOURCE_SPECS[i]);

                            // A null result means no base name could be derived from the URL, so
                            // the resource was not copied.
                            if (newHref == null) {
                                console.warning
                                    (element, Msg.msg("cannotProcessResource",
                                                      URLUtil.toLabel(url)));
                            } else if (!newHref.equals(href)) {
                                // Only a changed reference is written back, under the qualified
                                // name from the spec, for example "xlink:href".
                                element.setAttributeNS(foundNamespace,
                                                       attrName, newHref);
                            }
                        }
                    }
                }

                break;
            }
        }

        // Recurse.

        Node child = element.getFirstChild();
        // Unlike process1, this walk changes only attributes, so reading the next sibling after
        // the recursion is enough.
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                process2((Element) child);

            child = child.getNextSibling();
        }
    }

    private String processResource(Element element, URL url, String resourceType)
        throws IOException
    {
        // A text resource is left where it is, but a relative href is still rewritten to this
        // absolute URL by process2.
        if ("text".equals(resourceType))
            // External text resources are not processed at all.
            return url.toExternalForm();

        // A URL already handled in this run reuses its first path, so a resource referenced twice
        // is copied once.
        String path = urlToPath.get(url);
        if (path != null)
            return path;

        String baseName = URLUtil.getBaseName(url);
        if (baseName == null)
            return null;

        File resource = null;

        // The base name is split so a numeric suffix can be placed before an extension that
        // checkExtension may replace.
        String base = FileUtil.setExtension(baseName, null);
        String extension = checkExtension(FileUtil.getExtension(baseName),
                                          resourceType);

        // Come up with a name for resource.
        // Resources which have the same base name are distinguished
        // using -nn (between base and extension).

        // Hopefully <= 1000 resources which have the same base name,
        // already exist in the resourceDir.

        for (int instance = 0; instance < 1000; ++instance) {
            // Candidates go "photo.png", "photo-2.png", "photo-3.png" and so on; the first name
            // not yet used by a file in the resource directory is taken.
            baseName = joinBaseName(base, instance, extension);
            path = joinPath(resourcePath, baseName);
            resource = new File(resourceDir, baseName);

            if (!resource.isFile())
                break;
        }

        // imageConverter was set, or cleared, by the checkExtension call above for this same
        // resource.
        if (imageConverter == null) {
            copyResource(url, resource, console);
        } else {
            convertImage(imageConverter, url, resource, console);
        }

        // Convert path to URL path.
        // path may contain spaces,
        path = filePathToLocation(path);

        // The cached path is already URI-quoted, matching what is written into the attribute.
        urlToPath.put(url, path);
        return path;
    }

    /**
     * For example "images\pic one.png" on Windows becomes "images/pic one.png" before URI quoting.
     */
    private static String filePathToLocation(String path)
    {
        if (File.separatorChar != '/' &&
            path.indexOf(File.separatorChar) >= 0) {

            path = path.replace(File.separatorChar, '/');
        }

        return URIComponent.quoteFullPath(path);
    }

    private String checkExtension(String extension, String resourceType)
        throws IOException
    {
        // Cleared on every call so a converter found for an earlier resource is never used for
        // this one.
        this.imageConverter = null;

        // Conversion is looked for only for images whose extension is not in imageExtensions,
        // ignoring case; a null imageExtensions accepts every extension.
        if ("image".equals(resourceType) &&
            this.imageExtensions != null &&
            !StringList.containsIgnoreCase(this.imageExtensions, extension)) {

            // Check whether some ImageConverter can transcode from extension to
            // one of the imageExtensions.

            String firstExtension = extension;

            ImageToolkit[] toolkits = ImageToolkits.getAll();

            // Dummy file names, only used to look up a converter by
            // extension.

            File from = new File("x." + extension);

            // The order of imageExtensions sets preference: for "tiff" with {"png", "jpg"}, each
            // toolkit is asked for tiff to png before any is asked for jpg.
            for (String to_ : this.imageExtensions) {
                File to = new File("y." + to_);

                for (ImageToolkit toolkit : toolkits) {
                    ImageConverter ic = toolkit.getImageConverter(from, to);
                    if (ic != null) {
                        // Found a from->some-imageExtension mapping.
                        this.imageConverter = ic;
                        return to_;
                    }
                }
            }

            // No converter was found, so the original extension is kept and the file is copied as
            // is.
            return firstExtension;

        } else {
            return extension;
        }
    }

    private static String joinBaseName(String base,
                                       int instance,
                                       String extension)
    {
        StringBuilder s = new StringBuilder(base);

        // Instance 0 adds no suffix and later instances use instance plus one, so numbering starts
        // at "-2".
        if (instance > 0) {
            s.append('-');
            s.append(Integer.toString(1 + instance));
        }

        // A null extension, as for a name without one, produces no trailing dot.
        if (extension != null) {
            s.append('.');
            s.append(extension);
        }

        return s.toString();
    }

    private static String joinPath(String dir, String baseName)
    {
        if (dir != null) {
            StringBuilder b = new StringBuilder(dir);

            // A separator is added only when missing; a null dir returns the bare name.
            if (!dir.endsWith(File.separator))
                b.append(File.separatorChar);

            b.append(baseName);

            return b.toString();

        } else {
            return baseName;
        }
    }

    private static void copyResource(URL url, File destination,
                                     ConsoleHelper console)
        throws IOException
    {
        console.info
            (Msg.msg("copyingResource", URLUtil.toLabel(url), destination));

        FileUtil.copyFile(url, destination);
    }

    private static void convertImage(ImageConverter converter,
                                     URL url,
                                     File destination,
                                     ConsoleHelper console)
        throws IOException
    {
        console.info
            (Msg.msg("convertingImage", URLUtil.toLabel(url), destination));

        // Non-file URLs are first copied to a temporary file.
        File source = URLUtil.urlToFile(url);
        // Set only when a temporary copy is made, so a file given as the source URL is never
        // deleted.
        boolean deleteSourceFile = false;

        try {
            if (source == null) {
                // The temporary copy keeps the source URL's extension and is placed in the
                // destination directory.
                source = File.createTempFile("__RP", "." +
                                             URLUtil.getExtension(url), 
                                             destination.getParentFile());
                deleteSourceFile = true;

                FileUtil.copyFile(url, source);
            }
            
            converter.convertImage(source, destination, StringList.EMPTY_LIST,
                                   console);

        } catch(Exception e) {
            // Any failure, including one from the copy, is reported as an IOException that names
            // the source and the destination.
            throw new IOException(Msg.msg
                                  ("cannotConvertImage",
                                   URLUtil.toLabel(url), destination,
                                   ThrowableUtil.reason(e)));

        } finally {
            if (deleteSourceFile && source != null)
                source.delete();
        }
    }

    private static void removeXMLBase(Element element)
    {
        // Removes xml:base at every level, since each element is visited in turn.
        element.removeAttributeNS("http://www.w3.org/XML/1998/namespace", "base");

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
           
            if (child.getNodeType() == Node.ELEMENT_NODE)
                removeXMLBase((Element) child);
        }
    }

    /*
     * private
     */

    private String resourcePath;
    /**
     * Accepted image extensions; null means no image is converted.
     */
    private String[] imageExtensions;
    /**
     * Canonical absolute directory that receives extracted and copied resources; set at the start
     * of process.
     */
    private File resourceDir;
    // Map<URL,String path>.
    private HashMap<URL,String> urlToPath;
    /**
     * Converter chosen by the latest checkExtension call, or null to copy the resource unchanged.
     */
    private ImageConverter imageConverter;
}
