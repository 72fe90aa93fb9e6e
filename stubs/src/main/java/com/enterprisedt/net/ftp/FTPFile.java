/*
 * Stand-in for edtFTPj's FTPFile (edtFTPj is not on Maven Central): one entry of a directory
 * listing made by FileTransferClient.
 */
package com.enterprisedt.net.ftp;

import java.util.Date;

public class FTPFile
{
    private final String name;
    private final boolean dir;
    private final Date lastModified;
    private final long size;

    FTPFile(String name, boolean dir, Date lastModified, long size)
    {
        this.name = name;
        this.dir = dir;
        this.lastModified = lastModified;
        this.size = size;
    }

    public String getName()
    {
        return name;
    }

    public boolean isDir()
    {
        return dir;
    }

    /**
     * Returns null when the listing gave no date.
     */
    public Date lastModified()
    {
        return lastModified;
    }

    public long size()
    {
        return size;
    }
}
