package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.List;

/**
 * Command that searches or replaces some pattern in an XML document.
 */
public final class SearchReplace extends CommandBase {

    /**
     * Set by prepare from the actionCommand and read by doExecute.
     */
    private static enum Op {
        SEARCH,
        SEARCH_BACKWARDS,
        REPLACE,
        REPLACE_BACKWARDS,
        FIND_AGAIN,
        FIND_AGAIN_BACKWARDS,
        REPLACE_AGAIN,
        REPLACE_AGAIN_BACKWARDS,
        FIND,
        FIND_BACKWARDS;

        /**
         * Only the four REPLACE variants call replace. All other ops only search.
         */
        public boolean isReplace() {
            switch (this) {
            case REPLACE:
            case REPLACE_BACKWARDS:
            case REPLACE_AGAIN:
            case REPLACE_AGAIN_BACKWARDS:
                return true;
            }
            return false;
        }

        public boolean isBackwards() {
            switch (this) {
            case SEARCH_BACKWARDS:
            case REPLACE_BACKWARDS:
            case FIND_AGAIN_BACKWARDS:
            case REPLACE_AGAIN_BACKWARDS:
            case FIND_BACKWARDS:
                return true;
            }
            return false;
        }

        public String toLabel() {
            return isReplace() ? Msg.msg("SR.replace") : Msg.msg("SR.search");
        }
    };

    /// Fields ///

    private Op op;
    private SearchReplaceInfo searchInfo;

    SearchReplacePane searchReplacePane;
    SearchReplaceDialog searchReplaceDialog;

    private SearchReplaceInfo lastSearchInfo;
    private boolean lastSearchWasBackwards;

    /// Methods ///

    public SearchReplace() {
        super(false, true);
    }

    /**
     * 
     * @param actionCommand one of
     * <dl>
     * <dt><code>"search"</code></dt>
     * <dd>Invoke the Search And Replace dialog with the Find tab active.
     * </dd>
     *
     * <dt><code>"searchBackwards"</code></dt>
     * <dd>Invoke the Search And Replace dialog with the Find tab active. Set
     * the direction of search as <code>Backwards</code> instead of
     * <code>Forwards</code> (which is the default).
     * </dd>
     *
     * <dt><code>"replace"</code></dt>
     * <dd>Invoke the Search And Replace dialog with the Replace tab active.
     * </dd>
     *
     * <dt><code>"replaceBackwards"</code></dt>
     * <dd>Invoke the Search And Replace dialog with the Replace tab active.
     * Set the direction of search and replace as <code>Backwards</code>
     * instead of <code>Forwards</code>.
     * </dd>
     *
     * <dt><code>"findAgain"</code></dt>
     * <dd>Find the next occurrence of the last previously specified search
     * and replace operation.
     * </dd>
     *
     * <dt><code>"findAgainBackwards"</code></dt>
     * <dd>Find the previous occurrence of the last previously specified search
     * and replace operation.
     * </dd>
     *
     * <dt><code>"replaceAgain"</code></dt>
     * <dd>Repeat the last previously specified search and replace operation.
     * </dd>
     *
     * <dt><code>"replaceAgainBackwards"</code></dt>
     * <dd>Repeat backwards the last previously specified
     * search and replace operation.
     * </dd>
     *
     * <dt>
     * <code>"find " &nbsp; &lt;search specification&gt;</code>
     * </dt>
     * <dd>Perform a search operation without user intervention.
     * </dd>
     *
     * <dt>
     * <code>"findBackwards " &nbsp; &lt;search specification&gt;</code>
     * </dt>
     * <dd>Same as the previous command but search backward instead of forward.
     * </dd>
     * </dl>
     */
    public boolean prepare(DocumentView documentView, String actionCommand,
                           int x, int y) {
        // Reset first so that a failed prepare never leaves an earlier op or searchInfo for
        // doExecute.
        op = null;
        searchInfo = null;

        if (documentView.getDocument() == null) {
            return false;
        }
        
        // A null command behaves like "search".
        if (actionCommand == null) {
            op = Op.SEARCH;
        } else if ("search".equals(actionCommand)) {
            op = Op.SEARCH;
        } else if ("searchBackwards".equals(actionCommand)) {
            op = Op.SEARCH_BACKWARDS;
        } else if ("replace".equals(actionCommand)) {
            op = Op.REPLACE;
        } else if ("replaceBackwards".equals(actionCommand)) {
            op = Op.REPLACE_BACKWARDS;
        } else if ("findAgain".equals(actionCommand)) {
            op = Op.FIND_AGAIN;
        } else if ("findAgainBackwards".equals(actionCommand)) {
            op = Op.FIND_AGAIN_BACKWARDS;
        } else if ("replaceAgain".equals(actionCommand)) {
            op = Op.REPLACE_AGAIN;
        } else if ("replaceAgainBackwards".equals(actionCommand)) {
            op = Op.REPLACE_AGAIN_BACKWARDS;
        } else if (actionCommand.startsWith("findBackwards")) {
            // If SearchReplaceInfo.fromString rejects the specification, op stays null and prepare
            // returns false.
            try {
                searchInfo = 
                    SearchReplaceInfo.fromString(actionCommand.substring(13).trim());
                op = Op.FIND_BACKWARDS;
            } catch (Exception ignored) {
                // Do nothing.
            }
        } else if (actionCommand.startsWith("find")) {
            try {
                searchInfo =
                    SearchReplaceInfo.fromString(actionCommand.substring(4).trim());
                op = Op.FIND;
            } catch (Exception ignored) {
                // Do nothing.
            }
        }

        return (op != null);
    }

    public CommandResult 
    doExecute(DocumentView documentView, String actionCommand,
              int x, int y) {
        CommandResult result = CommandResult.DONE;
        boolean success = false;
        String[] error = new String[1];
        boolean showDialog = false;

        // Relies on prepare having set op. A null op would throw a NullPointerException in this
        // switch.
        switch (op) {
        case SEARCH:
        case SEARCH_BACKWARDS:
        case REPLACE:
        case REPLACE_BACKWARDS:
            // Do dialog stuff below.
            showDialog = true;
            break;
        case FIND_AGAIN:
        case FIND_AGAIN_BACKWARDS:
        case REPLACE_AGAIN:
        case REPLACE_AGAIN_BACKWARDS:
            // The repeat commands reuse the first entry of the pane's history. getHistoryEntry
            // reports an error and returns null when there is none.
            searchInfo = getHistoryEntry(documentView, error);
            if (searchInfo != null) {
                NavigationHistory.Location location = null;
                NavigationHistory navigationHistory =
                    documentView.getCommandEnv().getNavigationHistory();

                if (navigationHistory != null) {
                    // The location is taken from the marks before the search moves them, so
                    // history records where the user came from.
                    location = NavigationHistory.locationFromMarks(documentView.getMarkManager());
                }

                if (op.isReplace()) {
                    SearchReplaceHelper searchReplacer =
                        new SearchReplaceHelper(documentView);
                    boolean[] isUndoable =  new boolean[1];

                    success = searchReplacer.replace(searchInfo, op.isBackwards(), isUndoable);
                    if (!success) {
                        error[0] = searchReplacer.getLastEditError();
                    }
                } else {
                    SearchReplaceHelper searchReplacer =
                        new SearchReplaceHelper(documentView);
                    success = searchReplacer.find(searchInfo, op.isBackwards());
                }

                // Only a successful repeat adds a navigation entry.
                if (success && navigationHistory != null) {
                    navigationHistory.add(location);    
                }
            }
            break;
        case FIND:
        case FIND_BACKWARDS:
            {
                SearchReplaceHelper searchReplacer =
                    new SearchReplaceHelper(documentView);
                // Unlike the repeat commands, this uses the searchInfo parsed by prepare and
                // records no navigation location.
                success = searchReplacer.find(searchInfo, op.isBackwards());
            }
            break;
        }

        if (showDialog) {
            Component parent = documentView.getDialogParent();
            if (parent == null) {
                result = CommandResult.STOPPED;
            } else {
                // A dialog built for another owner window is closed and rebuilt. close() clears
                // searchReplaceDialog through its back reference, which the assert checks.
                if (searchReplaceDialog != null) {
                    if (searchReplaceDialog.getParentComponent() != DialogUtil.getDialogOwner(parent)) {
                        searchReplaceDialog.close();
                        assert searchReplaceDialog == null;
                    }
                }

                // The pane is kept between invocations, so its history outlives the dialog.
                if (searchReplacePane == null) {
                    searchReplacePane = new SearchReplacePane();
                }
                searchReplacePane.init(documentView,
                                       op.isReplace(), op.isBackwards());

                if (searchReplaceDialog == null) {
                    searchReplaceDialog = 
                        new SearchReplaceDialog(parent, op.toLabel(), true, this);
                }

                searchReplaceDialog.open(9);

                lastSearchInfo = doGetHistoryEntry();
                lastSearchWasBackwards = searchReplacePane.directionUp.isSelected();

                // Synthesize the recording parameter of the search.
                String param = 
                    toRecordParameter(lastSearchInfo, lastSearchWasBackwards);

                // An empty history or a replace entry gives no parameter. Only plain searches are
                // recorded, as "find" or "findBackwards" commands.
                if (param == null) {
                    result = CommandResult.DONE;
                } else {
                    result =
                        CommandResult.success(null, param, op.toLabel());
                }
            }
        } else { // Don't show dialog.
            // On failure the last search is forgotten. error[0] becomes the failure reason; it is
            // still null when a plain find fails.
            if (success) {
                lastSearchInfo = searchInfo;
                lastSearchWasBackwards = op.isBackwards();
            } else {
                lastSearchInfo = null;
                lastSearchWasBackwards = false;
                result = CommandResult.failed(error[0]);
            }
        }

        return result;
    }

    private SearchReplaceInfo getHistoryEntry(DocumentView documentView,
                                              String[] error) {
        SearchReplaceInfo info = doGetHistoryEntry();
        // Repeating a replace needs a replace entry. A search-only entry counts as no previous
        // operation.
        if (info == null ||
            (op.isReplace() && !info.isReplace())) {
            error[0] = Msg.msg("SR.noPreviousOp", op.toLabel());
            info = null;

            // error[0] is set in every case, but the alert appears only when the view has a dialog
            // parent.
            Component parent = documentView.getDialogParent();
            if (parent != null) {
                Alert.showError(parent, error[0]);
            }
        }
        return info;
    }

    private SearchReplaceInfo doGetHistoryEntry() {
        // Without the dialog, there is no pane history: the last operation done without it is
        // repeated.
        if (searchReplacePane == null) {
            return lastSearchInfo;
        }

        SearchReplaceInfo info = null;

        List<SearchReplaceInfo> history = searchReplacePane.getHistory();
        
        if (history.size() > 0) {
            info = history.get(0);
        }

        return info;
    }

    /**
     * Builds the string that prepare parses back, e.g. "find " followed by info.toString().
     * Returns null for replace entries, because prepare has no replay form for them.
     */
    private static String toRecordParameter(SearchReplaceInfo info,
                                            boolean isBackwards) {
        String param = null;

        if (info != null && !info.isReplace()) {
            // Use the same parameter string as parsed by prepare().

            StringBuilder buf = new StringBuilder();

            if (isBackwards) {
                buf.append("findBackwards ");
            } else {
                buf.append("find ");
            }

            buf.append(info.toString());
            param = buf.toString();
        }

        return param;
    }

    /**
     * The pane follows the new view only when the open dialog belongs to the same owner window.
     */
    public void documentViewChanged(DocumentView documentView,
                                    Component dialogParent) {
        if (searchReplaceDialog != null) {
            if (searchReplaceDialog.getParentComponent() == DialogUtil.getDialogOwner(dialogParent)) {
                searchReplacePane.documentViewChanged(documentView);
            }
        }
    }
}
