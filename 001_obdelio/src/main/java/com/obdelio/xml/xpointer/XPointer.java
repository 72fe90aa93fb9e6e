package com.obdelio.xml.xpointer;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An XPointer: either a shorthand pointer (a bare name, the ID of an element) or a sequence of
 * pointer parts, <code>scheme(data)</code>, separated by optional white space. The parts are
 * tried in order and the first one which addresses nodes gives the result. Parts using an unknown
 * scheme are skipped. <code>xmlns(prefix=URI)</code> parts bind the prefixes used by the parts
 * which follow them.
 */
public final class XPointer
{
    private static final LinkedHashMap<Name, SimpleXPointerScheme> schemes =
        new LinkedHashMap<Name, SimpleXPointerScheme>();

    private static final Name XMLNS = Name.get("xmlns");

    static {
        registerScheme(new ElementScheme());
        registerScheme(new XPointerScheme());
    }

    /**
     * Registers a scheme under each of its names, replacing any scheme registered before under
     * the same name.
     */
    public static synchronized void registerScheme(SimpleXPointerScheme scheme)
    {
        for (Name name : scheme.getSchemeNames()) {
            schemes.put(name, scheme);
        }
    }

    /**
     * Returns the scheme registered under <code>name</code>, null if none.
     */
    public static synchronized SimpleXPointerScheme getScheme(Name name)
    {
        return schemes.get(name);
    }

    // -----------------------------------------------------------------------

    private final String string;
    private final SimpleXPointer[] pointers;

    /**
     * Parses an XPointer.
     *
     * @exception XPointerException if the string is not an XPointer or contains no pointer part
     * using a known scheme
     */
    public XPointer(String s)
        throws XPointerException
    {
        string = s;

        String trimmed = s.trim();
        if (trimmed.indexOf('(') < 0) {
            ElementXPointer shorthand = ElementScheme.parsePointer(trimmed);
            if (shorthand == null) {
                throw new XPointerException(Msg.msg("invalidXPointer", s));
            }
            pointers = new SimpleXPointer[] { shorthand };
            return;
        }

        NamespaceBindings bindings = new NamespaceBindings();
        ArrayList<SimpleXPointer> list = new ArrayList<SimpleXPointer>();

        int length = s.length();
        int i = 0;
        for (;;) {
            while (i < length && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i == length) {
                break;
            }

            int open = s.indexOf('(', i);
            if (open < 0) {
                throw new XPointerException(Msg.msg("invalidXPointer", s));
            }
            String qName = s.substring(i, open).trim();

            // Unescape the data, which ends at the ')' balancing the '('.
            StringBuilder data = new StringBuilder();
            int depth = 1;
            int j = open + 1;
            for (; j < length; ++j) {
                char c = s.charAt(j);
                if (c == '^') {
                    ++j;
                    if (j == length || "()^".indexOf(s.charAt(j)) < 0) {
                        throw new XPointerException(Msg.msg("invalidXPointer", s));
                    }
                    data.append(s.charAt(j));
                    continue;
                } else if (c == '(') {
                    ++depth;
                } else if (c == ')') {
                    if (--depth == 0) {
                        break;
                    }
                }
                data.append(c);
            }
            if (depth != 0) {
                throw new XPointerException(Msg.msg("invalidXPointer", s));
            }
            i = j + 1;

            Name schemeName = parseSchemeName(qName, bindings, s);
            if (schemeName == XMLNS) {
                if (!bindings.add(data.toString())) {
                    throw new XPointerException(
                        Msg.msg("invalidXmlnsPart", data.toString()));
                }
                continue;
            }

            SimpleXPointerScheme scheme = getScheme(schemeName);
            if (scheme != null) {
                SimpleXPointer pointer =
                    scheme.parseXPointer(schemeName, data.toString(), bindings);
                if (pointer == null) {
                    throw new XPointerException(
                        Msg.msg("invalidPointerPart", qName, data.toString()));
                }
                list.add(pointer);
            }
        }

        if (list.isEmpty()) {
            throw new XPointerException(Msg.msg("noKnownScheme", s));
        }
        pointers = list.toArray(new SimpleXPointer[list.size()]);
    }

    private static Name parseSchemeName(String qName, NamespaceBindings bindings,
                                        String s)
        throws XPointerException
    {
        int colon = qName.indexOf(':');
        if (colon < 0) {
            return Name.get(qName);
        }

        Namespace namespace = bindings.prefixToNamespace(qName.substring(0, colon));
        if (namespace == null) {
            throw new XPointerException(Msg.msg("unboundPrefix", qName));
        }
        return Name.get(namespace, qName.substring(colon + 1));
    }

    /**
     * Returns the pointer parts using a known scheme, in order.
     */
    public SimpleXPointer[] getPointers()
    {
        return pointers;
    }

    public Node[] findNodes(Document document)
        throws XPointerException
    {
        return findNodes(document, null);
    }

    /**
     * Returns the nodes addressed by the first pointer part which addresses nodes, null if no
     * part does.
     *
     * @exception XPointerException if no part addresses nodes and a part failed
     */
    public Node[] findNodes(Document document, Object context)
        throws XPointerException
    {
        XPointerException error = null;

        for (SimpleXPointer pointer : pointers) {
            try {
                Node[] nodes = pointer.findNodes(document, context);
                if (nodes != null && nodes.length > 0) {
                    return nodes;
                }
            } catch (XPointerException e) {
                if (error == null) {
                    error = e;
                }
            }
        }

        if (error != null) {
            throw error;
        }
        return null;
    }

    public String toString()
    {
        return string;
    }
}
