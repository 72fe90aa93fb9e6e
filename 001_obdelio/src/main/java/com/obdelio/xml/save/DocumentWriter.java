/*
 * Serializes a document tree, or one element, to a Writer as XML markup without adding
 * indentation. write(Document) and write(Element) first call startWriting to take the document's
 * character entities and reset ID tracking, then walk the children through writeChild. writeChild
 * either writes a run of nodes from one preserved inclusion back as an entity reference or
 * uninclusion, or dispatches one node by type through writeNode. An element opens a namespace
 * frame in qNameHelper, writes its tag, attributes and that frame's declarations, then its
 * children, then pops the frame. TextHelper escapes markup characters and turns characters the
 * encoder cannot hold into references. The static addXMLBase methods add xml:base attributes to a
 * document tree.
 */
package com.obdelio.xml.save;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.Entities;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.ContentTypeUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashSet;
import java.util.List;

/**
 * Saves a document, or an element, as is: no markup is added for indentation.
 * The XML declaration is written by {@link SaveDocument}.
 */
// This class is NOT thread-safe.
public class DocumentWriter
{
    /**
     * Receives all output; set only by the constructor, and only flush() flushes it.
     */
    protected Writer out;
    /**
     * Read only by getContentType, and so only matters when favorInteroperability is on; when it
     * is null the content type is guessed from the element.
     */
    protected DocumentType documentType;
    protected final TextHelper textHelper = new TextHelper();
    protected final QNameHelper qNameHelper = new QNameHelper();
    /**
     * Besides folding inclusions back into references, a true value also turns off duplicate-ID
     * filtering in writeAttributes.
     */
    protected boolean preserveInclusions = true;
    /**
     * Null when no CDATA XPaths are set; writeNode checks for null before matching.
     */
    protected ElementMatcher cdataSections;

    private boolean useOriginalPrefixes = true;
    private boolean useDefaultNamespace = true;
    private boolean filterDuplicateIDs = false;
    private boolean favorInteroperability = false;
    /**
     * IDs already written during the current write call; created lazily by writeAttributes and
     * cleared by startWriting so that each call starts empty.
     */
    private HashSet<String> savedIDs;

    public DocumentWriter(Writer out)
    {
        this.out = out;
    }

    public void setDocumentType(DocumentType documentType)
    {
        this.documentType = documentType;
    }

    public DocumentType getDocumentType()
    {
        return documentType;
    }

    /**
     * Characters that this encoding cannot represent are saved as references.
     */
    public void setEncoding(String encoding)
    {
        // Charset.forName throws an unchecked exception for an unknown name; a null encoding
        // leaves no encoder, so only charsSavedAsEntityRefs makes escapeXML write references.
        textHelper.encoder = (encoding == null) ? null :
            Charset.forName(encoding).newEncoder();
    }

    public void setPrefixPreferences(PrefixEntry[] prefixPreferences)
    {
        qNameHelper.setPrefixPreferences(prefixPreferences);
    }

    public void setPredeclarePrefixPreferences(boolean predeclare)
    {
        qNameHelper.setPredeclarePrefixPreferences(predeclare);
    }

    public void setUseOriginalPrefixes(boolean useOriginalPrefixes)
    {
        this.useOriginalPrefixes = useOriginalPrefixes;
    }

    public void setUseDefaultNamespace(boolean useDefaultNamespace)
    {
        this.useDefaultNamespace = useDefaultNamespace;
    }

    public void setPreserveInclusions(boolean preserveInclusions)
    {
        this.preserveInclusions = preserveInclusions;
    }

    public void setFilterDuplicateIDs(boolean filterDuplicateIDs)
    {
        this.filterDuplicateIDs = filterDuplicateIDs;
    }

    /**
     * Text of the elements matching these XPaths is saved as CDATA sections. May be null.
     */
    public void setCDATASectionElements(XPath[] xpaths)
    {
        // An empty array is treated like null, so writeNode skips matching altogether.
        cdataSections = (xpaths == null || xpaths.length == 0) ? null :
            new ElementMatcher(xpaths);
    }

    /**
     * Always save these characters as references. May be null.
     */
    public void setCharsSavedAsEntityRefs(CharRange[] ranges)
    {
        textHelper.charsSavedAsEntityRefs = ranges;
    }

    /**
     * Use the character entities declared by the document, when possible, rather than numeric
     * references.
     */
    public void setSaveCharsAsEntityRefs(boolean saveCharsAsEntityRefs)
    {
        textHelper.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
    }

    /**
     * Indentation, line length and open lines are options of the indenting writers: this writer
     * keeps the text of the document as it is.
     */
    public void setIndent(int indent)
    {
    }

    /**
     * Has no effect on this writer.
     */
    public void setMaxLineLength(int maxLineLength)
    {
    }

    public void setAddOpenLines(boolean addOpenLines)
    {
    }

    /**
     * With XHTML compatibility, only the elements declared (or guessed) EMPTY are written as
     * "&lt;x /&gt;"; the other empty elements are written as "&lt;x&gt;&lt;/x&gt;".
     */
    public void setFavorInteroperability(boolean favorInteroperability)
    {
        this.favorInteroperability = favorInteroperability;
    }

    public void flush()
        throws IOException
    {
        // The write methods never flush, so output may stay buffered until this is called.
        out.flush();
    }

    // -----------------------------------------------------------------------

    public void write(Document document)
        throws IOException
    {
        startWriting(document);

        boolean first = true;
        for (Node child = document.getFirstChild(); child != null;) {
            // A newline is written for each loop step, so a top-level text node that writeChild
            // skips still gets one, while a whole run from one inclusion gets only one.
            if (!first) {
                out.write('\n');
            }
            first = false;

            // writeChild returns the first sibling it did not write, which moves the loop past a
            // whole inclusion run.
            child = writeChild(child, null);
        }
        out.write('\n');
    }

    public void write(Element element)
        throws IOException
    {
        // The element's document may be null; then startWriting leaves no character entities. No
        // trailing newline is written here, unlike write(Document).
        startWriting(element.getDocument());
        writeElement(element);
    }

    /**
     * Prepares the writing of the nodes of document, which may be null.
     */
    private void startWriting(Document document)
    {
        // A null document or a missing entities property leaves charEntities null, so
        // appendReference falls back to numeric references.
        Entities entities = (document == null) ? null :
            (Entities) document.getProperty(Constants.ENTITIES_PROPERTY);
        textHelper.charEntities =
            (entities == null) ? null : entities.getCharEntities();
        // Clearing the IDs stops values saved by a previous write call from dropping attributes in
        // this one.
        savedIDs = null;
    }

    /**
     * Writes child, or, when it comes from a preserved inclusion, child and the following
     * siblings from the same inclusion as a reference to it. Returns the sibling which follows
     * what was written. parent is null for the children of the document.
     */
    private Node writeChild(Node child, Element parent)
        throws IOException
    {
        // The next sibling is read before writing, so the run scan below can continue from it.
        Node next = child.getNextSibling();

        Inclusion inclusion;
        if (preserveInclusions && (inclusion = child.getInclusion()) != null) {
            Node last = child;
            // Runs are grouped by identity of the Inclusion object: with siblings A and B from one
            // inclusion and C from none, last becomes B and next becomes C.
            while (next != null && next.getInclusion() == inclusion) {
                last = next;
                next = next.getNextSibling();
            }
            writeInclusion(inclusion, child, last);
        } else if (parent != null || child.getType() != Node.Type.TEXT) {
            // The text of a document, outside its root element, is not written.
            writeNode(child, parent);
        }
        return next;
    }

    protected void writeDocumentTypeDeclaration(DocumentTypeDeclaration decl)
        throws IOException
    {
        out.write("<!DOCTYPE ");
        // The root element name is written as is, without escaping.
        out.write(decl.rootElementName);
        if (decl.publicId != null) {
            out.write(" PUBLIC \"");
            out.write(decl.publicId);
            out.write("\" ");
            // With a public id, systemId is dereferenced by writeSystemLiteral, so it must not be
            // null here.
            writeSystemLiteral(decl.systemId);
        } else if (decl.systemId != null) {
            out.write(" SYSTEM ");
            writeSystemLiteral(decl.systemId);
        }
        // An empty internal subset is left out entirely, as if absent.
        if (decl.internalSubset != null && decl.internalSubset.length() > 0) {
            out.write(" [");
            out.write(decl.internalSubset);
            out.write(']');
        }
        out.write('>');
    }

    private void writeSystemLiteral(String systemId)
        throws IOException
    {
        // The quote is chosen so the literal does not end early: a system id a"b is written as
        // 'a"b'.
        char quote = (systemId.indexOf('"') >= 0) ? '\'' : '"';
        out.write(quote);
        out.write(systemId);
        out.write(quote);
    }

    protected void checkComment(Comment comment)
        throws IOException
    {
        String text = comment.getText();
        // XML forbids "--" inside a comment, and a trailing "-" would produce "--->"; the
        // IOException aborts the whole write.
        if (text.indexOf("--") >= 0 || text.endsWith("-")) {
            throw new IOException(Msg.msg("invalidComment", text));
        }
    }

    protected void writeComment(Comment comment)
        throws IOException
    {
        // Checking before any output means an invalid comment leaves no partial markup.
        checkComment(comment);
        out.write("<!--");
        out.write(comment.getText());
        out.write("-->");
    }

    protected void checkProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        // A "?>" in the text would end the instruction early.
        if (pi.getText().indexOf("?>") >= 0) {
            throw new IOException(Msg.msg("invalidPI", pi.getTarget()));
        }
    }

    protected void writeProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        checkProcessingInstruction(pi);
        out.write("<?");
        out.write(pi.getTarget());
        String text = pi.getText();
        // The separating space is written only when there is text, so an empty instruction comes
        // out as "<?target?>".
        if (text.length() > 0) {
            out.write(' ');
            out.write(text);
        }
        out.write("?>");
    }

    /**
     * Writes the nodes firstNode to lastNode, which come from inclusion, as a reference to it.
     */
    protected void writeInclusion(Inclusion inclusion, Node firstNode, Node lastNode)
        throws IOException
    {
        // Only "&name;" is written; the nodes from firstNode to lastNode are not written at all.
        if (inclusion instanceof EntityRef) {
            out.write('&');
            out.write(((EntityRef) inclusion).name);
            out.write(';');
        } else if (inclusion instanceof XInclusion) {
            // The returned nodes are written with a null parent, so text among them is never
            // turned into CDATA.
            Node[] nodes = ((XInclusion) inclusion).uninclude(firstNode, lastNode);
            for (Node node : nodes) {
                writeNode(node, null);
            }
        } else {
            // Any other kind of inclusion aborts the write.
            throw new IOException(
                Msg.msg("unsupportedInclusion", inclusion.getClass().getName()));
        }
    }

    private void writeNode(Node node, Element parent)
        throws IOException
    {
        switch (node.getType()) {
        case DOCUMENT_TYPE_DECLARATION:
            writeDocumentTypeDeclaration((DocumentTypeDeclaration) node);
            break;
        case TEXT:
            // The CDATA choice depends on the parent element; at document level parent is null and
            // text is escaped.
            if (parent != null && cdataSections != null && cdataSections.match(parent)) {
                writeCDATA((Text) node);
            } else {
                writeText((Text) node);
            }
            break;
        case COMMENT:
            writeComment((Comment) node);
            break;
        case PROCESSING_INSTRUCTION:
            writeProcessingInstruction((ProcessingInstruction) node);
            break;
        case ELEMENT:
            writeElement((Element) node);
            break;
        // Node types not listed are skipped without output.
        default:
            break;
        }
    }

    protected void writeElement(Element element)
        throws IOException
    {
        // The frame is pushed before toQName so that the element's own kept declarations are in
        // scope when its name is converted.
        pushElement(element);

        String tag = qNameHelper.toQName(element.getName(), false);
        writeStartTag(tag);
        writeAttributes(element);
        // writeFrame runs after the element name and every attribute name have gone through
        // toQName, so it lists the frame as it stands after all those calls.
        writeFrame();

        // Without interoperability an empty element is "<x/>"; with it, an EMPTY content type
        // gives "<x />" and any other gives "<x></x>".
        if (element.getFirstChild() == null) {
            if (!favorInteroperability) {
                out.write("/>");
            } else if (getContentType(element) == ContentType.EMPTY) {
                out.write(" />");
            } else {
                out.write("></");
                out.write(tag);
                out.write('>');
            }
        } else {
            out.write('>');

            // writeChild is used rather than writeNode so that runs from inclusions inside the
            // element are written as references too.
            for (Node child = element.getFirstChild(); child != null;) {
                child = writeChild(child, element);
            }

            writeEndTag(tag);
        }

        popElement();
    }

    private ContentType getContentType(Element element)
    {
        // A type declared by documentType wins; with no document type, or no type for this
        // element, the content type is guessed.
        ElementType type = (documentType == null) ? null :
            documentType.getElementType(element);
        return (type == null) ? ContentTypeUtil.guessContentType(element) :
            type.getElementContentType();
    }

    protected void writeStartTag(String tag)
        throws IOException
    {
        out.write('<');
        out.write(tag);
    }

    protected void writeAttributes(Element element)
        throws IOException
    {
        for (Attribute attribute : element.getAllAttributes()) {
            // Names are compared by identity with the Name constants. The first value wins for the
            // whole write call: if two elements both have id="a", the second is written without
            // that attribute.
            if (filterDuplicateIDs && !preserveInclusions &&
                (attribute.name == Name.ID || attribute.name == Name.XML_ID)) {
                if (savedIDs == null) {
                    savedIDs = new HashSet<String>();
                }
                if (!savedIDs.add(attribute.value)) {
                    continue;
                }
            }

            writeAttribute(qNameHelper.toQName(attribute.name, true), attribute.value);
        }
    }

    /**
     * Writes the namespace declarations needed by the element being written.
     */
    protected void writeFrame()
        throws IOException
    {
        // The list holds alternating name and value entries, so even indexes are names and the
        // following odd ones their values.
        List<String> frame = qNameHelper.listFrame();
        for (int i = 0, n = frame.size(); i < n; i += 2) {
            writeAttribute(frame.get(i), frame.get(i + 1));
        }
    }

    protected void writeAttribute(String name, String value)
        throws IOException
    {
        // The attribute is built in one buffer and passed to the Writer in one call.
        StringBuilder text = new StringBuilder();
        text.append(' ');
        text.append(name);
        text.append("=\"");
        char[] chars = value.toCharArray();
        // Escaping in attribute mode also writes double quotes, tabs and newlines as references.
        textHelper.escapeXML(true, chars, 0, chars.length, text);
        text.append('"');
        out.write(text.toString());
    }

    protected void writeEndTag(String tag)
        throws IOException
    {
        out.write("</");
        out.write(tag);
        out.write('>');
    }

    protected void writeText(Text text)
        throws IOException
    {
        StringBuilder buffer = new StringBuilder();
        // Only the first getTextLength() chars of the array are text, so the array length is not
        // used.
        textHelper.escapeXML(false, text.getTextChars(), 0, text.getTextLength(), buffer);
        out.write(buffer.toString());
    }

    protected void writeCDATA(Text text)
        throws IOException
    {
        String data = text.getText();
        // A CDATA section cannot contain "]]>", so such text falls back to escaped text. The CDATA
        // path does not check characters against the encoder.
        if (data.indexOf("]]>") >= 0) {
            writeText(text);
        } else {
            out.write("<![CDATA[");
            out.write(data);
            out.write("]]>");
        }
    }

    /**
     * Opens the namespace scope of element. Its original declarations come first, if kept.
     */
    protected void pushElement(Element element)
    {
        // Each element gets its own frame, which popElement removes after its end tag.
        qNameHelper.pushFrame();

        if (useOriginalPrefixes) {
            PrefixEntry[] declared = (PrefixEntry[])
                element.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
            if (declared != null) {
                for (PrefixEntry entry : declared) {
                    // An empty prefix is the default namespace; its declaration is kept only when
                    // useDefaultNamespace is on.
                    if (entry.prefix.length() > 0 || useDefaultNamespace) {
                        qNameHelper.declare(entry.prefix, entry.namespace);
                    }
                }
            }
        }
    }

    protected void popElement()
    {
        qNameHelper.popFrame();
    }

    // -----------------------------------------------------------------------

    /**
     * Adds an xml:base attribute to each element included from another file. With root, the root
     * element also gets the URL of the document.
     */
    public static void addXMLBase(Document document, boolean root)
    {
        URL docURL = document.getSourceURL();
        Element rootElement = document.getRootElement();
        // Without a root element nothing is added, not even the root's URL.
        if (rootElement == null) {
            return;
        }

        // An xml:base the root already has is left unchanged.
        if (root && docURL != null && !rootElement.hasAttribute(Name.XML_BASE)) {
            rootElement.putAttribute(Name.XML_BASE, docURL.toExternalForm());
        }

        // Descendants start with the document URL as their base, which may be null.
        addXMLBase(rootElement, docURL);
    }

    private static void addXMLBase(Element element, URL baseURL)
    {
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            // Only element children are visited; other nodes never get xml:base.
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }
            Element childElement = (Element) child;
            URL childURL = baseURL;

            Inclusion inclusion = child.getInclusion();
            // Only an element whose inclusion differs from its parent's gets an attribute, which
            // marks where an included part begins.
            if (inclusion != null && inclusion != element.getInclusion()) {
                URL url = (URL) child.getProperty(Constants.SOURCE_URL_PROPERTY);
                // An element from the same URL as its base needs no attribute.
                if (url != null && !url.equals(baseURL)) {
                    String base = (baseURL == null) ? null :
                        URLUtil.getRawRelativePath(url, baseURL);
                    childElement.putAttribute(Name.XML_BASE,
                        (base != null) ? base : url.toExternalForm());
                    // Descendants then resolve against the included file's URL, not the outer one.
                    childURL = url;
                }
            }

            // The recursion goes as deep as the element nesting.
            addXMLBase(childElement, childURL);
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Escapes text and replaces the characters the encoding cannot hold by references.
     */
    protected static final class TextHelper
    {
        /**
         * Null means every character is taken as encodable.
         */
        CharsetEncoder encoder;
        CharRange[] charsSavedAsEntityRefs;
        /**
         * When false, appendReference always writes numeric references, even for chars with a
         * known entity name.
         */
        boolean saveCharsAsEntityRefs = true;
        CharEntities charEntities;

        TextHelper()
        {
        }

        public void escapeXML(boolean attribute, char[] chars, int offset, int length,
                              StringBuilder buffer)
        {
            // end is exclusive: offset + length.
            for (int i = offset, end = offset + length; i < end; ++i) {
                char c = chars[i];
                switch (c) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '"':
                    // Quotes are escaped only inside attributes, which this writer always
                    // double-quotes; apostrophes are never escaped.
                    buffer.append(attribute ? "&quot;" : "\"");
                    break;
                case '\r':
                    // Carriage returns are always written as references, because XML parsers
                    // normalize literal line ends and would drop them.
                    buffer.append("&#13;");
                    break;
                case '\n':
                case '\t':
                    // In attributes, newlines and tabs become "&#10;" and "&#9;", because
                    // attribute value normalization turns literal ones into spaces.
                    if (attribute) {
                        buffer.append("&#").append((int) c).append(';');
                    } else {
                        buffer.append(c);
                    }
                    break;
                default:
                    // A surrogate pair is tested and written as one code point: for the pair D83D
                    // DE00 an encoder that cannot hold it gives "&#x1F600;". A lone surrogate
                    // falls through to the single-char branch.
                    if (Character.isHighSurrogate(c) && i + 1 < end &&
                        Character.isLowSurrogate(chars[i + 1])) {
                        if (encoder == null || encoder.canEncode(new String(chars, i, 2))) {
                            buffer.append(c).append(chars[i + 1]);
                        } else {
                            buffer.append("&#x").append(Integer.toHexString(
                                Character.toCodePoint(c, chars[i + 1])).toUpperCase()).append(';');
                        }
                        // The low surrogate was written with the high one, so it is skipped.
                        ++i;
                    } else if (CharRange.contains(charsSavedAsEntityRefs, c) ||
                               (encoder != null && c > 0x7F && !encoder.canEncode(c))) {
                        // charsSavedAsEntityRefs applies even with no encoder, but not to
                        // surrogate pairs; the encoder is asked only above 0x7F, so ASCII is never
                        // replaced by its check.
                        appendReference(c, buffer);
                    } else {
                        buffer.append(c);
                    }
                    break;
                }
            }
        }

        private void appendReference(char c, StringBuilder buffer)
        {
            String name = null;
            // A named entity is used only when the option is on and the document's entities have a
            // name for c.
            if (saveCharsAsEntityRefs && charEntities != null) {
                name = charEntities.getEntityName(c);
            }

            if (name != null) {
                buffer.append('&').append(name).append(';');
            } else {
                // Otherwise a numeric reference in upper-case hex is written, e.g. char 0xAE gives
                // "&#xAE;".
                buffer.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
            }
        }
    }
}
