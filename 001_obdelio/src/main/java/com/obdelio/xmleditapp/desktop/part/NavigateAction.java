/*
 * Performs one of four navigation commands (back, forward, mark or history) over the
 * NavigationHistory fetched in initApp; setCommand chooses which one an instance runs. doIt needs
 * an active XML document view that has a mark manager, and a Ctrl-click turns the next run into
 * the history command. Back, forward and a pick from the history dialog all record the current
 * location from the marks, then reopen the target entry's document through the edit-document
 * service with a mark(...) XPointer fragment. The instance listens to the history so that back and
 * forward enablement follows it, and its tooltip names the entry a click would reach.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.EditDocumentService;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.SwingConstants;

// Implementation of
//   - back
//   - forward
//   - mark
//   - history.
public final class NavigateAction
    extends AppAction
    implements NavigationHistory.Listener
{
    /**
     * Command this instance runs. It is set by setCommand, which never leaves it null.
     */
    private Op op;
    /**
     * One-shot flag set by a Ctrl-click. doIt clears it after redirecting that single run to
     * HISTORY.
     */
    private boolean showHistory;

    // -----------------------------------------------------------------------
    // op
    // -----------------------------------------------------------------------

    private enum Op
    {
        BACK, FORWARD, MARK, HISTORY;

        // -------------------------------------------------------------------

        public static Op fromString(String name)
        {
            // Matching is exact and case-sensitive. Any other name, including null, returns null.
            if ("back".equals(name)) {
                return BACK;
            } 

            if ("forward".equals(name)) {
                return FORWARD;
            } 

            if ("mark".equals(name)) { 
                return MARK;
            } 

            if ("history".equals(name)) {
                return HISTORY;
            } 

            return null;
        }

        @Override
        public String toString()
        {
            switch (this) {
            case BACK:	     return "back";
            case FORWARD:    return "forward";
            case MARK:	     return "mark";
            case HISTORY:    return "history";
            default:	     return "???";
            }
        }
    }

    public NavigateAction()
    {
    }

    public void setCommand(String command)
    {
        // An unknown command name falls back to BACK, so op is never null after this call.
        op = Op.fromString(command);
        if (op == null) {
            op = Op.BACK;
        }
    }

    public String getCommand()
    {
        return op.toString();
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // Recorded here because doIt takes no event. A plain click resets it to false.
        showHistory = wasCtrlClick(ev);
        doIt();
    }

    @Override
    public void doIt()
    {
        // Both the view and its mark manager must exist, since every command reads or writes
        // locations through the marks.
        MarkManager markMgr = null;
        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView != null) {
            markMgr = docView.getMarkManager();
        }

        if (markMgr == null) {
            return;
        }

        // The local copy lets a Ctrl-click show the history without changing the configured
        // command.
        Op op1 = op;

        if (showHistory) {
            showHistory = false;
            op1 = Op.HISTORY;
        }

        switch (op1) {
        case BACK:
            go(null, false, markMgr);
            break;

        case FORWARD:
            go(null, true, markMgr);
            break;

        case MARK:
            addMark(markMgr);
            break;

        case HISTORY:
            showHistory(markMgr);
            break;
        }
    }

    /**
     * With a null entry it steps one place back or forward. Otherwise it jumps to the given entry.
     * Either way it first records where the caret is now.
     */
    private void go(NavigationHistory.Entry entry, boolean forward, 
                    MarkManager markMgr)
    {
        if (navHistory == null) {
            return;
        }

        // The current location is passed to the history so the spot being left can be returned to
        // later.
        NavigationHistory.Location loc = 
            NavigationHistory.locationFromMarks(markMgr);

        if (entry == null) {
            entry = forward ? navHistory.goForward(loc) : navHistory.goBack(loc);
            // A null result means there is nowhere to go in that direction, so nothing is opened.
            if (entry == null) {
                return;
            }
        } else {
            navHistory.go(entry, loc);
        }

        // Builds the fragment as mark(id) followed by the entry's optional xpointer. For example,
        // markId 7 with no xpointer gives the fragment mark(7).
        StringBuilder xpath = new StringBuilder();

        xpath.append("mark(");
        xpath.append(entry.markId);
        xpath.append(')');

        if (entry.xpointer != null) {
            xpath.append(entry.xpointer);
        }

        String xpointer = xpath.toString();

        URL docURL = URLUtil.setFragment(entry.documentURL, xpointer);

        EditDocumentService editDocSvc = app.getEditDocumentService();
        if (editDocSvc != null) {
            editDocSvc.editDocument(docURL, true, false, null);
        }
    }

    /**
     * Adds the current location to the history and reports it in the status bar. A null from add
     * means nothing was added, and then no message is shown.
     */
    private void addMark(MarkManager markMgr)
    {
        if (navHistory == null) {
            return;
        }

        NavigationHistory.Location loc = 
            NavigationHistory.locationFromMarks(markMgr);
        if (navHistory.add(loc) == null) {
            return;
        }

        app.showStatus(Msg.msg("NA.markAdded"));
    }

    private void showHistory(MarkManager markMgr)
    {
        if (navHistory == null) {
            return;
        }

        // The history is shown newest first, so the array is reversed and the current index
        // mirrored to match.
        NavigationHistory.Entry[] entries = navHistory.getAllEntries();

        int current = navHistory.getCurrentIndex();
        int size = navHistory.getSize();

        if (size > 1) {
            ArrayUtil.reverse(entries);

            if (current >= 0) {
                // Mirrors the index into the reversed order. For example, with size 5, current 1
                // becomes 5 - 1 - 1 = 3. A current of -1 (no current entry) is kept as is.
                current = size - 1 - current;
            }
        } 

        EntryChooser chooser = new EntryChooser(app.getFrameHost(), navHistory);
        NavigationHistory.Entry entry = (NavigationHistory.Entry)
            chooser.chooseItem(entries, current);
        // A null result means the dialog was closed without a choice.
        if (entry == null) {
            return;
        }

        go(entry, false, markMgr);
    }

    //-------------------------------------------------------------------------
    // EntryChooser
    //-------------------------------------------------------------------------

    public static final class EntryChooser
        extends ItemChooserDialog
    {
        /**
         * A single-choice dialog listing history entries, drawn by EntryRenderer, with the current
         * entry marked.
         */
        public EntryChooser(Component parent, NavigationHistory navHistory)
        {
            super(parent, Msg.msg("NA.navigationHistory"), 10, -1);

            // Style 0 is Font.PLAIN, so the list font is a plain version of its default.
            list.setFont(AWTUtil.pxDeriveFont(list.getFont(), 0, 0));
            list.setCellRenderer(new EntryRenderer(navHistory));

            singleClick = true;
        }

        private static IconResource historyIcon = null;

        @Override
        protected Icon getIcon()
        {
            // Loaded lazily once and shared by every chooser, because the field is static.
            if (historyIcon == null) {
                historyIcon = new IconResource(NavigateAction.class,
                                               "history.png");
            }

            return historyIcon;
        }
    }

    /**
     * Draws each Entry as its HTML label. The current entry gets an item icon, and every other
     * entry gets a blank icon of the same size so the text columns line up.
     */
    private static final class EntryRenderer
        extends ZebraRenderer
    {
        private final NavigationHistory navHistory;

        public EntryRenderer(NavigationHistory navHistory)
        {
            this.navHistory = navHistory;

            setIconTextGap(AWTUtil.px(2));

            setHorizontalTextPosition(SwingConstants.RIGHT);
            setVerticalTextPosition(SwingConstants.TOP);
        }

        private static Icon currentIcon = null;
        private static Icon noIcon = null;

        @Override
        public Component getListCellRendererComponent(
            JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            NavigationHistory.Entry entry = null;

            // Entries are replaced by an HTML string before the superclass renders them. Any other
            // value is passed through unchanged.
            if (value != null) {
                if (value instanceof NavigationHistory.Entry) {
                    entry = (NavigationHistory.Entry) value;

                    StringBuilder html = new StringBuilder("<html>");
                    entry.toHTMLLabel(isSelected, html);

                    value = html.toString();
                } 
            } 

            super.getListCellRendererComponent(list, value, index, isSelected,
                                               cellHasFocus);

            // Both icons are created together on first use. noIcon copies currentIcon's size, so
            // it must be created after it.
            if (currentIcon == null) {
                currentIcon = new IconResource(NavigateAction.class,
                                               "item.png");
                noIcon = new PlaceholderIcon(currentIcon.getIconWidth(),
                                             currentIcon.getIconHeight());
            }

            // Compared by identity with the history's current entry object, not by equality.
            if (entry != null && navHistory != null &&
                entry == navHistory.getCurrentEntry()) {
                setIcon(currentIcon);
                setDisabledIcon(currentIcon);
            } else {
                setIcon(noIcon);
                setDisabledIcon(noIcon);
            }

            return this;
        }
    }

    // -----------------------------------------------------------------------
    // Misc.
    // -----------------------------------------------------------------------

    private NavigationHistory navHistory;

    @Override
    public void updateEnabled()
    {
        // Every command needs an open XML view and a history. Only back and forward also depend on
        // the history's position, so mark and history stay enabled.
        boolean enabled = (app.getActiveXMLDocumentView() != null &&
                           navHistory != null);
        if (enabled) {
            switch (op) {
            case BACK:
                enabled = navHistory.canGoBack();
                break;

            case FORWARD:
                enabled = navHistory.canGoForward();
                break;
            }
        }

        setEnabled(enabled);
    }

    // -----------------------------------------------------------------------
    // NavigationHistory.Listener.
    // -----------------------------------------------------------------------

    @Override
    public void navigationHistoryChanged()
    {
        // Only back and forward depend on the history's contents, so only they refresh on a
        // change.
        switch (op) {
        case BACK:
        case FORWARD:
            updateEnabled();
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Miscellaneous
    // -----------------------------------------------------------------------

    @Override
    public void initApp(App app, String id)
    {
        super.initApp(app, id);

        // The history is shared through the command environment, and this action registers as its
        // listener to keep enablement current.
        navHistory = app.getCommandEnv().getNavigationHistory();
        if (navHistory != null) {
            navHistory.addListener(this);
        }
    }

    @Override
    public void activeEditorChanged()
    {
        super.activeEditorChanged();

        // Once the last document is closed, the history is cleared, since its entries point at
        // documents that are no longer open.
        if (app.getOpenedDocumentCount() == 0 && navHistory != null) {
            navHistory.clear();
        } 
    }

    @Override
    public String getToolTip()
    {
        // Adds the label of the entry the action would go to below the normal description. With no
        // such entry, the plain description is returned.
        String tip = (String) getValue(Action.SHORT_DESCRIPTION);

        if (tip != null) {
            NavigationHistory.Entry entry = null;

            if ((op == Op.BACK || op == Op.FORWARD) && navHistory != null) {
                int current = navHistory.getCurrentIndex();
                int size = navHistory.getSize();

                // With no current index, going back reaches the newest entry. For example, size 4
                // and current -1 gives current 4, so back shows entry 3.
                if (current < 0 && size > 0 && op == Op.BACK) {
                    current = size;
                }

                // For example, with current 2 and size 4, back shows entry 1 and forward shows
                // entry 3.
                if (current >= 0) {
                    if (op == Op.BACK) {
                        if (current - 1 >= 0) {
                            entry = navHistory.getEntry(current - 1);
                        }
                    } else {
                        if (current + 1 < size) {
                            entry = navHistory.getEntry(current + 1);
                        }
                    }
                }
            }

            if (entry != null) {
                StringBuilder html = new StringBuilder("<html>");

                // The description is escaped because it is put inside an HTML tooltip.
                XMLText.escapeXML(tip, html);
                html.append("<br>\n");

                html.append("<br>\n");

                entry.toHTMLLabel(false, html);
                tip = html.toString();
            }
        }

        return tip;
    }

}
