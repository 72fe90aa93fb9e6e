/*
 * Parses a newline-separated list of name/value line pairs into the tab position and view settings
 * to use when a document is opened. parse walks the pairs. It hands "tabPosition" and
 * "viewSettings" values to their own fromString parsers and "master" values to parseMaster, which
 * derives a position from the master document's tab in a split tab view. Any unknown name or
 * unparsable value voids the whole input, and the result is null unless at least one setting
 * survives.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.config.ViewSettings;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.net.MalformedURLException;
import java.net.URL;

public final class OpenedDocSettings {
    public TabPosition tabPosition;  // may be null
    public ViewSettings viewSettings;  // may be null

    //--------------------------------------------------------------------------

    public OpenedDocSettings(TabPosition tabPosition, ViewSettings viewSettings) {
        this.tabPosition = tabPosition;
        this.viewSettings = viewSettings;
    }

    //--------------------------------------------------------------------------

    public static OpenedDocSettings parse(String input, App app) {
        TabPosition tabPosition = null;
        ViewSettings viewSettings = null;

        String[] lines = StringUtil.split(input, '\n');
        boolean invalid = false;

        // Each value sits on the line after its name, so the loop steps by two, and limit drops an
        // unpaired last line; for example, 5 lines give limit 4, and line index 4 is ignored.
        for (int i = 0, limit = (lines.length/2)*2; i < limit; i += 2) {
            String name = lines[i].trim();
            String value = lines[i+1].trim();

            // "master" and "tabPosition" both assign tabPosition, so when both appear the later
            // pair wins.
            if ("master".equals(name)) {
                tabPosition = parseMaster(value, app);
                if (tabPosition == null) {
                    invalid = true;
                    break;
                }
            } else if ("tabPosition".equals(name)) {
                tabPosition = TabPosition.fromString(value);
                if (tabPosition == null) {
                    invalid = true;
                    break;
                }
            } else if ("viewSettings".equals(name)) {
                viewSettings = ViewSettings.fromString(value);
                if (viewSettings == null) {
                    invalid = true;
                    break;
                }
            } else {
                invalid = true;
                break;
            }
        }

        // Dropping both settings makes a single bad pair yield null rather than a partial result.
        if (invalid) {
            tabPosition = null;
            viewSettings = null;
        }

        return (tabPosition != null || viewSettings != null) ?
            new OpenedDocSettings(tabPosition, viewSettings) : null;
    }

    private static TabPosition parseMaster(String input, App app) {
        // A position relative to a master only has meaning when the tabs are split into two sides.
        if (!app.getOpenedDocumentTabs().isSplit()) {
            return null;
        }

        URL url = null;
        OpenedDocument document = null;

        try {
            // A malformed URL is swallowed and leaves document null, which the check below turns
            // into a null result.
            url = URLUtil.newURL(input);
            document = app.getOpenedDocument(url);
        } catch (MalformedURLException e) {}

        if (document == null) {
            // 'input' does not designate an opened document.
            return null;
        }

        DocumentSet docSet = (DocumentSet)
            document.getDocument().getProperty(Constants.DOCUMENT_SET_PROPERTY);
        if (docSet == null) {
            return null;
        }

        // When the given URL is not the document set's specification URL, the position comes from
        // the opened specification document instead; otherwise the given document is itself the
        // master.
        if (!url.equals(docSet.getSpecificationURL())) {
            document = app.getOpenedDocument(docSet.getSpecificationURL());
            if (document == null) {
                return null;
            }
        }

        // Place the document on the side opposite to its master document.
        TabPosition tabPosition = app.getTabPosition(document);
        if (tabPosition != null) {
            // The master's position object is modified: index becomes -1 and atStart is inverted,
            // so a master with atStart true gives a result with atStart false.
            tabPosition.index = -1;
            tabPosition.atStart = !tabPosition.atStart;
        }

        return tabPosition;
    }
}
