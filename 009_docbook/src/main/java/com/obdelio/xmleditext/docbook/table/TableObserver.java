/*
 * Gathers, for each batch of document events, the nearest tgroup or entrytbl ancestor of every
 * affected element into a list without duplicates, then asks the document view to rebuild each
 * one. The list field is reused across calls and is emptied before and after each batch, so every
 * call starts empty.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

//
// Rebuilds the view of the enclosing tgroup or entrytbl when the children
// of a CALS table element change, when an inclusion is updated, or when
// an attribute of a colspec or spanspec changes.
//
public class TableObserver implements CustomViewManager.BasicElementObserver {
    private final DocumentView docView;
    private ArrayList<Element> tableGroups;

    public TableObserver(ViewFactoryBase viewFactory) {
        this.docView = viewFactory.getDocumentView();
        this.tableGroups = new ArrayList<Element>();
    }

    @Override public void customViewAdded() {}
    @Override public void customViewRemoved() {}

    @Override public void elementChanged(DocumentEvent[] events) {
        tableGroups.clear();

        for (DocumentEvent ev : events) {
            switch (ev.getType()) {
            case INCLUSION_UPDATED:
                Element el = ((InclusionUpdatedEvent) ev).getElementSource();
                if (el != null) {
                    Element tgroup = findTableGroup(el);
                    // Several events in one batch often land in the same table, so this check
                    // means each group is rebuilt only once.
                    if (tgroup != null && !tableGroups.contains(tgroup)) {
                        tableGroups.add(tgroup);
                    }
                }

                break;
            case CHILD_ADDED:
            case CHILD_REPLACED:
            case CHILD_REMOVED:
                el = ((TreeEvent) ev).getElementSource();
                if (el != null) {
                    Element tgroup = findTableGroup(el);
                    if (tgroup != null && !tableGroups.contains(tgroup)) {
                        tableGroups.add(tgroup);
                    }
                }

                break;
            case ATTRIBUTE_ADDED:
            case ATTRIBUTE_CHANGED:
            case ATTRIBUTE_REMOVED:
                el = ((AttributeEvent) ev).getElementSource();
                String localName = el.getLocalName();
                // Attribute changes on any other element are ignored. Here continue moves on to
                // the next event of the for loop instead of leaving the switch.
                if (!localName.equals("colspec") && !localName.equals("spanspec")) {
                    continue;
                }

                Element element = findTableGroup(el);
                if (element != null && !tableGroups.contains(element)) {
                    tableGroups.add(element);
                }
                break;
            }
        }

        int n = tableGroups.size();
        if (n > 0) {
            for (int i = 0; i < n; ++i) {
                Element el = tableGroups.get(i);
                docView.rebuildView(el);
            }

            tableGroups.clear();
        }
    }

    /**
     * Walks upward starting at the element itself, so a tgroup or entrytbl source is returned
     * unchanged. For a row in a tbody in a tgroup, the walk goes row, tbody, tgroup. The nearest
     * match wins, so a change inside a nested entrytbl rebuilds only that entrytbl. Returns null
     * when there is no such ancestor.
     */
    private static final Element findTableGroup(Element element) {
        while (element != null) {
            String localName = element.getLocalName();
            if (localName.equals("tgroup") || localName.equals("entrytbl")) {
                return element;
            }

            element = element.getParentElement();
        }

        return null;
    }
}
