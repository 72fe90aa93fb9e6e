/*
 * Parses an input stream into the editor's own document model with LoadDoc, adds xml:base
 * information, then copies the tree into a new W3C DOM document. The copy recurses top-down
 * through elements, carrying attributes, text, comments and processing instructions, and drops
 * every other child type. Each element with a known source URL and line/column property gets
 * NODE_LOCATION user data. When element pointers are enabled, that data also holds a path of
 * 1-based element indexes such as "/1/3/2". Each pointer is derived from the parent's stored
 * pointer, so a parent must be labelled before its children are visited.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.domutil.DOMUtil;
import com.obdelio.domutil.Loader;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.NodeLocation;
import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xmledit.cmd.include.LoadDoc;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.base.AppLoadDocument;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
* AppXLoader loads a com.obdelio.xml.doc.Document and builds a matching
* org.w3c.dom.Document.
*/
final class AppXLoader implements Loader
{
	private final CommandEnv commandEnv;
	private EntityResolver entityResolver;

	public AppXLoader(CommandEnv commandEnv) {
		this.commandEnv = commandEnv;
	}

	public void setConsole(Console console) {
		// Ignored.
	}

	/**
	 * The console always comes from the command environment; a console passed to setConsole is not
	 * stored.
	 */
	public Console getConsole()
	{
		return commandEnv.getConsole();
	}

	public void setEntityResolver(EntityResolver entityResolver) {
		this.entityResolver = entityResolver;
	}

	public EntityResolver getEntityResolver()
	{
		return entityResolver;
	}

	public Document load(InputStream input, URL sourceURL)
		throws IOException
	{
		// The stream is buffered with a 65535-byte buffer before parsing.
		input = new BufferedInputStream(input, 65535);

		InputSource inputSource = new InputSource(input);
		if (sourceURL != null) {
			// A system id lets the parser resolve relative references against the source location.
			inputSource.setSystemId(sourceURL.toExternalForm());
		}

		int loadFlags = 3;

		AppLoadDocument.setDetectionContext(commandEnv);
		com.obdelio.xml.doc.Document doc =
			LoadDoc.load(inputSource, null, loadFlags,
				commandEnv.getConsole(), null);

		// A null load result is turned into an IOException naming the source.
		if (doc == null) {
			throw new IOException(
				Msg.msg(
					"AXL.cannotLoadDoc",
					URLUtil.toLabel(sourceURL)
				));
		}

		DocumentWriter.addXMLBase(doc, true);

		return toW3CDOMDocument(doc, LoaderImpl.isAddingElementPointer());
	}

	private static final Document toW3CDOMDocument(
		com.obdelio.xml.doc.Document doc,
		boolean addElementPointer)
	{
		DOMImplementation domImpl = DOMUtil.getDOMImplementation();

		DocumentTypeDeclaration dtd = doc.getDocumentTypeDeclaration();
		Element docElem = doc.getRootElement();

		DocumentType domDTD = null;
		// Only the root name and the public and system ids are carried over to the DOM doctype.
		if (dtd != null) {
			domDTD = domImpl.createDocumentType(
				dtd.rootElementName,
				dtd.publicId,
				dtd.systemId);
		}

		// createDocument already creates the document element from the root's namespace and
		// qualified name, so toW3CDOM fills that element in rather than creating it.
		Document domDoc = domImpl.createDocument(
			nsURI(docElem), qName(docElem), domDTD);

		toW3CDOM(domDoc, docElem, domDoc.getDocumentElement(), addElementPointer);

		URL baseURI = doc.getSourceURL();
		if (baseURI != null) {
			domDoc.setDocumentURI(baseURI.toExternalForm());
		}

		return domDoc;
	}

	private static final void toW3CDOM(
		Document domDoc,
		Element docElem,
		org.w3c.dom.Element domElem,
		boolean addElementPointer)
	{
		// ------------------------------------------------------------
		// Transfer information to NODE_LOCATION UserData
		// ------------------------------------------------------------

		URL baseURI = docElem.getSourceURL();
		int[] lineColumn = (int[]) docElem.getProperty(
			com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY
		);

		// Elements lacking either value get no NODE_LOCATION. As a result, their child elements
		// get null pointers, because elementPointer finds no parent pointer.
		if (baseURI != null && lineColumn != null) {
			String elementPointer = null;
			if (addElementPointer) {
				elementPointer = elementPointer(docElem, domElem);
			}

			domElem.setUserData(
				"NODE_LOCATION",
				new NodeLocation(
					baseURI.toExternalForm(),
					lineColumn[0],
					lineColumn[1],
					elementPointer),
				DOMUtil.COPY_USER_DATA);
		}

		// ------------------------------------------------------------
		// Attributes
		// ------------------------------------------------------------

		for (Iterator it=docElem.getAttributes(); it.hasNext(); ) {
			Attribute attr = (Attribute) it.next();

			// Attributes use format(true, ...) while elements use format(false, ...) to build the
			// qualified name.
			domElem.setAttributeNS(
				nsURI(attr.name, docElem),
				qName(attr.name, docElem),
				attr.value);
		}

		// ------------------------------------------------------------
		// Content
		// ------------------------------------------------------------

		for (Node child=docElem.getFirstChild(); child!=null;
			child=child.getNextSibling()) {

			switch (child.getType()) {
			case TEXT:
				domElem.appendChild(
					domDoc.createTextNode(((Text) child).getText()));
				break;

			case COMMENT:
				domElem.appendChild(
					domDoc.createComment(((Comment) child).getText()));
				break;

			case PROCESSING_INSTRUCTION:
				ProcessingInstruction pi = (ProcessingInstruction) child;
				domElem.appendChild(
					domDoc.createProcessingInstruction(
						pi.getTarget(),
						pi.getText()));
				break;

			case ELEMENT:
				Element elem = (Element) child;
				org.w3c.dom.Element domChild = domDoc.createElementNS(
					nsURI(elem), qName(elem));
				// The child is appended before recursing so that, inside the recursive call,
				// DOMUtil.getParentElement finds this parent and its NODE_LOCATION.
				domElem.appendChild(domChild);

				// Recurse.
				toW3CDOM(domDoc, elem, domChild, addElementPointer);
				break;

			default:
				// Ignored.
				break;
			}
		}
	}

	private static String elementPointer(
		Element docElem,
		org.w3c.dom.Element domElem)
	{
		Element parent = docElem.getParentElement();
		if (parent == null) {
			// For the root, the pointer is "/1".
			return "/1"; // Stands for the document element.
		}

		String parentPointer = null;
		org.w3c.dom.Element domParent = DOMUtil.getParentElement(domElem);
		if (domParent != null) {
			NodeLocation loc =
				(NodeLocation) domParent.getUserData("NODE_LOCATION");

			if (loc != null) {
				parentPointer = loc.elementPointer;
			}
		}

		if (parentPointer == null) {
			return null;
		}

		// Only element siblings before docElem are counted, starting at 1. For example, with
		// parent pointer "/1" and children text, A, comment, docElem, the count is 2 and the
		// result is "/1/2".
		int nodeIndex = 1;
		for (Node child=parent.getFirstChild();  child!=null;
			child=child.getNextSibling()) {

			if (child.getType() == Node.Type.ELEMENT) {
				if (child == docElem) {
					break;
				}

				++nodeIndex;
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(parentPointer);
		sb.append('/');
		sb.append(Integer.toString(nodeIndex));

		return sb.toString();
	}

	private static final String nsURI(Element elem)
	{
		final Namespace ns = elem.getNamespace();
		// Namespace.NONE maps to null, which the DOM methods take as no namespace.
		return (ns == Namespace.NONE) ? null : ns.uri;
	}

	private static final String qName(Element elem)
	{
		return elem.getName().format(false, elem);
	}

	private static final String nsURI(Name name, Element elem)
	{
		final Namespace ns = name.namespace;
		// Attribute names take their namespace from the Name itself, not from the element; elem is
		// not used here.
		return (ns == Namespace.NONE) ? null : ns.uri;
	}

	private static final String qName(Name name, Element elem)
	{
		return name.format(true, elem);
	}
}
