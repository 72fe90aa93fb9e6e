/*
 * Hosts an AttributeEditor as the form of a DialogBase window. edit loads the element's document
 * and then the element into the editor, copies the element's editability, sizes and positions the
 * window, focuses the name field and shows it. close detaches the element and then the document
 * from the editor before disposing, so an editor shared across dialogs keeps no reference to the
 * closed element.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;

public final class EditAttributesDialog extends DialogBase
{
    /**
    Equivalent to <code>EditAttributesDialog(parent, title, false)</code>.
    */
    public EditAttributesDialog(Component parent, String title)
    {
        this(parent, title, false, new AttributeEditor(false));
    }

    public EditAttributesDialog(Component parent, String title, boolean normalDialog)
    {
        this(parent, title, normalDialog, new AttributeEditor(false));
    }

    /**
     * The editor may be shared, as EditAttributes passes one reused instance, so a border is added
     * only when it has none. normalDialog adds RESIZABLE to the button flags.
     */
    public EditAttributesDialog(Component parent, String title, 
        boolean normalDialog, AttributeEditor attributeEditor)
    {
        super(parent, title, true);

        this.attributeEditor = attributeEditor;

        if (attributeEditor.getBorder() == null)
            attributeEditor.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));

        int buttons = 43;

        if (normalDialog)
            buttons |= RESIZABLE;

        initialize(parent, buttons);
    }

    protected Component createForm()
    {
        return attributeEditor;
    }

    /**
    Display/edit the specified element.
    */
    public void edit(Element element)
    {
        // A null element, or one that belongs to no document, makes edit do nothing, and the
        // dialog is never shown.
        if (element == null)
            return;

        Document doc = element.getDocument();

        if (doc == null)
            return;

        attributeEditor.setDocument(doc);
        attributeEditor.setElement(element);
        attributeEditor.setEditable(element.isEditable());

        pack();
        setLocationRelativeTo(dialogAnchor);

        attributeEditor.getNameTextField().requestFocus();

        setVisible(true);
    }

    public void close()
    {
        // The element is cleared before the document, the reverse of the order used in edit.
        attributeEditor.setElement(null);
        attributeEditor.setDocument(null);

        setVisible(false);
        dispose();
    }

    // Attributes

    private AttributeEditor attributeEditor;
}
