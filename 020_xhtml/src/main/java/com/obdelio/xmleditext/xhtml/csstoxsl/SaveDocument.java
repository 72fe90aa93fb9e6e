/*
 * Serializes a document tree as XML text, writing a UTF-8 declaration and then the root element. A
 * QNameHelper set up with preferred prefixes (XHTML as the default namespace, plus svg, xlink and
 * mml) turns element and attribute names into qualified names. saveElement recurses through child
 * elements, pushing a helper frame before each element and popping it after. The name/value pairs
 * the helper lists for that frame are written as attributes on the element's start tag. Text and
 * attribute values share one escaping routine, and comments and other node types are dropped.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.QNameHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

final class SaveDocument {
	private SaveDocument() {}

	/**
	 * The writer is closed in finally even when saving fails; flush runs only on success, before
	 * close.
	 */
	public static void save(Document document, File file) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(file), "UTF-8"));

		try {
			save(document, writer);
			writer.flush();
		} finally {
			writer.close();
		}
	}

	private static void save(Document document, Writer writer)
		throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		QNameHelper qnameHelper = new QNameHelper();
		qnameHelper.setPrefixPreferences(new PrefixEntry[] { 
				new PrefixEntry("", Namespace.XHTML),
				new PrefixEntry("svg", Namespace.SVG),
				new PrefixEntry("xlink", Namespace.XLINK),
				new PrefixEntry("mml", Namespace.MATHML)
			});
		qnameHelper.setPredeclarePrefixPreferences(false);

		saveElement(document.getRootElement(), qnameHelper, writer);
	}

	private static void saveElement(Element element, QNameHelper qnameHelper,
		Writer writer) throws IOException {
		qnameHelper.pushFrame();

		writer.write('<');
		// The element name is resolved once, before the attributes, and reused as-is for the end
		// tag, so both tags carry the same prefix.
		String name = qnameHelper.toQName(element.getName(), false);
		writer.write(name);

		Attribute[] attributes = element.getAllAttributes();
		int numAttributes = attributes.length;

		if (numAttributes > 0) {
			// Allows for reproducible results.
			if (numAttributes > 1)
				Arrays.sort(attributes, Attribute.COMPARE_BY_NAME);

			for (int i = 0; i < numAttributes; ++i) {
				Attribute attribute = attributes[i];
				String aname = qnameHelper.toQName(attribute.name, true);
				saveAttribute(aname, attribute.value, writer);
			}
		}

		// Writes the helper's entries for this element's frame as extra attributes, after the
		// sorted real attributes.
		saveFrame(qnameHelper, writer);

		// Only text, processing-instruction and element children count, so an element holding only
		// comments or other nodes is written self-closed, e.g. <p/>.
		boolean empty = true;
		for (Node child = element.getFirstChild(); child != null; 
			child = child.getNextSibling()) {
			Node.Type type = child.getType();

			if (type == Node.Type.TEXT || 
				type == Node.Type.PROCESSING_INSTRUCTION ||
				type == Node.Type.ELEMENT) {
				empty = false;
				break;
			}
		}

		if (empty) {
			writer.write("/>");
		} else {
			writer.write('>');

			for (Node child = element.getFirstChild(); child != null; 
				child = child.getNextSibling()) {
				switch (child.getType()) {
				case TEXT:
					saveText(((Text) child).getText(), writer);
					break;
				case PROCESSING_INSTRUCTION:
					savePI((ProcessingInstruction) child, writer);
					break;
				case ELEMENT:
					saveElement((Element) child, qnameHelper, writer);
					break;
				default:
					break;
				}
			}

			writer.write("</");
			writer.write(name);
			writer.write('>');
		}

		qnameHelper.popFrame();
	}

	private static void saveAttribute(String name, String value, Writer writer) 
		throws IOException {
		writer.write(' ');
		writer.write(name);
		writer.write("=\"");
		saveText(value, writer);
		writer.write('"');
	}

	private static void saveFrame(QNameHelper qnameHelper, Writer writer)
		throws IOException {
		List frame = qnameHelper.listFrame();

		// The list is read as alternating name and value strings, two entries per step.
		for (int i = 0, n = frame.size(); i < n; i += 2) {
			String name = (String) frame.get(i);
			String value = (String) frame.get(i + 1);

			saveAttribute(name, value, writer);
		}
	}

	private static void savePI(ProcessingInstruction pi, Writer writer)
		throws IOException {
		// Target and text are written as they are, without escaping, separated by one space.
		writer.write("<?");
		writer.write(pi.getTarget());
		writer.write(' ');
		writer.write(pi.getText());
		writer.write("?>");
	}

	private static void saveText(String text, Writer writer)
		throws IOException {
		// Escapes <, >, & and the double quote, which makes the output usable inside the
		// double-quoted values that saveAttribute writes; e.g. a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;. Every other character, including the apostrophe, is written unchanged.
		for (int i = 0, n = text.length(); i < n; ++i) {
			char c = text.charAt(i);

			switch (c) {
			case '<':
				writer.write("&lt;");
				break;
			case '>':
				writer.write("&gt;");
				break;
			case '&':
				writer.write("&amp;");
				break;
			case '"':
				writer.write("&quot;");
				break;
			default:
				writer.write(c);
				break;
			}
		}
	}
}
