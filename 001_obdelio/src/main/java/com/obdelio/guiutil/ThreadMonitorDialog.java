package com.obdelio.guiutil;

import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.StoppableThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;

/**
 * A modal dialog which displays the messages and the progress of a thread
 * until it ends, and lets the user cancel it. The methods which report
 * messages and progress may be called from any thread.
 */
public class ThreadMonitorDialog extends JDialog {
    protected final Component parent;
    protected final JTextArea messageArea;
    protected final JProgressBar progressBar;
    protected final JButton cancelButton;
    protected final JPanel contentPanel;

    private String messageLog;
    private volatile boolean canceled;
    private volatile int cancelMaxDuration = 5000;
    private long cancelTime;
    private int animatedLineStart = -1;
    private Thread thread;
    private Timer watcher;

    /**
     * @param parent the component over which the dialog is displayed
     * @param title the title of the dialog
     * @param message the first message displayed
     * @param rows number of rows of the message area
     * @param columns number of columns of the message area
     * @param cancelable if true, the dialog has a Cancel button
     */
    public ThreadMonitorDialog(Component parent, String title, String message,
                               int rows, int columns, boolean cancelable) {
        super(owner(parent), title, DEFAULT_MODALITY_TYPE);
        this.parent = parent;

        messageArea = new JTextArea(rows, columns);
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        if (message != null) {
            messageArea.setText(message);
        }

        progressBar = new JProgressBar();
        progressBar.setStringPainted(false);

        cancelButton = new JButton(Msg.msg("TMD.cancel"));
        cancelButton.addActionListener(e -> cancel());
        cancelButton.setVisible(cancelable);

        contentPanel = new JPanel(new BorderLayout(0, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPanel.add(new JScrollPane(messageArea), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(0, 5));
        bottom.add(progressBar, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(cancelButton);
        bottom.add(buttons, BorderLayout.SOUTH);
        contentPanel.add(bottom, BorderLayout.SOUTH);

        setContentPane(contentPanel);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (cancelButton.isVisible()) {
                    cancel();
                }
            }
        });
    }

    private static Window owner(Component parent) {
        if (parent == null || parent instanceof Window) {
            return (Window) parent;
        }
        return SwingUtilities.getWindowAncestor(parent);
    }

    /**
     * Converts a console message type to a log level.
     */
    public static Log.Level toLogLevel(Console.MessageType type) {
        switch (type) {
        case ERROR:
            return Log.Level.ERROR;
        case WARNING:
            return Log.Level.WARNING;
        case INFO:
            return Log.Level.INFO;
        case VERBOSE:
            return Log.Level.VERBOSE;
        default:
            return Log.Level.DEBUG;
        }
    }

    /**
     * Specifies the name of the log where the messages are also recorded.
     */
    public void setMessageLog(String logName) {
        messageLog = logName;
    }

    public String getMessageLog() {
        return messageLog;
    }

    /**
     * Specifies how many milliseconds the dialog waits, once the user has
     * canceled, for the thread to end. After that, the dialog is closed
     * anyway and the thread is abandoned. A negative value means: wait for the
     * thread to end.
     */
    public void setCancelMaxDuration(int millis) {
        cancelMaxDuration = millis;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setIndeterminateProgressBar(final boolean indeterminate) {
        invoke(() -> progressBar.setIndeterminate(indeterminate));
    }

    /** Displays the progress as <code>progress</code>/<code>max</code>. */
    public void setProgress(final int progress, final int max) {
        invoke(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setMaximum(Math.max(1, max));
            progressBar.setValue(progress);
        });
    }

    /** Replaces all the messages by the specified one. */
    public void setMessage(final String message, Log.Level level) {
        log(message, level);
        invoke(() -> {
            animatedLineStart = -1;
            messageArea.setText(message);
        });
    }

    public void appendMessage(String message) {
        appendMessage(message, Log.Level.INFO);
    }

    /** Appends a message on a line of its own. */
    public void appendMessage(final String message, Log.Level level) {
        log(message, level);
        invoke(() -> {
            animatedLineStart = -1;
            appendLine(message);
        });
    }

    /**
     * Displays a message which is frequently updated (e.g. a download
     * progress) as the last line of the messages.
     *
     * @param message the message; <code>null</code> ends the animation, the
     * last message being kept
     * @param newLine if true, the message is appended as a new line,
     * otherwise it replaces the last animated line
     */
    public void animateLastLine(final String message, final boolean newLine) {
        invoke(() -> {
            if (message == null) {
                animatedLineStart = -1;
                return;
            }
            if (!newLine && animatedLineStart >= 0) {
                try {
                    messageArea.getDocument().remove(
                        animatedLineStart,
                        messageArea.getDocument().getLength() - animatedLineStart);
                } catch (BadLocationException ignored) {}
                messageArea.append(message);
            } else {
                appendLine("");
                animatedLineStart = messageArea.getDocument().getLength();
                messageArea.append(message);
            }
        });
    }

    private void appendLine(String message) {
        if (messageArea.getDocument().getLength() > 0) {
            messageArea.append("\n");
        }
        messageArea.append(message);
        messageArea.setCaretPosition(messageArea.getDocument().getLength());
    }

    private void log(String message, Log.Level level) {
        if (messageLog != null && message != null) {
            Log.getLog(messageLog).log(level, message);
        }
    }

    private static void invoke(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Starts the thread and displays this dialog until the thread ends.
     * Returns <code>false</code> if the user canceled the thread.
     */
    public boolean startThread(Thread thread) {
        thread.start();
        return attachThread(thread);
    }

    /**
     * Displays this dialog until the (already started) thread ends. Returns
     * <code>false</code> if the user canceled the thread.
     */
    public boolean attachThread(Thread thread) {
        this.thread = thread;

        if (thread.isAlive()) {
            watcher = new Timer(100, e -> checkThread());
            watcher.start();

            pack();
            setLocationRelativeTo(parent);
            setVisible(true); // Modal: returns once disposed by checkThread.

            watcher.stop();
        }

        dispose();
        return !canceled;
    }

    private void checkThread() {
        boolean done = !thread.isAlive();
        if (!done && canceled && cancelMaxDuration >= 0 &&
            System.currentTimeMillis() - cancelTime > cancelMaxDuration) {
            done = true; // Abandon the thread.
        }
        if (done) {
            watcher.stop();
            setVisible(false);
        }
    }

    /**
     * Asks the thread to stop.
     */
    public void cancel() {
        if (canceled) {
            return;
        }
        canceled = true;
        cancelTime = System.currentTimeMillis();
        cancelButton.setEnabled(false);
        appendMessage(Msg.msg("TMD.canceling"), Log.Level.INFO);

        if (thread instanceof StoppableThread) {
            ((StoppableThread) thread).requestStop();
        } else if (thread != null) {
            thread.interrupt();
        }
    }
}
