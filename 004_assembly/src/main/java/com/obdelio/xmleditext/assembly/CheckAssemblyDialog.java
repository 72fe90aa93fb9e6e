/*
 * Supplies the check dialog's worker: createCheckDocThread casts the dialog's state to
 * CheckAssembly.State and passes its new-document copy, output selection, profile and environment
 * to a CheckAssemblyThread for the given URL.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.awt.Component;
import java.net.URL;

public final class CheckAssemblyDialog extends CheckDocDialog
{
    public
    CheckAssemblyDialog(Component parent)
    {
        super(parent);
    }

    protected CheckDocThread
    createCheckDocThread(URL docURL)
    {
        CheckAssembly.State state = (CheckAssembly.State) this.state;

        return new CheckAssemblyThread(docURL, 
                                       state.newDocument,
                                       state.selectedOutput,
                                       state.profile,
                                       state.commandEnv,
                                       this);
    }
}
