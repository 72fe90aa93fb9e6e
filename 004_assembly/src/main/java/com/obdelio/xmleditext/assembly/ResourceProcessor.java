/*
 * Gathers the files a DOM document depends on into one resource directory next to its destination
 * file. process works in a fixed order: it fixes the directory, optionally writes embedded content
 * to files there (process1), then copies or converts each referenced external file into the
 * directory and rewrites the referencing attributes (process2), deletes the extracted files and
 * finally strips every xml:base. Phase one points each extracted reference at the directory
 * through xml:base, which phase two needs in order to resolve it. The fields hold state that each
 * process call overwrites, so calls must not overlap on one instance.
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
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Extracts embedded TeX, MathML and SVG to files and copies (or converts)
// the external resources referenced by a document to a resource directory.

final class ResourceProcessor
{
    /**
     * Receives progress messages and per-element warnings; a resource that cannot be handled is
     * reported here rather than thrown.
     */
    final public ConsoleHelper console;

    // Path of the resource directory, relative to the directory
    // containing the destination file.
    private String resourcePath;
    /**
     * Preferred image file extensions, compared case-insensitively; null means images are copied
     * without conversion.
     */
    private String[] imageExtensions;
    /**
     * Canonical form of the resource directory; both extracted and copied files are written into
     * it.
     */
    private File resourceDir;
    /**
     * Maps each source URL already handled to its new reference, so a file referenced several
     * times is copied once and every reference gets the same path. It is recreated on each process
     * call.
     */
    private HashMap<URL, String> urlToPath;
    /**
     * Converter chosen by checkExtension for the resource being handled at that moment; null means
     * a plain copy.
     */
    private ImageConverter imageConverter;

    public ResourceProcessor(ConsoleHelper console)
    {
        this.console = console;
    }

    /**
     * A null extension disables extraction of that kind, and when all three are null phase one is
     * skipped entirely. The resource directory is created if it is missing.
     */
    public void process(Document doc,
                        String resourcePath,
                        String[] imageExtensions,
                        String texExtension,
                        String mathMLExtension,
                        String svgExtension,
                        File destination) throws IOException
    {
        this.resourcePath = resourcePath;
        this.imageExtensions = imageExtensions;

        resourceDir = new File(destination.getParentFile(), resourcePath);
        resourceDir = resourceDir.getCanonicalFile();

        if(!resourceDir.isDirectory())
            FileUtil.checkedMkdirs(resourceDir);

        Element rootElem = doc.getDocumentElement();

        // Stays null when nothing is extracted, so the cleanup below has nothing to delete.
        ArrayList<File> tempFiles = null;

        if(texExtension != null ||
           mathMLExtension != null ||
           svgExtension != null)
        {
            tempFiles = new ArrayList<File>();
            process1(rootElem, texExtension, mathMLExtension, svgExtension,
                     tempFiles);
        }

        // The extracted files are deleted even if process2 throws. Before that, process2 copies
        // them under new names because each one already occupies its own name, for example
        // __EMBED0__.svg is copied to __EMBED0__-2.svg unless conversion changes the extension,
        // and the document keeps the copy.
        urlToPath = new HashMap<URL, String>();
        try
        {
            process2(rootElem);
        }
        finally
        {
            if(tempFiles != null)
            {
                for(File file : tempFiles)
                    file.delete();
            }
        }

        // Runs after process2, once the xml:base values set by process1 have served to resolve
        // references; it removes xml:base from every element in the tree, not only from those.
        removeXMLBase(rootElem);
    }

    // --------------------------------------------------------------------

    // Extract embedded MathML, SVG and TeX to files in resourceDir.

    private void process1(Element elem,
                          String texExtension,
                          String mathMLExtension,
                          String svgExtension,
                          List<File> result) throws IOException
    {
        // Becomes true once an embedded child of this element has been extracted; the rest of the
        // element's subtree is then not walked.
        boolean skip = false;

        String namespaceURI = elem.getNamespaceURI();
        String localName = elem.getLocalName();

        if(Namespace.DOCBOOK.uri.equals(namespaceURI))
        {
            // Get dbkresourceDir URL ending with a '/'.

            String dbkresourceDirURL =
                FileUtil.fileToURL(resourceDir).toExternalForm();
            // This absolute URL of the resource directory, ending with '/', is set as xml:base so
            // that the bare file names given as fileref resolve into the directory.
            assert dbkresourceDirURL.endsWith("/");

            if("imagedata".equals(localName))
            {
                // db:imagedata

                Element child;

                // MathML takes precedence over SVG when an imagedata has both; the embedded child
                // is removed and imagedata points to the extracted file instead.
                if(mathMLExtension != null &&
                   (child = getMathMLChild(elem)) != null)
                {
                    // Extract child, set @fileref and @xml:base.

                    String fileref = extractMathML(child, mathMLExtension,
                                                   result);

                    elem.removeChild(child);
                    elem.setAttributeNS(null, "fileref", fileref);
                    elem.setAttributeNS("http://www.w3.org/XML/1998/namespace",
                                        "xml:base", dbkresourceDirURL);

                    skip = true;
                }
                else if(svgExtension != null &&
                        (child = getSVGChild(elem)) != null)
                {
                    // Extract child, set @fileref and @xml:base.

                    String fileref = extractSVG(child, svgExtension, result);

                    elem.removeChild(child);
                    elem.setAttributeNS(null, "fileref", fileref);
                    elem.setAttributeNS("http://www.w3.org/XML/1998/namespace",
                                        "xml:base", dbkresourceDirURL);

                    skip = true;
                }
            }
            else if(localName.endsWith("equation"))
            {
                // db:equation, db:informalequation, db:inlineequation

                Element child;

                // Applies to any DocBook local name ending in "equation". TeX is tried before
                // MathML, and the chosen child is replaced in place by a media object that is
                // inline when the element's name starts with "inline".
                if(texExtension != null &&
                   (child = getTeXChild(elem)) != null)
                {
                    // Extract child, put element with image child in its place.

                    String fileref = extractTeX(child, texExtension, result);

                    replaceByMediaObj(elem, child, localName.startsWith("inline"),
                                      fileref, dbkresourceDirURL);

                    skip = true;
                }
                else if(mathMLExtension != null &&
                        (child = getMathMLChild(elem)) != null)
                {
                    // Extract child, put element with image child in its place.

                    String fileref = extractMathML(child, mathMLExtension,
                                                   result);

                    replaceByMediaObj(elem, child, localName.startsWith("inline"),
                                      fileref, dbkresourceDirURL);

                    skip = true;
                }
            }
        }

        if(skip)
            return;

        // Recurse.

        Node nextChild;

        // The next sibling is saved before recursing, so the walk continues from it whatever
        // happens inside the child's subtree.
        for(Node child = elem.getFirstChild();
            child != null;
            child = nextChild)
        {
            nextChild = child.getNextSibling();

            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                process1((Element) child,
                         texExtension, mathMLExtension, svgExtension,
                         result);
            }
        }
    }

    // --------------------------------------------------------------------

    private static Element getMathMLChild(Element elem)
    {
        return DOMUtil.getChildElementByName(elem, Namespace.MATHML.uri, "math");
    }

    private static Element getSVGChild(Element elem)
    {
        return DOMUtil.getChildElementByName(elem, Namespace.SVG.uri, "svg");
    }

    private String extractSVG(Element child, String extension,
                              List<File> files) throws IOException
    {
        return extractEmbedded(child, false, extension, files);
    }

    private String extractMathML(Element child, String extension,
                                 List<File> files) throws IOException
    {
        return extractEmbedded(child, false, extension, files);
    }

    // If asText is true, extract child as a plain text file.
    // otherwise, extract child as an XML file represented by its root
    // element.
    // Both SVG and MathML are extracted as XML files.
    // TeX is extracted as a plain text file.

    private String extractEmbedded(Element child, boolean asText,
                                   String extension,
                                   List<File> files) throws IOException
    {
        // Names follow the count of files extracted so far in this process call, whatever their
        // kind: the first is __EMBED0__.<ext> and the second __EMBED1__.<ext>. The file is added
        // to files only after it has been written, and the returned fileref is the quoted name,
        // relative to resourceDir.
        String base = "__EMBED" + Integer.toString(files.size()) + "__";
        String fileref = base + '.' + extension;
        File file = new File(resourceDir, fileref);

        console.info(Msg.msg("extractingEmbedded", child.getTagName(), file));

        if(asText)
        {
            // TeX is written as its raw text content in UTF-8, without the trimming that
            // getTeXChild applies.
            String text = child.getTextContent();
            if(text == null)
                text = "";

            FileUtil.saveString(text, file, "UTF-8");
        }
        else
        {
            // SVG and MathML are deep-copied into a new document whose root is the embedded
            // element, then saved as XML.
            Document doc = DOMUtil.newDocument();
            Element rootElem = (Element) doc.importNode(child, true);
            doc.appendChild(rootElem);

            SaveDocument.save(doc, file);
        }

        files.add(file);
        return URIComponent.quotePath(fileref);
    }

    // --------------------------------------------------------------------

    private static Element getTeXChild(Element elem)
    {
        // Qualifies only when the mathphrase child found has role exactly "tex" and text that is
        // not blank after trimming; otherwise the equation can still be extracted as MathML.
        Element child = DOMUtil.getChildElementByName(elem,
                                                      Namespace.DOCBOOK.uri,
                                                      "mathphrase");

        // Accepting non-blank <mathphrase role="tex">...</mathphrase>
        // as LaTeX.

        final String role = "tex";

        if(child != null && role.equals(child.getAttributeNS(null, "role")))
        {
            String tex = child.getTextContent();
            if(tex != null && (tex = tex.trim()).length() > 0)
                return child;
        }

        return null;
    }

    private String extractTeX(Element child, String extension,
                              List<File> files) throws IOException
    {
        return extractEmbedded(child, true, extension, files);
    }

    // --------------------------------------------------------------------

    private static void replaceByMediaObj(Element elem, Element child,
                                          boolean inline, String fileref,
                                          String baseURL)
    {
        final String dbns = Namespace.DOCBOOK.uri;

        Document doc = elem.getOwnerDocument();

        // Builds mediaobject (or inlinemediaobject), imageobject and imagedata, with fileref and
        // xml:base set as in the imagedata case of process1.
        Element mediaObj = doc.createElementNS(dbns,
                                               inline ? "db:inlinemediaobject" :
                                               "db:mediaobject");
        Element imageObj = doc.createElementNS(dbns, "db:imageobject");
        mediaObj.appendChild(imageObj);

        Element imageData = doc.createElementNS(dbns, "db:imagedata");
        imageData.setAttributeNS(null, "fileref", fileref);
        imageData.setAttributeNS("http://www.w3.org/XML/1998/namespace",
                                 "xml:base", baseURL);
        imageObj.appendChild(imageData);

        // Only the embedded child is swapped out, so the equation element and its other children
        // stay where they were.
        elem.replaceChild(mediaObj, child);
    }

    // --------------------------------------------------------------------
    // Resources
    // --------------------------------------------------------------------

    private static final String[] RESOURCE_SPECS =
    {
        "image", Namespace.DOCBOOK.uri, "imagedata", null, "fileref", "fileref",
        "image", Namespace.SVG.uri, "image", Namespace.XLINK.uri, "href", "xlink:href",
        "text", Namespace.DOCBOOK.uri, "textdata", null, "fileref", "fileref",
        "audio", Namespace.DOCBOOK.uri, "audiodata", null, "fileref", "fileref",
        "video", Namespace.DOCBOOK.uri, "videodata", null, "fileref", "fileref",
    };

    /**
     * This is the length of the flat RESOURCE_SPECS array, not a row count. Each row has six
     * entries: resource type, element namespace, element local name, attribute namespace (null for
     * none), attribute local name, and the qualified attribute name used for rewriting, so
     * process2 steps by six.
     */
    private static final int RESOURCE_SPEC_COUNT =
        RESOURCE_SPECS.length;

    // See if elem is (db:textdata, db:imagedata, db:audiodata, db:videodata,
    // svg:image). If yes, copy relevant resource file to resourceDir.
    // If necessary, change the attribute holding the external resource's
    // URI to hold the resource's new location.

    private void process2(Element elem) throws IOException
    {
        // At most one row matches an element: the loop stops at the first match whatever happens
        // to the reference, and the walk then goes on into the children.
        String namespaceURI = elem.getNamespaceURI();
        String localName = elem.getLocalName();

        for(int i = 0; i < RESOURCE_SPEC_COUNT; i += 6)
        {
            if(localName.equals(RESOURCE_SPECS[i+2]) &&
               ObjectUtil.equals(namespaceURI, RESOURCE_SPECS[i+1]))
            {
                String strURI = RESOURCE_SPECS[i+3]; // possibly null

                String ref = DOMUtil.getNonEmptyAttribute(elem, strURI,
                                                          RESOURCE_SPECS[i+4]);
                // A missing or empty reference attribute leaves the element unchanged.
                if(ref == null)
                    break;

                URL url = null;

                try
                {
                    // A reference that the XML catalogs resolve without a base is left exactly as
                    // written, and nothing is copied for it.
                    url = XMLCatalogs.resolveURI(ref, null);
                }
                catch(MalformedURLException e)
                {}

                // Only resources not resolved by the XML catalogs
                // are processed.
                if(url == null)
                {
                    try
                    {
                        // Otherwise the reference is resolved against the base URL that DOMUtil
                        // computes for the element.
                        url = URLUtil.createURL(DOMUtil.getBaseURL(elem), ref);
                    }
                    catch(MalformedURLException e)
                    {}

                    String qAttrName = RESOURCE_SPECS[i+5];

                    if(url == null)
                    {
                        console.warning(elem, Msg.msg("invalidAttribute", ref,
                                                      qAttrName));
                        break;
                    }

                    String newRef;

                    // A resource that cannot be processed only produces a warning and its
                    // attribute keeps the original value; the attribute is rewritten only when the
                    // new reference differs.
                    if((newRef = processResource(elem, url, RESOURCE_SPECS[i])) == null)
                    {
                        console.warning(
                            elem, Msg.msg("cannotProcessResource", URLUtil.toLabel(url)));
                    }
                    else if(!newRef.equals(ref))
                        elem.setAttributeNS(strURI, qAttrName, newRef);
                }

                break;
            }
        }

        // Recurse.

        Node nextNode;

        for(Node node = elem.getFirstChild();
            node != null;
            node = nextNode)
        {
            nextNode = node.getNextSibling();

            if(node.getNodeType() == Node.ELEMENT_NODE)
                process2((Element) node);
        }
    }

    /**
     * Text resources get their absolute URL back and are not copied. Other resources are first
     * looked up in urlToPath; a new one takes the first free file name in resourceDir, such as
     * photo.png, then photo-2.png, then photo-3.png, for up to 1000 tries. It is then copied, or
     * converted when checkExtension found a converter. The result is resourcePath joined with that
     * name, in '/' form and quoted, and a URL without a base name yields null.
     */
    private String processResource(Element elem, URL url,
                                   String type) throws IOException
    {
        // Text resources are referenced where they are, not copied.

        if("text".equals(type))
            return url.toExternalForm();

        String newRef = urlToPath.get(url);
        if(newRef != null)
            return newRef;

        String base = URLUtil.getBaseName(url);
        if(base == null)
            return null;

        File destFile = null;
        String extension = FileUtil.getExtension(base);
        base = FileUtil.setExtension(base, null);

        // Must run right before the copy below, because it sets the imageConverter field that
        // chooses between copying and converting.
        extension = checkExtension(extension, type);

        for(int i = 0; i < 1000; ++i)
        {
            String fileName = joinBaseName(base, i, extension);
            newRef = joinPath(resourcePath, fileName);

            destFile = new File(resourceDir, fileName);
            if(!destFile.isFile())
                break;
        }

        if(imageConverter == null)
            copyResource(url, destFile, console);
        else
            convertImage(imageConverter, url, destFile, console);

        newRef = filePathToLocation(newRef);
        urlToPath.put(url, newRef);
        return newRef;
    }

    // Converts a file path to a '/' separated, quoted URI path.

    private static String filePathToLocation(String location)
    {
        // For example "res\photo.png" on Windows becomes "res/photo.png" before quoting.
        if(File.separatorChar != '/' &&
           location.indexOf(File.separatorChar) >= 0)
        {
            location = location.replace(File.separatorChar, '/');
        }

        return URIComponent.quoteFullPath(location);
    }

    // --------------------------------------------------------------------

    private String checkExtension(String extension,
                                  String type) throws IOException
    {
        // Conversion is considered only for images whose extension is not among imageExtensions.
        // Each preferred extension is tried in listed order against every available toolkit, and
        // the first converter offered wins, its extension replacing the original. When no
        // converter is found, the image keeps its extension and is copied.
        imageConverter = null;

        if("image".equals(type) &&
           imageExtensions != null &&
           !StringList.containsIgnoreCase(imageExtensions, extension))
        {
            // Use an image converter if one is available. Otherwise
            // simply keep the image as is.

            String origExtension = extension;

            ImageToolkit[] toolkits = ImageToolkits.getAll();

            // Placeholder files whose names carry only the extensions; the toolkits are asked
            // about the pair of formats, not about real files.
            File srcFile = new File("x." + extension);

            for(String newExtension : imageExtensions)
            {
                File destFile = new File("y." + newExtension);

                for(ImageToolkit toolkit : toolkits)
                {
                    ImageConverter converter =
                        toolkit.getImageConverter(srcFile, destFile);

                    if(converter != null)
                    {
                        imageConverter = converter;
                        return newExtension;
                    }
                }
            }

            return origExtension;
        }
        else
            return extension;
    }

    /**
     * i = 0 gives base.ext, i = 1 gives base-2.ext and i = 2 gives base-3.ext; a null extension
     * adds no dot.
     */
    private static String joinBaseName(String base, int i, String extension)
    {
        StringBuilder buf = new StringBuilder(base);

        if(i > 0)
        {
            buf.append('-');
            buf.append(Integer.toString(1 + i));
        }

        if(extension != null)
        {
            buf.append('.');
            buf.append(extension);
        }

        return buf.toString();
    }

    /**
     * A null parent yields child alone; a separator is added only when parent lacks a trailing
     * one.
     */
    private static String joinPath(String parent, String child)
    {
        if(parent != null)
        {
            StringBuilder buf = new StringBuilder(parent);

            if(!parent.endsWith(File.separator))
            {
                buf.append(File.separatorChar);
            }

            buf.append(child);

            return buf.toString();
        }
        else
            return child;
    }

    // --------------------------------------------------------------------

    private static void copyResource(URL url, File destFile,
                                     ConsoleHelper console) throws IOException
    {
        console.info(Msg.msg("copyingResource", URLUtil.toLabel(url),
                             destFile));

        FileUtil.copyFile(url, destFile);
    }

    private static void convertImage(ImageConverter converter, URL url,
                                     File destFile,
                                     ConsoleHelper console) throws IOException
    {
        console.info(Msg.msg("convertingImage", URLUtil.toLabel(url),
                             destFile));

        // A null result marks a resource that is not a local file.
        File srcFile = URLUtil.urlToFile(url);
        boolean copied = false;

        try
        {
            if(srcFile == null) // non-local file
            {
                // Copy this source to a local image file with the same
                // extension.

                String extension = URLUtil.getExtension(url);
                // The temporary copy keeps the source extension and is created in the destination
                // directory, so the converter gets a local file of the same format.
                srcFile = File.createTempFile("__RP", "." + extension,
                                              destFile.getParentFile());
                copied = true;
                FileUtil.copyFile(url, srcFile);
            }

            converter.convertImage(srcFile, destFile, StringList.EMPTY_LIST,
                                   console);
        }
        catch(Exception e)
        {
            // Any failure, including one from the temporary copy, is rethrown as an IOException
            // naming source and destination, which propagates out of process.
            throw new IOException(
                Msg.msg("cannotConvertImage", URLUtil.toLabel(url), destFile,
                        ThrowableUtil.reason(e)));
        }
        finally
        {
            // Only a temporary copy made here is deleted; a local source file is left in place.
            if(copied && srcFile != null)
                srcFile.delete();
        }
    }

    // --------------------------------------------------------------------
    // Miscellaneous
    // --------------------------------------------------------------------

    private static void removeXMLBase(Element elem)
    {
        elem.removeAttributeNS("http://www.w3.org/XML/1998/namespace", "base");

        for(Node node = elem.getFirstChild();
            node != null;
            node = node.getNextSibling())
        {
            if(node.getNodeType() == Node.ELEMENT_NODE)
                removeXMLBase((Element) node);
        }
    }
}
