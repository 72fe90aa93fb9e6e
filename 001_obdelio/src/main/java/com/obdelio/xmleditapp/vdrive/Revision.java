package com.obdelio.xmleditapp.vdrive;

import java.util.Date;

/**
 * A revision of a file kept by a {@link Drive} or by the document itself.
 */
public interface Revision {
    /**
     * Returns the drive path of the revised file, or null.
     */
    String getPath();

    Date getDate();

    /**
     * Returns who made the revision, or null when unknown.
     */
    String getCreator();

    /**
     * Returns the size in bytes, or -1 when unknown.
     */
    long getSize();

    /**
     * Returns a label given to the revision, or null.
     */
    String getLabel();
}
