/*
 * Holds one schema problem as a message and an optional constraint name tied to the element at
 * fault, and exposes it through LoadError. Line and column come from the element's
 * LINE_COLUMN_PROPERTY, an int array holding the line and then the column, and are -1 when the
 * element has none.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadError;

import java.net.URL;

public final class SchemaError implements LoadError {
	public final Element element;
	public final String constraint;
	public final String message;

	public SchemaError(Element element, String constraint, String message) {
		this.element = element;
		this.constraint = constraint;
		this.message = message;
	}

	public URL getLocation() {
		return element.getSourceURL();
	}

	public int getLineNumber() {
		int[] lineColumn = (int[]) element.getProperty(
			Constants.LINE_COLUMN_PROPERTY);

		return lineColumn == null ? -1 : lineColumn[0];
	}

	public int getColumnNumber() {
		int[] lineColumn = (int[]) element.getProperty(
			Constants.LINE_COLUMN_PROPERTY);

		return lineColumn == null ? -1 : lineColumn[1];
	}

	//--

	public Type getErrorType() {
		return Type.DOCUMENT_TYPE;
	}

	public URL getErrorLocation() {
		return getLocation();
	}

	public int getErrorLineNumber() {
		return getLineNumber();
	}

	public int getErrorColumnNumber() {
		return getColumnNumber();
	}

	public Node getNodeInError() {
		return element;
	}

	/**
	 * With a constraint the text becomes "message [constraint]", e.g. "bad value
	 * [a-props-correct.1]"; without one it is the message alone.
	 */
	public String getErrorMessage() {
		if (constraint == null)
			return message;

		StringBuilder sb = new StringBuilder();
		sb.append(message);
		sb.append(" [");
		sb.append(constraint);
		sb.append(']');

		return sb.toString();
	}
}
