package com.obdelio.xmledit.nodepath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;

import java.util.StringTokenizer;

/**
 * An immutable set of attributes shown in a NodePath.
 *
 * A typical attribute of interest is xml:id. In order to associate a
 * NodePathAttributes to a Document, call the
 * set( Document, NodePathAttributes ) static method.
 */
public final class NodePathAttributes
{
    /**
     * Key under which get and set keep the instance among the Document's properties.
     */
    public static final Name NODE_PATH_ATTRIBUTES_PROP = Name.get(
        Constants.PROPERTY_NAMESPACE, "nodePathAttributes");
    
    /**
     * Returns the NodePathAttributes instance (or null) associated with a
     * Document.
     */
    public static NodePathAttributes get(Document doc)
    {
        return (NodePathAttributes) doc.getProperty(
            NODE_PATH_ATTRIBUTES_PROP);
    }
    
    /**
     * Changes the NodePathAttributes instance (or null) associated with a
     * Document.
     */
    public static void set(Document doc, NodePathAttributes attrs)
    {
        // Null removes the property instead of storing it, so get returns null afterwards.
        if(attrs == null) {
            doc.removeProperty(NODE_PATH_ATTRIBUTES_PROP);
        } else {
            doc.putProperty(NODE_PATH_ATTRIBUTES_PROP, attrs);
        }
    }

    /**
     * An entry specifies an attribute to be shown, the elements it applies
     * to (any element if elementPath is null) and the character preceding
     * its value.
     */
    public static final class Entry
    {
        public final Name attributeName;
        public final XPath elementPath;
        public final char separatorChar;
        public final boolean splitValue;
        public final boolean show;

        public Entry(Name attributeName, XPath elementPath,
                     char separatorChar, boolean splitValue,
                     boolean show)
        {
            this.attributeName = attributeName;
            this.elementPath = elementPath;
            this.separatorChar = separatorChar;
            this.splitValue = splitValue;
            this.show = show;
        }

        /**
         * Entries are immutable, so this builds a copy that differs only in show.
         */
        public Entry changeVisiblity(boolean show)
        {
            return new Entry(attributeName, elementPath,
                             separatorChar, splitValue, show);
        }

        /**
         * Names are compared with ==, so equal Entries must hold the same Name object. Element
         * paths are compared with sameAs, and two null paths are equal.
         */
        public boolean equals(Object o)
        {
            boolean equal = false;

            if(o != null && o instanceof Entry) {
                Entry e          = (Entry) o;
                XPath elementP1  = this.elementPath;
                XPath elementP2  = e.elementPath;
                equal =
                    this.attributeName == e.attributeName &&
                    ((elementP1 == null && elementP2 == null) ||
                     (elementP1 != null && elementP1.sameAs(elementP2))) &&
                    this.separatorChar == e.separatorChar &&
                    this.splitValue == e.splitValue &&
                    this.show == e.show;
            }

            return equal;
        }
    }

    public static final Entry[] NO_ENTRIES = new Entry[0];
    public final Entry[] entries;

    public NodePathAttributes()
    {
        this(NO_ENTRIES);
    }

    /**
     * The array is stored without copying, so callers must not change it afterwards.
     */
    public NodePathAttributes(Entry[] entries)
    {
        assert entries != null;
        this.entries = entries;
    }

    /**
     * Returns the string to be appended to the name of 'element' in a
     * node path or null.
     *
     * Several attributes of 'element' may contribute to this string.
     */
    public String get(Element element)
    {
        StringBuilder buffer = null;
        // For an element without a parent, null is returned whatever the entries say.
        if(element.getParent() == null) {
            // Nothing is shown for a parentless element.
        } else {
            Entry[] myEntries = this.entries;

            for(int i = 0; i < myEntries.length; ++i) {
                Entry entry = myEntries[i];

                // Hidden entries are skipped, but they keep their place in the array.
                if(entry.show) {
                    String value = element.getAttribute(entry.attributeName);
                    if(value != null &&
                       (entry.elementPath == null ||
                        entry.elementPath.match(element))) {

                        // Each whitespace-separated token gets its own separator, the first one
                        // included. For example, with '#' and the value " a  b", this adds "#a#b".
                        if(entry.splitValue) {
                            StringTokenizer st = new StringTokenizer(
                                value, WS);
                            int n = st.countTokens();

                            if(n > 0) {
                                if(buffer == null) {
                                    buffer = new StringBuilder();
                                }

                                char separatorChar = entry.separatorChar;
                                for(int j = 0; j < n; ++j) {
                                    buffer.append(separatorChar);
                                    buffer.append(st.nextToken());
                                }
                            }
                        } else {
                            // Otherwise the whole value gets a single separator. A value that
                            // collapses to an empty string adds nothing.
                            String s = XMLText.collapseWhiteSpace(value);
                            if(s.length() > 0) {
                                if(buffer == null) {
                                    buffer = new StringBuilder();
                                }

                                buffer.append(entry.separatorChar);
                                buffer.append(s);
                            }
                        }
                    }
                }
            }
        }

        // Null rather than an empty string when no entry contributed.
        return buffer == null ? null : buffer.toString();
    }
    /**
     * Token delimiters: space, newline, carriage return and tab.
     */
    private static final String WS = " \n\r\t";
}
