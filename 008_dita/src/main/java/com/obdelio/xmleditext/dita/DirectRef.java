/*
 * Holds a reference to a target as a URL, an optional path shown in its place, a target ID and a
 * subelement ID. Equality and hashing combine url, id and id2 only, so references that differ just
 * in absolutePath are equal, while toString writes the reference back in href form.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URIComponent;

import java.net.URL;

public final class DirectRef {
    /**
     * The target topic or the map containing the target.
     */
    public URL url;
    /**
     * Path displayed by <code>toString</code> in place of <code>url</code>,
     * or null.
     */
    public String absolutePath;

    /**
     * ID of the target topic or element, or null.
     */
    public String id;
    /**
     * ID of a subelement of <code>id</code>.
     */
    public String id2;

    public DirectRef() {
    }

    public DirectRef(URL url, String absolutePath, String id, String id2) {
        this.url = url;
        this.absolutePath = absolutePath;
        this.id = id;
        this.id2 = id2;
    }

    /**
     * Copies the four fields, so both objects share the same URL instance.
     */
    public DirectRef(DirectRef r) {
        this.url = r.url;
        this.absolutePath = r.absolutePath;
        this.id = r.id;
        this.id2 = r.id2;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || (!(other instanceof DirectRef))) {
            return false;
        }

        DirectRef o = (DirectRef) other;
        // absolutePath is ignored here, matching hashCode; url must be non-null on this object.
        return url.equals(o.url) && ObjectUtil.equals(id, o.id)
                && ObjectUtil.equals(id2, o.id2);
    }

    @Override
    public int hashCode() {
        int h = url.hashCode();
        h = 31 * h + (id != null ? id.hashCode() : 0);
        h = 31 * h + (id2 != null ? id2.hashCode() : 0);
        return h;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        toString(b);

        return b.toString();
    }

    public void toString(StringBuilder b) {
        b.append(absolutePath != null ? absolutePath : url.toExternalForm());

        // id2 is written only after an id, so id t1 and id2 p2 give path#t1/p2, and an id2 without
        // an id is dropped.
        if (id != null) {
            b.append('#');
            b.append(URIComponent.quoteFragment(id));

            if (id2 != null) {
                b.append('/');
                b.append(URIComponent.quoteFragment(id2));
            }
        }
    }
}
