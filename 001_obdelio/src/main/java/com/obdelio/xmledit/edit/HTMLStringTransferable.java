/*
 * Wraps one string for clipboard or drag transfer and offers it both as plain text and as HTML.
 * getTransferData chooses the form by the flavor's index in the instance's flavor array: index 0
 * returns the string unchanged, and index 1 returns its XML-escaped text inside a pre element.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.XMLText;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

final class HTMLStringTransferable
    implements Transferable, ClipboardOwner
{
    /**
     * Constructor.
     * @param source the transferred string.
     */
    public HTMLStringTransferable(String source)
    {
        this.source = source;
        // Each instance works on its own clone of the shared array, and getTransferDataFlavors
        // hands out a further clone.
        this.dataFlavors = DATA_FLAVORS.clone();
    }

    // Transferable

    public DataFlavor[] getTransferDataFlavors()
    {
        return dataFlavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (DataFlavor f : dataFlavors) {
            if (flavor.equals(f)) {
                return true;
            }
        }

        return false;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        for (int i = 0; i < DATA_FLAVOR_COUNT; ++i) {
            if (flavor.equals(dataFlavors[i])) {
                // Index 0 is the string flavor, so only that flavor gets the raw text; the other
                // match is the HTML selection flavor.
                if (i == 0) {
                    return source;

                } else {
                    StringBuilder buf = new StringBuilder();

                    buf.append("<pre>");
                    XMLText.escapeXML(source, buf);
                    buf.append("</pre>");

                    return buf.toString();
                }
            }
        }

        throw new UnsupportedFlavorException(flavor);
    }

    // ClipboardOwner

    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }

    //

    public final String source;
    private final DataFlavor[] dataFlavors;

    //

    public static final String MAGIC_STRING = "\uEFED\uEFEC\uEFEB\uEFEA";

    /**
     * Equals the count of chars in MAGIC_STRING, so both must change together.
     */
    public static final int MAGIC_STRING_LENGTH = 4;

    // Others.

    private static final DataFlavor[] DATA_FLAVORS = new DataFlavor[] {
        DataFlavor.stringFlavor, DataFlavor.selectionHtmlFlavor,
    };

    /**
     * The order of DATA_FLAVORS fixes which index getTransferData treats as plain text.
     */
    private static final int DATA_FLAVOR_COUNT = DATA_FLAVORS.length;
}
