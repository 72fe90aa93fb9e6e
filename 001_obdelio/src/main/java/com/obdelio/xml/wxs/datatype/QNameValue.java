package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * A value of xs:QName or of xs:NOTATION: a resolved name.
 */
@SuppressWarnings("serial")
public class QNameValue extends Value {
	private final Name name;

	public QNameValue(Name name) {
		this.name = name;
	}

	public String toString() {
		return name.toString();
	}

	/**
	 * The name with a prefix bound in namespaceToPrefixes.
	 */
	public String toString(NamespaceToPrefixes namespaceToPrefixes) {
		return name.format(false, namespaceToPrefixes);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public boolean equals(Object o) {
		return (o instanceof QNameValue && name == ((QNameValue) o).name);
	}
}
