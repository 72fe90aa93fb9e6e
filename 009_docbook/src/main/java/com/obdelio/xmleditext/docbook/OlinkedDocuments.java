package com.obdelio.xmleditext.docbook;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.XPathUtil;

import java.io.File;
import java.net.URL;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The documents an olink may point to: the XML documents found in the directory of the document
 * containing the olink. The targetdoc of a document is its file name without extension; the
 * targetptr choices are the IDs of its elements.
 */
final class OlinkedDocuments
{
    public static final Name TARGETDOC_ATTR = Name.get(Namespace.NONE, "targetdoc");
    public static final Name TARGETPTR_ATTR = Name.get(Namespace.NONE, "targetptr");

    private OlinkedDocuments() {}

    /**
     * Returns the targetdoc values of the documents found beside specified document, each with
     * the URL of its document. Empty if this document is not a local file.
     */
    public static TreeMap<String, URL> list(URL docURL)
    {
        TreeMap<String, URL> docs = new TreeMap<String, URL>();
        File file = (docURL == null)? null : URLUtil.urlToFile(docURL);
        File dir = (file == null)? null : file.getParentFile();
        File[] files = (dir == null)? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && "xml".equalsIgnoreCase(FileUtil.getExtension(f))) {
                    docs.put(FileUtil.setExtension(f.getName(), null),
                             FileUtil.fileToURL(f));
                }
            }
        }
        return docs;
    }

    /**
     * Returns the IDs (xml:id or id) of the elements of the document found at url, sorted; empty
     * if this document cannot be loaded.
     */
    public static TreeSet<String> listIds(URL url)
    {
        TreeSet<String> ids = new TreeSet<String>();
        try {
            Document doc = DocumentCache.getCache().getDocument(url);
            if (doc != null) {
                XNode[] attrs = XPathUtil.evalAsNodeSet("//@xml:id | //@id", null, doc, null);
                for (XNode attr : attrs) {
                    ids.add(((com.obdelio.xml.doc.Attribute) attr).value.trim());
                }
            }
        } catch (Exception e) {
            // No IDs.
        }
        return ids;
    }
}
