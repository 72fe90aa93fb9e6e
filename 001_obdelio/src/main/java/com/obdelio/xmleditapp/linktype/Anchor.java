/*
 * Immutable key pairing a link type with an ID name; the type is compared by identity and the name
 * by string equality.
 */
package com.obdelio.xmleditapp.linktype;

public final class Anchor {
    public final LinkType type;
    public final String name;

    public Anchor(LinkType type, String name) {
        assert type != null;
        assert name != null;

        this.type = type;
        this.name = name;
    }

    @Override public int hashCode() {
        // The identity hash of type matches the == test on type in equals.
        return System.identityHashCode(type) ^ name.hashCode();
    }

    @Override public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Anchor)) {
            return false;
        }
        
        Anchor other = (Anchor) obj;
        return this.type == other.type && this.name.equals(other.name);
    }
}
