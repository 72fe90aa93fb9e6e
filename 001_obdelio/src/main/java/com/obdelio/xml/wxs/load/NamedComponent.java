package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Name;

/**
 * The kind and name of a global schema component, as a key.
 */
final class NamedComponent {
	public enum Type {
		TYPE,
		ELEMENT,
		ATTRIBUTE,
		GROUP,
		ATTRIBUTE_GROUP,
		NOTATION
	}

	public final Type type;
	public final Name name;

	public NamedComponent(Type type, Name name) {
		this.type = type;
		this.name = name;
	}

	public int hashCode() {
		return type.hashCode() ^ System.identityHashCode(name);
	}

	public boolean equals(Object other) {
		return (other instanceof NamedComponent) &&
			((NamedComponent) other).type == type && ((NamedComponent) other).name == name;
	}
}
