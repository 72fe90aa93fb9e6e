/*
 * Runs the XSLT style sheet at transformURL over an in-memory document. The document is serialized
 * to a string and read back through a SAX reader that resolves entities with the XML catalogs. The
 * parameter pasteFromWordOutput=yes is always prepended to the caller's name/value pairs. With an
 * output file, the result is written there and null is returned. Otherwise the result is parsed
 * back into a new Document.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Applies an XSLT stylesheet to a document.
 */
final class TransformStep {
  /**
   * Location of the style sheet, handed to XSLTCache each time transform runs.
   */
  public final URL transformURL;

  public TransformStep(URL transformURL) {
    this.transformURL = transformURL;
  }

  /**
   * params holds alternating names and values, so an odd length fails at params[i + 1]. The
   * caller's pairs come after pasteFromWordOutput and may set the same name again.
   */
  public Document transform(
    Document input, String[] params, File output, Console console)
    throws Exception {
    Transformer transformer =
      XSLTCache.newTransformer(this.transformURL, console);

    String[] params2 = new String[] {
      "pasteFromWordOutput", "yes"
    };

    if (params == null) {
      params = params2;

    } else {
      params = ArrayUtil.insert(params, 0, params2);
    }

    for (int i = 0; i < params.length; i += 2) {
      transformer.setParameter(params[i], params[i + 1]);
    }

    // Sets a URI resolver for resolving URIs in xsl:include,
    // xsl:import, or document calls.
    transformer.setURIResolver(XMLCatalogs.getURIResolver());

    transformer.setErrorListener(new ConsoleErrorListener(console));

    SAXParser saxParser = XMLUtil.newSAXParser();
    XMLReader xmlReader = saxParser.getXMLReader();
    xmlReader.setEntityResolver(XMLCatalogs.getEntityResolver());

    // Gives the source a system id even for a document that has no source URL.
    URL sourceSystemId = input.getSourceURL();
    if (sourceSystemId == null)
      sourceSystemId = FileUtil.fileToURL(new File("(string)"));

    InputSource inputSource =
      new InputSource(new StringReader(docToString(input)));
    Source xmlSource = new SAXSource(xmlReader, inputSource);
    xmlSource.setSystemId(sourceSystemId.toExternalForm());

    Result xmlResult;
    URL resultSystemId;

    if (output != null) {
      xmlResult = new StreamResult(output);

      transformer.transform(xmlSource, xmlResult);
      return null;

    } else {
      // Derives a distinct system id for the result. Example: an extension "xml" becomes
      // "xml.TRANSFORMED", and no extension becomes "TRANSFORMED".
      String ext = URLUtil.getRawExtension(sourceSystemId);
      if (ext == null || ext.length() == 0) {
        resultSystemId = URLUtil.setRawExtension(sourceSystemId, "TRANSFORMED");

      } else {
        ext += ".TRANSFORMED";
        resultSystemId = URLUtil.setRawExtension(sourceSystemId, ext);
      }

      StringWriter buffer = new StringWriter();
      xmlResult = new StreamResult(buffer);
      xmlResult.setSystemId(resultSystemId.toExternalForm());

      transformer.transform(xmlSource, xmlResult);
      return docFromString(buffer.toString(), resultSystemId);
    }
  }

  /**
   * Writes an XML declaration, then the document using its preferred namespace prefixes when it
   * has any.
   */
  private static String docToString(final Document doc) throws Exception {
    StringWriter buffer = new StringWriter();
    DocumentWriter writer = new DocumentWriter(buffer);

    PrefixEntry[] entries = doc.getPrefixPreferences(true);
    if (entries != null)
      writer.setPrefixPreferences(entries);

    buffer.write("<?xml version=\"1.0\"?>\n");
    writer.write(doc);
    writer.flush();

    return buffer.toString();
  }

  /**
   * Loads the transform output with the given system id, so the new Document has a source URL.
   */
  private static Document docFromString(String docStr, URL systemId)
    throws Exception {
    DocumentLoader loader = new DocumentLoader();
    InputSource inputSource = new InputSource(new StringReader(docStr));
    inputSource.setSystemId(systemId.toExternalForm());

    return loader.load(inputSource);
  }
}
