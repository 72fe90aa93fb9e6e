/*
 * Wraps AWT clipboard access in calls that do not throw: has* methods report whether a flavor is
 * available, get* methods return the data or null, and set* methods return whether copying
 * succeeded. Every access goes through check, which maps a null clipboard to one shared clipboard
 * created lazily. That clipboard is the toolkit's system clipboard, or a private in-memory
 * Clipboard when there is no display. Failures are printed through reportError. Images are copied
 * through a Transferable offering a single flavor.
 */
package com.obdelio.guiutil;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Reads and writes strings, HTML and images in a clipboard. A null
 * clipboard means the system clipboard. Access errors are reported on
 * stderr, and are then handled like an empty clipboard.
 */
public final class ClipboardHelper
{
    private ClipboardHelper() {}

    /**
     * Created on first use and then kept; it is guarded by the class lock in getSystemClipboard.
     */
    private static Clipboard systemClipboard;

    /**
     * Returns the system clipboard, or a private clipboard when there is no
     * display.
     */
    public static synchronized Clipboard getSystemClipboard()
    {
        if (systemClipboard == null) {
            // Toolkit.getSystemClipboard throws HeadlessException without a display, so a private
            // clipboard still lets copy and paste work inside this process.
            if (GraphicsEnvironment.isHeadless()) {
                systemClipboard = new Clipboard("private");
            } else {
                systemClipboard =
                    Toolkit.getDefaultToolkit().getSystemClipboard();
            }
        }
        return systemClipboard;
    }

    /**
     * Returns the system selection (X11 primary selection), or null on
     * platforms which have none.
     */
    public static Clipboard getSystemSelection()
    {
        // Headless environments have no selection, and getSystemSelection itself returns null on
        // platforms without one, so callers always handle null.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return Toolkit.getDefaultToolkit().getSystemSelection();
    }

    public static void reportError(String message, Throwable error)
    {
        System.err.println("Clipboard: " + message + ": " + error);
    }

    private static Clipboard check(Clipboard clipboard)
    {
        return (clipboard == null)? getSystemClipboard() : clipboard;
    }

    private static boolean has(Clipboard clipboard, DataFlavor flavor)
    {
        // Any exception, such as IllegalStateException while another application holds the
        // clipboard, is reported and then treated like an absent flavor.
        try {
            return check(clipboard).isDataFlavorAvailable(flavor);
        } catch (Exception e) {
            reportError("cannot get data from clipboard", e);
            return false;
        }
    }

    private static Object get(Clipboard clipboard, DataFlavor flavor)
    {
        try {
            clipboard = check(clipboard);
            // Testing availability first returns null without an exception when the flavor is
            // absent. Contents replaced between the test and getData raise
            // UnsupportedFlavorException, which is silently treated the same way.
            if (clipboard.isDataFlavorAvailable(flavor)) {
                return clipboard.getData(flavor);
            }
        } catch (UnsupportedFlavorException ignored) {
            // Contents changed in the meantime.
        } catch (Exception e) {
            reportError("cannot get data from clipboard", e);
        }
        return null;
    }

    private static boolean set(Clipboard clipboard, Transferable contents)
    {
        try {
            // A null owner means nothing is notified when other contents later replace these.
            check(clipboard).setContents(contents, null);
            return true;
        } catch (Exception e) {
            reportError("cannot copy data to clipboard", e);
            return false;
        }
    }

    // -----------------------------------------------------------------------

    public static boolean hasString(Clipboard clipboard)
    {
        return has(clipboard, DataFlavor.stringFlavor);
    }

    public static String getString(Clipboard clipboard)
    {
        // The cast holds because stringFlavor delivers a String; allHtmlFlavor and imageFlavor
        // likewise deliver String and Image below.
        return (String) get(clipboard, DataFlavor.stringFlavor);
    }

    public static boolean setString(Clipboard clipboard, String text)
    {
        return set(clipboard, new StringSelection(text));
    }

    public static boolean hasHTML(Clipboard clipboard)
    {
        return has(clipboard, DataFlavor.allHtmlFlavor);
    }

    public static String getHTML(Clipboard clipboard)
    {
        return (String) get(clipboard, DataFlavor.allHtmlFlavor);
    }

    public static boolean hasImage(Clipboard clipboard)
    {
        return has(clipboard, DataFlavor.imageFlavor);
    }

    public static Image getImage(Clipboard clipboard)
    {
        return (Image) get(clipboard, DataFlavor.imageFlavor);
    }

    public static boolean setImage(Clipboard clipboard, Image image)
    {
        return set(clipboard, new ImageSelection(image));
    }

    /**
     * Returns the text of the system selection <code>selection</code>; null
     * if <code>selection</code> is null or contains no text.
     */
    public static String getSelection(Clipboard selection)
    {
        // A null selection comes from getSystemSelection on platforms without one, and reads as no
        // text.
        return (selection == null)? null : getString(selection);
    }

    /**
     * Copies <code>text</code> to the system selection
     * <code>selection</code>, if not null. Returns true if done.
     */
    public static boolean setSelection(Clipboard selection, String text)
    {
        // Short-circuiting skips the copy when selection is null, returning false.
        return selection != null && setString(selection, text);
    }

    /**
     * Offers only imageFlavor, so a paste target asking for any other flavor gets
     * UnsupportedFlavorException from getTransferData.
     */
    private static final class ImageSelection implements Transferable
    {
        private final Image image;

        public ImageSelection(Image image)
        {
            this.image = image;
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
