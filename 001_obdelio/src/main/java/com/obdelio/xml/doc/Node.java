package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

/**
 * A node of a document tree. A node has a parent (an {@link Element} or a {@link Document}) and
 * siblings, named properties (values attached to the node, never saved as XML) and, for each
 * document listener registered "with data", one slot of listener data (typically the view of
 * the node).
 */
public abstract class Node implements XNode {
    public static final Node[] EMPTY_LIST = new Node[0];

    /**
     * Passed to {@link #removeProperties} to remove all the properties.
     */
    public static final Name[] ALL_PROPERTIES = new Name[0];

    protected Tree parent;
    protected Node previous;
    protected Node next;

    /**
     * Property names and values, alternating. Null when the node has no properties.
     */
    private Object[] properties;

    /**
     * One slot per document listener "with data". Null until a slot is set.
     */
    private Object[] listenerData;

    // ---------------------------------------
    // Abstract
    // ---------------------------------------

    public abstract Type getType();

    /**
     * Returns the document containing this node, or null if the node is detached.
     */
    public abstract Document getDocument();

    /**
     * Returns a detached deep copy of this node, its properties included.
     */
    public abstract Node copy();

    // ---------------------------------------
    // Navigation
    // ---------------------------------------

    public Tree getParent() {
        return parent;
    }

    public Element getParentElement() {
        return (parent instanceof Element) ? (Element) parent : null;
    }

    public Node getNextSibling() {
        return next;
    }

    public Node getPreviousSibling() {
        return previous;
    }

    public Element getNextElement() {
        for (Node n = next; n != null; n = n.next) {
            if (n.getType() == Type.ELEMENT) {
                return (Element) n;
            }
        }
        return null;
    }

    public Element getPreviousElement() {
        for (Node n = previous; n != null; n = n.previous) {
            if (n.getType() == Type.ELEMENT) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns true if <code>node</code> has the same parent as this node (false for detached
     * nodes and for this node itself).
     */
    public boolean isSiblingOf(Node node) {
        return node != null && node != this && parent != null && node.parent == parent;
    }

    /**
     * Returns the nearest node which is an ancestor of (or is) both this node and
     * <code>node</code>, null if they are not in the same tree.
     */
    public Node findCommonAncestor(Node node) {
        for (Node n = this; n != null; n = n.parent) {
            if (n.isAncestorOf(node)) {
                return n;
            }
        }
        return null;
    }

    /**
     * A node has no children: always throws IllegalArgumentException. See
     * {@link Tree#removeChild}.
     */
    public void removeChild(Node child) {
        throw new IllegalArgumentException("not a child: " + child);
    }

    /**
     * Returns true if this node is <code>node</code> or one of its descendants.
     */
    public boolean isDescendantOf(Node node) {
        for (Node n = this; n != null; n = n.parent) {
            if (n == node) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if <code>node</code> is this node or one of its descendants.
     */
    public boolean isAncestorOf(Node node) {
        return node != null && node.isDescendantOf(this);
    }

    // ---------------------------------------
    // Properties
    // ---------------------------------------

    public Object getProperty(Name name) {
        Object[] props = properties;
        if (props != null) {
            for (int i = 0; i < props.length; i += 2) {
                if (props[i] == name) {
                    return props[i+1];
                }
            }
        }
        return null;
    }

    public boolean hasProperty(Name name) {
        return getProperty(name) != null;
    }

    /**
     * Sets a property and returns its previous value. A null value removes the property. When the
     * node is attached, a {@link PropertyEvent} is sent if the value changed.
     */
    public Object putProperty(Name name, Object value) {
        if (value == null) {
            return removeProperty(name);
        }

        Object oldValue = null;
        Object[] props = properties;
        int i = indexOfProperty(name);
        if (i >= 0) {
            oldValue = props[i+1];
            props[i+1] = value;
        } else if (props == null) {
            properties = new Object[] { name, value };
        } else {
            Object[] props2 = new Object[props.length + 2];
            System.arraycopy(props, 0, props2, 0, props.length);
            props2[props.length] = name;
            props2[props.length+1] = value;
            properties = props2;
        }

        if (oldValue != value) {
            firePropertyChanged(name, oldValue, value);
        }
        return oldValue;
    }

    /**
     * Removes a property and returns its value, null if it was not set.
     */
    public Object removeProperty(Name name) {
        int i = indexOfProperty(name);
        if (i < 0) {
            return null;
        }

        Object[] props = properties;
        Object oldValue = props[i+1];
        if (props.length == 2) {
            properties = null;
        } else {
            Object[] props2 = new Object[props.length - 2];
            System.arraycopy(props, 0, props2, 0, i);
            System.arraycopy(props, i+2, props2, i, props.length - i - 2);
            properties = props2;
        }

        firePropertyChanged(name, oldValue, null);
        return oldValue;
    }

    /**
     * Removes the specified properties from this node and, if <code>recursive</code>, from all
     * its descendants.
     */
    public void removeProperties(Name[] names, boolean recursive) {
        if (names == ALL_PROPERTIES) {
            for (Name name : getPropertyNames()) {
                removeProperty(name);
            }
        }
        for (Name name : names) {
            removeProperty(name);
        }

        if (recursive && this instanceof Tree) {
            for (Node child = ((Tree) this).first; child != null; child = child.next) {
                child.removeProperties(names, true);
            }
        }
    }

    /**
     * Returns the names of the properties of this node (an empty array if none).
     */
    public Name[] getPropertyNames() {
        Object[] props = properties;
        if (props == null) {
            return new Name[0];
        }
        Name[] names = new Name[props.length / 2];
        for (int i = 0; i < names.length; ++i) {
            names[i] = (Name) props[2*i];
        }
        return names;
    }

    protected void copyProperties(Node to) {
        to.properties = (properties == null) ? null : properties.clone();
    }

    private int indexOfProperty(Name name) {
        Object[] props = properties;
        if (props != null) {
            for (int i = 0; i < props.length; i += 2) {
                if (props[i] == name) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void firePropertyChanged(Name name, Object oldValue, Object newValue) {
        Document doc = getDocument();
        if (doc != null) {
            doc.firePropertyChanged(this, name, oldValue, newValue);
        }
    }

    /**
     * Returns the value of the property on this node or on its nearest ancestor having it.
     */
    public Object lookupProperty(Name name) {
        for (Node n = this; n != null; n = n.parent) {
            Object value = n.getProperty(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    // ---------------------------------------
    // Inclusions, read-only, URLs
    // ---------------------------------------

    /**
     * Returns the inclusion that copied this node into its document, null if the node was not
     * included (its descendants are then not the direct result of an inclusion either).
     */
    public Inclusion getInclusion() {
        return (Inclusion) getProperty(Constants.INCLUSION_PROPERTY);
    }

    public Inclusion lookupInclusion() {
        return lookupInclusion(null);
    }

    /**
     * Returns the inclusion of this node or of its nearest ancestor having one. If
     * <code>includedNode</code> is not null, its first slot receives the node which carries the
     * returned inclusion (null when nothing is found).
     */
    public Inclusion lookupInclusion(Node[] includedNode) {
        for (Node n = this; n != null; n = n.parent) {
            Inclusion inclusion = n.getInclusion();
            if (inclusion != null) {
                if (includedNode != null) {
                    includedNode[0] = n;
                }
                return inclusion;
            }
        }
        if (includedNode != null) {
            includedNode[0] = null;
        }
        return null;
    }

    /**
     * True if this node or one of its ancestors has its READ_ONLY_PROPERTY set to true.
     */
    public boolean isReadOnly() {
        return lookupProperty(Constants.READ_ONLY_PROPERTY) == Boolean.TRUE;
    }

    /**
     * The opposite of {@link #isReadOnly}.
     */
    public boolean isEditable() {
        return !isReadOnly();
    }

    /**
     * Returns true if both nodes are not null and come from the same inclusion.
     */
    public static boolean sameInclusion(Node node1, Node node2) {
        if (node1 == null || node2 == null) {
            return false;
        }
        Inclusion inclusion = node1.getInclusion();
        return inclusion != null && inclusion == node2.getInclusion();
    }

    /**
     * Returns true if the range of siblings <code>first</code> to <code>last</code> can be
     * replaced without splitting an inclusion: neither end shares its inclusion with its outer
     * neighbour.
     */
    public static boolean canReplace(Node first, Node last) {
        return !sameInclusion(first, first.previous) && !sameInclusion(last, last.next);
    }

    /**
     * Returns the SOURCE_URL_PROPERTY of this node or of its nearest ancestor having it.
     */
    public URL getSourceURL() {
        return (URL) lookupProperty(Constants.SOURCE_URL_PROPERTY);
    }

    /**
     * Returns the base URL of this node: the source URL, modified by the <code>xml:base</code>
     * attributes of the element ancestors found below the node carrying the source URL.
     */
    public URL getBaseURL() {
        URL base = null;
        if (parent != null && getProperty(Constants.SOURCE_URL_PROPERTY) == null) {
            base = parent.getBaseURL();
        } else {
            base = (URL) getProperty(Constants.SOURCE_URL_PROPERTY);
        }

        if (getType() == Type.ELEMENT) {
            String xmlBase = ((Element) this).getAttribute(XML_BASE);
            if (xmlBase != null) {
                try {
                    base = (base == null) ? new URL(xmlBase.trim())
                                          : new URL(base, xmlBase.trim());
                } catch (MalformedURLException ignored) {
                }
            }
        }
        return base;
    }

    private static final Name XML_BASE = Name.get(Namespace.XML, "base");

    /**
     * Returns the prefixes of <code>namespace</code> known to the document, as opposed to those
     * declared in scope: the document's namespace prefix map, else the prefix preferences.
     */
    public String[] lookupPrefixes(Namespace namespace) {
        Document doc = getDocument();
        return (doc != null) ? doc.namespaceToPrefixes(namespace)
                             : PrefixPreferences.INSTANCE.namespaceToPrefixes(namespace);
    }

    // ---------------------------------------
    // Document listeners
    // ---------------------------------------

    /**
     * Returns the data attached to this node by the document listener at position
     * <code>index</code>, null if none.
     */
    public Object getDocumentListenerData(int index) {
        Object[] data = listenerData;
        return (data != null && index >= 0 && index < data.length) ? data[index] : null;
    }

    /**
     * Returns the position of the document listener which attached <code>data</code> (compared
     * by identity) to this node, -1 if none.
     */
    public int indexOfDocumentListenerData(Object data) {
        Object[] slots = listenerData;
        if (slots != null) {
            for (int i = 0; i < slots.length; ++i) {
                if (slots[i] == data) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setDocumentListenerData(int index, Object data) {
        Object[] slots = listenerData;
        if (slots == null || index >= slots.length) {
            int count = index + 1;
            Document doc = getDocument();
            if (doc != null) {
                count = Math.max(count, doc.getDocumentListenerCount(true));
            }
            Object[] slots2 = new Object[count];
            if (slots != null) {
                System.arraycopy(slots, 0, slots2, 0, slots.length);
            }
            listenerData = slots = slots2;
        }
        slots[index] = data;
    }

    /**
     * A listener with data was added to the document, first if <code>prepend</code>, else last.
     */
    void listenerAdded(boolean prepend) {
        Object[] slots = listenerData;
        if (slots != null) {
            Object[] slots2 = new Object[slots.length + 1];
            System.arraycopy(slots, 0, slots2, prepend ? 1 : 0, slots.length);
            listenerData = slots2;
        }
    }

    /**
     * The listener with data at position <code>index</code> was removed from the document.
     */
    void listenerRemoved(int index) {
        Object[] slots = listenerData;
        if (slots != null && index < slots.length) {
            Object[] slots2 = new Object[slots.length - 1];
            System.arraycopy(slots, 0, slots2, 0, index);
            System.arraycopy(slots, index+1, slots2, index, slots.length - index - 1);
            listenerData = slots2;
        }
    }

    /**
     * Called when this node is attached to (or detached from, <code>document</code> null) a
     * document. When <code>resetData</code> is true, the listener data of the node is cleared:
     * the listeners attach their data again when told about the new node.
     */
    void setDocument(Document document, boolean resetData, int listenerCount) {
        if (resetData) {
            listenerData = null;
        }
    }

    // ---------------------------------------
    // Labels
    // ---------------------------------------

    /**
     * Returns a label identifying this node in its document, e.g.
     * <code>/book/chapter[2]/para[3]/text()</code>.
     */
    public String getLabel() {
        return getXPath();
    }

    /**
     * Returns a label identifying this node among its siblings, e.g. <code>para[3]</code>.
     */
    public String getShortLabel() {
        StringBuilder buf = new StringBuilder();
        appendStep(buf);
        return buf.toString();
    }

    /**
     * Returns an absolute XPath which selects this node, e.g.
     * <code>/book[1]/chapter[2]/text()[1]</code>. The path starts with the detached root, if
     * any, instead of the document.
     */
    public String getXPath() {
        if (getType() == Type.DOCUMENT) {
            return "/";
        }
        StringBuilder buf = new StringBuilder();
        if (parent != null && parent.getType() != Type.DOCUMENT) {
            buf.append(parent.getXPath());
        }
        buf.append('/');
        appendStep(buf);
        return buf.toString();
    }

    private void appendStep(StringBuilder buf) {
        Type type = getType();
        String test;
        switch (type) {
        case DOCUMENT:
            buf.append('/');
            return;
        case ELEMENT:
            test = ((Element) this).getName().format(true, (Element) this);
            break;
        case TEXT:
            test = "text()";
            break;
        case COMMENT:
            test = "comment()";
            break;
        case PROCESSING_INSTRUCTION:
            test = "processing-instruction('" +
                ((ProcessingInstruction) this).getTarget() + "')";
            break;
        default:
            test = "node()";
            break;
        }

        int index = 1;
        for (Node n = previous; n != null; n = n.previous) {
            if (n.getType() == type &&
                (type != Type.ELEMENT ||
                 ((Element) n).getName() == ((Element) this).getName()) &&
                (type != Type.PROCESSING_INSTRUCTION ||
                 ((ProcessingInstruction) n).getTarget().equals(
                     ((ProcessingInstruction) this).getTarget()))) {
                ++index;
            }
        }
        buf.append(test);
        buf.append('[');
        buf.append(index);
        buf.append(']');
    }

    public String toString() {
        return getLabel();
    }

    // ---------------------------------------
    // XNode
    // ---------------------------------------

    public Type type() {
        return getType();
    }

    public XNode document() {
        return getDocument();
    }

    public XNode parent() {
        return parent;
    }

    public XNode firstChild() {
        return null;
    }

    public XNode lastChild() {
        return null;
    }

    public XNode following() {
        return next;
    }

    public XNode preceding() {
        return previous;
    }

    public Name name() {
        return null;
    }

    public String data() {
        return null;
    }

    public String attributeValue(Name name) {
        return null;
    }

    public Iterator<XNode> attributes() {
        return null;
    }

    /**
     * Resolves prefixes using the declarations in scope on the parent element.
     */
    public NamespacePrefixMap namespacePrefixMap() {
        return (parent == null) ? null : parent.namespacePrefixMap();
    }

    public XNode deepCopy() {
        return copy();
    }

    public int compareTo(XNode other) {
        return compare(this, other);
    }

    /**
     * Compares two nodes by document order. An element comes before its attributes, which come
     * before its children; attributes are ordered by name. Nodes of different trees are ordered
     * by an arbitrary but consistent order.
     */
    public static int compare(XNode node1, XNode node2) {
        if (node1 == node2) {
            return 0;
        }

        XNode[] path1 = pathOf(node1);
        XNode[] path2 = pathOf(node2);

        if (path1[0] != path2[0]) {
            return Integer.compare(System.identityHashCode(path1[0]),
                                   System.identityHashCode(path2[0]));
        }

        int n = Math.min(path1.length, path2.length);
        int i = 1;
        while (i < n && path1[i].equals(path2[i])) {
            ++i;
        }
        if (i == n) {
            // One is an ancestor of the other.
            return Integer.compare(path1.length, path2.length);
        }

        XNode a = path1[i];
        XNode b = path2[i];
        boolean attr1 = a.type() == Type.ATTRIBUTE;
        boolean attr2 = b.type() == Type.ATTRIBUTE;
        if (attr1 && attr2) {
            return a.name().compareTo(b.name());
        } else if (attr1) {
            return -1;
        } else if (attr2) {
            return 1;
        }

        for (XNode x = a.following(); x != null; x = x.following()) {
            if (x == b) {
                return -1;
            }
        }
        return 1;
    }

    private static XNode[] pathOf(XNode node) {
        int depth = 0;
        for (XNode n = node; n != null; n = n.parent()) {
            ++depth;
        }
        XNode[] path = new XNode[depth];
        for (XNode n = node; n != null; n = n.parent()) {
            path[--depth] = n;
        }
        return path;
    }
}
