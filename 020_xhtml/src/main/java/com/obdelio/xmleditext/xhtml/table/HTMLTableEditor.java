package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.cmd.table.TableBody;
import com.obdelio.xmleditapp.cmd.table.TableEditor;

/**
 * Edits HTML tables: the rows (tr) are the children of the table or of its row groups (thead,
 * tbody, tfoot), the cells are td and th, and spans are given by the rowspan and colspan
 * attributes. Elements are recognized by their local names, whatever their namespace, so that
 * the HTML tables of other document types (e.g. DocBook) are edited too.
 */
public class HTMLTableEditor extends TableEditor
{
    private static final Name ROWSPAN = Name.get(Namespace.NONE, "rowspan");
    private static final Name COLSPAN = Name.get(Namespace.NONE, "colspan");

    public HTMLTableEditor()
    {
    }

    protected TableBody createTableBody(Element table)
    {
        TableBody body = new TableBody(null, table);
        addRows(table, body);
        return body;
    }

    private void addRows(Element parent, TableBody body)
    {
        for (Node child = parent.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            Element element = (Element) child;
            String localName = element.getLocalName();

            if (isRow(element)) {
                body.addRow(element);
                for (Node n = element.getFirstChild(); n != null;
                     n = n.getNextSibling()) {
                    if (n instanceof Element && isCell((Element) n)) {
                        Element cell = (Element) n;
                        body.addCell(cell, getSpan(cell, ROWSPAN),
                                     getSpan(cell, COLSPAN));
                    }
                }
            } else if ("thead".equals(localName) || "tbody".equals(localName) ||
                       "tfoot".equals(localName)) {
                addRows(element, body);
            }
        }
    }

    private static int getSpan(Element cell, Name attribute)
    {
        return cell.getIntAttribute(attribute, 1, Integer.MAX_VALUE, 1);
    }

    protected boolean isRow(Element element)
    {
        return "tr".equals(element.getLocalName());
    }

    protected boolean isCell(Element element)
    {
        String localName = element.getLocalName();
        return "td".equals(localName) || "th".equals(localName);
    }

    /**
     * The rows of a thead or a tfoot are not sorted.
     */
    protected boolean isSortableRow(Element row)
    {
        Element parent = row.getParentElement();
        if (parent == null) {
            return true;
        }
        String localName = parent.getLocalName();
        return !"thead".equals(localName) && !"tfoot".equals(localName);
    }

    protected Element newRowElement(Element likeRow)
    {
        return new Element(likeRow.getName());
    }

    protected Element newCellElement(Element likeCell)
    {
        return new Element(likeCell.getName());
    }

    protected void setRowSpan(Element cell, int rowSpan)
    {
        setSpan(cell, ROWSPAN, rowSpan);
    }

    protected void setColumnSpan(Element cell, int columnSpan)
    {
        setSpan(cell, COLSPAN, columnSpan);
    }

    private static void setSpan(Element cell, Name attribute, int span)
    {
        if (span > 1) {
            cell.putAttribute(attribute, Integer.toString(span));
        } else if (cell.hasAttribute(attribute)) {
            cell.removeAttribute(attribute);
        }
    }
}
