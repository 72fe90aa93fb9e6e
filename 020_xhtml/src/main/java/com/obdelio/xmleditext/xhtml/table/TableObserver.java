package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Rebuilds the view of an HTML table when what its style depends on changes: an attribute of the
 * observed elements (table, colgroup, col), a child of the table whose name
 * {@link #isTableStyleModifierName} accepts being added or removed, a child of a colgroup, or an
 * updated inclusion.
 */
public class TableObserver implements CustomViewManager.BasicElementObserver
{
    private final DocumentView docView;
    private final ArrayList<Element> tables = new ArrayList<Element>();

    public TableObserver(ViewFactoryBase viewFactory)
    {
        docView = viewFactory.getDocumentView();
    }

    public void customViewAdded() {}
    public void customViewRemoved() {}

    public void elementChanged(DocumentEvent[] events)
    {
        tables.clear();

        for (DocumentEvent event : events) {
            Element element = null;

            switch (event.getType()) {
            case INCLUSION_UPDATED:
                element = ((InclusionUpdatedEvent) event).getElementSource();
                break;
            case CHILD_ADDED:
            case CHILD_REPLACED:
            case CHILD_REMOVED:
                {
                    TreeEvent treeEvent = (TreeEvent) event;
                    element = treeEvent.getElementSource();
                    if (element != null && isTableName(element.getLocalName()) &&
                        !isTableStyleModifier(treeEvent.getNewChild()) &&
                        !isTableStyleModifier(treeEvent.getOldChild())) {
                        element = null;
                    }
                }
                break;
            case ATTRIBUTE_ADDED:
            case ATTRIBUTE_CHANGED:
            case ATTRIBUTE_REMOVED:
                element = ((AttributeEvent) event).getElementSource();
                break;
            default:
                break;
            }

            Element table = findTable(element);
            if (table != null && !tables.contains(table)) {
                tables.add(table);
            }
        }

        for (Element table : tables) {
            docView.rebuildView(table);
        }
        tables.clear();
    }

    private boolean isTableStyleModifier(Node child)
    {
        return (child instanceof Element) &&
            isTableStyleModifierName(((Element) child).getLocalName());
    }

    private Element findTable(Element element)
    {
        while (element != null) {
            if (isTableName(element.getLocalName())) {
                return element;
            }
            element = element.getParentElement();
        }
        return null;
    }

    /**
     * Tells whether adding or removing a child of the table having this local name changes the
     * style of the table.
     */
    protected boolean isTableStyleModifierName(String localName)
    {
        return localName.equals("caption") ||
            localName.equals("colgroup") ||
            localName.equals("col") ||
            localName.equals("thead") ||
            localName.equals("tfoot");
    }

    protected boolean isTableName(String localName)
    {
        return localName.equals("table");
    }
}
