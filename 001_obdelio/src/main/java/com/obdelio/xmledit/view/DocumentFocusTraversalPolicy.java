package com.obdelio.xmledit.view;

import java.awt.Component;
import java.awt.Container;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * The focus traversal policy of a DocumentPane: the Swing components
 * embedded in the document (e.g. form controls) in the order in which they
 * are laid out, the pane itself being the default component.
 */
public class DocumentFocusTraversalPolicy extends LayoutFocusTraversalPolicy
{
    @Override
    public Component getDefaultComponent(Container root)
    {
        return (root instanceof DocumentPane && root.isFocusable()) ?
            root : super.getDefaultComponent(root);
    }
}
