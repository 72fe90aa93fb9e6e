/*
 * Turns HTML text into a Document tree: TagSoup parses the input into balanced SAX events, and
 * this handler builds elements and text nodes from them. A stack of open nodes, with the Document
 * at the bottom, decides the parent of each new node. Character data is collected in a buffer and
 * flushed as one Text node at the next element boundary. The option fields, set before parsing,
 * decide which foreign elements and attributes, whitespace-only text and soft hyphens survive.
 * After parsing, the tree gets source URL and prefix properties and is forced into an html, head,
 * body shape.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xed.NodeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 Converts HTML to a {@link Document}, using TagSoup to balance tags.
 
 @see MSWordHTMLParser
 */
class HTMLParser
    extends DefaultHandler2
    implements Constants
{
    /**
     * Defaults keep soft hyphens and all whitespace-only text, and drop non-XHTML elements and
     * namespaced attributes; subclasses reassign the protected fields instead.
     */
    public HTMLParser()
    {
        filterHyphens = false;

        discardForeignAttributes = true;
        discardForeignElements = true;
        whitespaceContainers = null;

        nodeStack = new Stack<Tree>();
    }
    
    public void setFilterHyphens(boolean flag)
    {
        filterHyphens = flag;
    }
    
    public boolean getFilterHyphens()
    {
        return filterHyphens;
    }
    
    public void setDiscardForeignAttributes(boolean flag)
    {
        discardForeignAttributes = flag;
    }
    
    public boolean getDiscardForeignAttributes()
    {
        return discardForeignAttributes;
    }

    public void setDiscardForeignElements(boolean flag)
    {
        discardForeignElements = flag;
    }
    
    public boolean getDiscardForeignElements()
    {
        return discardForeignElements;
    }
    
    /**
     * The array is stored as given, not copied; null turns whitespace-only filtering off.
     */
    public void setWhitespaceContainers(String[] names)
    {
        whitespaceContainers = names;
    }

    public String[] getWhitespaceContainers()
    {
        return whitespaceContainers;
    }
    
    /**
     * A null systemId leaves the source without a system ID, so doParse attaches no source URL
     * property.
     */
    public Document parse(String html, String systemId)
        throws IOException, SAXException
    {
        InputSource source = new InputSource(new StringReader(html));

        if (systemId != null) {
            source.setSystemId(systemId);
        }
        
        return doParse(source);
    }
    
    /**
     * Tries START_TAGS in their listed order and cuts at the first one present, so a "<!DOCTYPE"
     * anywhere wins over an earlier "<html". The cut-off header is read only when baseURL is
     * non-null; input that already starts with the tag, or contains none of them, comes back
     * unchanged.
     */
    public static String trimCF_HTML(String html, URL[] baseURL)
    {
        for (String startTag : START_TAGS) {
            int pos = html.indexOf(startTag);

            if (pos >= 0) {
                if (pos > 0) {
                    String header = html.substring(0, pos);

                    if (baseURL != null) {
                        parseCF_HTMLHeader(header, baseURL);
                    }

                    html = html.substring(pos);
                }

                break;
            }
        }

        return html;
    }
    
    /**
     * indexOf is case-sensitive, so both cases are listed; mixed case such as "<Html" is not
     * matched.
     */
    private static final String[] START_TAGS = {
        "<!DOCTYPE", "<!doctype", 
        "<HTML", "<html" 
    };
    
    /**
     * Lines split on '\n' are trimmed, which also drops a trailing '\r'; for a repeated key the
     * last line wins. baseURL[0] is set only when both values are non-empty, with backslashes
     * turned into slashes, so "C:\docs\a.htm" is tried as "C:/docs/a.htm". A malformed URL leaves
     * baseURL[0] untouched.
     */
    private static void parseCF_HTMLHeader(String header, URL[] baseURL)
    {
        String version = null;
        String sourceURL = null;
       
        String[] lines = StringUtil.split(header, '\n');
        
        for (String line : lines) {
            line = line.trim();

            if (line.startsWith("Version:")) {
                version = line.substring(8).trim();
            } else if (line.startsWith("SourceURL:")) {
                sourceURL = line.substring(10).trim();
            }
        }

        if (version != null && version.length() > 0 &&
            sourceURL != null && sourceURL.length() > 0) {
            if (sourceURL.indexOf('\\') >= 0) {
                sourceURL = sourceURL.replace('\\', '/');
            }

            try {
                baseURL[0] = URLUtil.createURL(sourceURL);
            } catch (MalformedURLException ignored) {}
        }
    }

    /**
     * The byte stream is preferred and decoded through the AutoDetectorImpl reader; a source with
     * neither stream throws IOException.
     */
    public static String loadSource(InputSource source)
        throws IOException
    {
        String text = null;
        
        InputStream input = source.getByteStream();
        
        if (input != null) {
            text = loadString(input);
        } else {
            Reader reader = source.getCharacterStream();
            
            if (reader != null) {
                text = loadString(reader);
            }
        }
        
        if (text == null) {
            throw new IOException(Msg.msg("unusableInputSource"));
        }

        return text;
    }

    private static String loadString(InputStream input)
        throws IOException
    {
        AutoDetectorImpl autoDetector = new AutoDetectorImpl();

        Reader reader = autoDetector.autoDetectingReader(input);
        assert reader != null;
        
        return loadString(reader);
    }

    private static String loadString(Reader reader)
        throws IOException
    {
        StringBuilder buffer = new StringBuilder();
        // Avoid appending too often.
        char[] cbuf = new char[65536];
        int count;
        
        while ((count = reader.read(cbuf, 0, cbuf.length)) != -1) {
            if (count > 0) {
                buffer.append(cbuf, 0, count);
            }
        }

        return buffer.toString();
    }

    public Document parse(InputSource source)
        throws IOException, SAXException
    {
        return doParse(source);
    }

    /**
     * This handler keeps state across callbacks, so parses must not overlap. The Document is
     * pushed first so top-level elements attach to it; the finally block empties the stack and
     * drops pending text even when parsing throws, readying the object for another parse.
     */
    protected Document doParse(InputSource source) 
        throws IOException, SAXException
    {
        XMLReader parser = createParser(source);
        parser.setContentHandler(this);

        // document is the root node in our tree.
        Document document = new Document();
        nodeStack.push(document);

        try {
            parser.parse(source);
        } finally {
            nodeStack.clear();
            buffer = null;
        }

        URL documentURL = null;
        String systemId = source.getSystemId();

        // A system ID that is not a valid URL is ignored and no source URL property is set.
        if (systemId != null) {
            try {
                documentURL = URLUtil.createURL(systemId);
            } catch (MalformedURLException ignored) {}
        }
        
        if (documentURL != null) {
            document.putProperty(
                com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY, 
                documentURL);
        }
    
        PrefixPreferences prefixPrefs = new PrefixPreferences(
            new PrefixEntry[]{
                new PrefixEntry("", Namespace.XHTML),
                new PrefixEntry("s", STYLE_NAMESPACE),
                new PrefixEntry("g", GROUP_NAMESPACE)
            }, true
        );
        
        document.putProperty(
            com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY, 
            prefixPrefs);

        fixDocument(document);
        
        return document;
    }

    /**
     * Forces an html, head, body layout. A missing or non-html root is wrapped in a new html
     * element; a head with an empty title is inserted unless head is the first child element; if
     * the element after head is not body, a new body takes its place and only that one element
     * moves into it. Example: a root <p> becomes html holding head with title, and body holding p.
     */
    protected static void fixDocument(Document document)
    {
        Element root = document.getRootElement();

        if (root == null || root.getName() != HTML_ELEM) {
            Element html = new Element(HTML_ELEM);
            
            if (root == null) {
                document.appendChild(html);
            } else {
                document.replaceChild(root, html);
                html.appendChild(root);
            }
            
            root = html;
        }

        Element firstChild = root.getFirstChildElement();
        Element head = firstChild;

        if (head == null || head.getName() != HEAD_ELEM) {
            head = new Element(HEAD_ELEM);
            root.insertChild(firstChild, head);
            
            // A new head gets an empty title.
            Element title = new Element(TITLE_ELEM);
            title.appendChild(new Text(""));
            head.appendChild(title);
        }
        
        Element next = head.getNextElement();
        
        if (next == null || next.getName() != BODY_ELEM) {
            Element body = new Element(BODY_ELEM);
            root.insertChild(next, body);
            
            if (next == null) {
                body.appendChild(new Text(""));
            } else {
                // Move the element following head into the new body.
                root.removeChild(next);
                body.appendChild(next);
            }
        }
    }
    
    /**
     * The auto-detector is set only for byte input, since a character stream is already decoded. A
     * failure to set either option is printed and the parser is still returned.
     */
    protected XMLReader createParser(InputSource source)
    {
        XMLReader xmlReader = new Parser();

        try {
            // Disable the generation of default attributes.
            xmlReader.setFeature(
                "http://www.ccil.org/~cowan/tagsoup/features/default-attributes",
                false);
        } catch (SAXException e) {
            e.printStackTrace();
        }

        if (source.getCharacterStream() == null) {
            try {
                xmlReader.setProperty(
                    "http://www.ccil.org/~cowan/tagsoup/properties/auto-detector",
                    new AutoDetectorImpl(null, null));
            } catch (SAXException e) {
                e.printStackTrace();
            }            
        }

        return xmlReader;
    }
    
    /**
     * Pending text is flushed first so it lands in the parent ahead of this element. The element
     * is appended to the top of the stack, then pushed so its children attach to it until
     * endElement pops it.
     */
    @Override
    public void startElement(String namespaceURI, 
                             String localName, String qName,
                             Attributes attribs)
    {
        flushBuffer();

        Name name = getName(namespaceURI, localName);
        // True when the element is in the XHTML namespace; only then are namespaced attributes
        // filtered below.
        boolean isUnfoundNS = (name.namespace == Namespace.XHTML);

        Element elem = new Element(name);
        
        int count = attribs.getLength();
        
        for (int i = 0; i < count; ++i) {
            String attrName = attribs.getQName(i);
            String attrNamespaceURI = attribs.getURI(i);

            if (attrName.startsWith("xmlns")) {
                // Skip. 
                continue;
            }
            
            // Example: on an XHTML element, an attribute with a namespace URI and qName
            // "o:gfxdata" is dropped, while "xml:lang" is kept.
            if (discardForeignAttributes && isUnfoundNS) {
                // This attribute belongs to some namespace which we don't 
                // support. We can either skip it or put it in the none-ns.
                
                if (attrNamespaceURI.length() > 0 && 
                    !attrName.startsWith("xml:")) {
                    // Skip. 
                    // Don't skip xml:lang, xml:space, xml:base.
                    continue;
                }
            }

            Name attrFQName = getName(attrNamespaceURI, 
                attribs.getLocalName(i));
            String value = attribs.getValue(i);
            
            elem.putAttribute(attrFQName, value);
        }

        nodeStack.peek().appendChild(elem);
        nodeStack.push(elem);
    }
    
    private static Name getName(String namespaceURI, String localName)
    {
        Namespace ns = Namespace.get(namespaceURI);
        return Name.get(ns, localName);
    }
    
    /**
     * Text is flushed before the pop so it stays inside this element. A foreign element is deleted
     * only once complete, with all its children already built under it.
     */
    @Override
    public void endElement(String namespaceURI, 
                           String localName, String qName)
    {
        flushBuffer();

        Element elem = (Element) nodeStack.peek();
    
        nodeStack.pop();

        if (discardForeignElements && 
            elem.getName().namespace != Namespace.XHTML)
        {
            NodeUtil.delete(elem);
        }
    }

    /**
     * When whitespaceContainers is set, a whitespace-only buffer is kept only if an open element
     * has a listed local name; the scan stops above index 0, where the Document sits. Example with
     * "p" and "style": spaces inside an open p's span are kept, spaces between two td elements are
     * dropped.
     */
    private void flushBuffer()
    {
        if (buffer != null) {
            boolean process = true;
            
            if (whitespaceContainers != null && 
                XMLText.isXMLSpace(buffer)) {
                // Contains only whitespace.
                
                process = false;
                
                for (int i = nodeStack.size() - 1; i >= 1; --i) {
                    Element elem = (Element) nodeStack.get(i);

                    if (StringList.contains(whitespaceContainers, 
                            elem.getLocalName())) {
                        process = true;
                        break;
                    }
                }
            }

            if (process) {
                Tree node = nodeStack.peek(); // top-level node

                if (filterHyphens) {
                    filterHyphens(buffer);
                }

                Text text = new Text(buffer.toString());
                node.appendChild(text);
            }

            buffer = null;
        }
    }
    
    // Removes soft hyphens found between two letters or digits.
    private static final void filterHyphens(StringBuilder buffer)
    {
        char pred = 0;

        for (int i = buffer.length() - 1; i >= 0; --i) {
            char ch = buffer.charAt(i);

            if (ch == '\u00AD' && Character.isLetterOrDigit(pred) && 
                i - 1 >= 0 && Character.isLetterOrDigit(buffer.charAt(i - 1))) {
                buffer.deleteCharAt(i);
            }

            pred = ch;
        }
    }

    /**
     * SAX may split one run of text over several calls, so chunks are appended and become a single
     * node at the next flush.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (buffer == null) {
            buffer = new StringBuilder();
        }

        buffer.append(ch, start, length);
    }
    
    /**
     * Shares the buffer, so it faces the same whitespace-container check.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
    {
        if (buffer == null) {
            buffer = new StringBuilder();
        }

        buffer.append(ch, start, length);
    }
    
    protected boolean filterHyphens;

    protected boolean discardForeignAttributes;
    protected boolean discardForeignElements;
    
    // List of elements inside which whitespace-only text nodes are kept.
    // Can be null.
    protected String[] whitespaceContainers;

    /**
     * Open nodes during a parse, with the Document at index 0; emptied when each parse ends.
     */
    private Stack<Tree> nodeStack;
    /**
     * Text collected since the last element boundary, or null when none is pending.
     */
    private StringBuilder buffer; 
}
