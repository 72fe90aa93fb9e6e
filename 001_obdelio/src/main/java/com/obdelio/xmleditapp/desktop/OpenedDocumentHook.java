package com.obdelio.xmleditapp.desktop;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

/**
 * Notified before and after the creation, opening, saving, checking and
 * closing of an opened document.
 * <p>
 * The methods returning a boolean are invoked before the corresponding
 * action; returning false cancels it.
 */
public interface OpenedDocumentHook {
    /**
     * Each boolean method runs before its action. Each matching void method runs after it, with
     * the outcome in status.
     */
    boolean creatingDocument(OpenedDocument openedDoc, URL templateURL);

    void documentCreated(OpenedDocument openedDoc, HookStatus status);

    /**
     * readOnly is the mode requested for the opening.
     */
    boolean openingDocument(OpenedDocument openedDoc, URL url, boolean readOnly);

    void documentOpened(OpenedDocument openedDoc, HookStatus status);

    boolean savingDocument(OpenedDocument openedDoc);

    void documentSaved(OpenedDocument openedDoc, HookStatus status);

    boolean savingDocumentAs(OpenedDocument openedDoc, URL url);

    void documentSavedAs(OpenedDocument openedDoc, HookStatus status);

    boolean checkingDocument(OpenedDocument openedDoc);

    /**
     * Returns the diagnostics to be used, possibly a transformed version of
     * the "diagnostics" parameter.
     */
    Diagnostic[] documentChecked(OpenedDocument openedDoc, HookStatus status,
                                 Diagnostic[] diagnostics);

    boolean closingDocument(OpenedDocument openedDoc);

    void documentClosed(OpenedDocument openedDoc, HookStatus status);

    /**
     * This has no "before" method and cannot cancel anything.
     */
    void documentDisposed(OpenedDocument oldOpenedDoc);
}
