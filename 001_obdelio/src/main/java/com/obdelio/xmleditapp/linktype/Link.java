/*
 * A link with its type and a target given by URL, fragment name, or both; at least one of url and
 * ref is asserted to be non-null.
 */
package com.obdelio.xmleditapp.linktype;

import java.net.URL;

public final class Link {
    public final LinkType type;

    public final URL url;

    public final String ref; // may be null

    public Link(LinkType type, URL url, String ref) {
        assert type != null;
        assert (url != null || ref != null);

        this.type = type;
        this.url = url;
        this.ref = ref;
    }

    /**
     * XORs the identity hash of type with the hashes of any non-null url and ref, in line with
     * equals.
     */
    @Override public int hashCode() {
        int hashCode = System.identityHashCode(type);

        if (url != null) {
            hashCode ^= url.hashCode();
        }
        if (ref != null) {
            hashCode ^= ref.hashCode();
        }

        return hashCode;
    }

    @Override public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Link)) {
            return false;
        }

        Link other = (Link) obj;

        return this.type == other.type
               && (((this.url == null && other.url == null)
                    || (this.url != null && this.url.equals(other.url)))
                   && ((this.ref == null && other.ref == null)
                       || (this.ref != null && this.ref.equals(other.ref))));
    }

    /**
     * Looser than equals: a null url on either side matches any url, while ref must still match
     * exactly, so (null, "x") and (u, "x") share a target.
     */
    public boolean sameTargetAs(Link other) {
        return this.type == other.type
               && (this.url == null || other.url == null
                   || this.url.equals(other.url))
               && ((this.ref == null && other.ref == null)
                   || (this.ref != null && this.ref.equals(other.ref)));
    }
}
