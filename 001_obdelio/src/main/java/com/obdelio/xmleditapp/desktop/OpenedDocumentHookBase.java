/*
 * Gives every OpenedDocumentHook method a neutral body: each before-action method returns true so
 * the action proceeds, each after-action method does nothing, and documentChecked passes the
 * diagnostics through unchanged. Subclasses override only the notifications they need.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

/**
 * @see OpenedDocumentHook
 */
public abstract class OpenedDocumentHookBase implements OpenedDocumentHook {
    @Override
    public boolean creatingDocument(OpenedDocument openedDoc, URL templateURL) {
        // Returning true lets creation go ahead; an override returning false cancels it.
        return true;
    }

    @Override
    public void documentCreated(OpenedDocument openedDoc, HookStatus status) {
        // Nothing.
    }

    @Override
    public boolean openingDocument(OpenedDocument openedDoc, URL url, boolean readOnly) {
        return true;
    }

    @Override
    public void documentOpened(OpenedDocument openedDoc, HookStatus status) {
        // Nothing.
    }

    @Override
    public boolean savingDocument(OpenedDocument openedDoc) {
        return true;
    }

    @Override
    public void documentSaved(OpenedDocument openedDoc, HookStatus status) {
        // Nothing.
    }

    @Override
    public boolean savingDocumentAs(OpenedDocument openedDoc, URL url) {
        return true;
    }

    @Override
    public void documentSavedAs(OpenedDocument openedDoc, HookStatus status) {
        // Nothing.
    }

    @Override
    public boolean checkingDocument(OpenedDocument openedDoc) {
        return true;
    }

    @Override
    public Diagnostic[] documentChecked(
        OpenedDocument openedDoc, HookStatus status, Diagnostic[] diagnostics)
    {
        // Returning the same array leaves the check results exactly as they were produced.
        return diagnostics;
    }

    @Override
    public boolean closingDocument(OpenedDocument openedDoc) {
        return true;
    }

    @Override
    public void documentClosed(OpenedDocument openedDoc, HookStatus status) {
        // Nothing.
    }

    @Override
    public void documentDisposed(OpenedDocument oldOpenedDoc) {
        // Nothing.
    }
}
