package com.obdelio.xml.save;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer which knows the column of the next character it writes.
 */
public final class LineWriter extends Writer
{
    private final Writer out;
    private int column;

    public LineWriter(Writer out)
    {
        this.out = out;
    }

    /**
     * Returns the 0-based column of the next character.
     */
    public int getColumnNumber()
    {
        return column;
    }

    /**
     * Starts a new line and writes spaces up to the given column.
     */
    public void writeIndent(int column)
        throws IOException
    {
        write('\n');
        for (int i = 0; i < column; ++i) {
            write(' ');
        }
    }

    /**
     * Writes s without moving the column: markup which the line layout leaves out.
     */
    public void writeUncounted(String s)
        throws IOException
    {
        out.write(s);
    }

    public void write(int c)
        throws IOException
    {
        out.write(c);
        column = (c == '\n') ? 0 : column + 1;
    }

    public void write(char[] chars, int offset, int length)
        throws IOException
    {
        out.write(chars, offset, length);
        for (int i = offset, end = offset + length; i < end; ++i) {
            column = (chars[i] == '\n') ? 0 : column + 1;
        }
    }

    public void write(String s, int offset, int length)
        throws IOException
    {
        out.write(s, offset, length);
        for (int i = offset, end = offset + length; i < end; ++i) {
            column = (s.charAt(i) == '\n') ? 0 : column + 1;
        }
    }

    public void flush()
        throws IOException
    {
        out.flush();
    }

    public void close()
        throws IOException
    {
        out.close();
    }
}
