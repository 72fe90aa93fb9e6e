package com.obdelio.xmleditapp.vdrive;

/**
 * What is known about a file or folder of a {@link Drive}.
 */
public interface FileInfo {
    /**
     * Returns the drive path of the file.
     */
    String getPath();

    boolean exists();

    boolean isReadOnly();

    boolean isFile();

    boolean isDirectory();

    /**
     * Returns the size in bytes, or -1 when unknown or for a folder.
     */
    long getLength();

    /**
     * Returns the MIME type, or null when unknown.
     */
    String getContentType();

    /**
     * Returns the date of the last change in milliseconds since the epoch, or -1 when unknown.
     */
    long getLastModified();

    /**
     * Returns the locks set on this file, or null when none are known.
     */
    Lock[] getLocks();
}
