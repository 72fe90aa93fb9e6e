package com.obdelio.xmleditapp.desktop;

/**
 * Facility for comparing two revisions of a document.
 */ 
public interface CompareRevisionsService
{
    String PART_ID = "compareAction";

    /**
     * canCompareRevisions takes the same alternate and reference pair that compareRevisions would
     * get.
     */
    boolean canCompareRevisions(OpenedDocument alternate,
        OpenedDocument reference);

    boolean compareRevisions(OpenedDocument alternate,
        OpenedDocument reference, boolean sideBySide);
}
