/*
 * A Schema bound to one target namespace, which is reported as a new one-element array on each
 * call.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;

/**
 * A schema having a single target namespace.
 */

public class WXSchema extends Schema {
    public WXSchema(Namespace targetNamespace)
    {
        super();

        this.targetNamespace = targetNamespace;
    }

    public Namespace[] getTargetNamespaces()
    {
        return new Namespace[]{targetNamespace};
    }

    public final Namespace targetNamespace;
}
