/*
 * Runs a Target on a daemon worker thread and gives its outcome to the caller as either an output
 * value or an error message. execute waits up to three seconds for the worker; only if it is still
 * running does it build a cancelable monitor dialog and publish it through an AtomicReference.
 * TaskConsole, handed to the target, records and logs every message, replays the backlog into the
 * dialog once the dialog exists, and turns a user cancel into a TaskCanceledException at the next
 * INFO message. TaskThread stores the result, error or canceled flag, which taskResult turns into
 * the return value.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.guiutil.ThreadMonitorDialog2;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

// Execute a long-running task and park the calling thread until it completes
// or is canceled. The task is run by a worker thread.
public final class Task
{
    /**
     * Work to run off the calling thread. A null return with no exception is treated as failure,
     * explained by the ERROR messages sent to the console.
     */
    public static interface Target
    {
        public Object execute(Console console)
            throws Exception;
    }

    public final Target target;
    public final Component parentComponent;
    public final String title;
    public final String subTitle;
    public final Log log;

    public Task(Target target, Component parentComponent, String title, 
                String subTitle, Log log)
    {
        this.target = target;
        this.parentComponent = parentComponent;
        this.title = title;
        this.subTitle = subTitle;
        this.log = log;
    }

    // Returns null on success, the result being stored in outputValue[0];
    // otherwise returns an error message ("canceledByUser" if the user
    // canceled the task).
    public String execute(Object[] outputValue)
    {
        // Cleared before each run so the log holds only this task's messages.
        if (log != null) {
            log.clear();
        }
        
        // Shared between this thread and the worker's console. It stays empty until a dialog is
        // created, so quick tasks never see one.
        AtomicReference<ThreadMonitorDialog> dialogHolder =
            new AtomicReference<ThreadMonitorDialog>();

        TaskConsole console = new TaskConsole(dialogHolder, log);
        TaskThread taskThread = new TaskThread(target, console);
        taskThread.start();

        try {
            // Short tasks finish inside this wait and show no dialog. An interrupt just ends the
            // wait early and falls through to the isAlive check.
            taskThread.join(3000);
        } catch (InterruptedException ignored) {
        }

        // The join gives a happens-before edge, so the worker's result fields are visible here.
        if (!taskThread.isAlive()) {
            return taskResult(taskThread, outputValue);
        }

        // The task takes longer than expected. Display a ThreadMonitorDialog
        // in indeterminate mode and let the user cancel the task.
        ThreadMonitorDialog monitorDialog =
            new ThreadMonitorDialog2(parentComponent, title, subTitle, 
                                     15, 80, true);
        monitorDialog.setIndeterminateProgressBar(true);
        monitorDialog.setCancelMaxDuration(10000);
        // Published only after it is configured, so the console never sees a half-set-up dialog.
        dialogHolder.set(monitorDialog);

        // -------------------------------------------------------------------

        monitorDialog.attachThread(taskThread);
        // Reads the worker's fields as soon as attachThread returns.
        return taskResult(taskThread, outputValue);
    }

    /**
     * Cancellation takes precedence over an error. Any failure clears outputValue[0], so
     * outputValue needs at least one slot.
     */
    private String taskResult(TaskThread taskThread, Object[] outputValue)
    {
        String result = null;
        if (taskThread.canceled) {
            result = Msg.msg("canceledByUser");
        } else {
            result = taskThread.error;
        }

        if (result != null) {
            outputValue[0] = null;
        } else {
            outputValue[0] = taskThread.result;
        }

        // -------------------------------------------------------------------

        return result;
    }

    // Misc.

    private static final class TaskCanceledException
        extends RuntimeException
    {
        public TaskCanceledException()
        {
            super(Msg.msg("canceledByUser"));
        }
    }

    /**
     * Console given to the target. It runs on the worker thread and reaches the dialog only
     * through the shared reference.
     */
    private static final class TaskConsole
        implements Console
    {
        private final AtomicReference<ThreadMonitorDialog> monitorDialog;
        private final Log log;
        /**
         * Flat list alternating message and MessageType, so a message at index i has its type at i
         * + 1.
         */
        private final ArrayList<Object> messages;
        /**
         * Cached copy of the dialog. While it is null, the next message triggers a full replay.
         */
        private ThreadMonitorDialog threadMonitorDialog;

        public TaskConsole(AtomicReference<ThreadMonitorDialog> monitorDialog,
                           Log log)
        {
            this.monitorDialog = monitorDialog;
            this.log = log;

            messages = new ArrayList<Object>();
        }

        /**
         * Caches the dialog once it is non-null, so later calls skip the reference.
         */
        private ThreadMonitorDialog getThreadMonitorDialog()
        {
            if (threadMonitorDialog == null) {
                threadMonitorDialog = monitorDialog.get();
            }

            return threadMonitorDialog;
        }

        @Override
        public void showMessage(String message, MessageType messageType)
        {
            messages.add(message);
            messages.add(messageType);

            if (log != null) {
                log.log(toLevel(messageType), message);
            }
            
            boolean canceled = false;
            // When the dialog is first seen, replay all the messages so far.
            boolean firstDisplay = (threadMonitorDialog == null);

            ThreadMonitorDialog monitor = getThreadMonitorDialog();
            if (monitor != null) {
                // The first message seen after the dialog appears replays the whole backlog,
                // including this message. For example, with 3 messages the first sets the text and
                // the other two are appended.
                if (firstDisplay) {
                    int size = messages.size();

                    monitor.setMessage((String) messages.get(0),
                                       toLevel((MessageType) messages.get(1)));

                    for (int i = 2; i < size; i += 2) {
                        monitor.appendMessage((String) messages.get(i), 
                                              toLevel((MessageType) messages.get(i + 1)));
                    }
                } else {
                    monitor.appendMessage(message, toLevel(messageType));
                }

                // Cancellation is only seen when a message arrives, so a target that never reports
                // cannot be stopped this way.
                canceled = monitor.isCanceled();
            }

            // Only INFO messages throw, which lets errors and warnings be recorded even after a
            // cancel.
            if (canceled && messageType == MessageType.INFO) {
                throw new TaskCanceledException();
            }
        }

        private static Log.Level toLevel(MessageType messageType)
        {
            switch (messageType) {
            case ERROR:		return Log.Level.ERROR;
            case WARNING:	return Log.Level.WARNING;
            case INFO:		return Log.Level.INFO;
            case VERBOSE:	return Log.Level.VERBOSE;
            case DEBUG:		return Log.Level.DEBUG;
            }
            
            // Reached only for a type not listed above.
            return Log.Level.DEBUG;
        }

        public String[] getAllErrorMessages()
        {
            // Position in messages: 0 -> message, 1 -> messageType, 2 ->
            // next-message, 3 -> next-message-type,...
            // Therefore, messages are at even positions inside messages.
            int size = messages.size();
            // Sized for the case where every message is an error, then trimmed. For example, 5
            // messages with 2 errors give a 5-slot array cut to 2.
            String[] errorMessages = new String[size / 2];

            int n = 0;
            for (int i = 0; i < size; i += 2) {
                if (messages.get(i + 1) == MessageType.ERROR) {
                    errorMessages[n++] = (String) messages.get(i);
                } 
            }
            
            if (n != errorMessages.length) {
                errorMessages = ArrayUtil.trimToSize(errorMessages, n);
            }

            return errorMessages;
        }
    }

    /**
     * Daemon worker that runs the target once and keeps its outcome in public fields for
     * taskResult.
     */
    private static final class TaskThread
        extends StoppableThread
    {
        public final Target target;
        public final TaskConsole console;
        /**
         * Written by the worker and read by the caller after the thread ends.
         */
        public boolean canceled;
        public String error;
        public Object result;

        public TaskThread(Target target, TaskConsole console)
        {
            super("TaskThread[" + target.getClass().getName() + "]");

            // As a daemon it does not keep the JVM alive if the application exits mid-task.
            setDaemon(true);

            this.target = target;
            this.console = console;
        }

        @Override
        public void run()
        {
            try {
                // TaskCanceledException is caught first so a user cancel is not reported as an
                // error.
                result = target.execute(console);
            } catch (TaskCanceledException e) {
                canceled = true;
            } catch (Exception e) {
                error = ThrowableUtil.reason(e);
            }

            // No result and no exception: build the error message from the
            // error messages shown on the console.
            if (result == null && !canceled && error == null) {
                // Joins up to the last three error messages. With none, error becomes an empty,
                // non-null string, so the task still counts as failed.
                StringBuilder errorMessagesSB = new StringBuilder();
                String[] errorMessages = console.getAllErrorMessages();
                int size = errorMessages.length;

                // Show only last three messages.
                for (int i = Math.max(0, size - 3); i < size; i++) {
                    // For example, with errors a and b this yields "\n• a\n\n• b". A single error
                    // is added without a bullet.
                    if (i > 0) {
                        errorMessagesSB.append("\n");
                    }
                    if (size > 1) {
                        errorMessagesSB.append("\n").append("\u2022").append("\u00a0");
                    }
                    errorMessagesSB.append(errorMessages[i]);
                }

                error = errorMessagesSB.toString();
            }
        }
    }
}
