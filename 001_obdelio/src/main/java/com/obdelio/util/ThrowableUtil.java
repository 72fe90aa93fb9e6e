package com.obdelio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into messages for the user.
 */
public final class ThrowableUtil
{
    private ThrowableUtil() {}

    /**
     * Returns the message of throwable, or its class name when it has no message. The
     * messages of the causes which add something are appended, as in
     * <code>cannot load "a.xml": a.xml (No such file or directory)</code>.
     */
    public static String reason(Throwable throwable)
    {
        StringBuilder buffer = new StringBuilder();
        Throwable t = throwable;
        int depth = 0;
        while (t != null && depth < 10) {
            String message = t.getMessage();
            if (message == null || message.trim().length() == 0) {
                message = (t == throwable)? t.getClass().getName() : null;
            }
            if (message != null && buffer.indexOf(message) < 0) {
                if (buffer.length() > 0) {
                    buffer.append(": ");
                }
                buffer.append(message);
            }
            Throwable cause = t.getCause();
            if (cause == t) {
                break;
            }
            t = cause;
            ++depth;
        }
        return buffer.toString();
    }

    /**
     * Returns {@link #reason} followed by the stack trace of throwable, for unexpected
     * errors.
     */
    public static String detailedReason(Throwable throwable)
    {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        throwable.printStackTrace(writer);
        writer.flush();
        return reason(throwable) + "\n" + out.toString();
    }
}
