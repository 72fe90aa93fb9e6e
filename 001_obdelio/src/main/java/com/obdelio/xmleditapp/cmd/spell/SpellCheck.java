/*
 * Spell-check command for a document view. prepare disables it when the view has no mark manager
 * or the mark manager has no dot. doExecute binds a new SpellCheckPane to the view and runs a
 * first check. When the pane reports no more errors, only a status message is shown. Otherwise a
 * dialog wrapping the same pane opens at the top right, and the pane is detached from the view
 * once open returns.
 */
package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.spellchecker.NoSpellCheckerFactory;

import java.awt.Component;

/**
 * This command allows document fragments to be spell-checked.
 */
public final class SpellCheck extends CommandBase
{
    public SpellCheck()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView view, String argument,
          int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

       /*
        * If dot = null, there is nothing to start spell-checking from.
        * Disable this command.
        */
        return markManager.getDot() != null;
    }

    /**
     * Returns STOPPED without checking when the view has no dialog parent, because an error dialog
     * could not be shown there; otherwise it returns DONE whatever the check found.
     */
    public CommandResult doExecute(DocumentView view, String argument,
          int x, int y)
    {
        Component dialogParent = view.getDialogParent();
        if (dialogParent == null) {
            return CommandResult.STOPPED;
        }

        SpellCheckPane pane = new SpellCheckPane(true);
        pane.setDocumentView(view);

        // A true result means the pane found no misspelling from its starting point, so no dialog
        // is opened.
        if (pane.spellCheck()) {
           /*
            * No more spelling errors.
            */
            // Without a spell checker plug-in nothing was checked.
            boolean noPlugin = SpellCheckEnv.getSpellCheckerFactory() ==
                NoSpellCheckerFactory.INSTANCE;
            // The identity comparison works because SpellCheckEnv installs the shared
            // NoSpellCheckerFactory.INSTANCE whenever no factory is set.
            view.showStatus(Msg.msg(noPlugin ? "SC.noSpellChecker" : "SC.noSpellingErrors"));
        } else {
            SpellCheckDialog dialog = new SpellCheckDialog(dialogParent,
                  Msg.msg("SC.title"), true, pane);
            dialog.open(ToolPosition.TOP | ToolPosition.RIGHT);

            // Clears the pane's link to the view after open returns.
            pane.setDocumentView(null);
        }

        return CommandResult.DONE;
    }
}
