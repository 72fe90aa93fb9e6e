/*
 * Value object pairing a key with an optional element id, compared and hashed on both fields with
 * nulls allowed. toString joins the two fields with DITAHelp.joinKeyref.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ObjectUtil;

public final class KeyRef {
    public KeyRef() {}

    public KeyRef(String key, String id) {
        this.key = key;
        this.id = id;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof KeyRef)) {
            return false;
        }

        KeyRef keyRef = (KeyRef) object;
        return ObjectUtil.equals(this.key, keyRef.key) &&
                ObjectUtil.equals(this.id, keyRef.id);
    }

    @Override
    public int hashCode() {
        return 31 * (key == null ? 0 : key.hashCode()) +
                (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString() {
        return DITAHelp.joinKeyref(key, id);
    }

    /**
     * Both fields are public and mutable; changing one after the object is stored in a hash-based
     * collection changes its hash code.
     */
    public String key;
    public String id;
}
