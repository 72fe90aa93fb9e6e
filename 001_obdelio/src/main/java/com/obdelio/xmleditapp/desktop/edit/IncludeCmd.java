/*
 * Runs inclusion as two calls on the same command object. The first call, made while no includable
 * is chosen, makes the include pane visible, fills it with choices for the given parameter and
 * stops. A later call, once includableId is set, takes the chosen InclusionChoice and performs the
 * inclusion. The pane is found by the part id includePane in the App that owns the view, and the
 * chooser the base class asks for comes from that same pane. Each exit from the second step resets
 * the command, so the next call starts a fresh sequence.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.cmd.include.Include;
import com.obdelio.xmledit.cmd.include.InclusionChoice;
import com.obdelio.xmledit.cmd.include.InclusionChooser;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;

/**
 * Specific implementation of {@link Include} command for the desktop
 * Editor {@link App}lication.
 */
public final class IncludeCmd extends Include {
    public IncludeCmd() {}

    public CommandResult execute(DocumentView docView, String parameter, int x, int y) {
        if (includableId != null) {
            // Resume an "Include command sequence".
            return super.execute(docView, parameter, x, y);
        } else {
            return doExecute(docView, parameter, x, y);
        }
    }

    public CommandResult doExecute(DocumentView docView, String parameter, int x, int y) {
        if (includableId == null) {
            // Beginning of an "Include command sequence".

            IncludePane pane = getIncludePane(docView, true);

            // Remembered for the base class while the user picks a document in the pane.
            this.currentDocView = docView;
            pane.setInclusionChoices(parameter);
            resetCommand();
            return CommandResult.STOPPED;
        } else {
            // User validated his choice in IncludePane. Include the selected
            // Document.

            InclusionChoice choice = getInclusionChoice(docView);

            // A null choice means nothing matched the selection; the base class reports it, and
            // the sequence is still reset afterwards.
            if (choice == null) {
                CommandResult result = includableNotFound(docView);
                resetCommand();
                return result;
            }

            CommandResult result = execute(docView, choice);
            resetCommand();
            return result;
        }
    }

    /**
     * With visible true the pane is forced on screen; with false it is only looked up. In either
     * case a missing pane is a setup error and throws.
     */
    private IncludePane getIncludePane(DocumentView docView, boolean visible) {
        IncludePane includePane = null;

        App app = App.getApp(docView);
        if (app != null) {
            if (visible) {
                includePane = (IncludePane)
                    app.ensurePartIsVisible("includePane");
            } else {
                includePane = (IncludePane)
                    app.getPart("includePane");
            }
        }

        if (includePane == null) {
            throw new IllegalStateException(
                      "AppPane 'includePane' has not been registered");
        }

        return includePane;
    }

    @Override
    public void resetCommand() {
        super.resetCommand();
    }

    @Override
    protected InclusionChooser getInclusionChooser(DocumentView docView) {
        IncludePane pane = getIncludePane(docView, false);
        return pane.getInclusionChooser();
    }
}
