package com.obdelio.xml.name;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A qualified name: a namespace and a local part. Names are interned: there is a single instance
 * for a given namespace and local part, so they are compared with <code>==</code>.
 * <p>The text form of a name ({@link #toString}, {@link #fromString}) is the local part alone
 * for a name in no namespace, <code>xml:localPart</code> for a name in the XML namespace, and
 * <code>{uri}localPart</code> otherwise.
 */
public final class Name implements Serializable, Comparable<Name> {
    private static final long serialVersionUID = 1L;

    public static final Name[] EMPTY_LIST = new Name[0];

    /** The local part that matches any local part in a name pattern. */
    public static final String ANY_LOCAL_PART = "*";
    /** The name pattern that matches any name. */
    public static final Name ANY_NAME = get(Namespace.ANY_NAMESPACE, ANY_LOCAL_PART);
    /** A name that no element or attribute has. */
    public static final Name NOT_A_NAME = get(Namespace.NONE, "#not-a-name");

    public static final Name ID = get("id");
    public static final Name CLASS = get("class");
    public static final Name LANG = get("lang");

    public static final Name XML_ID = get(Namespace.XML, "id");
    public static final Name XML_LANG = get(Namespace.XML, "lang");
    public static final Name XML_SPACE = get(Namespace.XML, "space");
    public static final Name XML_BASE = get(Namespace.XML, "base");

    public static final Name XSI_TYPE = get(Namespace.XSI, "type");
    public static final Name XI_INCLUDE =
        get(Namespace.get("http://www.w3.org/2001/XInclude"), "include");
    public static final Name HTML = get(Namespace.XHTML, "html");

    public final Namespace namespace;
    public final String localPart;

    private Name(Namespace namespace, String localPart) {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    /**
     * Returns the unique name having this local part and no namespace.
     */
    public static Name get(String localPart) {
        return get(Namespace.NONE, localPart);
    }

    /**
     * Returns the unique name having this namespace and local part.
     */
    public static Name get(Namespace namespace, String localPart) {
        Name name = namespace.names.get(localPart);
        if (name == null) {
            name = namespace.names.computeIfAbsent(
                localPart, (key) -> new Name(namespace, key));
        }
        return name;
    }

    /**
     * Parses the text form returned by {@link #toString}. Returns null when text is not of the
     * form <code>localPart</code>, <code>xml:localPart</code> or <code>{uri}localPart</code>,
     * localPart being an NCName.
     */
    public static Name fromString(String text) {
        Namespace namespace = Namespace.NONE;
        String localPart = text;

        if (text.startsWith("{")) {
            int end = text.indexOf('}');
            if (end < 0) {
                return null;
            }
            namespace = Namespace.get(text.substring(1, end));
            localPart = text.substring(end + 1);
        } else if (text.startsWith("xml:")) {
            namespace = Namespace.XML;
            localPart = text.substring(4);
        }

        return isNCName(localPart) ? get(namespace, localPart) : null;
    }

    /**
     * Parses qualified name qName, resolving its prefix through prefixToNamespace. A qName
     * without a prefix is in no namespace when emptyPrefixIsNone is true, and in the default
     * namespace of prefixToNamespace otherwise. Returns null when qName is not a qualified name
     * or when its prefix is not bound.
     */
    public static Name parse(String qName, boolean emptyPrefixIsNone,
                             PrefixToNamespace prefixToNamespace) {
        String prefix = "";
        String localPart = qName;

        int colon = qName.indexOf(':');
        if (colon >= 0) {
            prefix = qName.substring(0, colon);
            localPart = qName.substring(colon + 1);
            if (!isNCName(prefix)) {
                return null;
            }
        }
        if (!isNCName(localPart)) {
            return null;
        }

        Namespace namespace;
        if (prefix.length() == 0) {
            namespace = emptyPrefixIsNone ? null :
                prefixToNamespace.prefixToNamespace("");
            if (namespace == null) {
                namespace = Namespace.NONE;
            }
        } else {
            namespace = prefixToNamespace.prefixToNamespace(prefix);
            if (namespace == null) {
                return null;
            }
        }

        return get(namespace, localPart);
    }

    /**
     * Returns the qualified name, the prefix coming from namespaceToPrefixes. When
     * emptyPrefixIsNone is true (attribute names, XPath), the empty prefix, which means no
     * namespace there, is not used for a name in a namespace. A name whose namespace has no usable
     * prefix is returned in the form of {@link #toString}.
     */
    public String format(boolean emptyPrefixIsNone,
                         NamespaceToPrefixes namespaceToPrefixes) {
        if (namespace == Namespace.NONE) {
            return localPart;
        }

        String[] prefixes = namespaceToPrefixes.namespaceToPrefixes(namespace);
        if (prefixes != null) {
            for (String prefix : prefixes) {
                if (prefix.length() > 0) {
                    return prefix + ":" + localPart;
                } else if (!emptyPrefixIsNone) {
                    return localPart;
                }
            }
        }
        return toString();
    }

    /**
     * Orders names by namespace URI, then by local part.
     */
    public int compareTo(Name other) {
        int delta = namespace.uri.compareTo(other.namespace.uri);
        return (delta != 0) ? delta : localPart.compareTo(other.localPart);
    }

    private Object readResolve() throws ObjectStreamException {
        return get(Namespace.get(namespace.uri), localPart);
    }

    /**
     * Returns the text form parsed by {@link #fromString}.
     */
    @Override
    public String toString() {
        if (namespace == Namespace.NONE) {
            return localPart;
        }
        if (namespace == Namespace.XML) {
            return "xml:" + localPart;
        }
        return "{" + namespace.uri + "}" + localPart;
    }

    // -----------------------------------------------------------------------

    /*package*/ static boolean isNCName(String s) {
        int length = s.length();
        if (length == 0) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            boolean start = Character.isLetter(c) || c == '_';
            if (!start &&
                (i == 0 || !(Character.isDigit(c) || c == '.' || c == '-' ||
                             c == '\u00B7' || Character.getType(c) ==
                             Character.NON_SPACING_MARK))) {
                return false;
            }
        }
        return true;
    }

    /*package*/ static void escapeAttribute(String text, StringBuilder buffer) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '&': buffer.append("&amp;"); break;
            case '<': buffer.append("&lt;"); break;
            case '"': buffer.append("&quot;"); break;
            default: buffer.append(c);
            }
        }
    }
}
