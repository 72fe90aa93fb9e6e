/*
 * Turns one SAX parse into an in-memory Document tree. The load overloads reduce their input to an
 * InputSource and an optional URL. A new Builder is then registered as content, error, DTD,
 * lexical and declaration handler on a reader, and the parse drives it. Builder keeps an insertion
 * point, buffers character data into single Text nodes, and marks nodes that come from outermost
 * general entity references with an inclusion property. Inside the DTD it adds no nodes; it
 * rewrites the internal subset as text and collects general entity declarations. The options,
 * error lists and resolver are read from the loader's fields while each parse runs.
 */
package com.obdelio.xml.load;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document with the SAX parser of the JDK into a {@link Document}. The options are
 * those of {@link LoadOptions}. Inclusions other than entity references and document types are
 * handled by {@link LoadDocument}.
 */
public class DocumentLoader implements LoadOptions
{
    /**
     * A bit set tested against LINE_COLUMN, GUESS_IGNORABLE_SPACE, DISCARD_COMMENTS_AND_PIS and
     * INCLUSIONS; each of these behaviours is on only when its bit is set.
     */
    private int options;
    /**
     * Each load replaces this reader's handlers and properties, so two loads must not use a shared
     * reader at the same time.
     */
    private XMLReader xmlReader;
    private EntityResolver entityResolver;
    private List<LoadError> errors;
    private List<LoadError> warnings;

    public DocumentLoader()
    {
    }

    public void setOptions(int options)
    {
        this.options = options;
    }

    public int getOptions()
    {
        return options;
    }

    /**
     * The reader used to parse, instead of a new one. Null: create one per load.
     */
    public void setXMLReader(XMLReader xmlReader)
    {
        this.xmlReader = xmlReader;
    }

    /**
     * Null (the default) means: resolve through the XML catalogs.
     */
    public void setEntityResolver(EntityResolver entityResolver)
    {
        this.entityResolver = entityResolver;
    }

    /**
     * Lists receiving the recoverable errors and the warnings of the next loads. Null: such
     * errors are fatal and warnings are ignored.
     */
    public void setErrorLists(List<LoadError> errors, List<LoadError> warnings)
    {
        this.errors = errors;
        this.warnings = warnings;
    }

    public Document load(File file)
        throws IOException, SAXException
    {
        // The file is turned into a URL so that it also becomes the document's source URL and the
        // base for its relative references.
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url)
        throws IOException, SAXException
    {
        // Only the system id is set, so the parser opens the resource itself.
        return load(new InputSource(url.toExternalForm()), url);
    }

    /**
     * Loads url; with noCache, from the resource itself and not from a cached copy.
     */
    public Document load(URL url, boolean noCache)
        throws IOException, SAXException
    {
        if (!noCache) {
            return load(url);
        }
        // The system id is still set, so relative references resolve against url even though the
        // bytes come from the stream opened here.
        InputSource source = new InputSource(url.toExternalForm());
        java.io.InputStream in = URLUtil.openStreamNoCache(url);
        try {
            source.setByteStream(in);
            return load(source, url);
        } finally {
            // The stream is closed even when the parse throws.
            in.close();
        }
    }

    public Document load(InputSource source)
        throws IOException, SAXException
    {
        return load(source, null);
    }

    /**
     * Loads source. url, if not null, is the URL of the document; otherwise the system id of
     * source gives it.
     */
    public Document load(InputSource source, URL url)
        throws IOException, SAXException
    {
        // The URL is derived from the system id when not given. A malformed system id leaves url
        // null, which only drops the source URL property and the fallback base used for entity
        // system ids.
        if (url == null && source.getSystemId() != null) {
            try {
                url = URLUtil.createURL(source.getSystemId());
            } catch (MalformedURLException ignored) {
            }
        }
        // The parser needs a system id to resolve relative references and to report error
        // locations.
        if (url != null && source.getSystemId() == null) {
            source.setSystemId(url.toExternalForm());
        }

        XMLReader reader = xmlReader;
        if (reader == null) {
            reader = createXMLReader();
        }

        // A new Builder per load, so no tree, DTD or entity state carries over between loads.
        Builder builder = new Builder(url);
        reader.setContentHandler(builder);
        reader.setErrorHandler(builder);
        reader.setDTDHandler(builder);
        // Catalog resolution is used unless a resolver was set on the loader.
        reader.setEntityResolver(
            (entityResolver != null) ? entityResolver : XMLCatalogs.getEntityResolver());
        // Comments, entity boundaries and DTD start and end arrive through the lexical handler,
        // and declarations through the declaration handler; a reader that rejects either property
        // fails the load here.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
        reader.setProperty("http://xml.org/sax/properties/declaration-handler", builder);
        try {
            // System ids in declarations are reported as written; absoluteSystemId resolves them
            // itself. A reader without this feature is accepted as is.
            reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
        } catch (SAXException ignored) {
        }
        // Set before parsing, because readStandalone queries the reader at the root element.
        builder.reader = reader;

        reader.parse(source);

        // With error lists set, recoverable errors are only recorded, so the returned tree can
        // come from a document with errors.
        return builder.document;
    }

    /**
     * A namespace aware, non-validating reader: the JDK's one, whatever other parsers the class
     * path holds.
     */
    public static XMLReader createXMLReader()
        throws SAXException
    {
        try {
            return XMLUtil.newSAXParser().getXMLReader();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // Configuration failures are wrapped so that callers handle a single exception type.
            throw new SAXException(e);
        }
    }

    /**
     * Returns "location:line:column: message".
     */
    public static String format(SAXParseException e)
    {
        StringBuilder buffer = new StringBuilder();

        String systemId = e.getSystemId();
        if (systemId != null) {
            String label = systemId;
            try {
                // The label is the one URLUtil gives the URL; a system id that is not a URL is
                // used as written.
                label = URLUtil.toLabel(URLUtil.createURL(systemId));
            } catch (MalformedURLException ignored) {
            }
            buffer.append(label);
            buffer.append(':');
        }
        if (e.getLineNumber() > 0) {
            buffer.append(e.getLineNumber());
            buffer.append(':');
            if (e.getColumnNumber() > 0) {
                buffer.append(e.getColumnNumber());
                buffer.append(':');
            }
        }
        if (buffer.length() > 0) {
            buffer.append(' ');
        }
        buffer.append(e.getMessage());

        return buffer.toString();
    }

    // -----------------------------------------------------------------------

    /**
     * Builds the document from the SAX events.
     */
    private final class Builder extends DefaultHandler implements LexicalHandler, DeclHandler
    {
        final Document document = new Document();
        final URL url;
        XMLReader reader;
        Locator locator;

        /**
         * The tree receiving new children: the document at first, moved down in startElement and
         * back up in endElement.
         */
        Tree current;
        /**
         * Character data pending across characters calls. It is flushed before any other node is
         * added, so adjacent chunks become one Text.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * Mappings reported before the next startElement; they are attached to that element and
         * then cleared.
         */
        final ArrayList<PrefixEntry> prefixes = new ArrayList<PrefixEntry>();
        /**
         * The document's prefix map: the prefixes its elements declare, the first default
         * namespace declared.
         */
        final PrefixPreferences preferences = new PrefixPreferences();

        /** Entity being read at the outermost level, and the nesting of entity references. */
        EntityRef entityRef;
        /**
         * Nesting depth of kept general entity references; only the outermost one (depth 0 to 1)
         * sets entityRef.
         */
        int entityDepth;
        final ArrayList<String> entityStack = new ArrayList<String>();

        /** DTD. */
        boolean inDTD;
        /**
         * Above zero while the external subset ("[dtd]") is read. Together with an empty
         * entityStack, a zero value means a declaration stands directly in the internal subset and
         * is copied into internalSubset.
         */
        int externalDepth;
        StringBuilder internalSubset;
        String dtdName, dtdPublicId, dtdSystemId;
        /**
         * General entity declarations from both subsets; stored on the document in endDTD.
         */
        final Entities entities = new Entities();
        final ArrayList<String> ignorable = new ArrayList<String>();

        Builder(URL url)
        {
            this.url = url;
            this.current = document;
            // With no URL, no source URL property is set.
            if (url != null) {
                document.putProperty(Constants.SOURCE_URL_PROPERTY, url);
            }
        }

        public void setDocumentLocator(Locator locator)
        {
            this.locator = locator;
        }

        public void startDocument()
        {
            // The third slot, standalone, is filled later by readStandalone. Without a Locator2 no
            // declaration property is set, and readStandalone then changes nothing.
            if (locator instanceof Locator2) {
                Locator2 locator2 = (Locator2) locator;
                String[] decl = {locator2.getXMLVersion(), locator2.getEncoding(), null};
                document.putProperty(LoadDocument.XML_DECLARATION_PROPERTY, decl);
            }
        }

        private void flushText()
        {
            if (text.length() > 0) {
                append(new Text(text.toString()));
                text.setLength(0);
            }
        }

        private void append(Node node)
        {
            // Only nodes placed directly in the tree that held the outermost reference are marked;
            // nodes inside elements that came from the entity are covered by their marked
            // ancestor.
            if (entityRef != null && entityDepth > 0 &&
                current == entityParent) {
                node.putProperty(Constants.INCLUSION_PROPERTY, entityRef);
            }
            current.appendChild(node);
        }

        /**
         * Snapshot taken at the outermost startEntity: the tree holding the reference, the
         * declared replacement text (null for undeclared or external entities) and the child
         * count, used to see whether the entity added nodes.
         */
        Tree entityParent;
        String entityValue;
        int entityChildCount;

        /** An internal entity whose text is still to come. */
        EntityRef deferredRef;
        String deferredValue;
        Tree deferredParent;

        public void startPrefixMapping(String prefix, String uri)
        {
            prefixes.add(new PrefixEntry(prefix, Namespace.get(uri)));
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes atts)
        {
            // Text before the start tag must become its own node before the element is added.
            flushText();
            if (current == document) {
                // current is the document only for the root element, so the standalone flag is
                // read once.
                readStandalone();
            }

            // Only the namespace URI and local name are kept; prefixes are kept through the
            // declared prefix property.
            Element element = new Element(Name.get(Namespace.get(uri), localName));
            for (int i = 0, n = atts.getLength(); i < n; ++i) {
                // A value defaulted by the DTD is not kept: the document type gives it.
                if (atts instanceof Attributes2 && !((Attributes2) atts).isSpecified(i)) {
                    continue;
                }
                element.putAttribute(
                    Name.get(Namespace.get(atts.getURI(i)), atts.getLocalName(i)),
                    atts.getValue(i));
            }
            if (!prefixes.isEmpty()) {
                PrefixEntry[] declared = prefixes.toArray(new PrefixEntry[prefixes.size()]);
                element.putProperty(Constants.DECLARED_PREFIXES_PROPERTY, declared);
                // The second argument is true only while no default namespace has been recorded.
                preferences.add(declared, preferences.getDefaultNamespace() == null);
                prefixes.clear();
            }
            if ((options & LINE_COLUMN) != 0 && locator != null) {
                // The locator's position at the time the start tag is reported.
                element.putProperty(Constants.LINE_COLUMN_PROPERTY,
                    new int[] {locator.getLineNumber(), locator.getColumnNumber()});
            }

            append(element);
            // Appended before descending, so the element is a child of the tree that held it.
            current = element;
        }

        private void readStandalone()
        {
            try {
                boolean standalone =
                    reader.getFeature("http://xml.org/sax/features/is-standalone");
                String[] decl = (String[])
                    document.getProperty(LoadDocument.XML_DECLARATION_PROPERTY);
                // The array stored as the property is changed in place, so the document sees the
                // update.
                if (decl != null && standalone) {
                    decl[2] = "yes";
                }
            } catch (SAXException ignored) {
            }
        }

        public void endElement(String uri, String localName, String qName)
        {
            flushText();
            // Text buffered at the end of the element is flushed into it before moving up.
            current = current.getParent();
        }

        public void characters(char[] chars, int start, int length)
        {
            if (deferredRef != null) {
                // The parser may report the replacement text of an internal entity after the
                // end of the entity, with the text which follows it.
                String value = deferredValue;
                EntityRef ref = deferredRef;
                Tree parent = deferredParent;
                deferredRef = null;
                // Example: &e; declared as "abc" and followed by "def" may arrive as "abcdef". The
                // first 3 characters become a marked Text and "def" is buffered as usual. If the
                // chunk does not start with the value, or the insertion point changed, the
                // deferral is dropped and nothing is marked.
                if (current == parent && length >= value.length() &&
                    value.equals(new String(chars, start, value.length()))) {
                    flushText();
                    Text node = new Text(value);
                    node.putProperty(Constants.INCLUSION_PROPERTY, ref);
                    current.appendChild(node);
                    start += value.length();
                    length -= value.length();
                }
            }
            text.append(chars, start, length);
        }

        public void ignorableWhitespace(char[] chars, int start, int length)
        {
            // With GUESS_IGNORABLE_SPACE set, whitespace the parser reports as ignorable is
            // dropped; otherwise it joins the surrounding text.
            if ((options & GUESS_IGNORABLE_SPACE) == 0) {
                text.append(chars, start, length);
            }
        }

        public void processingInstruction(String target, String data)
        {
            if (inDTD) {
                // Instructions in the DTD never become nodes; only those written directly in the
                // internal subset are copied into its text.
                if (externalDepth == 0 && entityStack.isEmpty()) {
                    internalSubset.append("<?").append(target);
                    if (data.length() > 0) {
                        internalSubset.append(' ').append(data);
                    }
                    internalSubset.append("?>\n");
                }
                return;
            }
            if ((options & DISCARD_COMMENTS_AND_PIS) != 0) {
                return;
            }
            flushText();
            append(new ProcessingInstruction(target, data));
        }

        public void comment(char[] chars, int start, int length)
        {
            // The same rules as for instructions in the DTD.
            if (inDTD) {
                if (externalDepth == 0 && entityStack.isEmpty()) {
                    internalSubset.append("<!--").append(chars, start, length).append("-->\n");
                }
                return;
            }
            if ((options & DISCARD_COMMENTS_AND_PIS) != 0) {
                return;
            }
            flushText();
            append(new Comment(new String(chars, start, length)));
        }

        /**
         * The bounds of CDATA sections are not kept; their content arrives through characters and
         * merges with the surrounding text.
         */
        public void startCDATA()
        {
        }

        public void endCDATA()
        {
        }

        // --- Entities ---

        public void startEntity(String name)
        {
            if (inDTD) {
                // "[dtd]" is the name SAX gives to the external subset.
                if ("[dtd]".equals(name)) {
                    ++externalDepth;
                } else if (externalDepth == 0) {
                    if (entityStack.isEmpty()) {
                        // A parameter entity reference in the internal subset is written as
                        // "%name;" (the name already carries the "%"); the declarations it brings
                        // in are left out of the text but are still recorded in entities.
                        internalSubset.append(name).append(";\n");
                    }
                    entityStack.add(name);
                }
                return;
            }

            if (isIgnoredEntity(name)) {
                return;
            }

            if (entityDepth == 0) {
                // Flushing here keeps text that comes before the reference out of the inclusion,
                // and a pending deferral from a previous entity is dropped.
                flushText();
                deferredRef = null;
                EntityDecl decl = entities.get(name);
                // An undeclared entity gets a reference with a null origin.
                entityRef = new EntityRef(name, (decl == null) ? null : decl.origin);
                entityParent = current;
                entityValue = (decl == null) ? null : decl.value;
                entityChildCount = current.getChildCount();
            }
            ++entityDepth;
        }

        public void endEntity(String name)
        {
            if (inDTD) {
                if ("[dtd]".equals(name)) {
                    --externalDepth;
                } else if (externalDepth == 0 && !entityStack.isEmpty()) {
                    entityStack.remove(entityStack.size() - 1);
                }
                return;
            }

            if (isIgnoredEntity(name)) {
                return;
            }

            if (entityDepth == 1) {
                // With no text buffered, a non-empty internal value and no child added, the
                // replacement text has not been reported yet, so marking is deferred to
                // characters.
                if (text.length() == 0 && entityValue != null && entityValue.length() > 0 &&
                    current.getChildCount() == entityChildCount) {
                    deferredRef = entityRef;
                    deferredValue = entityValue;
                    deferredParent = current;
                } else {
                    // Flushed while entityRef is still set, so append marks the entity's buffered
                    // text as part of the inclusion.
                    flushText();
                }
                entityRef = null;
                entityParent = null;
            }
            --entityDepth;
        }

        /**
         * Parameter entities, and the predefined ones, are not kept as inclusions.
         */
        private boolean isIgnoredEntity(String name)
        {
            // With INCLUSIONS off every entity is ignored, so no node gets an inclusion property.
            return (options & INCLUSIONS) == 0 || name.startsWith("%") ||
                "amp".equals(name) || "lt".equals(name) || "gt".equals(name) ||
                "quot".equals(name) || "apos".equals(name);
        }

        // --- DTD ---

        public void startDTD(String name, String publicId, String systemId)
        {
            inDTD = true;
            dtdName = name;
            dtdPublicId = publicId;
            dtdSystemId = systemId;
            // A new buffer for each DTD, filled only by declarations in the internal subset.
            internalSubset = new StringBuilder();
        }

        public void endDTD()
        {
            inDTD = false;
            String subset = internalSubset.toString();
            // An empty subset becomes null; a non-empty one starts with a newline, and each
            // declaration already ends with one.
            if (subset.length() > 0) {
                subset = "\n" + subset;
            }
            append(new DocumentTypeDeclaration(dtdName, dtdPublicId, dtdSystemId,
                                               (subset.length() == 0) ? null : subset));
            // Stored even when no entity was declared.
            document.putProperty(Constants.ENTITIES_PROPERTY, entities);
        }

        public void endDocument()
        {
            // Stored at the end, once every element's declarations have been added.
            document.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, preferences);
        }

        private boolean inInternalSubset()
        {
            return externalDepth == 0 && entityStack.isEmpty();
        }

        private String origin()
        {
            // Declarations written directly in the internal subset get an empty origin; others get
            // the system id the locator reports, for example that of the external DTD.
            if (externalDepth == 0 && entityStack.isEmpty()) {
                return "";
            }
            String systemId = (locator == null) ? null : locator.getSystemId();
            return (systemId == null) ? "" : systemId;
        }

        public void elementDecl(String name, String model)
        {
            if (inInternalSubset()) {
                internalSubset.append("<!ELEMENT ").append(name).append(' ')
                    .append(model).append(">\n");
            }
        }

        public void attributeDecl(String eName, String aName, String type, String mode,
                                  String value)
        {
            if (inInternalSubset()) {
                internalSubset.append("<!ATTLIST ").append(eName).append(' ')
                    .append(aName).append(' ').append(type);
                if (mode != null) {
                    internalSubset.append(' ').append(mode);
                }
                if (value != null) {
                    internalSubset.append(" \"");
                    // Example: the default a&"b is written as a&#38;&#34;b: "&" and "<" become
                    // references here, and appendLiteral escapes the quote.
                    appendLiteral(value.replace("&", "&#38;").replace("<", "&#60;"));
                    internalSubset.append('"');
                }
                internalSubset.append(">\n");
            }
        }

        public void internalEntityDecl(String name, String value)
        {
            if (inInternalSubset()) {
                internalSubset.append("<!ENTITY ").append(entityName(name)).append(" \"");
                appendLiteral(value);
                internalSubset.append("\">\n");
            }
            // Parameter entities are written into the subset text but never recorded; general ones
            // are recorded from either subset.
            if (!name.startsWith("%")) {
                entities.add(new EntityDecl(name, value, null, null, origin()));
            }
        }

        public void externalEntityDecl(String name, String publicId, String systemId)
        {
            if (inInternalSubset()) {
                internalSubset.append("<!ENTITY ").append(entityName(name));
                appendExternalId(publicId, systemId);
                internalSubset.append(">\n");
            }
            if (!name.startsWith("%")) {
                // System ids reach this method as written, so they are resolved here against where
                // the declaration was read.
                entities.add(new EntityDecl(name, null, publicId,
                                            absoluteSystemId(systemId), origin()));
            }
        }

        public void notationDecl(String name, String publicId, String systemId)
        {
            if (inInternalSubset()) {
                internalSubset.append("<!NOTATION ").append(name);
                // A notation with only a public id gets no system literal.
                if (publicId != null && systemId == null) {
                    internalSubset.append(" PUBLIC \"").append(publicId).append('"');
                } else {
                    appendExternalId(publicId, systemId);
                }
                internalSubset.append(">\n");
            }
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId,
                                       String notation)
        {
            // Unparsed entities are only written into the subset, not recorded in entities.
            if (inInternalSubset()) {
                internalSubset.append("<!ENTITY ").append(name);
                appendExternalId(publicId, systemId);
                internalSubset.append(" NDATA ").append(notation).append(">\n");
            }
        }

        private String entityName(String name)
        {
            // Example: "%ents" gives "% ents", as the declaration syntax needs.
            return name.startsWith("%") ? "% " + name.substring(1) : name;
        }

        private void appendExternalId(String publicId, String systemId)
        {
            if (publicId != null) {
                internalSubset.append(" PUBLIC \"").append(publicId).append("\" \"")
                    .append(systemId).append('"');
            } else {
                internalSubset.append(" SYSTEM \"").append(systemId).append('"');
            }
        }

        private void appendLiteral(String value)
        {
            for (int i = 0, n = value.length(); i < n; ++i) {
                char c = value.charAt(i);
                // Example: a tab becomes "&#9;", "é" becomes "&#233;", and "%" becomes "&#37;" so
                // that it is not read as a parameter entity reference; newlines are kept.
                if (c == '"' || c == '%' || c > 0x7E || (c < 0x20 && c != '\n')) {
                    internalSubset.append("&#").append((int) c).append(';');
                } else {
                    internalSubset.append(c);
                }
            }
        }

        private String absoluteSystemId(String systemId)
        {
            // The base is the entity being read when the declaration is reported, then the
            // document URL; with neither, or on a malformed URL, the id is returned as written.
            String base = (locator == null) ? null : locator.getSystemId();
            try {
                if (base != null) {
                    return URLUtil.createURL(URLUtil.createURL(base), systemId).toExternalForm();
                } else if (url != null) {
                    return URLUtil.createURL(url, systemId).toExternalForm();
                }
            } catch (MalformedURLException ignored) {
            }
            return systemId;
        }

        // --- Errors ---

        public void warning(SAXParseException e)
        {
            // Warnings are dropped when no list is set.
            if (warnings != null) {
                warnings.add(new LoadErrorImpl(LoadError.Type.XML, e));
            }
        }

        public void error(SAXParseException e)
            throws SAXException
        {
            if (errors == null) {
                // Without an error list, the recoverable error ends the parse.
                throw e;
            }
            errors.add(new LoadErrorImpl(LoadError.Type.XML, e));
        }

        public void fatalError(SAXParseException e)
            throws SAXException
        {
            // Fatal errors always end the parse, whatever lists are set.
            throw e;
        }
    }
}
