package com.obdelio.xml.load;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps the external DTD subsets and parameter entities read while loading documents, so that
 * the next documents using them do not read them again.
 */
public interface DTDAccelerator
{
    /**
     * Returns the entity from the accelerator; asks resolver (then the system id itself) and keeps
     * the result if it is not there yet.
     */
    InputSource resolveEntity(String publicId, String systemId, EntityResolver resolver)
        throws IOException, SAXException;

    /**
     * Forgets the entity read from url; all of them if url is null.
     */
    void clear(URL url);
}
