/*
 * A Schema that also carries the target namespace array it was constructed with, returned exactly
 * as stored.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;

public class MultiWXSchema extends Schema {
    public final Namespace[] targetNamespaces;

    public MultiWXSchema(final Namespace[] targetNamespaces) {
        this.targetNamespaces = targetNamespaces;
    }

    public Namespace[] getTargetNamespaces() {
        return targetNamespaces;
    }
}
