package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Displays short messages in the status bar of the window containing a
 * component.
 */
public final class ShowStatus {
    /**
     * Implemented by the object which displays the status messages of a
     * window.
     */
    public interface StatusWindow {
        /**
         * Displays a message. The meaning of the flag is up to the
         * implementation (e.g. erase the message after a while or show it as
         * an error).
         */
        void showStatus(String message, boolean flag);

        default void showStatus(String message) {
            showStatus(message, false);
        }
    }

    private static final Map<Window, StatusWindow> statusWindows =
        new WeakHashMap<Window, StatusWindow>();
    private static StatusWindow lastStatusWindow;

    private ShowStatus() {}

    /**
     * Registers the status window of a top-level window. Passing a null
     * status window unregisters it.
     */
    public static synchronized void setStatusWindow(Window window,
                                                    StatusWindow statusWindow) {
        if (statusWindow == null) {
            StatusWindow removed = statusWindows.remove(window);
            if (removed == lastStatusWindow) {
                lastStatusWindow = null;
            }
        } else {
            statusWindows.put(window, statusWindow);
            lastStatusWindow = statusWindow;
        }
    }

    /**
     * Returns the status window of the window containing the component (or
     * of one of its owners), else the last registered status window, else
     * <code>null</code>.
     */
    public static synchronized StatusWindow getStatusWindow(Component component) {
        Window window = null;
        if (component instanceof Window) {
            window = (Window) component;
        } else if (component != null) {
            window = SwingUtilities.getWindowAncestor(component);
        }
        while (window != null) {
            StatusWindow sw = statusWindows.get(window);
            if (sw != null) {
                return sw;
            }
            window = window.getOwner();
        }
        return lastStatusWindow;
    }

    public static void showStatus(String message) {
        showStatus(null, message, false);
    }

    public static void showStatus(Component component, String message) {
        showStatus(component, message, false);
    }

    /**
     * Displays the message in the status window of the component. Without
     * a status window, the message is ignored.
     */
    public static void showStatus(Component component, String message,
                                  boolean flag) {
        StatusWindow sw = getStatusWindow(component);
        if (sw != null) {
            sw.showStatus(message == null? "" : message, flag);
        }
    }

    /**
     * Shortens the text to at most <code>maxLength</code> characters by
     * replacing its middle by an ellipsis. Newlines are replaced by spaces.
     */
    public static String shorten(String text, int maxLength) {
        text = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        int length = text.length();
        if (length <= maxLength || maxLength < 3) {
            return text;
        }
        int head = (maxLength - 1) / 2;
        int tail = maxLength - 1 - head;
        return text.substring(0, head) + '\u2026' +
            text.substring(length - tail);
    }
}
