/*
 * Stand-in for edtFTPj's FTPException (edtFTPj is not on Maven Central): a refusal by the FTP
 * server, carrying its reply.
 */
package com.enterprisedt.net.ftp;

public class FTPException extends Exception
{
    public FTPException(String message)
    {
        super(message);
    }
}
