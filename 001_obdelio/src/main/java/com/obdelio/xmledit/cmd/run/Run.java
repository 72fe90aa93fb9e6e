package com.obdelio.xmledit.cmd.run;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * Runs the command line given as parameter using the shell of the platform and waits until it
 * completes. The result value is the standard output of the command.
 */
public final class Run extends CommandBase
{
    public Run()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView docView, String parameter,
                           int x, int y)
    {
        return (parameter != null && parameter.trim().length() > 0);
    }

    public CommandResult doExecute(DocumentView docView, String parameter,
                                   int x, int y)
    {
        Launcher launcher = new Launcher();
        String output = launcher.executeCommandLine(parameter.trim(),
                                                    docView.getDialogParent());
        if (output == null)
            return CommandResult.failed(launcher.getError());

        return CommandResult.done(output);
    }

    /**
     * Runs a command line and reports its failure.
     */
    public static final class Launcher
    {
        private String error;

        /**
         * Runs cmdline and waits until it completes. Returns its standard output, or null if it
         * cannot be run or exits with a non-zero status. In such case, the error is displayed in
         * a dialog box over dialogParent, if not null, and returned by {@link #getError}.
         */
        public String executeCommandLine(String cmdline, Component dialogParent)
        {
            error = null;
            String[] outputs = new String[2];
            try {
                int status = SystemUtil.shellExec(cmdline, outputs);
                if (status != 0) {
                    error = Msg.msg("R.commandFailed", cmdline,
                                    Integer.toString(status),
                                    (outputs[1] == null) ? "" : outputs[1].trim());
                }
            } catch (Exception e) {
                error = Msg.msg("R.cannotRun", cmdline, ThrowableUtil.reason(e));
            }

            if (error != null) {
                if (dialogParent != null)
                    Alert.showError(dialogParent, error);
                return null;
            }

            return (outputs[0] == null) ? "" : outputs[0];
        }

        /**
         * The error reported by the last {@link #executeCommandLine}; null if it succeeded.
         */
        public String getError()
        {
            return error;
        }
    }
}
