package com.obdelio.xmledit.edit;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Information about a style sheet.
 */
public final class StyleSheetInfo
{
    /**
     * The real location.
     */
    public URL url;

    /**
     * The relative location as found in an &lt;?xml-stylesheet?&gt; PI.
     * Usually identical with <code>url.toExternalForm()</code>.
     */
    public String href;

    /**
     * Mandatory. It's at least "application/octet-stream".
     * Usually "text/css" or "application/xslt+xml".
     */
    public String type;

    /**
     * Optional.
     */
    public String title;

    /**
     * Optional.
     */
    public String media;

    /**
     * Optional.
     */
    public String charset;

    public boolean alternate;

    public String content;

    /**
     * An empty list of style sheets.
     */
    public static final StyleSheetInfo[] EMPTY_LIST = new StyleSheetInfo[0];
    
    public StyleSheetInfo()
    {
    }
    
    /**
     * When href is null, url must not be null; its external form becomes href. The type is always
     * "text/css".
     */
    public StyleSheetInfo(URL url, String href, boolean alternate, String title)
    {
        this.url = url;
        if (href == null) {
            href = url.toExternalForm();
        }
        this.href = href;
        this.type = "text/css";
        this.alternate = alternate;
        this.title = title;
    }

    /**
     * Only url takes part in equality. Two infos with no url are equal whatever their other
     * fields.
     */
    public boolean equals(Object o)
    {
        if (o == null || (o instanceof StyleSheetInfo) == false) {
            return false;
        }

        StyleSheetInfo other = (StyleSheetInfo) o;

        if (url == null) {
            return other.url == null;
        } else {
            return url.equals(other.url);
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        if (url != null) appendField(sb, "url", url);
        if (href != null) appendField(sb, "href", href);
        if (type != null) appendField(sb, "type", type);
        if (title != null) appendField(sb, "title", title);
        if (media != null) appendField(sb, "media", media);
        if (charset != null) appendField(sb, "charset", charset);
        appendField(sb, "alternate", alternate ? Boolean.TRUE : Boolean.FALSE);
        if (content != null) appendField(sb, "content", content);

        // Each insert goes at position 0, so these run in reverse. The result looks like
        // "com.obdelio.xmledit.edit.StyleSheetInfo.<hash in base
        // 36>[url='...',alternate='false']".
        sb.insert(0, '[');
        sb.insert(0, Integer.toString(System.identityHashCode(this), 36));
        sb.insert(0, '.');
        sb.insert(0, getClass().getName());
        sb.append(']');

        return sb.toString();
    }

    /**
     * Appends the string <code>,name='value'</code> to the specified
     * <code>StringBuilder</code>.
     */
    private static final void appendField(StringBuilder sb,
                                          String name, Object value)
    {
        // No leading comma before the first field.
        if (sb.length() > 0) {
            sb.append(',');
        }

        sb.append(name);
        sb.append("='");
        sb.append(value);
        sb.append('\'');
    }

    /**
     * Returns the title or, if there is none, the base name of the URL
     * without its extension.
     */
    public String getTitle()
    {
        String title = this.title;

        if (title == null && url != null) {
            title = URLUtil.getBaseName(url); // ... .css, ... .xsl, etc.
            if (title != null) {
                title = URIComponent.setExtension(title, null); // No .css ...
            }
        }

        return title;
    }

    /**
     * Returns style sheets referenced by &lt;?xml-stylesheet?&gt;
     * processing instructions found before the document element.
     * Relative locations are resolved against
     * <code>document.getSourceURL()</code>.
     *
     * <p>Returns an array of size <code>0</code> if there are no style
     * sheet PIs.</p>
     *
     * @param document a document.
     * @return the list of style sheets referenced by any &lt;?xml-stylesheet?&gt;
     * processing instruction.
     */
    public static StyleSheetInfo[] loadStyleSheetPI(Document document)
    {
        // Only PIs that come before the first element are read. PIs that fail parseStyleSheetPI
        // are skipped silently.
        ArrayList altStyleSheets = new ArrayList();

        URL base = document.getSourceURL();

        Node child = document.getFirstChild();
        while (child != null) {
            switch (child.getType()) {
            default:
                break;

            case PROCESSING_INSTRUCTION:
                ProcessingInstruction pi = (ProcessingInstruction) child;
                if ("xml-stylesheet".equals(pi.getTarget())) {
                    StyleSheetInfo si = new StyleSheetInfo();
                    if (parseStyleSheetPI(pi, base, si)) {
                        altStyleSheets.add(si);
                    }
                }
                break;

            case ELEMENT:
                // xml-stylesheet PI have no effect if they appear
                // after document element.
                return (StyleSheetInfo[]) altStyleSheets.toArray(
                            new StyleSheetInfo[altStyleSheets.size()]);
            }

            child = child.getNextSibling();
        }

        // No document element found.
        return (StyleSheetInfo[]) altStyleSheets.toArray(
                    new StyleSheetInfo[altStyleSheets.size()]);
    }

    /**
     * Fills si from the PI and returns true only when href resolved to a URL. All fields are reset
     * first, so values from an earlier parse never leak through.
     */
    private static boolean parseStyleSheetPI(ProcessingInstruction pi,
                                             URL base, StyleSheetInfo si)
    {
        si.url = null;
        si.href = null;
        si.content = null;
        si.type = null;
        si.title = null;
        si.media = null;
        si.charset = null;
        si.alternate = false;

        String[] pseudoAttrs = pi.getPseudoAttributes();
        // Pseudo-attributes come as name/value pairs at even/odd indexes. Values that are empty
        // after trimming are ignored, as are unknown names.
        for (int i = 0; i < pseudoAttrs.length; i += 2) {

            String value = pseudoAttrs[i+1].trim();
            if (value.length() == 0) {
                continue;
            }

            String attr = pseudoAttrs[i];

            if ("href".equals(attr)) {
                String href = XMLText.unescapeXML(value);

                try {
                    si.url = XMLCatalogs.resolveURI(href, base);
                    // href is stored only once it resolves. On failure, url and href keep any
                    // value from an earlier href pair.
                    si.href = href;
                } catch (MalformedURLException ignored) {
                    // Not modify si.href
                }
            } else if ("type".equals(attr)) {
                si.type = XMLText.unescapeXML(value);
            } else if ("title".equals(attr)) {
                si.title = XMLText.unescapeXML(value);
            } else if ("media".equals(attr)) {
                si.media = XMLText.unescapeXML(value);
            } else if ("charset".equals(attr)) {
                si.charset = XMLText.unescapeXML(value);
            } else if ("alternate".equals(attr)) {
                // Compared after trimming but without unescaping; any value other than "yes" or
                // "no" rejects the whole PI.
                if ("yes".equals(value)) {
                    si.alternate = true;
                } else if ("no".equals(value)) {
                    si.alternate = false;
                } else {
                    return false;
                }
            }
        }

        if (si.type == null) {
            // See if filename extension provides a hint.
            if (si.url != null) {
                String ext = URLUtil.getExtension(si.url);
                if (ext != null) {
                    ext = ext.toLowerCase();
                    if ("css".equals(ext)) {
                        si.type = "text/css";
                    } else if (ext.startsWith("xsl")) {
                        si.type = "application/xslt+xml";
                    }
                }
            }

            if (si.type == null) {
                // Whatever.
                si.type = "application/octet-stream";
            }
        }

        // type is optional but we need to know what to do with the
        // style sheet.
        return si.url != null;
    }
}
