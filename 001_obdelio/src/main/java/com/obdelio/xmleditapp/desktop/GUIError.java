/*
 * Records one error with its location, line, column and message, builds the message prefixed with
 * its position, and orders errors by that position.
 */
package com.obdelio.xmleditapp.desktop;

public class GUIError implements Comparable<GUIError>
{
    public String location;
    public int lineNumber;
    public int columnNumber;
    public String message;

    public GUIError(String location, int lineNumber, int columnNumber,
                    String message)
    {
        this.location = location;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.message = message;
    }

    public String getMessageWithLocation()
    {
        final StringBuilder result = new StringBuilder();

        // The position part is formatted by the "location" message from the location, line and
        // column.
        result.append(Msg.msg("location", location, lineNumber, columnNumber));
        result.append(": ").append(message);

        return result.toString();
    }

    public int compareTo(GUIError e)
    {
        // Orders by location, then line number, then column number.

        String a = (location != null) ? location : "";
        String b = (e.location != null) ? e.location : "";

        if (a.equals(b)) {
            if (lineNumber == e.lineNumber) {
                return columnNumber - e.columnNumber;
            } else {
                return lineNumber - e.lineNumber;
            }
        } else {
            return a.compareTo(b);
        }
    }
}
