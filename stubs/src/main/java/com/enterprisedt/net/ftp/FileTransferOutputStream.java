/*
 * Stand-in for edtFTPj's FileTransferOutputStream (edtFTPj is not on Maven Central): the stream of
 * an upload; closing it ends the transfer and fails when the server did not store the file.
 */
package com.enterprisedt.net.ftp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FileTransferOutputStream extends FilterOutputStream
{
    private final FTPClient ftp;
    private boolean closed;

    FileTransferOutputStream(OutputStream out, FTPClient ftp)
    {
        super(out);
        this.ftp = ftp;
    }

    @Override
    public void write(byte[] bytes, int offset, int length)
        throws IOException
    {
        out.write(bytes, offset, length);
    }

    @Override
    public void close()
        throws IOException
    {
        if (closed) {
            return;
        }
        closed = true;

        super.close();
        if (!ftp.completePendingCommand()) {
            throw new IOException(ftp.getReplyString().trim());
        }
    }
}
