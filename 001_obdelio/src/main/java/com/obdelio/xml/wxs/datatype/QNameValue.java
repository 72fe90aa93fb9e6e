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
	 * The name with a prefix bound in caches.
	 */
	public String toString(NamespaceToPrefixes caches) {
		return name.format(false, caches);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public boolean equals(Object o) {
		return (o instanceof QNameValue && name == ((QNameValue) o).name);
	}
}
