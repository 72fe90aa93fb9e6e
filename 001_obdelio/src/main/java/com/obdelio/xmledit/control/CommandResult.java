package com.obdelio.xmledit.control;

/**
 * Result of {@link Command#executeCommand}.
 */
public class CommandResult
{
    /**
     * Possible values of {@link CommandResult#status}.
     */
    public enum Status
    {
        /**
         * Command executed with success: ({@link CommandResult#value},
         * {@link CommandResult#details}) may contain additional information.
         */
        DONE,

        /**
         * Command stopped by user: {@link CommandResult#value} may contain
         * additional information.
         */
        STOPPED,

        /**
         * Command canceled by user.
         */
        CANCELED,

        /**
         * Command FAILED: {@link CommandResult#value} may contain additional
         * information.
         */
        FAILED
    }

    /**
     * Shared results with no value or details. Other results with the same status are distinct
     * objects, so compare status, not identity.
     */
    public final static CommandResult DONE =
        new CommandResult(CommandResult.Status.DONE, null, null);

    public final static CommandResult STOPPED =
        new CommandResult(CommandResult.Status.STOPPED, null, null);

    public final static CommandResult CANCELED =
        new CommandResult(CommandResult.Status.CANCELED, null, null);

    public final static CommandResult FAILED = 
        new CommandResult(CommandResult.Status.FAILED, null, null);

    public final Status status;

    public final Object value;

    public final Object details;

    public CommandResult(Status status, Object value, Object details)
    {
        this.status = status;
        this.value = value;
        this.details = details;
    }

    /**
     * A null result counts as not done.
     */
    public static boolean isDone(CommandResult cr)
    {
        return (cr != null && cr.status == Status.DONE);
    }

    // ------------------------------------------------------------------------

    /**
     * Equivalent to {@code new CommandResult(CommandResult.Status.DONE, value,
     * null)}.
     */
    public static CommandResult done(Object value)
    {
        return new CommandResult(Status.DONE, value, null);
    }

    /**
     * Equivalent to {@code new CommandResult(CommandResult.Status.DONE, value,
     * details}.
     */
    public static CommandResult success(Object value, String... details)
    {
        // Unlike done(value), calling this with no details stores an empty String array, not null.
        return new CommandResult(Status.DONE, value, details);
    }

    /**
     * Equivalent to {@code new CommandResult(CommandResult.Status.STOPPED,
     * value, null)}.
     */
    public static CommandResult stopped(Object value)
    {
        return new CommandResult(Status.STOPPED, value, null);
    }

    /**
     * Equivalent to {@code new CommandResult(CommandResult.Status.FAILED, value,
     * null)}.
     */
    public static CommandResult failed(Object value)
    {
        return new CommandResult(Status.FAILED, value, null);
    }
}
