/*
 * Describes a labelled alternate stylesheet and picks the one a document asks for. A document
 * names a label in an xxe-stylesheet-set processing instruction among its root element's children.
 * getStylesheetFromDocument looks that label up first in system properties keyed by the document's
 * configuration and the requested set, then in the given AlternateResource array. Property values
 * are newline-separated label and URL pairs, parsed by findStylesheet.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;

public final class AlternateResource
{
    public static final String STYLESHEET_SET_PI_TARGET = "xxe-stylesheet-set";

    /**
     * The only mutable field; compared exactly with the trimmed processing-instruction text.
     */
    public String label;

    public final String location;

    public final URL baseURL;

    public final URL url;

    public AlternateResource(String label, String location, URL baseURL)
        throws MalformedURLException
    {
        this.label = label;
        this.location = location;
        this.baseURL = baseURL;

        // The URL is resolved once, through the XML catalogs, when the object is built; a
        // malformed location makes the constructor throw.
        this.url = XMLCatalogs.resolveURI(location, baseURL);
    }

    public static URL getStylesheetFromDocument(
        Document document,
        AlternateResource[] alternateResources,
        String    set)
    {
        String stylesheetLabel = null;

        // Only children of the root element are scanned, and the first matching processing
        // instruction wins.
        for (Node i = document.getRootElement().getFirstChild();
            i != null; i = i.getNextSibling()) {
            if (i.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                ProcessingInstruction pi = (ProcessingInstruction) i;
                String target = pi.getTarget();
                if (STYLESHEET_SET_PI_TARGET.equals(target)) {
                    stylesheetLabel = pi.getText();
                    break;
                }
            }
        }

        // A blank label counts as no label, so the method returns null.
        if (stylesheetLabel != null) {
            stylesheetLabel = stylesheetLabel.trim();
            if (stylesheetLabel.length() == 0) {
                stylesheetLabel = null;
            }
        }

        if (stylesheetLabel == null) {
            return null;
        }

        // Without a configuration name the method returns null before even trying
        // alternateResources.
        String configuration = (String)
            document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (configuration == null) {
            return null;
        }

        if (set != null) {
            CommandEnv commandEnv = DocumentView.getCommandEnv(document, true);

            // [configuration].[stylesheetSet]=...
            String s = commandEnv.getSystemProperty(configuration + "." + set);
            // "[configuration].[set]" entries are resolved with no base URL, while a plain "[set]"
            // entry may name its base in "[set].base".
            if (s != null) {
                URL url = findStylesheet(s, null, stylesheetLabel);
                if (url != null) {
                    return url;
                }
            }

            // [stylesheetSet]=...
            s = commandEnv.getSystemProperty(set);
            if (s != null) {
                URL base = getPropertyBase(commandEnv, set);

                URL url = findStylesheet(s, base, stylesheetLabel);
                if (url != null) {
                    return url;
                }
            }
        }

        if (alternateResources != null) {
            for (AlternateResource alternate : alternateResources) {
                if (alternate.label.equals(stylesheetLabel)) {
                    return alternate.url;
                }
            }
        }

        return null;
    }

    private static URL getPropertyBase(CommandEnv commandEnv, String set)
    {
        URL base = null;

        // An unresolvable base is ignored, so relative URLs are then resolved with a null base.
        String s = commandEnv.getSystemProperty(set + ".base");
        if (s != null) {
            try {
                base = XMLCatalogs.resolveURI(s, null);
            } catch (MalformedURLException e) {
                /* Ignored. */
            }
        }

        return base;
    }

    private static URL findStylesheet(String s, URL base, String stylesheetLabel)
    {
        // Blank lines are dropped and the rest are read as label, URL, label, URL; an unpaired
        // last line is ignored. For example "Print\n\nprint.css\nDraft" gives j = 3 and pairCount
        // = 2, so one pair.
        String[] elements = StringUtil.split(s, '\n');
        String[] pairs = new String[elements.length];

        int j = 0;
        for (String element : elements) {
            String e = element.trim();
            if (e.length() > 0) {
                pairs[j++] = e;
            }
        }

        int pairCount = 2 * (j / 2);
        if (pairCount > 0) {
            for (int i = 0; i < pairCount; i += 2) {
                String label = pairs[i];
                String relativeURL = pairs[i+1];

                // The first pair with the label decides: if its URL fails to resolve, null is
                // returned without trying later pairs.
                if (label.equals(stylesheetLabel)) {
                    URL url = null;
                    try {
                        url = XMLCatalogs.resolveURI(relativeURL, base);
                    } catch (MalformedURLException e) {
                        /* Ignored. */
                    }

                    return url;
                }
            }
        }

        return null;
    }
}
