package com.obdelio.guiutil;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Runs a task in a worker thread. If the task lasts more than a given
 * delay, a progress dialog is displayed until it ends. The calling thread
 * waits for the task to end.
 */
public final class PossiblyLengthyTask {
    /**
     * A task which reports its progress to a monitor. {@link #run(ProgressMonitor)}
     * is what is run; the messages it reports are kept in the message log
     * (if any).
     */
    public interface MonitoredRunnable extends Runnable {
        void run(ProgressMonitor monitor) throws Exception;

        /** Returns the name of the log of the task messages, or null. */
        String getMessageLog();
    }

    private final Component parent;
    private final String message;
    private final Runnable task;
    private final int delay;

    /**
     * @param parent the component over which the progress dialog is
     * displayed
     * @param message describes the task in the progress dialog
     * @param task the task; either a Runnable or a {@link MonitoredRunnable}
     * @param delay the number of milliseconds after which the progress
     * dialog is displayed
     */
    public PossiblyLengthyTask(Component parent, String message,
                               Runnable task, int delay) {
        this.parent = parent;
        this.message = message;
        this.task = task;
        this.delay = delay;
    }

    /**
     * Runs the task. Returns <code>null</code> if it succeeded, otherwise
     * the reason of its failure (or of its cancellation).
     */
    public String execute() {
        ThreadMonitorDialog dialog = null;
        final ThreadMonitorDialog[] dialogHolder = new ThreadMonitorDialog[1];
        final String[] error = new String[1];

        Thread thread = new Thread("PossiblyLengthyTask") {
            public void run() {
                try {
                    if (task instanceof MonitoredRunnable) {
                        ((MonitoredRunnable) task).run(new DialogMonitor(dialogHolder));
                    } else {
                        task.run();
                    }
                } catch (Throwable t) {
                    error[0] = ThrowableUtil.reason(t);
                }
            }
        };
        thread.setDaemon(true);

        boolean edt = SwingUtilities.isEventDispatchThread();
        Cursor oldCursor = null;
        if (edt && parent != null) {
            oldCursor = parent.getCursor();
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        thread.start();
        try {
            thread.join(Math.max(1, delay));
        } catch (InterruptedException ignored) {}

        if (oldCursor != null) {
            parent.setCursor(oldCursor);
        }

        if (thread.isAlive()) {
            boolean monitored = (task instanceof MonitoredRunnable);
            dialog = new ThreadMonitorDialog(parent, Msg.msg("PLT.title"),
                                             message, monitored? 10 : 3, 60,
                                             monitored);
            dialog.setIndeterminateProgressBar(true);
            if (monitored) {
                String log = ((MonitoredRunnable) task).getMessageLog();
                if (log != null) {
                    dialog.setMessageLog(log);
                }
            }
            dialogHolder[0] = dialog;

            if (!dialog.attachThread(thread)) {
                return Msg.msg("PLT.canceled");
            }
        }

        return error[0];
    }

    /**
     * Forwards the progress of a {@link MonitoredRunnable} to the dialog,
     * once it is displayed.
     */
    private static final class DialogMonitor implements ProgressMonitor {
        private final ThreadMonitorDialog[] dialogHolder;
        private int stepCount;

        public DialogMonitor(ThreadMonitorDialog[] dialogHolder) {
            this.dialogHolder = dialogHolder;
        }

        public void start() {}

        public void stop() {}

        public boolean stepCount(int stepCount) {
            this.stepCount = stepCount;
            return step(0);
        }

        public boolean message(String message,
                               Console.MessageType messageType) {
            ThreadMonitorDialog dialog = dialogHolder[0];
            if (dialog == null) {
                return true;
            }
            dialog.appendMessage(message,
                                 ThreadMonitorDialog.toLogLevel(messageType));
            return !dialog.isCanceled();
        }

        public boolean step(int step) {
            ThreadMonitorDialog dialog = dialogHolder[0];
            if (dialog == null) {
                return true;
            }
            if (stepCount > 0) {
                dialog.setProgress(step, stepCount);
            }
            return !dialog.isCanceled();
        }
    }
}
