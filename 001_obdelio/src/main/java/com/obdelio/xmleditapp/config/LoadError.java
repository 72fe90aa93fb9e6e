package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;

import java.net.URL;
import java.util.List;

/**
 * An error found in a configuration, with the file, line and column of the element in error.
 */
public final class LoadError
{
    public final String message;
    /**
     * May be null.
     */
    public final URL url;
    /**
     * 1-based, -1 if unknown.
     */
    public final int lineNumber;
    public final int columnNumber;

    public LoadError(Element element, String message)
    {
        this.message = message;

        URL sourceURL = null;
        int[] lineColumn = null;

        if (element != null) {
            sourceURL = element.getSourceURL();
            lineColumn = (int[]) element.getProperty(
                com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);
        }

        this.url = sourceURL;
        this.lineNumber = (lineColumn == null) ? -1 : lineColumn[0];
        this.columnNumber = (lineColumn == null) ? -1 : lineColumn[1];
    }

    /**
     * Adds to errors the message of key, formatted with params, located at element.
     */
    public static void add(List<LoadError> errors, Element element,
                           String key, Object... params)
    {
        errors.add(new LoadError(element, Msg.msg(key, params)));
    }

    /**
     * For example "file:/a/b.xxe:12:4: message".
     */
    public String getMessageWithLocation()
    {
        StringBuilder buf = new StringBuilder();

        if (url != null) {
            buf.append(url.toExternalForm());
            buf.append(':');
        }
        if (lineNumber > 0) {
            buf.append(lineNumber);
            buf.append(':');
            if (columnNumber > 0) {
                buf.append(columnNumber);
                buf.append(':');
            }
        }
        if (buf.length() > 0) {
            buf.append(' ');
        }
        buf.append(message);

        return buf.toString();
    }

    @Override
    public String toString()
    {
        return getMessageWithLocation();
    }
}
