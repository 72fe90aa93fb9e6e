/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). A request that the server refused: one error per failed status (a whole request or one property).
 */
package com.obdelio.davclient;

import javax.xml.namespace.QName;

public class DAVException extends Exception
{
    public static final class Error
    {
        public final int statusCode;
        /** The property concerned, or null when the error is about the whole resource. */
        public final QName property;
        public final String message;

        public Error(int statusCode, QName property, String message)
        {
            this.statusCode = statusCode;
            this.property = property;
            this.message = message;
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append(statusCode);
            if (message != null && message.length() > 0) {
                buf.append(' ').append(message);
            }
            if (property != null) {
                buf.append(" (").append(property).append(')');
            }
            return buf.toString();
        }
    }

    public final Error[] errors;

    public DAVException(String message, Error... errors)
    {
        super(message);
        this.errors = errors;
    }

    @Override
    public String getMessage()
    {
        StringBuilder buf = new StringBuilder(super.getMessage());
        for (int i = 0; i < errors.length; ++i) {
            buf.append((i == 0) ? ": " : "; ").append(errors[i]);
        }
        return buf.toString();
    }
}
