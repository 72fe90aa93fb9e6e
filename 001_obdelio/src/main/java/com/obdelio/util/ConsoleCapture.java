/*
 * Redirects System.out and System.err into byte buffers that split output at each '\n' and forward
 * every line to the console with a fixed message type. begin saves the original streams and
 * installs the replacements; end restores them, then closes the replacements so an unfinished
 * trailing line is still sent. A non-null savedOut marks capture as active.
 */
package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Between {@link #begin} and {@link #end}, sends the lines printed on System.out to a console
 * as INFO messages and those printed on System.err as ERROR messages.
 */
public class ConsoleCapture
{
    protected final Console console;
    private PrintStream savedOut;
    private PrintStream savedErr;

    public ConsoleCapture(Console console)
    {
        this.console = console;
    }

    /**
     * Starts capturing System.out and System.err.
     */
    public synchronized void begin()
    {
        // A second begin keeps the streams saved by the first one.
        if (savedOut != null) {
            return;
        }
        savedOut = System.out;
        savedErr = System.err;
        System.setOut(new PrintStream(new LineStream(Console.MessageType.INFO), true));
        System.setErr(new PrintStream(new LineStream(Console.MessageType.ERROR), true));
    }

    /**
     * Sends what remains of an unfinished line and restores System.out and System.err.
     */
    public synchronized void end()
    {
        if (savedOut == null) {
            return;
        }
        System.out.flush();
        System.err.flush();
        PrintStream out = System.out;
        PrintStream err = System.err;
        // The originals are restored before the replacements are closed, so the final partial line
        // is sent after System.out is back.
        System.setOut(savedOut);
        System.setErr(savedErr);
        // Clearing both lets a later begin capture again.
        savedOut = savedErr = null;
        out.close();
        err.close();
    }

    private final class LineStream extends ByteArrayOutputStream
    {
        private final Console.MessageType type;

        public LineStream(Console.MessageType type)
        {
            this.type = type;
        }

        @Override
        public synchronized void write(int b)
        {
            if (b == '\n') {
                sendLine();
            } else {
                super.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length)
        {
            for (int i = 0; i < length; ++i) {
                // Each byte goes through write(int), so a '\n' inside a bulk write still ends a
                // line.
                write(bytes[offset + i]);
            }
        }

        @Override
        public synchronized void close()
        {
            if (size() > 0) {
                sendLine();
            }
        }

        private void sendLine()
        {
            // The buffered bytes are decoded with the platform default charset, and reset empties
            // the buffer for the next line.
            String line = toString();
            reset();
            // Drops the '\r' of a "\r\n" ending, so "ok\r\n" is sent as "ok".
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            console.showMessage(line, type);
        }
    }
}
