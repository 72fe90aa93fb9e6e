/*
 * SAX handler that builds a Document. A stack of open trees starts with the document; startElement
 * appends a new Element to the top of the stack and pushes it, and endElement pops it. Character
 * data from characters and ignorableWhitespace is buffered and flushed as one Text node before the
 * next element start, element end or processing instruction, so adjacent chunks become a single
 * node. Elements also record their source URL and line and column from the locator. Comments and
 * other lexical events fall to DefaultHandler2's empty defaults and are dropped.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

final class SAXToDOM extends DefaultHandler2 {
    public final Document doc;
    
    private Stack<Tree> treeStack;
    private StringBuilder buffer;
    private Locator locator;

    public
    SAXToDOM(Document doc)
    {
	this.doc = doc;
	
	treeStack = new Stack<Tree>();
	// The document sits at the bottom of the stack, so top-level elements and processing
	// instructions are appended to it.
	treeStack.push(doc);
    }

    // --------------------------------------------------------------------
    // Overrides ContentHandler
    // --------------------------------------------------------------------

    public void
    setDocumentLocator(Locator locator)
    {
	this.locator = locator;
    }

    public void
    startElement(String namespaceURI, String localName, 
		 String qName, 
		 Attributes attrs)
	throws SAXException
    {
	flushBuffer();
	
	Element element = new Element(name(namespaceURI, localName));

	for (int i=0, n=attrs.getLength(); i<n; ++i) {
	    String qn = attrs.getQName(i);
	    // Namespace declarations, meaning any attribute whose qName starts with "xmlns", are not
	    // kept as attributes.
	    if (! qn.startsWith("xmlns")) {
		element.putAttribute(
		    name(attrs.getURI(i), attrs.getLocalName(i)),
		    attrs.getValue(i)
		);
	    }
	}
	
	addLocation(element);
	
	treeStack.peek().appendChild(element);
	treeStack.push(element);
    }
    
    private static final Name
    name(String namespaceURI, String localName)
    {
	Namespace space = null;
	// A null or empty namespace URI maps to Namespace.NONE.
	if (namespaceURI == null || namespaceURI.length() == 0) {
	    space = Namespace.NONE;
	} else {
	    space = Namespace.get(namespaceURI);                        
	}
	return Name.get(space, localName);
    }
    
    private void
    addLocation(Element element)
    {
	if (locator == null) {
	    return;
	}
	    
	String systemId = locator.getSystemId();
	if (systemId == null) {
	    return;
	}
	    
	URL baseURL = null;
	try {
	    baseURL = URLUtil.newURL(systemId);
	} catch (MalformedURLException ignored) {
	}
	if (baseURL == null) {
	    return;
	}

	boolean diff = false;

	// The nearest open tree carrying a source URL is found, and diff is true when that URL equals
	// the current system id. The element stores its own URL only when there is no such ancestor or
	// the URL differs, for example inside an external entity.
	for (int i=treeStack.size() - 1; i>=0; --i) {
	    Tree tree = treeStack.get(i);
	    URL sourceURL = (URL) tree.getProperty(Constants.SOURCE_URL_PROPERTY);
	    if (sourceURL != null) {
		diff = sourceURL.equals(baseURL);
		break;
	    }
	}
	    
	if (! diff) {
	    element.putProperty(Constants.SOURCE_URL_PROPERTY, baseURL);
	}

	// Line and column are stored whenever a locator and a parsable system id are available.
	element.putProperty(
	    Constants.LINE_COLUMN_PROPERTY,
	    new int[] { 
		locator.getLineNumber(), 
		locator.getColumnNumber()
	    }
	);
    }

    public void
    endElement(String namespaceURI, String localName, 
	       String qName)
    {
	flushBuffer();
	treeStack.pop();
    }

    private void
    flushBuffer()
    {
	if (buffer != null) {
	    // Pending text goes to the tree currently on top of the stack, before that tree is popped
	    // or gets a new child.
	    treeStack.peek().appendChild(new Text(buffer.toString()));
	    buffer = null;
	}
    }

    public void
    characters(char[] ch, int start, int length)
    {
	if (buffer == null) {
	    buffer = new StringBuilder();
	}
	buffer.append(ch, start, length);
    }

    public void
    ignorableWhitespace(char[] ch, int start, int length)
    {
	if (buffer == null) {
	    buffer = new StringBuilder();
	}
	buffer.append(ch, start, length);
    }
    
    public void
    processingInstruction(String target, String data)
	throws SAXException
    {
	flushBuffer();

	treeStack.peek().appendChild(
	    new ProcessingInstruction(target, data)
	);
    }
}
