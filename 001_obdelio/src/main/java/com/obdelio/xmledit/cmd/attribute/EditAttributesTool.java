/*
 * Keeps a window-style Tool that shows an AttributeEditor for whichever element is set on it. The
 * editor is built in createForm, and most methods delegate to it. The window title is a stored
 * prefix, followed by " : " and the edited element's formatted name when an element is set.
 * setTitle, setDocument, setElement and resetElement each refresh the title through updateTitle.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Tool;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;

import javax.swing.BorderFactory;

public final class EditAttributesTool extends Tool
{
    /**
    Equivalent to <code>EditAttributesTool(dialogParent, title, false)</code>.
    */
    public EditAttributesTool(Component dialogParent, String title)
    {
        this(dialogParent, title, false);
    }

    public EditAttributesTool(Component dialogParent, String title, 
        boolean normalDialog)
    {
        super(dialogParent, title);

        titlePrefix = title;

        int buttons = 2;

        if (normalDialog)
            buttons |= RESIZABLE;

        initialize(dialogParent, buttons);
    }

    protected Component createForm()
    {
        attributeEditor = new AttributeEditor();
        attributeEditor.setBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3));

        return attributeEditor;
    }

    /**
     * The given title becomes the prefix, and the current element's name is reapplied after it.
     */
    @Override
    public void setTitle(String title)
    {
        titlePrefix = title;
        updateTitle(attributeEditor.getElement());
    }

    /**
     * Example: with prefix "Attributes" and an element whose formatted name is "p", the title
     * becomes "Attributes : p"; with no element it is just "Attributes".
     */
    private void updateTitle(Element element)
    {
        String title;

        if (element == null)
        {
            title = titlePrefix;
        }
        else
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append(titlePrefix);
            buffer.append(" : ");
            buffer.append(element.getName().format(false, element));
            title = buffer.toString();
        }

        super.setTitle(title);
    }

    @Override
    protected void onOpen()
    {
        attributeEditor.getNameTextField().requestFocus();
    }

    /**
     * Only the element is detached before the Tool closes; the document stays set on the editor.
     */
    public void close()
    {
        attributeEditor.setElement(null);
        super.close();
    }

    /**
     * The title always falls back to the bare prefix here, whatever element the editor holds.
     */
    public void setDocument(Document document)
    {
        attributeEditor.setDocument(document);
        updateTitle(null);
    }

    public Document getDocument()
    {
        return attributeEditor.getDocument();
    }

    /**
     * The title is rebuilt only when the element is a different object; setting the same element
     * again leaves it unchanged.
     */
    public void setElement(Element element)
    {
        Element oldElement = attributeEditor.getElement();
        attributeEditor.setElement(element);

        if (element != oldElement)
            updateTitle(element);
    }

    /**
     * After the editor resets, the title follows whatever element the editor now reports.
     */
    public void resetElement()
    {
        attributeEditor.resetElement();
        updateTitle(attributeEditor.getElement());
    }

    public Element getElement()
    {
        return attributeEditor.getElement();
    }

    public void setEditable(boolean flag)
    {
        attributeEditor.setEditable(flag);
    }

    public boolean isEditable()
    {
        return attributeEditor.isEditable();
    }

    // Attributes

    private String titlePrefix;

    private AttributeEditor attributeEditor;
}
