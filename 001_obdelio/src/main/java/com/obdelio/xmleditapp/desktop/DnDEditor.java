package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.styledview.StyledDocumentPane;

/**
 * Drag-n-Drop XML Editor. XML Editor capable of creating DnDDocumentPane's for
 * displaying XML documents.
 */
public class DnDEditor extends Editor
{
    public DnDEditor(App app) 
    {
        super(app);
    }

    /**
     * Every pane this editor creates is tied to this editor, so clicking in it activates the
     * editor.
     */
    protected StyledDocumentPane createStyledDocumentPane(CommandEnv env)
    {
        return new DnDDocumentPane(env, this);
    }
}
