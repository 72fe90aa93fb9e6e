package com.obdelio.xml.schematron;

import java.net.URL;

/**
 * An error found in a Schematron schema by {@link SchematronLoader}.
 */
public final class SchematronError
{
    public final String message;
    /** May be null. */
    public final URL url;
    /** 1-based; -1 if unknown. */
    public final int lineNumber;
    public final int columnNumber;

    public SchematronError(String message, URL url, int lineNumber, int columnNumber)
    {
        this.message = message;
        this.url = url;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    /**
     * The message preceded by "url:line:column: " (what is known of it).
     */
    public String getMessageWithLocation()
    {
        StringBuilder buffer = new StringBuilder();
        if (url != null) {
            buffer.append(url.toExternalForm());
            if (lineNumber > 0) {
                buffer.append(':').append(lineNumber);
                if (columnNumber > 0) {
                    buffer.append(':').append(columnNumber);
                }
            }
            buffer.append(": ");
        }
        buffer.append(message);
        return buffer.toString();
    }

    public String toString()
    {
        return getMessageWithLocation();
    }
}
