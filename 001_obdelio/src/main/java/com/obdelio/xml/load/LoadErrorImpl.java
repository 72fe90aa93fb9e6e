/*
 * Holds one load error or warning as immutable fields, built either from explicit values or from a
 * SAX parse exception. A comparator orders such errors by location, line and column, and a
 * formatter renders any LoadError as a one-line message. toString uses that formatter with the
 * warning label off.
 */
package com.obdelio.xml.load;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Node;

import java.net.URL;
import java.util.Comparator;

import org.xml.sax.SAXParseException;

/**
 * A plain {@link LoadError}.
 */
public final class LoadErrorImpl implements LoadError
{
    public final Type type;
    public final URL location;
    public final int lineNumber;
    public final int columnNumber;
    public final Node node;
    public final String message;

    public LoadErrorImpl(Type type, URL location, int lineNumber, int columnNumber,
                         Node node, String message)
    {
        this.type = type;
        this.location = location;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.node = node;
        this.message = message;
    }

    public LoadErrorImpl(Type type, SAXParseException e)
    {
        // Parse exceptions carry no node, so the node is null.
        this(type, toURL(e.getSystemId()), e.getLineNumber(), e.getColumnNumber(), null,
             e.getMessage());
    }

    private static URL toURL(String systemId)
    {
        // A null system id, or one that URLUtil cannot turn into a URL, gives a null location
        // instead of failing.
        if (systemId != null) {
            try {
                return URLUtil.createURL(systemId);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public Type getErrorType()
    {
        return type;
    }

    public URL getErrorLocation()
    {
        return location;
    }

    public int getErrorLineNumber()
    {
        return lineNumber;
    }

    public int getErrorColumnNumber()
    {
        return columnNumber;
    }

    public Node getNodeInError()
    {
        return node;
    }

    public String getErrorMessage()
    {
        return message;
    }

    public String toString()
    {
        return format(this, false);
    }

    /**
     * Orders errors by location, then line, then column.
     */
    public static final Comparator<LoadError> COMPARE_LOAD_ERRORS = new Comparator<LoadError>() {
        public int compare(LoadError e1, LoadError e2)
        {
            URL u1 = e1.getErrorLocation();
            URL u2 = e2.getErrorLocation();
            // A missing location sorts as the empty string, so it comes before every error that
            // has a location.
            String s1 = (u1 == null) ? "" : u1.toExternalForm();
            String s2 = (u2 == null) ? "" : u2.toExternalForm();
            int delta = s1.compareTo(s2);
            if (delta == 0) {
                // An unknown line, -1, sorts before every known line of the same location.
                delta = Integer.compare(e1.getErrorLineNumber(), e2.getErrorLineNumber());
                if (delta == 0) {
                    delta = Integer.compare(e1.getErrorColumnNumber(),
                                            e2.getErrorColumnNumber());
                }
            }
            return delta;
        }
    };

    /**
     * Returns "location:line:column: message", or with "W" before the message for a warning.
     */
    public static String format(LoadError error, boolean warning)
    {
        StringBuilder buffer = new StringBuilder();

        URL location = error.getErrorLocation();
        if (location != null) {
            buffer.append(URLUtil.toLabel(location));
            buffer.append(':');
        }
        int line = error.getErrorLineNumber();
        if (line > 0) {
            buffer.append(line);
            buffer.append(':');
            int column = error.getErrorColumnNumber();
            if (column > 0) {
                buffer.append(column);
                buffer.append(':');
            }
        }
        if (buffer.length() > 0) {
            buffer.append(' ');
        }
        if (warning) {
            // The label is localized through Msg.
            buffer.append(Msg.msg("warning"));
            buffer.append(": ");
        }
        buffer.append(error.getErrorMessage());

        return buffer.toString();
    }
}
