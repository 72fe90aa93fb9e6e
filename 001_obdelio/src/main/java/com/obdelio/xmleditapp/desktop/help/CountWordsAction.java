package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.EditAction;

/**
 * Runs command countWords and shows its counts to the user.
 */
public final class CountWordsAction
    extends EditAction
{
    public CountWordsAction()
    {
        super("countWords", null, true);
    }

    public void doIt()
    {
        DocumentView dv = app.getActiveXMLDocumentView();
        if (dv == null || !command.prepareCommand(dv, parameter, -1, -1)) {
            return;
        }

        // The value holds the counts of words, non-space characters and
        // characters, separated by spaces.
        CommandResult result = command.executeCommand(dv, parameter, -1, -1);
        if (CommandResult.isDone(result)) {
            Alert.showInfo(app.getFrameHost(), Msg.msg(
                "countWords", (Object[]) result.value.toString().split(" ")));
        }
    }
}
