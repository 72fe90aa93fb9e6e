package com.obdelio.xmleditapp.vdrive;

/**
 * A lock set on a file of a {@link Drive}.
 */
public interface Lock {
    boolean isShared();

    /**
     * Returns true when the lock also covers the children of a folder.
     */
    boolean isDeep();

    /**
     * Returns the owner of the lock, or null when unknown.
     */
    String getOwner();

    /**
     * Returns the number of seconds the lock still lasts; 0 or less means no limit.
     */
    int getTimeout();
}
