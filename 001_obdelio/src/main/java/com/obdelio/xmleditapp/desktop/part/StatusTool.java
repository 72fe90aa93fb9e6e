/*
 * Shows status messages in a read-only-style text field with a slightly smaller font. Messages are
 * cut to fit its current width and painted at once. A popup-trigger mouse press or release on the
 * field runs the app's showLogAction. The AppTool methods only store the app, id and help id given
 * in initApp; the other callbacks do nothing.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.InfoBorder;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;

// Status panel. A popup-trigger click on it shows the status log.
public final class StatusTool
    extends JTextField
    implements AppTool, ShowStatus.StatusWindow, MouseListener
{
    /**
     * Width of 'x' in the field's font. showStatus uses it to estimate how many characters fit.
     */
    private final int ex;
    private String helpId;
    private App app;
    private String id;

    // ------------------------------------------------------------------------

    public StatusTool()
    {
        Font font = getFont();
        Font newFont = AWTUtil.pxDeriveFont(font, font.getStyle(), -2);
        // Measured with the new font before it is applied, so ex matches the text actually drawn.
        ex = getFontMetrics(newFont).charWidth('x');

        setFont(newFont);
        InfoBorder.configureField(this);

        addMouseListener(this);
    }

    // -----------------------------------------------------------------------
    // ShowStatus.StatusWindow
    // -----------------------------------------------------------------------

    @Override
    public void showStatus(String message, boolean flag)
    {
        // A null or empty message clears the field.
        if (message == null || message.length() == 0) {
            setText("");
        } else {
            // Character capacity from the pixel width. For example, a width of 200 and an ex of 5
            // give 40.
            int maxLen = getWidth() / ex;

            // Long messages are cut to maxLen - 3 characters plus an ellipsis, so 50 characters at
            // maxLen 40 become 37 plus the ellipsis. Below 4 no cut is made, keeping the substring
            // length positive.
            if (maxLen >= 4 && message.length() > maxLen) {
                message = message.substring(0, maxLen - 3) + '\u2026';
            } 

            setText(message);
            // Scrolls back to the start so the beginning of the message stays visible.
            setCaretPosition(0);
        } 

        // Paints synchronously, so the message shows even while the event thread stays busy with
        // the work being reported.
        paintImmediately(0, 0, 1000, 1000);
    }

    // ------------------------------------------------------------------------
    // MouseListener
    // ------------------------------------------------------------------------

    @Override
    public void mousePressed(MouseEvent ev)
    {
        showLog(ev);
    }

    @Override
    public void mouseReleased(MouseEvent ev)
    {
        showLog(ev);
    }

    private void showLog(MouseEvent ev)
    {
        // Checked on both press and release because platforms differ on which of the two is the
        // popup trigger.
        if (ev.isPopupTrigger()) {
            // The log is shown through the registered action, so its filters come from
            // ShowLogAction.
            AppAction action = app.getAction("showLogAction");
            if (action != null) {
                action.doIt();
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent ev) {}

    @Override
    public void mouseExited(MouseEvent ev) {}

    @Override
    public void mouseClicked(MouseEvent ev) {}

    // ------------------------------------------------------------------------
    // AppTool implementation
    // ------------------------------------------------------------------------

    @Override
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    @Override
    public String getHelpId()
    {
        return helpId;
    }

    // ------------------------------------------------------------------------

    @Override
    public void initApp(App app, String id)
    {
        // Must be called before any popup click, since showLog reads app.
        this.app = app;
        this.id = id;
    }

    @Override
    public App getApp()
    {
        return app;
    }

    @Override
    public String getId()
    {
        return id;
    }

    // ------------------------------------------------------------------------

    @Override
    public void applyPreferences()
    {
    }

    @Override
    public void flushPreferences()
    {
    }

    // ------------------------------------------------------------------------

    @Override
    public void namespacePrefixesChanged() {}
    @Override
    public void saveStateChanged() {}
    @Override
    public void validityStateChanged() {}
    @Override
    public void undoStateChanged() {}

    @Override
    public void editingContextChanged() {}

    @Override
    public boolean isEditingContextSensitive() { return false; }

    @Override
    public void activeEditorChanged() {}

    // ------------------------------------------------------------------------

    @Override
    public void destroyApp() {}
}
