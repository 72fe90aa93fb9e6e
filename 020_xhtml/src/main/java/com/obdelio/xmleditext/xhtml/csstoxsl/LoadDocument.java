package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads the XHTML documents converted by {@link CSSToXSL}: namespace-aware parsing, the XHTML DTDs
 * being replaced by a DTD declaring their character entities only.
 */
final class LoadDocument
{
    private LoadDocument() {}

    /**
     * Returns a namespace-aware, non-validating parser using {@link EntityResolverImpl}.
     */
    public static XMLReader createXMLReader()
        throws IOException
    {
        try {
            XMLReader reader = XMLUtil.newSAXParser().getXMLReader();
            reader.setEntityResolver(EntityResolverImpl.INSTANCE);
            return reader;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Parses the document read from input, whose URL is url, using reader.
     */
    public static Document load(InputStream input, URL url, XMLReader reader)
        throws IOException
    {
        Document doc = new Document();
        reader.setContentHandler(new SAXToDOM(doc));

        InputSource source = new InputSource(input);
        source.setSystemId(url.toExternalForm());
        try {
            reader.parse(source);
        } catch (SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
        return doc;
    }
}
