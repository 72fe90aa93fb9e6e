package com.obdelio.util;

/**
 * Follows the progress of a job made of steps. The methods returning a boolean return false
 * when the user asks the job to stop.
 */
public interface ProgressMonitor
{
    /**
     * Called once, when the job starts.
     */
    void start();

    /**
     * Announces the number of steps of the job.
     */
    boolean stepCount(int stepCount);

    /**
     * Reports a message of kind type.
     */
    boolean message(String message, Console.MessageType type);

    /**
     * Announces that step number step (0-based) begins.
     */
    boolean step(int step);

    /**
     * Called once, when the job ends.
     */
    void stop();
}
