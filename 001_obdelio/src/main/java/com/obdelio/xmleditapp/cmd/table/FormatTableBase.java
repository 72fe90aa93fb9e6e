package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the commands which format table elements (rows, cells, ...)
 * using a {@link TableFormatEditor}. The formatted elements are the
 * selected nodes accepted by {@link #checkNodeSelection} or, when there is
 * no such node, the element implied by the caret, see 
 * {@link #checkImplicitElement}. These methods return the properties
 * (see {@link TableFormat#propertySet}) which can be edited; 0 if none.
 */
public abstract class FormatTableBase extends CommandBase
{
    private static final Name STYLE_ATTR = Name.get("style");

    protected final ArrayList<Element> selectedElements = new ArrayList<Element>();
    protected int propertySet;

    protected FormatTableBase()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        selectedElements.clear();
        propertySet = 0;
        if (view.getDocument() == null || view.getMarkManager() == null) {
            return false;
        }

        Node selected = view.getSelectedNode();
        if (selected != null) {
            Node selected2 = view.getSelectedNode2();
            Element ancestor = selected.getParentElement();
            for (Node node = selected; node != null; node = node.getNextSibling()) {
                if (node.getType() == Node.Type.ELEMENT) {
                    propertySet |= checkNodeSelection(view, (Element) node, ancestor,
                                                      selectedElements);
                }
                if (selected2 == null || node == selected2) {
                    break;
                }
            }
        }

        if (selectedElements.isEmpty()) {
            propertySet = 0;
            TextLocation dot = view.getMarkManager().getDot();
            Element current = (selected instanceof Element) ? (Element) selected :
                (dot != null) ? dot.getTextNode().getParentElement() : null;
            if (current != null) {
                propertySet = checkImplicitElement(view, current, selectedElements);
            }
        }

        return propertySet != 0 && !selectedElements.isEmpty();
    }

    public CommandResult doExecute(DocumentView view, String parameter, int x, int y)
    {
        Component dialogParent = view.getDialogParent();
        if (dialogParent == null) {
            return CommandResult.STOPPED;
        }

        TableFormat tableFormat = new TableFormat();
        tableFormat.propertySet = propertySet;
        initTableFormat(view, selectedElements, tableFormat);

        String title = Msg.msg("formatTable");
        TableFormatEditor editor = 
            createTableFormatEditor(dialogParent, title, propertySet);
        tableFormat = editor.editTableFormat(tableFormat);
        if (tableFormat == null) {
            return CommandResult.CANCELED;
        }

        if (applyTableFormat(view, selectedElements, tableFormat)) {
            view.describeUndo(title);
        }
        return CommandResult.DONE;
    }

    /**
     * Adds to selectedElements the selected element currentElement (a child
     * of ancestorElement) if it is suitable. Returns the properties which
     * can be edited; 0 if it is not suitable.
     */
    protected abstract int checkNodeSelection(
        DocumentView view, Element currentElement, Element ancestorElement,
        List<Element> selectedElements);

    /**
     * Adds to selectedElements the element implied by currentElement, the
     * element containing the caret. Returns the properties which can be
     * edited; 0 if there is no such element.
     */
    protected abstract int checkImplicitElement(
        DocumentView view, Element currentElement, List<Element> selectedElements);

    /**
     * Initializes tableFormat with the current properties of the selected
     * elements.
     */
    protected abstract void initTableFormat(
        DocumentView view, List<Element> selectedElements, TableFormat tableFormat);

    protected TableFormatEditor createTableFormatEditor(
        Component parent, String title, int flags)
    {
        return new TableFormatEditor(parent, title, flags);
    }

    /**
     * Gives the properties of tableFormat to the selected elements. Returns
     * true if the document was modified.
     */
    protected abstract boolean applyTableFormat(
        DocumentView view, List<Element> selectedElements, TableFormat tableFormat);

    // -----------------------------------------------------------------------

    /**
     * Adds element to selectedElements if it is editable, its local name is
     * one of localNames and it is a child of ancestor (when ancestor is not
     * null). Returns true if added.
     */
    protected static boolean addSelectedElements(
        Element element, Element ancestor, List<Element> selectedElements,
        String[] localNames)
    {
        if (!element.isEditable() ||
            StringList.indexOf(localNames, element.getLocalName()) < 0 ||
            (ancestor != null && element.getParentElement() != ancestor) ||
            selectedElements.contains(element)) {
            return false;
        }
        selectedElements.add(element);
        return true;
    }

    /**
     * Adds to selectedElements the nearest editable ancestor-or-self of
     * element whose local name is one of localNames, and returns it; null
     * if there is none.
     */
    protected static Element addImplicitCellElement(
        Element element, List<Element> selectedElements, String[] localNames)
    {
        for (Element e = element; e != null; e = e.getParentElement()) {
            if (StringList.indexOf(localNames, e.getLocalName()) >= 0) {
                if (!e.isEditable()) {
                    return null;
                }
                if (!selectedElements.contains(e)) {
                    selectedElements.add(e);
                }
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the value of property propName in the <code>style</code>
     * attribute of element; null if absent.
     */
    protected static String getStyleProp(Element element, String propName)
    {
        String style = element.getAttribute(STYLE_ATTR);
        if (style == null) {
            return null;
        }
        for (String declaration : style.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0 && 
                declaration.substring(0, colon).trim().equalsIgnoreCase(propName)) {
                return declaration.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Sets (or removes if value is null) attribute name of element, unless
     * it already has this value. The first change made (changed[0] still
     * false) begins an edit of the document, which the caller ends.
     */
    protected static void changeAttribute(Element element, Name name, 
                                          String value, boolean[] changed)
    {
        String current = element.getAttribute(name);
        if (value == null ? current == null : value.equals(current)) {
            return;
        }

        if (!changed[0]) {
            changed[0] = true;
            Document doc = element.getDocument();
            if (doc != null) {
                doc.beginEdit();
            }
        }
        if (value == null) {
            element.removeAttribute(name);
        } else {
            element.putAttribute(name, value);
        }
    }

    /**
     * Sets (or removes if value is null) property propName in the
     * <code>style</code> attribute of element, like 
     * {@link #changeAttribute}.
     */
    protected static void changeStyleProp(Element element, String propName, 
                                          String value, boolean[] changed)
    {
        StringBuilder style = new StringBuilder();
        String current = element.getAttribute(STYLE_ATTR);
        if (current != null) {
            for (String declaration : current.split(";")) {
                int colon = declaration.indexOf(':');
                if (declaration.trim().length() == 0 ||
                    (colon > 0 && declaration.substring(0, colon).trim().
                                      equalsIgnoreCase(propName))) {
                    continue;
                }
                if (style.length() > 0) {
                    style.append("; ");
                }
                style.append(declaration.trim());
            }
        }
        if (value != null) {
            if (style.length() > 0) {
                style.append("; ");
            }
            style.append(propName).append(": ").append(value);
        }

        changeAttribute(element, STYLE_ATTR, 
                        (style.length() == 0) ? null : style.toString(), changed);
    }
}
