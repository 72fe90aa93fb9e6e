/*
 * Edit action for the "searchReplaceElement" command. Whenever the active editor changes and that
 * command is a SearchReplace, the action passes it the new XML document view and the frame host.
 */
package com.obdelio.xmleditapp.desktop.search;

import com.obdelio.xmledit.cmd.xsearch.SearchReplace;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmleditapp.desktop.EditAction;

public final class SearchReplaceElementAction extends EditAction
{
    public SearchReplaceElementAction()
    {
        super("searchReplaceElement", null, false);
    }

    public void setParameter(String parameter)
    {
        // Make accessible.
        this.parameter = parameter;
    }

    public void activeEditorChanged()
    {
        super.activeEditorChanged();

        SearchReplace command = getSearchReplaceCommand();
        if (command != null) {
            // Tell the command about the new document view.
            command.documentViewChanged(
                app.getActiveXMLDocumentView(), app.getFrameHost());
        }
    }

    private SearchReplace getSearchReplaceCommand()
    {
        Command command = getCommand();
        if (command != null && command instanceof SearchReplace) {
            return (SearchReplace) command;
        }
        return null;
    }
}
