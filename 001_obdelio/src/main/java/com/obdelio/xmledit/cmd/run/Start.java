/*
 * Launches the trimmed parameter as a shell command with SystemUtil.shellStart and returns at
 * once, without collecting its output or exit status. prepare rejects a null or blank parameter,
 * which is why doExecute can trim it without a null check. A launch failure is shown in an error
 * dialog when the view has a dialog parent, and is also returned as a failed result.
 */
package com.obdelio.xmledit.cmd.run;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * Starts the command line given as parameter using the shell of the platform, and returns
 * without waiting for it to complete (unlike {@link Run}).
 */
public final class Start extends CommandBase
{
    public Start()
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
        String cmdline = parameter.trim();
        try {
            SystemUtil.shellStart(cmdline);
        } catch (Exception e) {
            String error = Msg.msg("R.cannotRun", cmdline, ThrowableUtil.reason(e));
            Component dialogParent = docView.getDialogParent();
            if (dialogParent != null)
                Alert.showError(dialogParent, error);
            return CommandResult.failed(error);
        }

        // Success here only means that the process could be started; its exit status is never
        // examined.
        return CommandResult.DONE;
    }
}
