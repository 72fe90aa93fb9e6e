package com.obdelio.xml.save;

import java.io.IOException;
import java.util.ArrayList;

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
    // The start and end of each part of word added by addUncounted.
    private final ArrayList<int[]> uncounted = new ArrayList<int[]>();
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
     * Adds markup to the current word which takes no room on the line: the line breaks where it
     * would without it.
     */
    public void addUncounted(String s)
    {
        uncounted.add(new int[] {word.length(), word.length() + s.length()});
        word.append(s);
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

        int width = word.length();
        for (int[] part : uncounted) {
            width -= part[1] - part[0];
        }

        if (pendingSpace) {
            int column = out.getColumnNumber();
            if (column > lineFirst && column + 1 + width > lineEnd) {
                out.writeIndent(lineFirst);
            } else {
                out.write(' ');
            }
            pendingSpace = false;
        }

        int start = 0;
        for (int[] part : uncounted) {
            out.write(word.substring(start, part[0]));
            out.writeUncounted(word.substring(part[0], part[1]));
            start = part[1];
        }
        out.write(word.substring(start));
        word.setLength(0);
        uncounted.clear();
    }
}
