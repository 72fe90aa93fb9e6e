/*
 * Holds a list of XML names read from space-separated tokens and tests whether a given name
 * matches any of them. A token is either a wildcard for any name, a namespace wildcard such as
 * prefix:* or {uri}* for any local part in one namespace, or a plain name. parse resolves prefixes
 * through a PrefixToNamespace, and format writes the same prefixed form back. fromString reads the
 * xml: and {uri} forms that toString writes and leaves other tokens to Name.fromString. One bad
 * token makes either parser return null.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;

final class NameMatcher {

    /**
     * Entries are tried in order by matches; Name.ANY_NAME accepts every name, and an entry whose
     * local part is ANY_LOCAL_PART accepts any name in its namespace.
     */
    public final Name[] names;

    public static NameMatcher parse(String text,
                                    boolean emptyPrefixIsNone,
                                    PrefixToNamespace prefixToNamespace) {
        ArrayList<Name> names = new ArrayList<Name>();
        
        String[] tokens = StringUtil.split(text);
        for (String token : tokens) {
            token = token.trim();
            if ("*".equals(token) || "*:*".equals(token)) {
                names.add(Name.ANY_NAME);
            } else if (token.endsWith(":*")) {
                Namespace ns = null;
                String prefix = token.substring(0, token.length() - 2);

                // The token ":*" leaves an empty prefix: with emptyPrefixIsNone it means no
                // namespace, otherwise the namespace bound to the empty prefix is used, falling
                // back to no namespace when none is bound.
                if (prefix.length() == 0) {    
                    if (emptyPrefixIsNone) {
                        ns = Namespace.NONE;    
                    } else {
                        ns = prefixToNamespace.prefixToNamespace(prefix);
                        if (ns == null) {
                            ns = Namespace.NONE;
                        }
                    }
                } else {
                    ns = prefixToNamespace.prefixToNamespace(prefix);
                }

                // A non-empty prefix with no binding rejects the whole text, not just this token.
                if (ns != null) {
                    names.add(Name.get(ns, Name.ANY_LOCAL_PART));
                } else {
                    return null;
                }
            } else {
                Name name = Name.parse(token, emptyPrefixIsNone, prefixToNamespace);
                if (name != null) {
                    names.add(name);
                } else {
                    return null;
                }
            }
        }

        // With no tokens, the shared matcher accepting every name is returned, so an empty list
        // never ends up matching nothing.
        if (names.size() == 0) {
            return ANY_NAME;
        }

        return new NameMatcher(names.toArray(Name.EMPTY_LIST));
    }

    public static NameMatcher fromString(String text) {
        ArrayList<Name> names = new ArrayList<Name>();
        
        String[] tokens = StringUtil.split(text);
        for (String token : tokens) {
            token = token.trim();
            if ("*".equals(token) || 
                "*:*".equals(token) ||
                "{*}*".equals(token)) {
                names.add(Name.ANY_NAME);
            } else if ("xml:*".equals(token)) {
                names.add(Name.get(Namespace.XML, Name.ANY_LOCAL_PART));
            } else if (token.startsWith("{") && token.endsWith("}*")) {
                // For the token "{urn:a}*" the uri is the text between the braces, found by
                // dropping the first character and the last two.
                Namespace ns = Namespace.get(token.substring(1, token.length() - 2));
                names.add(Name.get(ns, Name.ANY_LOCAL_PART));
            } else {
                Name name = Name.fromString(token);
                if (name != null) {
                    names.add(name);
                } else {
                    return null;
                }
            }
        }

        if (names.size() == 0) {
            return ANY_NAME;
        }

        return new NameMatcher(names.toArray(Name.EMPTY_LIST));
    }

    public static final NameMatcher ANY_NAME =
            new NameMatcher(new Name[] {Name.ANY_NAME});

    private NameMatcher(Name[] names) {
        this.names = names;
    }

    public String format(boolean emptyPrefixIsNone,
                         NamespaceToPrefixes namespaceToPrefixes) {
        StringBuilder buf = new StringBuilder();
        format(emptyPrefixIsNone, namespaceToPrefixes, buf);
        return buf.toString();
    }

    public void format(boolean emptyPrefixIsNone,
                       NamespaceToPrefixes namespaceToPrefixes,
                       StringBuilder buf) {
        Name name;
        int n = names.length;
        for (int i = 0; i < n; ++i) {
            name = names[i];
            if (i > 0) {
                buf.append(' ');
            }

            if (name == Name.ANY_NAME) {
                buf.append('*');
            } else {
                buf.append(name.format(emptyPrefixIsNone, namespaceToPrefixes));
            }
        }
    }

    /**
     * Returns true at the first entry that accepts name; for example entries {n1}* and {n2}b
     * accept {n1}x and {n2}b but reject {n2}x.
     */
    public boolean matches(Name name) {
        for (Name elemName : names) {
            if (elemName == Name.ANY_NAME) {
                return true;
            }

            if (Name.ANY_LOCAL_PART.equals(elemName.localPart)) {
                // Namespaces here and whole names below are compared with ==, so equal values must
                // be the same instance.
                if (name.namespace == elemName.namespace) {
                    return true;
                }
            } else if (name == elemName) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Two matchers are equal only when they hold the same name instances in the same order, so
        // "a b" and "b a" differ.
        if (other == null || !(other instanceof NameMatcher)) {
            return false;
        }

        NameMatcher m = (NameMatcher)other;

        int n = names.length;
        if (n != m.names.length) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            if (names[i] != m.names[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        toString(buf);
        return buf.toString();
    }

    public void toString(StringBuilder buf) {
        Name name;
        int n = names.length;
        for (int i = 0; i < n; ++i) {
            name = names[i];
            if (i > 0) {
                buf.append(' ');
            }

            if (name == Name.ANY_NAME) {
                buf.append('*');
            } else {
                // The XML namespace is written with the xml: prefix and every other namespace as
                // its uri in braces; the wildcard local part is appended like any other.
                if (name.namespace == Namespace.XML) {
                    buf.append("xml:");
                } else {
                    buf.append('{');
                    buf.append(name.namespace.uri);
                    buf.append('}');
                }
                buf.append(name.localPart);
            }
        }
    }
}
