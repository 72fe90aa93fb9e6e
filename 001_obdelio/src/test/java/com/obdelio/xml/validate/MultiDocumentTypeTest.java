/*
 * Builds a MultiDocumentType from two one-element schemas written to a temporary directory, a main
 * one for urn:main and an auxiliary one for urn:aux. It then checks that a document whose root is
 * in urn:aux passes without diagnostics, since only the auxiliary schema declares that root.
 */
package com.obdelio.xml.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.load.WXSLoaderImpl;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A main W3C XML Schema plus an auxiliary one for another namespace.
 */
class MultiDocumentTypeTest
{
    @TempDir
    File dir;

    /**
     * Writes a schema with one global element, qualified, in the given namespace, and loads it as
     * a SubDocumentType.
     */
    private SubDocumentType schema(String name, String namespace, String element)
        throws Exception
    {
        return new WXSLoaderImpl().loadSubDocumentType(ValidationHelper.write(dir, name,
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" +
            namespace + "' elementFormDefault='qualified'>\n" +
            "<xs:element name='" + element + "'/></xs:schema>\n"));
    }

    @Test
    void rootInAnAuxiliaryNamespaceIsCheckedByTheAuxiliaryType()
        throws Exception
    {
        // urn:aux is listed as the namespace that the auxiliary types cover.
        MultiDocumentType type = new MultiDocumentType(
            schema("main.xsd", "urn:main", "book"),
            new SubDocumentType[] { schema("aux.xsd", "urn:aux", "pic") },
            new Namespace[] { Namespace.get("urn:aux") });
        Document doc = new DocumentLoader().load(
            ValidationHelper.write(dir, "pic.xml", "<pic xmlns='urn:aux'/>"));

        // An empty string means no diagnostics. The main schema declares only book, so passing
        // shows that the auxiliary type checked pic.
        assertEquals("", ValidationHelper.messages(type.checkDocument(doc)));
    }
}
