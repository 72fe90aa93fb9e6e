package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.view.DocumentFocusTraversalPolicy;

/**
 * The focus traversal policy shared by all StyledDocumentPanes.
 */
final class StyledDocFocusTraversalPolicy extends DocumentFocusTraversalPolicy
{
    public static final StyledDocFocusTraversalPolicy INSTANCE =
        new StyledDocFocusTraversalPolicy();

    private StyledDocFocusTraversalPolicy()
    {
    }
}
