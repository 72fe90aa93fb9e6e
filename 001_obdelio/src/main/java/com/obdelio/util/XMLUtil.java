package com.obdelio.util;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;

/**
 * XML parsing helpers.
 */
public final class XMLUtil
{
    private XMLUtil() {}

    /**
     * Names of the HTML elements which have no end tag (void elements).
     */
    public static final Set<String> HTML_NO_END_TAG =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "area", "base", "basefont", "br", "col", "embed", "frame", "hr", "img",
            "input", "isindex", "keygen", "link", "meta", "param", "source", "track",
            "wbr")));

    /**
     * Returns a new namespace-aware, non-validating SAX parser.
     */
    public static SAXParser newSAXParser()
        throws ParserConfigurationException, SAXException
    {
        return newSAXParser(true, false, false);
    }

    /**
     * Returns a new SAX parser.
     *
     * @param namespaceAware whether the parser reports namespaces
     * @param validating whether the parser validates against the DTD
     * @param xincludeAware whether the parser processes XInclude elements
     */
    public static SAXParser newSAXParser(boolean namespaceAware, boolean validating,
                                         boolean xincludeAware)
        throws ParserConfigurationException, SAXException
    {
        // The JDK's own parser: newInstance() would pick the one a jar on the class path
        // declares, such as Saxon 6's, which supports neither validation nor XInclude.
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        if (xincludeAware) {
            factory.setXIncludeAware(true);
        }
        return factory.newSAXParser();
    }

    private static final Pattern ENCODING_PATTERN = Pattern.compile(
        "^<\\?xml\\s[^>]*encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']");

    /**
     * Loads the XML document at url as text. Its encoding is found from its byte order mark
     * or its XML declaration (UTF-8 by default) and, when encoding is not null, stored in
     * encoding[0].
     */
    public static String loadText(URL url, String[] encoding)
        throws IOException
    {
        byte[] bytes = FileUtil.loadBytes(url.openStream());

        String charset = "UTF-8";
        int skip = 0;
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF &&
            (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            skip = 3;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE &&
                   (bytes[1] & 0xFF) == 0xFF) {
            charset = "UTF-16BE";
            skip = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF &&
                   (bytes[1] & 0xFF) == 0xFE) {
            charset = "UTF-16LE";
            skip = 2;
        } else {
            String start = new String(bytes, 0, Math.min(bytes.length, 200), "ISO-8859-1");
            Matcher matcher = ENCODING_PATTERN.matcher(start);
            if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                charset = matcher.group(1);
            }
        }

        if (encoding != null) {
            encoding[0] = charset;
        }
        return new String(bytes, skip, bytes.length - skip, charset);
    }
}
