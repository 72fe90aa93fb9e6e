/*
 * Application pane that wraps the generic text search-replace pane. It follows the active XML
 * document view, and it records plain searches into a macro while one is being recorded. The
 * highlight-all and wrap options are kept as application preferences. It ends the current search
 * once the user's selection no longer matches the last hit. initApp must run before any method
 * that uses app, such as applyPreferences, flushPreferences, start or activeEditorChanged.
 */
package com.obdelio.xmleditapp.desktop.search;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.search.SearchReplacePane;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class TextSearchReplacePane extends SearchReplacePane
      implements AppPane
{
    private String label;
    private Icon icon;

    private String helpId;

    private App app;
    private String id;

    public TextSearchReplacePane()
    {
        super(false);
        textSelectionMaxLength = 256;
    }

    protected void registerKeyBoardActions()
    {
        super.registerKeyBoardActions();

        // ---

        KeyStroke k;

        // Escape sends the "cancel" command to this pane while focus is anywhere inside it.
        k = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        registerKeyboardAction(this, "cancel", k,
                               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    // Overridden to add macro recording.
    protected boolean start()
    {
        // Only searches without a replacement are recorded. The flags go in brackets before the
        // quoted search string. For example, an ignore-case backward search for foo gives "[ib] "
        // followed by the quoted foo, and a search with no flags gives "[] ".
        boolean b = super.start();
        if (b && searchReplaceInfo.replacement == null) {
            DocumentView docView = app.getActiveDocumentView();
            if (docView.isRecordingMacro()) {
                StringBuilder buf = new StringBuilder();
                buf.append('[');
                if (searchReplaceInfo.ignoreCase) {
                    buf.append('i');
                }
                if (searchReplaceInfo.wholeWord) {
                    buf.append('w');
                }
                if (searchReplaceInfo.regularExpression) {
                    buf.append('r');
                }
                if (searchReplaceInfo.smartMode) {
                    buf.append('s');
                }
                if (searchReplaceInfo.backwards) {
                    buf.append('b');
                }
                buf.append("] ");
                buf.append(StringUtil.quoteArgument(searchReplaceInfo.searched));

                docView.recordCommand("search", buf.toString());
            }
        }
        return b;
    }

    // Overridden to move back focus to the document view upon Cancel.

    public void cancel()
    {
        super.cancel();

        // Focus returns to the document view, so the user can keep editing after pressing Escape.
        if (docView != null) {
            docView.requestFocus();
        }
    }

    //------------------------------------------------------------------------

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Reads the two options that flushPreferences writes, under the same keys. Both default to
     * false.
     */
    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();

        searchReplaceForm.setHighlightAll(
            prefs.getBoolean("highlightAllHits", false));
        searchReplaceForm.setWrapSearch(
            prefs.getBoolean("wrapSearch", false));
    }

    public void flushPreferences()
    {
        Preferences prefs = app.getPreferences();

        prefs.putBoolean("highlightAllHits", searchReplaceForm.isHighlightAll());
        prefs.putBoolean("wrapSearch", searchReplaceForm.isWrapSearch());
    }

    public void validityStateChanged()
    {
        // NOP
    }

    public void namespacePrefixesChanged()
    {
        // NOP
    }

    public void saveStateChanged()
    {
        // NOP
    }

    public void undoStateChanged()
    {
        // NOP
    }

    public void activeEditorChanged()
    {
        // Always.
        setDocumentView(app.getActiveXMLDocumentView());
    }

    public void destroyApp()
    {
        // NOP
    }

    /**
     * Ends the search as soon as the editing context leaves the last hit. That happens when a node
     * is selected, or when the text mark or dot moves off the stored hit's text node and offset.
     * Nothing happens when the search is already done or no hit has been stored yet. A missing
     * view or mark manager also ends the search.
     */
    public void editingContextChanged()
    {
        if (done) {
            return;
        }

        if (selectionMark == null || selectionDot == null) {
            return;
        }

        if (docView == null) {
            // Just in case.
            setDone(true);
            return;
        }

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            // Just in case.
            setDone(true);
            return;
        }

        if (markManager.getSelected() != null ||
            markManager.getSelected2() != null)
        {
            // A node selection ends the search.
            setDone(true);
            return;
        }

        // Done as soon as the text selection differs from the last hit.

        TextLocation sel = markManager.getMark();
        TextLocation cur = markManager.getDot();
        if (sel == null || sel.getTextNode() != selectionMark.text ||
            sel.getOffset() != selectionMark.offset ||
            cur == null || cur.getTextNode() != selectionDot.text ||
            cur.getOffset() != selectionDot.offset)
        {
            setDone(true);
        }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }
}
