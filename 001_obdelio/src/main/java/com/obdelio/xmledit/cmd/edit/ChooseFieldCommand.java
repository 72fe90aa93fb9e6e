/*
 * Base for commands that act on a field, chosen during prepare or, failing that, interactively in
 * a dialog. Subclasses supply the prepared choice, the list of choices, the action and the reset.
 * doExecute picks the choice, delegates to the three-argument doExecute and calls resetCommand on
 * every return path.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public abstract class ChooseFieldCommand extends CommandBase
{
    protected ChooseFieldCommand()
    {
        super(true, true);
    }

    protected abstract FieldChoice getPreparedFieldChoice();

    public abstract FieldChoices listFieldChoices(DocumentView view, 
                                                  String parameter);

    public CommandResult doExecute(DocumentView view,
                                   String parameter,
                                   int x, int y)
    {
        // Use the prepared FieldChoice if any, otherwise let the user
        // choose one interactively.

        FieldChoice choice = getPreparedFieldChoice();
        // Without a dialog parent, the choices are returned in a stopped result instead of being
        // shown.
        if (choice == null) {
            FieldChoices fieldChoices = listFieldChoices(view, parameter);

            Component parent = view.getDialogParent();
            if (parent == null) {
                resetCommand();
                return CommandResult.stopped(fieldChoices);
            }

            choice = chooseField(parent, fieldChoices);
            if (choice == null) {
                resetCommand();
                return CommandResult.CANCELED;
            }
        }

        // ---
        
        CommandResult result = doExecute(view, parameter, choice);
        resetCommand();
        
        return result;
    }

    protected abstract CommandResult doExecute(DocumentView view, 
                                               String parameter, 
                                               FieldChoice choice);

    protected abstract void resetCommand();

    // ---

    protected FieldChoice chooseField(Component parent, FieldChoices dialog)
    {
        // The FieldChooser is created on first use and reused by later dialogs. Each dialog is
        // removed from its listeners after choosing, so the shared chooser does not keep finished
        // dialogs.
        if (fieldChooser == null)
            fieldChooser = new FieldChooser();

        FieldChooserDialog chooser = 
            new FieldChooserDialog(parent, dialog.commandLabel,
                                   fieldChooser);

        FieldChoice found = chooser.chooseField(dialog.choices, 
                                                dialog.context);
        fieldChooser.removeFieldChooserListener(chooser);

        return found;
    }

    protected FieldChooser fieldChooser = null;

    // ---

    protected static final Field[] NO_FIELDS = new Field[0];
}
