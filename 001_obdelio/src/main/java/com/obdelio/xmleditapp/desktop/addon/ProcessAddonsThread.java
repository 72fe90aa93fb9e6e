package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.StoppableThread;

import java.io.File;
import java.util.ArrayList;

/**
 * A task that processes Addons in a background thread. This base class
 * stores the initialization arguments of this task i.e. the location
 * of the Addon stores where the job is done, the monitor dialog, and
 * the errors (if any) that occured.
 */
abstract class ProcessAddonsThread extends StoppableThread {
    protected final File userAddonDir;
    protected final File systemAddonDir;
    protected final ThreadMonitorDialog monitorDialog;

    protected String[] errors;


    protected ProcessAddonsThread(File userAddonDir, File systemAddonDir,
                                  ThreadMonitorDialog monitorDialog,
                                  String threadName) {
        super(threadName);

        this.userAddonDir = userAddonDir;
        this.systemAddonDir = systemAddonDir;
        this.monitorDialog = monitorDialog;
    }

    public String[] getErrors() {
        return errors;
    }

    protected void addError(String header, String error, ArrayList<String> errors) {
        feedback(Msg.msg("error", error));
        errors.add(header + "\n" + error);
    }

    protected void feedback(String message) {
        if (monitorDialog != null) {
            monitorDialog.appendMessage(message);
        } else {
            System.err.println(message);
        }
    }

    protected void feedback(int progress, int progressMax) {
        if (monitorDialog != null) {
            monitorDialog.setProgress(progress, progressMax);
        } else {
            System.err.println("Completed step " + progress + " of " + progressMax);
        }
    }
}
