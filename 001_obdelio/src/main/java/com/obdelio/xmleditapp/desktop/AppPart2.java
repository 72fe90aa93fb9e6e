package com.obdelio.xmleditapp.desktop;

/**
 * {@link AppPart} which is also told which opened document a change
 * concerns.
 *
 * <p>AppPart2 are typically implemented as AppPart2Base's.
 */ 
public interface AppPart2 extends AppPart 
{
    /**
     * Each method mirrors the no-argument AppPart method of the same name, plus the concerned
     * document.
     */
    void namespacePrefixesChanged(OpenedDocument document);
    void saveStateChanged(OpenedDocument document);
    void validityStateChanged(OpenedDocument document);
    void undoStateChanged(OpenedDocument document);
    void editingContextChanged(OpenedDocument document);
}
