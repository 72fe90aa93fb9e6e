package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * A problem found while checking a document.
 */
public interface Diagnostic
{
    /**
     * How bad a problem is. The ordinal orders the validity problems, structure being the worst;
     * the importance orders what the user is shown first: a broken cross-reference matters less
     * than a semantic error.
     */
    enum Severity
    {
        NONE(0),
        SEMANTIC_WARNING(1),
        SEMANTIC_ERROR(3),
        INVALID_REFERENCE(2),
        INVALID_DATA(4),
        INVALID_STRUCTURE(5);

        private final int importance;

        Severity(int importance)
        {
            this.importance = importance;
        }

        public int getImportance()
        {
            return importance;
        }
    }

    /**
     * The element the problem is found on; may be null.
     */
    Element getDiagnosedElement();

    String getDiagnosticMessage();

    Severity getDiagnosticSeverity();

    /**
     * A code such as "DUPLICATE_ID" or "BROKEN_IDREF" for the problems that can be fixed
     * automatically; null for the others.
     */
    String getDiagnosticDetailId();

    /**
     * The values that go with the detail ID (e.g. the ID); may be null.
     */
    Object[] getDiagnosticDetailValues();
}
