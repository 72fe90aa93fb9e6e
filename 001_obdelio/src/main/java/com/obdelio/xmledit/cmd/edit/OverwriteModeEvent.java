/*
 * Carries the OverwriteMode command that fired and the view whose mode changed; getOverwriteMode
 * casts the source stored by the superclass.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
   Event associated with {@link OverwriteMode}.
*/
public final class OverwriteModeEvent extends DocumentEvent
{
    private DocumentView docView;

    /**
     * Leaves the fields unset until initialize is called, as OverwriteMode does before each
     * notification.
     */
    public OverwriteModeEvent()
    {
    }

    public OverwriteModeEvent(OverwriteMode source, DocumentView docView)
    {
        initialize(source, docView);
    }

    public void initialize(OverwriteMode source, DocumentView docView)
    {
        super.initialize(source, Type.DOCUMENT_EVENT);
        this.docView = docView;
    }

    public OverwriteMode getOverwriteMode()
    {
        return (OverwriteMode) source;
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }
}
