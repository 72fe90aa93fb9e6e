/*
 * Adds Schematron results to the diagnostics of a finished document check. documentChecked does
 * nothing when the check was canceled or already has severe validity errors. Otherwise it loads
 * the schema once through getSchematron, runs validateDocument with the phase expression or the
 * phase string, and appends the results. If loading fails, its errors are returned only to the
 * call that tried the load; later calls find a null schema and return the diagnostics they were
 * given. Loading is serialized by locking the flag array, and validation is serialized per
 * Schematron object.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.schematron.Schematron;
import com.obdelio.xml.schematron.SchematronError;
import com.obdelio.xml.schematron.SchematronLoader;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.net.URL;

/**
 * ValidateHook that uses Schematron.
 */
public final class SchematronHook implements ValidateHook {

    public final Location schematronLocation;
    public final StringExpr phaseExpr;
    public final String phaseString;

    /**
     * A one-element array that serves both as the loaded flag and as the lock for getSchematron;
     * the field is final, so the lock object never changes.
     */
    private final boolean[] schematronLoaded;
    private Schematron loadedSchematron;

    public SchematronHook(Location schematronLocation,
                          StringExpr phaseExpr,
                          String phaseString) {
        this.schematronLocation = schematronLocation;
        this.phaseExpr = phaseExpr;
        this.phaseString = phaseString;

        schematronLoaded = new boolean[1];
        loadedSchematron = null;
    }

     // ValidateHook's interface ------------------------------------------------

    @Override
    public Diagnostic[] documentChecked(Document document,
                                        boolean documentCheckCanceled,
                                        Diagnostic[] diags) {
        if (documentCheckCanceled) {
            return diags;
        }

        // If document has severe validity errors, don't try to validate it.
        if (DiagnosticUtil.hasSevereValidityErrors(diags)) {
            return diags;
        }

        // Single-slot out parameter through which getSchematron returns load-error diagnostics. It
        // stays null when loading succeeded or was already attempted.
        Diagnostic[][] loadErrors = new Diagnostic[1][];
        Schematron schematron = getSchematron(document.getRootElement(),
                                              loadErrors);
        if (schematron == null) {
            return addDiagnostics(diags, loadErrors[0]);
        }

        Diagnostic[] schemDiags = null;

        try {
            schemDiags = validateDocument(schematron, document);
        } catch (EvalException ee) {
            // Synthesize an error diagnostic.
            Diagnostic diag = new DiagnosticImpl(document.getRootElement(),
                Msg.msg("schematronError", schematronLocation,
                        ThrowableUtil.reason(ee)),
                Diagnostic.Severity.SEMANTIC_ERROR);

            schemDiags = new Diagnostic[] {diag};
        }

        return addDiagnostics(diags, schemDiags);
    }

    private Schematron getSchematron(Element rootElement,
                                     Diagnostic[][] loadErrors) {
        synchronized (schematronLoaded) {
            // Try to load Schematron only once, the first time we get called.
            if (schematronLoaded[0] == false) {
                // The flag is set before the load runs, so a failed load is never retried and its
                // errors are produced only once.
                schematronLoaded[0] = true;

                SchematronLoader loader = new SchematronLoader();

                URL url = schematronLocation.url;

                loadedSchematron = loader.load(url);

                // Return some load errors as validation diagnostics!
                if (loadedSchematron == null) {
                    SchematronError[] errors = loader.getErrors();

                    int n = errors.length;
                    // One summary diagnostic plus one for each loader error. The summary quotes
                    // the first error's message, or "???" if there is none. For example, 2 loader
                    // errors give 3 diagnostics.
                    Diagnostic[] diags = new Diagnostic[1 + n];

                    String error = "???";
                    if (n > 0) {
                        error = errors[0].message;
                    }
                    String msg = Msg.msg("cannotLoadSchematron", url, error);

                    diags[0] = new DiagnosticImpl(rootElement, msg,
                        Diagnostic.Severity.SEMANTIC_ERROR);

                    for (int i = 0; i < n; ++i) {
                        diags[1 + i] = new DiagnosticImpl(rootElement,
                            errors[i].getMessageWithLocation(),
                            Diagnostic.Severity.SEMANTIC_ERROR);
                    }

                    loadErrors[0] = diags;
                }
            }

            return loadedSchematron;
        }
    }

    private Diagnostic[] validateDocument(Schematron schematron,
                                          Document document)
                          throws EvalException {
        // Calls on the same Schematron object run one at a time. phaseExpr takes precedence, and
        // phaseString is used only when phaseExpr is null.
        synchronized (schematron) {
            if (phaseExpr != null) {
                return schematron.validate(document, phaseExpr, null);
            } else{
                return schematron.validate(document, phaseString, null);
            }
        }
    }

    private static Diagnostic[] addDiagnostics(Diagnostic[] diags,
                                               Diagnostic[] moreDiags) {
        // Null arrays are treated as empty. When one side is empty, the other array is returned as
        // it is without copying. Otherwise a new array holds diags first and then moreDiags; for
        // example, 2 and 3 give 5.
        if (diags == null) {
            diags = DiagnosticImpl.NO_DIAGNOSTICS;
        }

        if (moreDiags == null) {
            moreDiags = DiagnosticImpl.NO_DIAGNOSTICS;
        }

        int n = moreDiags.length;
        if (n == 0) {
            return diags;
        }

        int m = diags.length;

        if (m == 0) {
            return moreDiags;
        } else {
            Diagnostic[] newDiags = new Diagnostic[m + n];

            System.arraycopy(diags, 0, newDiags, 0, m);
            System.arraycopy(moreDiags, 0, newDiags, m, n);

            return newDiags;
        }
    }
}
