package com.obdelio.xmleditapp.validatehook;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

/**
 * Called before and after a document is checked for validity. A configuration lists its hooks;
 * they are stored in the document property {@link Constants#VALIDATE_HOOKS_PROPERTY}.
 */
public interface ValidateHook {
    /**
     * Called before doc is checked. Does nothing by default.
     *
     * @param reason why doc is checked; may be null
     * @param documentURL where doc is, or is about to be saved; may be null
     */
    default void checkingDocument(Document doc, Reason reason, URL documentURL) {}

    /**
     * Called after doc is checked. Returns the diagnostics to be reported, by default
     * diagnostics unchanged.
     *
     * @param checkCanceled true if the check ended early, for example on a fatal error
     */
    default Diagnostic[] documentChecked(Document doc, boolean checkCanceled,
                                         Diagnostic[] diagnostics) {
        return diagnostics;
    }
}
