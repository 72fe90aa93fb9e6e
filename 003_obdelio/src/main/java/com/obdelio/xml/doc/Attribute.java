package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An XML attribute.
 */
public final class Attribute implements Cloneable, XNode {
    /**
     * The element on which this attribute appears.
     */
    public Element element;

    /**
     * The name of this attribute.
     */
    public Name name;

    /**
     * The value of this attribute.
     */
    public String value;

    // --------------------------------------------------------------------

    /**
     * Constructs an <code>Attribute</code>. All fields are uninitialized.
     */
    public Attribute() {
    }

    /**
     * Constructs an <code>Attribute</code> with the specified name and value.
     *
     * @param element the element on which this attribute appears.
     * @param name the name of this attribute (a {@link com.obdelio.xml.name.Name}).
     * @param value the value of this attribute.
     */
    public Attribute(Element element, Name name, String value) {
        this.element = element;
        this.name = name;
        this.value = value;
    }

    // --------------------------------------------------------------------

    /**
     * Copies this <code>Attribute</code>. The copy is shallow: it references
     * the same <code>element</code>, <code>name</code> and <code>value</code>.
     *
     * @return a 'copy' of this <code>Attribute</code>.
     */
    public Attribute copy() {
        Attribute copy;
        try {
            // Cannot fail, since this class implements Cloneable. If it ever did, copy would
            // return null.
            copy = (Attribute) clone();
        } catch (CloneNotSupportedException e) {
            copy = null;
            e.printStackTrace(); //Should never happen!
        }

        return copy;
    }

    /**
     * The hash mixes identity hashes of element and name, matching equals, which compares both
     * with ==. The value is left out, so changing it never moves an attribute within a hash-based
     * collection.
     */
    public int hashCode() {
        return
            System.identityHashCode(element) ^
            System.identityHashCode(name);
    }

    /**
     * Determines whether the specified object is 'equivalent' to this
     * <code>Attribute</code>, i.e. they have
     * <code>element</code> and <code>name</code> in common.
     *
     * @param object the object to be compared to this <code>Attribute</code>.
     * @return true if the specified <code>object</code> and this
     * <code>Attribute</code> are equivalent, otherwise false.
     */
    public boolean equals(Object object) {
        // Two distinct but equal Name objects count as different attributes here. Attributes that
        // differ only in value are equal.
        if (object != null &&
            object instanceof Attribute) {
            Attribute other = (Attribute) object;
            return
                element == other.element &&
                name == other.name;
        } else {
            return false;
        }
    }

    public String toString() {
        return getLabel();
    }

    public String getLabel() {
        StringBuilder buf = new StringBuilder();
        buf.append(element.getLabel());
        buf.append("/@");
        // The name is formatted against the owning element, so its prefix comes from the
        // declarations in scope on that element.
        buf.append(name.format(true, element));
        return buf.toString();
    }

    public String getShortLabel() {
        StringBuilder buf = new StringBuilder();
        buf.append(element.getShortLabel());
        buf.append("/@");
        buf.append(name.format(true, element));
        return buf.toString();
    }

    public String getXPath() {
        StringBuilder buf = new StringBuilder();
        buf.append(element.getXPath());
        buf.append("/@");
        buf.append(name.format(true, element));
        return buf.toString();
    }

    public Type type() {
        return Type.ATTRIBUTE;
    }

    public XNode document() {
        return element.document();
    }

    public XNode parent() {
        return element;
    }

    /**
     * An attribute has no children or siblings in this navigation model, so all four links are
     * null.
     */
    public XNode firstChild() {
        return null;
    }

    public XNode lastChild() {
        return null;
    }

    public XNode following() {
        return null;
    }

    public XNode preceding() {
        return null;
    }

    public Name name() {
        return name;
    }

    public String data() {
        return value;
    }

    public String attributeValue(Name name) {
        return null;
    }

    public Iterator<XNode> attributes() {
        return null;
    }

    public NamespacePrefixMap namespacePrefixMap() {
        // The owning element serves as the prefix map, so prefixes resolve as they do on the
        // element itself.
        return element;
    }

    public int compareTo(XNode xnode) {
        return Node.compare(this, xnode);
    }

    public static final class CompareByName implements Comparator<Attribute> {
        public int compare(Attribute o1, Attribute o2) {
            // Orders by name only. Same-named attributes of different elements compare as 0,
            // unlike equals.
            return o1.name.compareTo(o2.name);
        }
    }

    public static final CompareByName COMPARE_BY_NAME =
        new CompareByName();

    /**
     * A shallow copy is already complete, because an attribute has no children to copy.
     */
    public XNode deepCopy() {
        return copy();
    }

    public URL getSourceURL() {
        return element.getSourceURL();
    }

    public URL getBaseURL() {
        return element.getBaseURL();
    }
}
