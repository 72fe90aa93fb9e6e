/*
 * Models an (element name, attribute name) pair in which a null namespace or local part acts as a
 * wildcard. Equality and hashing compare namespaces by identity and local parts by content, while
 * ordering compares printed forms built by the shared private toString helpers.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.xml.name.Namespace;

/**
 * A dependency on an attribute of an element.
 *
 * Such a dependency is a pair (element name, attribute name). A null
 * namespace or local part stands for any.
 */
public final class AttributeDependency
    implements Comparable<AttributeDependency>
{
    /**
     * These public fields are writable and equals, hashCode and compareTo read them live, so
     * changing one after storing the object in a hashed or sorted collection changes its key.
     */
    public Namespace elementNS;
    public String elementLP;
    public Namespace attributeNS;
    public String attributeLP;

    /**
     * @param elementNS a namespace object or null.
     * @param elementLP a local part or null.
     * @param attributeNS a namespace object or null.
     * @param attributeLP a local part or null.
     */
    public AttributeDependency(Namespace elementNS, String elementLP,
                               Namespace attributeNS, String attributeLP)
    {
        this.elementNS    = elementNS;
        this.elementLP    = elementLP;
        this.attributeNS  = attributeNS;
        this.attributeLP  = attributeLP;
    }

    public boolean equals(Object o)
    {
        boolean equal = false;

        // Namespaces must be the same object; a local part matches only when both are null or both
        // are equal strings.
        if(o != null && o instanceof AttributeDependency) {
            AttributeDependency ad = (AttributeDependency) o;
            equal =
                this.elementNS   == ad.elementNS &&
                this.attributeNS == ad.attributeNS &&
                ((this.elementLP == null && ad.elementLP == null) ||
                 (this.elementLP != null &&
                  this.elementLP.equals(ad.elementLP))) &&
                ((this.attributeLP == null && ad.attributeLP == null) ||
                 (this.attributeLP != null &&
                  this.attributeLP.equals(ad.attributeLP)));
        }

        return equal;
    }

    public int hashCode()
    {
        // Identity hashes match the == test in equals; a null namespace or local part contributes
        // 0.
        int h = System.identityHashCode(elementNS);
        h ^= elementLP == null ? 0 : elementLP.hashCode();
        h ^= System.identityHashCode(attributeNS);
        h ^= attributeLP == null ? 0 : attributeLP.hashCode();

        return h;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(this.elementNS, this.elementLP, sb);
        sb.append(' ');
        toString(this.attributeNS, this.attributeLP, sb);
        return sb.toString();
    }

    private String toString(Namespace ns, String lp)
    {
        StringBuilder sb = new StringBuilder();
        toString(ns, lp, sb);
        return sb.toString();
    }

    /**
     * Writes {uri}local, using {*} for a null namespace and * for a null local part; no namespace
     * with local part p gives {*}p.
     */
    private void toString(Namespace ns, String lp, StringBuilder sb)
    {
        if(ns == null) {
            sb.append("{*}");
        } else {
            sb.append('{');
            sb.append(ns.uri);
            sb.append('}');
        }

        if(lp == null) {
            sb.append('*');
        } else {
            sb.append(lp);
        }
    }

    public int compareTo(AttributeDependency o)
    {
        // Compares the printed element names first and the printed attribute names only on a tie.
        String s1 = toString(this.elementNS, this.elementLP);
        String s2 = toString(o.elementNS, o.elementLP);
        int cmp = s1.compareTo(s2);
        if(cmp == 0) {
            s1 = toString(this.attributeNS, this.attributeLP);
            s2 = toString(o.attributeNS, o.attributeLP);
            cmp = s1.compareTo(s2);
        }

        return cmp;
    }
}
