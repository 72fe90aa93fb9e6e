package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.ThrowableUtil;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * AppAction that calls {@link #init()} (on event-dispatching thread),
 * {@link #exec()} (on a dedicated working thread) and {@link #finish()}
 * (on event-dispatching thread). Typically, long-running processing or
 * time-consuming I/O is performed in exec(), which uses
 * {@link #progress(String,String,int,int)} to drive a progress monitor
 * and {@link #isCanceled()} to find out whether the user canceled it.
 * An error in exec() is reported on stderr; finish() is called anyway.
 */
public abstract class CancelableAction extends AppAction 
    implements Runnable
{
    public CancelableAction()
    {}

    public void doIt()
    {
	// Reset on every call so a monitor from an earlier run is not reused. doProgress creates a
	// fresh one while this is null.
	workerThread = null;
	progressMonitor = null;

	// When init returns false, no worker starts, and exec and finish are not called.
	if (init())
	{
	    workerThread = new Thread(this, "CancelableAction.workerThread");
	    workerThread.start();
	}
    }

    public void run()
    {
	// The same Runnable serves both threads. On the worker it runs exec and reposts itself; on the
	// event-dispatching thread it runs the else branch.
	if (!SwingUtilities.isEventDispatchThread())
	{
	    try
	    {
		exec();
	    }
	    catch (Exception wrap)
	    {
		System.err.println("Internal error in " + getClass().getName() + 
		    ": " + ThrowableUtil.detailedReason(wrap));
	    }

	    // Posted even after an exec exception, so finish still runs on the event-dispatching
	    // thread.
	    SwingUtilities.invokeLater(this);
	}
	else
	{
	    workerThread = null;

	    // The monitor closes before finish, so its dialog is gone when finish runs.
	    if (progressMonitor != null)
	    {
		progressMonitor.close();
		progressMonitor = null;
	    }

	    finish();
	}
    }

    // Implementation /////////////////////////////////////////////////////

    /**
     * On event-dispatching thread.
     */
    protected abstract boolean init();

    /**
     * On worker thread.
     */
    protected abstract void exec();

    /**
     * On event-dispatching thread.
     */
    protected abstract void finish();

    /////////////////////////////////////////////////////////////////////////

    protected void progress(final String title, final String text,
	final int progress, final int progressMax)
    {
	if (SwingUtilities.isEventDispatchThread())
	{
	    doProgress(title, text, progress, progressMax);
	}
	else
	{
	    // ProgressMonitor is a Swing component, so worker-thread calls are handed to the
	    // event-dispatching thread.
	    SwingUtilities.invokeLater(
		new Runnable() {
		    public void run() {
			doProgress(title, text, progress, progressMax);
		    }
		});
	}
    }

    protected void doProgress(final String title, final String text,
	final int progress, final int progressMax)
    {
	// The first call's values become the monitor's title, note, minimum and maximum. For example,
	// progress(t, n, 0, 100) gives a 0..100 range. Later calls update only progress and note,
	// ignoring title and progressMax.
	if (progressMonitor == null)
	{
	    progressMonitor = new ProgressMonitor(app.getFrameHost(), title, text,
		progress, progressMax);

	    // Set millisToDecideToPopup and millisToPopup to 0 so that
	    // progressMonitor pops up immediately.

	    progressMonitor.setMillisToDecideToPopup(0);
	    progressMonitor.setMillisToPopup(0);
	}
	else
	{
	    progressMonitor.setProgress(progress);
	    progressMonitor.setNote(text);
	}
    }

    protected boolean isCanceled()
    {
	// False until the first progress call has created a monitor.
	if (progressMonitor != null)
	    return progressMonitor.isCanceled();
	else
	    return false;
    }

    /////////////////////////////////////////////////////////////////////////

    private Thread workerThread;
    private ProgressMonitor progressMonitor;
}
