package com.obdelio.xmleditapp.base;

import com.obdelio.util.Log;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.awt.Component;
import java.net.URL;

/**
 * Performs an upload operation using a {@link FileTransfer}.
 */
public final class Upload
{
    private Upload()
    {
    }

    /**
     * Performs an upload operation using a {@link FileTransfer}.
     *
     * @param cmdEnv the command environment.
     * @param correspondingURLs the URLs passed to the file transfer.
     * @param correspondingVURLs the virtual URLs passed to the file
     *     transfer.
     * @param keepCorrespondences whether to set flag 1 of the transfer.
     * @param reuseLocalConnection whether to set flag 2 of the transfer.
     * @param showProgressMonitor whether to show a progress monitor; if
     *     false or if there is no dialog parent, progress information is
     *     appended to the file transfer log (which is cleared before
     *     using it).
     * @return true if the upload was successful; false otherwise.
     */
    public static boolean upload(
	CommandEnv cmdEnv,
	URL[] correspondingURLs,
	String[] correspondingVURLs,
	boolean keepCorrespondences,
	boolean reuseLocalConnection,
	boolean showProgressMonitor)
    {
	// Bit 1 requests keepCorrespondences and bit 2 reuseLocalConnection. Both set give 3.
	int flags = 0;

	if (keepCorrespondences) {
	    flags |= 1;
	}

	if (reuseLocalConnection) {
	    flags |= 2;
	}

	FileTransfer fileTransfer = new FileTransfer(
	    correspondingURLs, correspondingVURLs,
	    flags, FileTransfer.Label.UPLOAD
	);

	String logName = FileTransfer.LOG_NAME;
	// Use the log name specific to this application, if any.
	AppBase app = AppBase.getApp(cmdEnv);
	if (app != null) {
	    logName = app.getAppLogName(FileTransfer.LOG_NAME);
	}

	Log log = Log.getLog(logName);
	// Cleared first, so the log holds only this transfer.
	log.clear();

	Component dialogParent = cmdEnv.getDialogParent(null);

	// Without a dialog parent, progress is only logged.
	String errorMsg = null;
	if (showProgressMonitor && dialogParent != null) {
	    errorMsg = fileTransfer.execute(
		dialogParent, 1000, logName
	    );
	} else {
	    errorMsg = fileTransfer.execute(
		new LoggingProgressMonitor(log, null)
	    );
	}

	if (errorMsg != null) {
	    reportError(cmdEnv, errorMsg, showProgressMonitor);
	    return false;
	} else {
	    return true;
	}
    }

    public static void reportError(
	CommandEnv cmdEnv, String errorMsg, boolean showProgressMonitor)
    {
	// The choice follows showProgressMonitor alone. When a monitor was asked for but there was no
	// dialog parent, the error still goes to a dialog through showError.
	if (showProgressMonitor) {
	    cmdEnv.showError(errorMsg, null);
	} else {
	    // Show the error in the status bar and record it in the
	    // status log.

	    cmdEnv.showStatus(null, errorMsg);

	    AppBase app = AppBase.getApp(cmdEnv);
	    // Without an app, the error appears only in the status bar.
	    if (app != null) {
		app.getStatusLog().error(errorMsg);
	    }
	}
    }
}
