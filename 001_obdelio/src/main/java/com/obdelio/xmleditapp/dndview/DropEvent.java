/*
 * Carries a dropped string and, optionally, the URL of the document the dragged fragment came
 * from, together with the drop coordinates passed to AppEvent. getInfo turns these into named
 * entries ("value", "url", "file", "dragged-selection-in") that are built on the first request and
 * then cached, which holds because both source fields are final.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.AppEvent;

import java.io.File;
import java.net.URL;

/**
 * Event occurring when something is dropped on a "drop site".
 *
 * @see DropSite
 */
public final class DropEvent extends AppEvent 
{
    /**
     * Creates an event instance.
     */
    public DropEvent(Object source, String value, URL draggedSelectionIn,
        int x, int y)
    {
        super(source, "drop", x, y);
        
        this.value = value;
        this.draggedSelectionIn = draggedSelectionIn;
    }

    /**
     * Counts the entries first so the array is sized exactly: a value that resolves to a URL
     * mapping to a local file, plus a non-null origin URL, gives n = 4, while a value with no URL
     * and no origin gives n = 1.
     */
    public AppEvent.Info[] getInfo()
    {
        if (info == null) {
            URL url = URLUtil.urlOrFile(value, true, true);
            File f = null;
            if (url != null) {
                f = URLUtil.urlToFile(url);
            }

            int n = 1;
            if (url != null) {
                ++n;
                if (f != null) {
                    ++n;
                }
            }

            if (draggedSelectionIn != null) {
                ++n;
            }

            info = new AppEvent.Info[n];

            int i = 0;
            info[i++] = new AppEvent.Info("value", value);

            if (url != null) {
                info[i++] =
                    new AppEvent.Info("url", url.toExternalForm());
                if (f != null) {
                    info[i++] =
                        new AppEvent.Info("file", f.getPath());
                }
            }

            if (draggedSelectionIn != null) {
                info[i++] =
                    new AppEvent.Info("dragged-selection-in",
                    draggedSelectionIn.toExternalForm());
            }
        }

        return info;
    }

    /**
     * The dropped value, as a string.
     */
    public final String value;
    
    /**
     * URL of the document from which the selected fragment originates or
     * <b>null</b>.
     */
    public final URL draggedSelectionIn;

    /**
     * Null until the first getInfo call.
     */
    private AppEvent.Info[] info;
}
