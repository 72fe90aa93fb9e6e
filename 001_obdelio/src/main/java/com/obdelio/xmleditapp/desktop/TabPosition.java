/*
 * Holds a tab position and converts it to and from the text "index;atStart", for example "3;true".
 * fromString accepts only an integer before the first semicolon and exactly true or false after
 * it, and returns null otherwise. Any negative index becomes -1, so "-5;false" reads back as index
 * -1.
 */
package com.obdelio.xmleditapp.desktop;

// Position of a tab: its index and whether it is at start.

public final class TabPosition
{
    public int index;
    public boolean atStart;

    public TabPosition(int index, boolean atStart)
    {
        this.index   = index;
        this.atStart = atStart;
    }

    public static TabPosition fromString(String s)
    {
        int semiColon = s.indexOf(';');
        // With no semicolon, or one in first position, there is no index.
        if (semiColon <= 0) {
            return null;
        }

        int index = 0;
        try {
            index = Integer.parseInt(s.substring(0, semiColon));
        } catch (NumberFormatException ex) {
            return null;
        }
        if (index < 0) {
            index = -1;
        }

        boolean atStart = false;
        String value = s.substring(semiColon + 1);
        if ("true".equals(value)) {
            atStart = true;
        } else if ("false".equals(value)) {
            atStart = false;
        } else {
            return null;
        }

        return new TabPosition(index, atStart);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(index));
        sb.append(';');
        sb.append(atStart? "true" : "false");
        return sb.toString();
    }
}
