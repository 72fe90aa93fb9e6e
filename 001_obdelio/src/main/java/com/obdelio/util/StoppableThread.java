package com.obdelio.util;

/**
 * Thread which can be asked to stop. The code it runs checks {@link #stopRequested} (or,
 * without a reference to the thread, {@link #stopIsRequested}) and returns when it is true.
 */
public class StoppableThread extends Thread
{
    private volatile boolean stopRequested;

    public StoppableThread(String name)
    {
        super(name);
    }

    public StoppableThread(Runnable target, String name)
    {
        super(target, name);
    }

    /**
     * Asks this thread to stop, and interrupts it so that it stops waiting.
     */
    public void requestStop()
    {
        stopRequested = true;
        interrupt();
    }

    /**
     * Asks this thread to stop and, as a last resort for a thread which does not stop by
     * itself, stops it abruptly where the Java runtime still allows it.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public void kill()
    {
        requestStop();
        try {
            stop();
        } catch (UnsupportedOperationException ignored) {
            // Newer runtimes cannot stop a thread; the interrupt is all that is left.
        }
    }

    /**
     * Returns true once {@link #requestStop} has been called.
     */
    public boolean stopRequested()
    {
        return stopRequested;
    }

    /**
     * Returns true if the current thread is a StoppableThread asked to stop.
     */
    public static boolean stopIsRequested()
    {
        Thread thread = Thread.currentThread();
        return (thread instanceof StoppableThread) &&
            ((StoppableThread) thread).stopRequested;
    }
}
