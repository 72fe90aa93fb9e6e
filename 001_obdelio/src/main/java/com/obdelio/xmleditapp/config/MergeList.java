package com.obdelio.xmleditapp.config;

/**
 * A list of {@link MergeItem}s that a {@link MergeSpec} changes.
 */
public interface MergeList
{
    MergeItem[] getMergeItems();

    /**
     * Replaces the items; returns an error message or null.
     */
    String setMergeItems(MergeItem[] items);
}
