/*
 * Adapter that gives empty bodies to the per-document notifications of AppPart2, on top of
 * AppPartBase's defaults. Subclasses override only the notifications they need.
 */
package com.obdelio.xmleditapp.desktop;

public abstract class AppPart2Base extends AppPartBase 
    implements AppPart2
{
    public AppPart2Base()
    {}

    // BEGIN AppPart2 implementation.
    // Do nothing by default.

    public void namespacePrefixesChanged(OpenedDocument document)
    {}

    public void saveStateChanged(OpenedDocument document)
    {}

    public void validityStateChanged(OpenedDocument document)
    {}

    public void undoStateChanged(OpenedDocument document)
    {}

    public void editingContextChanged(OpenedDocument document)
    {}

    // END AppPart2 implementation.
}
