package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Checks whole documents against their DocumentType and sums up the diagnostics.
 */
public final class DiagnosticUtil
{
    private DiagnosticUtil() {}

    /**
     * True if document has a root element and a document type to check it against.
     */
    public static boolean canCheckDocument(Document document)
    {
        return document.getRootElement() != null &&
            document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY) != null;
    }

    /**
     * Checks document against its document type and returns its diagnostics in document order
     * (an empty array when it is valid), null if it cannot be checked. When filterDuplicateIDs is
     * true, the diagnostics about duplicate ID values are left out.
     */
    public static Diagnostic[] checkDocument(Document document, boolean filterDuplicateIDs)
    {
        if (!canCheckDocument(document)) {
            return null;
        }

        DocumentType documentType = (DocumentType)
            document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        Diagnostic[] diagnostics = documentType.checkDocument(document);
        if (diagnostics == null) {
            return DiagnosticImpl.NO_DIAGNOSTICS;
        }

        ArrayList<Diagnostic> list = new ArrayList<Diagnostic>(diagnostics.length);
        boolean sortable = true;
        for (Diagnostic diagnostic : diagnostics) {
            if (filterDuplicateIDs &&
                "DUPLICATE_ID".equals(diagnostic.getDiagnosticDetailId())) {
                continue;
            }
            list.add(diagnostic);
            if (diagnostic.getDiagnosedElement() == null ||
                diagnostic.getDiagnosticMessage() == null) {
                sortable = false;
            }
        }

        diagnostics = list.toArray(new Diagnostic[list.size()]);
        if (sortable) {
            Arrays.sort(diagnostics, DiagnosticImpl.compareDiagnostics);
        }
        return diagnostics;
    }

    /**
     * Returns the most important severity of diagnostics; NONE when there is none.
     */
    public static Diagnostic.Severity getDiagnosticSeverity(Diagnostic[] diagnostics)
    {
        Diagnostic.Severity severity = Diagnostic.Severity.NONE;
        if (diagnostics != null) {
            for (Diagnostic diagnostic : diagnostics) {
                Diagnostic.Severity s = diagnostic.getDiagnosticSeverity();
                if (s.getImportance() > severity.getImportance()) {
                    severity = s;
                }
            }
        }
        return severity;
    }

    /**
     * True if some diagnostics tell that the document does not match its grammar (invalid data
     * or structure), which makes further semantic checks pointless.
     */
    public static boolean hasSevereValidityErrors(Diagnostic[] diagnostics)
    {
        if (diagnostics != null) {
            for (Diagnostic diagnostic : diagnostics) {
                Diagnostic.Severity s = diagnostic.getDiagnosticSeverity();
                if (s == Diagnostic.Severity.INVALID_DATA ||
                    s == Diagnostic.Severity.INVALID_STRUCTURE) {
                    return true;
                }
            }
        }
        return false;
    }
}
