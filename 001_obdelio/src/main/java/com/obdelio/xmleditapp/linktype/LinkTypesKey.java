package com.obdelio.xmleditapp.linktype;

/**
 * Key of a result computed for a document and some link types, for example the anchors of a
 * cached document. Link types are compared by identity.
 */
public final class LinkTypesKey {
    public final String label;
    public final LinkType[] linkTypes;

    public LinkTypesKey(String label, LinkType[] linkTypes) {
        this.label = label;
        this.linkTypes = linkTypes;
    }

    @Override
    public int hashCode() {
        int hash = label.hashCode();
        for (LinkType type : linkTypes) {
            hash = 31 * hash + System.identityHashCode(type);
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LinkTypesKey)) {
            return false;
        }
        LinkTypesKey other = (LinkTypesKey) obj;
        if (!label.equals(other.label) || linkTypes.length != other.linkTypes.length) {
            return false;
        }
        for (int i = 0; i < linkTypes.length; ++i) {
            if (linkTypes[i] != other.linkTypes[i]) {
                return false;
            }
        }
        return true;
    }
}
