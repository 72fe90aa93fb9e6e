/*
 * Runs the search, replace and find-again commands on a document view. prepare checks that the
 * view has a mark manager with a dot and turns the command name into an Op. doExecute depends on
 * that Op, so prepare must run first. It either repeats the last search directly or opens a
 * search-and-replace dialog around one SearchReplacePane, which is kept for the life of this
 * command object.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class SearchReplace extends CommandBase
{
    private static enum Op
    {
        SEARCH, SEARCH_BACKWARDS,
        REPLACE, REPLACE_BACKWARDS,
        FIND_AGAIN, FIND_AGAIN_BACKWARDS
    };

    private Op op;

    private SearchReplacePane searchReplacePane;

    //--------------------------------------------------------------------------

    public SearchReplace()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView view,
                           String command, int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;

        if (markManager.getDot() == null)
            return false;

        op = Op.SEARCH;

        // A null command means a plain forward search, and any name not listed makes prepare
        // refuse the command; for example, "searchAgain" returns false.
        if (command != null) {
            if ("search".equals(command)) {
                op = Op.SEARCH;
            } else if ("searchBackwards".equals(command)) {
                op = Op.SEARCH_BACKWARDS;
            } else if ("replace".equals(command)) {
                op = Op.REPLACE;
            } else if ("replaceBackwards".equals(command)) {
                op = Op.REPLACE_BACKWARDS;
            } else if ("findAgain".equals(command)) {
                op = Op.FIND_AGAIN;
            } else if ("findAgainBackwards".equals(command)) {
                op = Op.FIND_AGAIN_BACKWARDS;
            } else {
                return false;
            }
        }

        return true;
    }

    public CommandResult doExecute(DocumentView view,
                                   String command, int x, int y)
    {
        Component dialogParent = view.getDialogParent();
        // Without a parent component no dialog can be shown, so the command stops before it
        // touches the pane.
        if (dialogParent == null)
            return CommandResult.STOPPED;

        // The pane is created once and reused, so whatever it keeps between runs carries over from
        // one command to the next; the current view is attached before each use.
        if (searchReplacePane == null)
            searchReplacePane = new SearchReplacePane(true);
        searchReplacePane.setDocumentView(view);

        switch (op)
        {
        case SEARCH:
            searchReplacePane.search(false);
            break;
        case SEARCH_BACKWARDS:
            searchReplacePane.search(true);
            break;
        case REPLACE:
            searchReplacePane.searchReplace(false);
            break;
        case REPLACE_BACKWARDS:
            searchReplacePane.searchReplace(true);
            break;
        // Find-again returns at once without opening the dialog: DONE when findAgain reports
        // success, FAILED otherwise.
        case FIND_AGAIN:
            return searchReplacePane.findAgain(false) ?
                CommandResult.DONE : CommandResult.FAILED;
        case FIND_AGAIN_BACKWARDS:
            return searchReplacePane.findAgain(true) ?
                CommandResult.DONE : CommandResult.FAILED;
        }

        SearchReplaceDialog dialog = new SearchReplaceDialog(
                dialogParent, Msg.msg("SR.title"), true, searchReplacePane);
        dialog.open(9);

        // Once open returns, the view is detached so the reused pane no longer refers to it
        // between commands.
        searchReplacePane.setDocumentView(null);

        return CommandResult.DONE;
    }
}
