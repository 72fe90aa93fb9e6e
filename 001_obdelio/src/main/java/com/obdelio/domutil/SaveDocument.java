/*
 * Serializes a DOM document to a file through an identity JAXP Transformer, encoded in UTF-8. The
 * doctype's public and system identifiers are copied into output properties, since the identity
 * transform does not write a DOCTYPE declaration from the DOM otherwise.
 */
package com.obdelio.domutil;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Saves W3C DOM documents.
 */
public final class SaveDocument {
    private SaveDocument() {}

    /**
     * Writes doc to file, encoded in UTF-8.
     */
    public static void save(Document doc, File file) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Each identifier is set only when present; a doctype with neither yields no DOCTYPE
            // declaration.
            if (doc.getDoctype() != null) {
                if (doc.getDoctype().getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
                                                  doc.getDoctype().getPublicId());
                }
                if (doc.getDoctype().getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                                                  doc.getDoctype().getSystemId());
                }
            }
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (TransformerException e) {
            // Serializer failures are rethrown as IOException, keeping the original cause.
            throw new IOException(e.getMessage(), e);
        }
    }
}
