/*
 * Supplies the style sheet used for source view. The fixed edit-source href is resolved through
 * the XML catalogs once, on first request, and two StyleSheetInfo entries sharing that URL are
 * cached: a non-alternate one titled for the XML source view and an alternate one titled for the
 * text view. Documents whose root element has the wrapped-text name get the text-view entry.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This &quot;helper&quot; class helps in providing source view
 * support for documents.
 */
public final class SourceViewSupport
{
    public static final String SOURCE_VIEW_CSS_HREF =
        "edit-source:edit_source.css";

    public static final Namespace WRAPPED_TEXT_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/text");
    public static final Name WRAPPED_TEXT_NAME =
        Name.get(WRAPPED_TEXT_NAMESPACE, "text");

    /**
     * Guards the lazy creation of styleSheetInfos, so concurrent callers build the array only
     * once.
     */
    private static final Object LOCK = new Object();

    // StyleSheetInfo[2], [0] xmlSourceView, [1] textView.
    private static StyleSheetInfo[] styleSheetInfos;

    private SourceViewSupport()
    {
    }

    public static URL getStyleSheetURL()
    {
        StyleSheetInfo si = getStyleSheetInfo(false);
        return si != null ? si.url : null;
    }
    
    public static StyleSheetInfo getStyleSheetInfo(Document document)
    {
        Name rootName = document.getRootElement().getName();
        // Names are compared by reference with ==.
        boolean textView = (rootName == WRAPPED_TEXT_NAME);
 
        return getStyleSheetInfo(textView);
    }
    
    private static StyleSheetInfo getStyleSheetInfo(boolean textView)
    {
        synchronized (LOCK) {
            if (styleSheetInfos == null) {
                styleSheetInfos = new StyleSheetInfo[2];
                URL url = null;

                try {
                    url = XMLCatalogs.resolveURI(SOURCE_VIEW_CSS_HREF, null);
                } catch (MalformedURLException ignored) {
                }

                // When resolution fails, the cached array keeps null entries and is never resolved
                // again, so both getters return null from then on.
                if (url != null) {
                    styleSheetInfos[0] = new StyleSheetInfo(
                        url, SOURCE_VIEW_CSS_HREF, true,
                        Msg.msg("xmlSourceView"));

                    styleSheetInfos[1] = new StyleSheetInfo(
                        url, SOURCE_VIEW_CSS_HREF, false,
                        Msg.msg("textView"));
                }
            }

            return textView ? styleSheetInfos[1] : styleSheetInfos[0];
        }
    }
}
