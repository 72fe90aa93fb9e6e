package com.obdelio.xml.save;

import java.io.IOException;

/**
 * Words waiting to be written on a line which wraps at lineEnd. A word is never split: white space
 * between words is where a line may be broken, and continuation lines start at lineFirst.
 */
final class WrappedLine
{
    private final LineWriter out;
    private final int lineFirst;
    private final int lineEnd;

    private final StringBuilder word = new StringBuilder();
    private boolean pendingSpace;

    public WrappedLine(LineWriter out, int lineFirst, int lineEnd)
    {
        this.out = out;
        this.lineFirst = lineFirst;
        this.lineEnd = lineEnd;
    }

    public void add(String s)
    {
        word.append(s);
    }

    public void add(char c)
    {
        word.append(c);
    }

    /**
     * Ends the current word. The space is written before the next word, or replaced by a line
     * break if that word does not fit.
     */
    public void addSpace()
        throws IOException
    {
        writeWord();
        pendingSpace = true;
    }

    /**
     * Adds escaped text, where each run of white space is a possible line break.
     */
    public void addAll(String text)
        throws IOException
    {
        for (int i = 0, n = text.length(); i < n; ++i) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                addSpace();
            } else {
                word.append(c);
            }
        }
    }

    /**
     * Writes all that was added.
     */
    public void flush()
        throws IOException
    {
        writeWord();
        if (pendingSpace) {
            out.write(' ');
            pendingSpace = false;
        }
    }

    private void writeWord()
        throws IOException
    {
        if (word.length() == 0) {
            return;
        }

        if (pendingSpace) {
            int column = out.getColumnNumber();
            if (column > lineFirst && column + 1 + word.length() > lineEnd) {
                out.writeIndent(lineFirst);
            } else {
                out.write(' ');
            }
            pendingSpace = false;
        }

        out.write(word.toString());
        word.setLength(0);
    }
}
