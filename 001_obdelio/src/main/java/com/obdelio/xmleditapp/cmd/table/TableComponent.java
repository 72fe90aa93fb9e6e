package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * A part of the model of a table (table body, row, cell, ...) and the
 * element it stands for.
 */
public class TableComponent
{
    protected final TableComponent parent;
    protected final Element peerElement;

    public TableComponent(TableComponent parent, Element peerElement)
    {
        this.parent = parent;
        this.peerElement = peerElement;
    }

    public TableComponent getParent()
    {
        return parent;
    }

    public Element getPeerElement()
    {
        return peerElement;
    }
}
