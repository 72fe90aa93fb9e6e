package com.obdelio.xmleditapp.config;

/**
 * An item of a {@link MergeList}, found by {@link MergeSpec} through its name.
 */
public interface MergeItem
{
    /**
     * Returns the name anchors match, or null for an unnamed item such as a separator.
     */
    String getMergeItemName();
}
