package com.obdelio.helperapps;

/**
 * A helper application built into the program itself (for example, opening
 * the file in the program). Its commands are recognized by
 * {@link #detectCommand} and run by {@link #executeCommand} instead of being
 * passed to the shell.
 */
public interface InternalHelper {
    /** Returns the label of the helper, as shown in dialogs. */
    String getLabel();

    /** Returns the command template invoking this helper. */
    String getCommandTemplate();

    /** Returns <code>true</code> if the command invokes this helper. */
    boolean detectCommand(String command);

    /** Runs the specified (expanded) command. */
    void executeCommand(String command) throws Exception;
}
