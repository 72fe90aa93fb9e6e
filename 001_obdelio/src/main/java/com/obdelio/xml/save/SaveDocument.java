/*
 * Writes documents as XML text. The public save methods open a stream or writer, settle the
 * encoding from the options or from the declaration recorded at load time, and write an XML
 * declaration unless it is omitted. They then hand the document to a writer object that is built
 * by reflection from a configurable class name. The indenting class is tried first when the
 * resolved indent is non-negative, with the plain class and then a direct DocumentWriter as
 * fallbacks, and the options are copied onto that writer before it writes. prepareSaveAs and
 * prepareSaveAs2 rewrite relative resource references so they keep pointing to the same resources
 * after the document moves to a new URL.
 */
package com.obdelio.xml.save;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Saves documents with the {@link SaveOptions}: the XML declaration, then the document written by
 * a {@link DocumentWriter}, or by a {@link DocumentIndenter} if the document is to be indented.
 */
public final class SaveDocument
{
    /**
     * Class names are kept as strings and resolved only when a writer is created, so a change
     * affects later saves; the synchronized accessors guard them against concurrent reads and
     * writes.
     */
    private static String documentWriterClassName = "com.obdelio.xml.save.DocumentWriter";
    private static String documentIndenterClassName = "com.obdelio.xml.save.DocumentIndenter";

    private SaveDocument()
    {
    }

    /**
     * The class, having a (Writer) constructor, used to save documents which are not indented.
     */
    public static synchronized void setDocumentWriterClassName(String className)
    {
        documentWriterClassName = className;
    }

    public static synchronized String getDocumentWriterClassName()
    {
        return documentWriterClassName;
    }

    /**
     * The class, having a (Writer) constructor, used to save indented documents.
     */
    public static synchronized void setDocumentIndenterClassName(String className)
    {
        documentIndenterClassName = className;
    }

    public static synchronized String getDocumentIndenterClassName()
    {
        return documentIndenterClassName;
    }

    // -----------------------------------------------------------------------

    public static void save(Document document, File file)
        throws IOException
    {
        // Uses the shared default options, whose indent of -4 indents by 2 only documents with an
        // actual document type.
        save(document, file, SaveOptions.INSTANCE);
    }

    public static void save(Document document, boolean indent, File file)
        throws IOException
    {
        SaveOptions options = new SaveOptions();
        // true gives an indent of 2 spaces for every document, and false gives -1, which never
        // indents; the other options keep their defaults.
        options.indent = indent ? 2 : -1;
        save(document, file, options);
    }

    public static void save(Document document, File file, SaveOptions options)
        throws IOException
    {
        // The file stream is opened here, so it is closed here, even when writing fails; the inner
        // save only flushes it.
        OutputStream out = new FileOutputStream(file);
        try {
            save(document, out, options);
        } finally {
            out.close();
        }
    }

    /**
     * Saves element as a document, with an XML declaration, in UTF-8.
     */
    public static void save(Element element, File file)
        throws IOException
    {
        // Unlike the document saves, this one fixes the encoding to UTF-8 and always writes the
        // declaration, whatever the document recorded when it was loaded.
        Writer out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            writeXMLDeclaration("1.0", "UTF-8", null, out);
            out.write('\n');
            // The writer is configured from the document that owns element, with default options,
            // and writes element rather than the whole document.
            DocumentWriter writer = createWriter(element.getDocument(), out, SaveOptions.INSTANCE);
            writer.write(element);
            out.write('\n');
        } finally {
            out.close();
        }
    }

    public static void save(Document document, OutputStream out, SaveOptions options)
        throws IOException
    {
        String encoding = getEncoding(document, options);
        // The encoding chosen here is passed down, so the declaration names the same charset that
        // the OutputStreamWriter uses.
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, encoding));
        save(document, writer, encoding, options);
        // Flushing rather than closing leaves out open for the caller that owns it.
        writer.flush();
    }

    /**
     * Saves document to out; out already encodes the characters in the encoding of options.
     */
    public static void save(Document document, Writer out, SaveOptions options)
        throws IOException
    {
        // The encoding is only written into the declaration and given to the writer; out itself is
        // not re-encoded.
        save(document, out, getEncoding(document, options), options);
        out.flush();
    }

    private static void save(Document document, Writer out, String encoding,
                             SaveOptions options)
        throws IOException
    {
        // When set, the property holds the load-time declaration, read below as version, encoding
        // and standalone at indexes 0, 1 and 2.
        String[] decl = (String[]) document.getProperty(LoadDocument.XML_DECLARATION_PROPERTY);

        // A null option follows the recorded declaration: a document with none recorded is saved
        // without one. TRUE or FALSE overrides this.
        boolean omit = (options.omitXMLDeclaration == null) ? (decl == null) :
            options.omitXMLDeclaration.booleanValue();
        if (!omit) {
            String version = options.xmlVersion;
            if (version == null || "ORIGINAL_VERSION".equals(version)) {
                // Falls back to 1.0 when no declaration or no version was recorded.
                version = (decl != null && decl[0] != null) ? decl[0] : "1.0";
            }
            String standalone = options.standalone;
            // Any other value, null included, is written as given. Null leaves the standalone
            // pseudo-attribute out, as ORIGINAL_STANDALONE does when nothing was recorded.
            if ("ORIGINAL_STANDALONE".equals(standalone)) {
                standalone = (decl == null) ? null : decl[2];
            }
            writeXMLDeclaration(version, encoding, standalone, out);
            out.write('\n');
        }

        DocumentWriter writer = createWriter(document, out, options);
        // The writer gets the same encoding that the declaration names.
        writer.setEncoding(encoding);
        writer.write(document);
        // Flushing the writer pushes its output into out; the public callers then flush out
        // itself.
        writer.flush();
    }

    private static String getEncoding(Document document, SaveOptions options)
    {
        String encoding = options.encoding;
        // Example: with encoding null or ORIGINAL_ENCODING and a recorded declaration naming
        // ISO-8859-1, that charset is reused. With no declaration, or no encoding in it, UTF-8 is
        // used.
        if (encoding == null || "ORIGINAL_ENCODING".equals(encoding)) {
            String[] decl = (String[])
                document.getProperty(LoadDocument.XML_DECLARATION_PROPERTY);
            encoding = (decl != null && decl[1] != null) ? decl[1] : "UTF-8";
        }
        return encoding;
    }

    /**
     * Creates the writer of document, configured by options.
     */
    private static DocumentWriter createWriter(Document document, Writer out,
                                               SaveOptions options)
        throws IOException
    {
        DocumentType documentType = DocumentTypeUtil.getDocumentType(document);

        int indent = options.indent;
        // Values below -1 encode a conditional indent. Example: the default -4 becomes -2 - (-4) =
        // 2 when the document type is actual, and -1, meaning no indent, otherwise.
        if (indent < -1) {
            // Indent only documents constrained by an actual document type.
            indent = DocumentTypeUtil.isActualDocumentType(documentType) ? -2 - indent : -1;
        }

        DocumentWriter writer = null;
        // Only a non-negative indent tries the indenter class. If that class or the plain writer
        // class cannot be loaded or built, the next fallback is tried, ending with a direct
        // DocumentWriter, so a writer always results.
        if (indent >= 0) {
            writer = newWriter(getDocumentIndenterClassName(), out);
        }
        if (writer == null) {
            writer = newWriter(getDocumentWriterClassName(), out);
        }
        if (writer == null) {
            writer = new DocumentWriter(out);
        }

        writer.setDocumentType(documentType);
        writer.setFavorInteroperability(options.favorInteroperability);
        // Indent, line length and open lines are set only when indenting; a non-indenting writer
        // keeps its own defaults.
        if (indent >= 0) {
            writer.setIndent(indent);
            writer.setMaxLineLength(options.maxLineLength);
            writer.setAddOpenLines(options.addOpenLines);
        }

        writer.setPreserveInclusions(options.preserveInclusions);
        writer.setFilterDuplicateIDs(options.filterDuplicateIDs);
        writer.setUseOriginalPrefixes(options.useOriginalPrefixes);
        writer.setUseDefaultNamespace(options.useDefaultNamespace);
        writer.setCDATASectionElements(options.cdataSectionElements);
        writer.setSaveCharsAsEntityRefs(options.saveCharsAsEntityRefs);
        writer.setCharsSavedAsEntityRefs(options.charsSavedAsEntityRefs);

        // A null document gives null prefix preferences.
        PrefixEntry[] preferences = (document == null) ? null :
            document.getPrefixPreferences(options.useDefaultNamespace);
        writer.setPrefixPreferences(preferences);
        // When the option is null, prefixes are predeclared only if the document's namespace
        // prefix map property holds a PrefixPreferences object.
        boolean predeclare = (options.predeclarePrefixPreferences == null) ?
            (document != null &&
             document.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY)
                 instanceof PrefixPreferences) :
            options.predeclarePrefixPreferences.booleanValue();
        writer.setPredeclarePrefixPreferences(predeclare);

        return writer;
    }

    private static DocumentWriter newWriter(String className, Writer out)
    {
        try {
            // Any failure returns null so createWriter can fall back: an unknown class, no
            // (Writer) constructor, an exception in the constructor, or a class that is not a
            // DocumentWriter.
            return (DocumentWriter)
                Class.forName(className).getConstructor(Writer.class).newInstance(out);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns element as text, indented by indent spaces (-1: not indented).
     */
    public static String toString(Element element, int indent)
    {
        StringWriter out = new StringWriter();
        SaveOptions options = new SaveOptions();
        // Only the indent differs from the defaults. No XML declaration is written and no encoding
        // is set on the writer.
        options.indent = indent;
        // A StringWriter does not raise IOException, so the empty catch below has nothing to
        // handle.
        try {
            DocumentWriter writer = createWriter(element.getDocument(), out, options);
            writer.write(element);
            writer.flush();
        } catch (IOException cannotHappen) {
        }
        return out.toString();
    }

    /**
     * Writes &lt;?xml version="..." encoding="..." standalone="..."?&gt;. version null gives
     * "1.0"; a null encoding or standalone is not written.
     */
    public static void writeXMLDeclaration(String version, String encoding, String standalone,
                                           Writer out)
        throws IOException
    {
        out.write("<?xml version=\"");
        out.write((version == null) ? "1.0" : version);
        out.write('"');
        if (encoding != null) {
            out.write(" encoding=\"");
            out.write(encoding);
            out.write('"');
        }
        if (standalone != null) {
            out.write(" standalone=\"");
            out.write(standalone);
            out.write('"');
        }
        out.write("?>");
    }

    /**
     * Makes document be saved to saveURL: its source URL becomes saveURL, and the relative
     * references to its resources (Constants.DOCUMENT_RESOURCES_PROPERTY) are changed to point
     * to the same resources from there. Returns true if the document was changed.
     */
    public static boolean prepareSaveAs(Document document, URL saveURL)
    {
        URL oldURL = document.getSourceURL();
        ResourceSelector[] selectors = (ResourceSelector[])
            document.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        boolean changed = false;
        // References are rewritten only when the document has a known URL that differs from
        // saveURL and has resource selectors. The source URL property is updated in every case, so
        // a later save-as starts from saveURL.
        if (oldURL != null && !oldURL.equals(saveURL) && selectors != null) {
            changed = prepareSaveAs2(document, selectors, oldURL, saveURL, null);
        }
        document.putProperty(Constants.SOURCE_URL_PROPERTY, saveURL);
        return changed;
    }

    /**
     * Changes the relative references to resources selected by selectors, found in document
     * whose URL was oldURL, so that they point to the same resources from newURL: relative to it
     * if possible, or absolute, as all of them are when newURL is null. If resourceList is not
     * null, it receives the URLs of the resources. Returns true if a reference was changed.
     */
    public static boolean prepareSaveAs2(Document document, ResourceSelector[] selectors,
                                         URL oldURL, URL newURL, List<URL> resourceList)
    {
        boolean changed = false;
        for (ResourceSelector selector : selectors) {
            for (XNode node : selector.selectResource(document)) {
                String ref = node.data();
                // Null, blank and fragment-only references such as #top are skipped; they are
                // neither listed nor rewritten.
                if (ref == null || (ref = ref.trim()).length() == 0 ||
                    ref.startsWith("#")) {
                    continue;
                }

                // A reference resolves against the nearest base URL: the owning element's for an
                // attribute, the node's own for a Node, and oldURL for anything else or when no
                // base is known.
                URL base = (node instanceof Attribute) ?
                    ((Attribute) node).element.getBaseURL() :
                    (node instanceof Node) ? ((Node) node).getBaseURL() : oldURL;
                if (base == null) {
                    base = oldURL;
                }
                URL url;
                try {
                    // A reference that cannot be resolved is skipped and left as written.
                    url = URLUtil.createURL(base, ref);
                } catch (MalformedURLException e) {
                    continue;
                }
                // Absolute references are listed too, before the absolute check, so resourceList
                // receives every reference that resolves.
                if (resourceList != null) {
                    resourceList.add(url);
                }
                // Absolute references already point to the resource from any location, so they are
                // kept as written.
                if (isAbsolute(ref)) {
                    continue;
                }

                // When newURL is null, or no relative path to it can be made, the resolved
                // absolute URL is written instead.
                String newRef = (newURL == null) ? null :
                    URLUtil.getRawRelativePath(url, newURL);
                if (newRef == null) {
                    newRef = url.toExternalForm();
                }
                // Only a value that differs from the trimmed original is stored; for an attribute,
                // the owning element's attribute of the same name is replaced.
                if (!newRef.equals(ref)) {
                    if (node instanceof Attribute) {
                        Attribute attribute = (Attribute) node;
                        attribute.element.putAttribute(attribute.name, newRef);
                    } else if (node instanceof TextNode) {
                        ((TextNode) node).setText(newRef);
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static boolean isAbsolute(String ref)
    {
        // A reference is absolute when it parses as a URL on its own, with no base.
        try {
            URLUtil.createURL(ref);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
