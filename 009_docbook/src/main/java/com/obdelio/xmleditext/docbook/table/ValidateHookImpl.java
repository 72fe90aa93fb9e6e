/*
 * Adds CALS table checks to validation through two calls that must come in order. checkingDocument
 * walks every tgroup and entrytbl, collects table diagnostics into a list stored as a document
 * property, and on save rewrites outdated cols attributes. documentChecked then removes that
 * property and appends its diagnostics to the validator's own.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ValidateHookImpl implements ValidateHook {

    private static final Name CALS_TABLES_DIAGNOSTICS_PROP =
        Name.get(Constants.PROPERTY_NAMESPACE, "CALS_TABLES_DIAGNOSTICS");

    public ValidateHookImpl() {}


    @Override public void checkingDocument(Document doc, Reason reason,
                                           URL documentBase) {
        if (reason == null) {
            return;
        }

        final ArrayList<DiagnosticImpl> diagnosticList = new ArrayList<DiagnosticImpl>();
        doc.putProperty(CALS_TABLES_DIAGNOSTICS_PROP, diagnosticList);

        final boolean updateCols = (reason == Reason.SAVE || reason == Reason.SAVE_AS);
        // This is a one-element array so the anonymous handler can count fixes. A count of zero
        // marks the first fix, which opens the edit.
        final int[] fixes = new int[1];

        Traversal.traverse(doc.getRootElement(), new Traversal.HandlerBase() {
                public Object enterElement(Element el) {
                    String localName = el.getLocalName();

                    if ("tgroup".equals(localName) || "entrytbl".equals(localName)) {
                        // Problems found go into the shared list. A missing cols attribute reads
                        // as -1 below, so it never equals a positive count and gets written; for
                        // example, cols="3" with a computed 4 becomes "4".
                        int cols = RowGroupInfo.getColumnCount(el, diagnosticList);

                        // Update cols only when saving.
                        if (updateCols &&
                            cols > 0 &&
                            el.getIntAttribute(TableAttributeName.COLS, -1) != cols &&
                            el.isEditable()) {

                            if (fixes[0] == 0) {
                                doc.beginEdit();
                            }

                            el.putAttribute(TableAttributeName.COLS, Integer.toString(cols));

                            ++fixes[0];
                        }
                    }

                    return null;
                }
        });

        // All cols updates from one check share a single beginEdit/endEdit pair, so they undo as
        // one step labelled fixCols.
        if (fixes[0] > 0) {
            doc.endEdit();
            UndoManager.describeUndo(doc, Msg.msg("fixCols"));
        }
    }

    @Override public Diagnostic[] documentChecked(Document doc, boolean fatalError,
                                                  Diagnostic[] diagnostics) {
        @SuppressWarnings("unchecked")
        List<Diagnostic> diagnosticList = (List<Diagnostic>)
            doc.removeProperty(CALS_TABLES_DIAGNOSTICS_PROP);

        // On a fatal error the table diagnostics are dropped. Otherwise they are appended: with 2
        // existing diagnostics and 3 table diagnostics, the new array holds 5, and the table ones
        // sit at indexes 2 to 4.
        if (!fatalError) {
            int n = diagnosticList.size();
            if (n != 0) {
                int k = diagnostics.length;
                Diagnostic[] t = new Diagnostic[k + n];
                System.arraycopy(diagnostics, 0, t, 0, k);

                for (int i = 0; i < n; ++i) {
                    t[k + i] = diagnosticList.get(i);
                }

                diagnostics = t;
            }
        }

        return diagnostics;
    }
}
