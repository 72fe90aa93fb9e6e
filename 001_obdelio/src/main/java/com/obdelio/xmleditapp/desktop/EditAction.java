/*
 * Action that runs one named command with a fixed parameter on the active XML document view.
 * initApp resolves the command from the registry, falling back to Fail.INSTANCE. The action is
 * enabled exactly when prepareCommand succeeds for the current view.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

/**
 * Action which executes a registered command.
 */
public class EditAction
    extends AppAction
    implements CommandWrapper
{
    protected String commandName;
    protected String parameter;
    protected boolean editingContextSensitive;
    protected Command command;

    public EditAction(String name, String parameter, 
                      boolean editingContextSensitive)
    {
        this.commandName = name;
        this.parameter = parameter;
        this.editingContextSensitive = editingContextSensitive;
    }

    public String getCommandName()
    {
        return commandName;
    }

    public String getParameter()
    {
        return parameter;
    }

    public Command getCommand()
    {
        return command;
    }

    public void doIt()
    {
        DocumentView dv = app.getActiveXMLDocumentView();
        if (dv == null) {
            return;
        }

        // The command is executed only when its preparation on the current view succeeds.
        if (command.prepareCommand(dv, parameter, -1, -1)) {
            command.executeCommand(dv, parameter, -1, -1);
        }
    }

    public void updateEnabled()
    {
        boolean b = false;

        DocumentView dv = app.getActiveXMLDocumentView();
        if (dv != null) {
            // Enabling uses the same prepareCommand test that doIt performs, so an enabled action
            // can run in the current state.
            b = command.prepareCommand(dv, parameter, -1, -1);
        }

        setEnabled(b);
    }

    /**
     * This must run before doIt or updateEnabled, which use command without checking it for null.
     */
    public void initApp(App app, String key)
    {
        super.initApp(app, key);

        Command cmd = app.getCommandEnv().getCommandRegistry().getCommand(commandName);
        // Only CommandBase and AppAction commands are accepted. Anything else, or a missing
        // command, is reported and replaced by Fail.INSTANCE, so command is never null afterwards.
        if (cmd == null ||
            !(cmd instanceof CommandBase || 
              cmd instanceof AppAction)) {
            app.getCommandEnv().reportError(
                "action \"" + key + "\": \"" + commandName +
                "\", " + (cmd == null ? "unknown" : "unsuable") + " command");
            cmd = Fail.INSTANCE;
        }
        this.command = cmd;
    }

    public boolean isEditingContextSensitive()
    {
        return editingContextSensitive;
    }

    // CommandWrapper -------------------------------------------------

    public String getWrappedCommandName()
    {
        return commandName;
    }

    public String getWrappedCommandParameter()
    {
        return parameter;
    }
}
