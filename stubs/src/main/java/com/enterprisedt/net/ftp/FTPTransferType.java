/*
 * Stand-in for edtFTPj's FTPTransferType (edtFTPj is not on Maven Central): the transfer mode of
 * a FileTransferClient.
 */
package com.enterprisedt.net.ftp;

public enum FTPTransferType
{
    ASCII,
    BINARY
}
