/*
 * Pairs a target namespace with a schema URL, usable as a key in hash-based collections.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;

import java.net.URL;

/**
 * A W3C XML Schema location: the target namespace and the URL of the schema.
 */
public final class NamespaceURLPair
{
    public final Namespace namespace;
    public final URL url;

    public NamespaceURLPair(Namespace namespace, URL url)
    {
        this.namespace = namespace;
        this.url = url;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof NamespaceURLPair)) {
            return false;
        }
        NamespaceURLPair pair = (NamespaceURLPair) other;
        // Namespaces are compared by identity and URLs by their external form, so URL.equals,
        // which may resolve host names, is never called. hashCode uses the same two values.
        return pair.namespace == namespace && pair.url.toExternalForm().equals(
            url.toExternalForm());
    }

    public int hashCode()
    {
        return namespace.hashCode() ^ url.toExternalForm().hashCode();
    }

    public String toString()
    {
        return namespace.uri + " " + url.toExternalForm();
    }
}
