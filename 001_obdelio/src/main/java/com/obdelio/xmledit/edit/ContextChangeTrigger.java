/*
 * Watches an XMLClipboard and calls the subclass's notifyContextChangeListeners when the
 * clipboard's state changes in a way that matters. Property changes from the XMLClipboard report
 * losing ownership of the content. Flavor events on the underlying clipboard report non-owned
 * content whose MIME types differ from those seen at the previous event. setXMLClipboard must be
 * called with a non-null clipboard before flavor events can be handled.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.guiutil.ClipboardHelper;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Internal.
 */

public abstract class ContextChangeTrigger
    implements PropertyChangeListener, FlavorListener
{
    private XMLClipboard xmlClipboard = null;
    private XMLClipboard.Info clipboardInfo = new XMLClipboard.Info();
    /**
     * Flavors recorded at the last flavor event with non-owned content. The array is empty while
     * the content is owned or unreadable.
     */
    private DataFlavor[] oldDataFlavors = NO_DATA_FLAVORS;

    public ContextChangeTrigger()
    {
    }

    /**
     * Detaches both listeners from the previous clipboard before attaching to the new one, so a
     * replaced clipboard stops delivering events; passing null only detaches.
     */
    public void setXMLClipboard(XMLClipboard xmlClipboard)
    {
        if (this.xmlClipboard != null) {
            this.xmlClipboard.clipboard.removeFlavorListener(this);
            this.xmlClipboard.removePropertyChangeListener(this);
            this.xmlClipboard = null;
        }
        
        this.xmlClipboard = xmlClipboard;

        if (this.xmlClipboard != null) {
            this.xmlClipboard.addPropertyChangeListener(this);
            this.xmlClipboard.clipboard.addFlavorListener(this);
        }
    }
    
    public XMLClipboard getXMLClipboard()
    {
        return xmlClipboard;
    }

    public void propertyChange(PropertyChangeEvent event) 
    {
        // Both values are cast to XMLClipboard.Info and dereferenced, so the clipboard's change
        // events must carry non-null Info objects.
        XMLClipboard.Info oldInfo = (XMLClipboard.Info) event.getOldValue();
        XMLClipboard.Info newInfo = (XMLClipboard.Info) event.getNewValue();

        // Notify when the clipboard content is no longer owned.
        if (oldInfo.ownsContent && !newInfo.ownsContent) {
            notifyContextChangeListeners();
        }
    }

    public void flavorsChanged(FlavorEvent event) 
    {
        // Refreshes the reused Info instance instead of allocating one per event.
        xmlClipboard.getInfo(clipboardInfo);

        if (clipboardInfo.ownsContent) {
            // Owned content resets the baseline. The first non-owned content afterwards is
            // compared against an empty list and counts as a change if it has any flavor.
            oldDataFlavors = NO_DATA_FLAVORS;
        } else {
            boolean hasChanged = false;

            DataFlavor[] dataFlavors = NO_DATA_FLAVORS;
            Transferable transferable = null;

            try {
                // If reading throws, the error is reported and the content is treated as having no
                // flavors.
                transferable = xmlClipboard.clipboard.getContents(this);
            } catch (Exception e) {
                ClipboardHelper.reportError("cannot get data from clipboard", e);
            }

            if (transferable != null) {
                dataFlavors = transferable.getTransferDataFlavors();

                int len = dataFlavors.length;
                // A different count is a change without comparing types: for example, 3 flavors
                // after 2.
                if (len != oldDataFlavors.length) {
                    hasChanged = true;
                } else {
                    if (len > 1) {
                       // Sorting a clone by MIME type leaves the transferable's array untouched
                       // and makes the comparison independent of the order flavors are listed in.
                       dataFlavors = dataFlavors.clone();
                       Arrays.sort(dataFlavors, COMPARE_DATA_FLAVORS);
                    }

                    for (int i = 0; i < len; ++i) {
                        if (!dataFlavors[i].getMimeType().equals(
                                      oldDataFlavors[i].getMimeType())) {
                            hasChanged = true;
                            break;
                        }
                    }
                }
            }

            // Stored even when nothing changed, so the next event compares against this set.
            oldDataFlavors = dataFlavors;

            if (hasChanged) {
                notifyContextChangeListeners();
            }
        }
    }

    protected abstract void notifyContextChangeListeners();

    /**
     * Shared empty array used as the initial baseline and for owned or unreadable content.
     */
    private static final DataFlavor[] NO_DATA_FLAVORS = new DataFlavor[0];

    private static final DataFlavorComparator COMPARE_DATA_FLAVORS =
        new DataFlavorComparator();

    private static final class DataFlavorComparator
        implements Comparator<DataFlavor>
    {
        /**
         * Orders flavors by their MIME type strings; equal strings compare as equal flavors for
         * change detection.
         */
        public int compare(DataFlavor x, DataFlavor y)
        {
            return x.getMimeType().compareTo(y.getMimeType());
        }
    }
}
