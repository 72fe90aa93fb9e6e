package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.CommandEnv;

/**
 * Returns its GenericTableEditor, editing the table body (as specified
 * by {@link #tableSpec}) which contains the element.
 */
public class GenericTableEditorFactory implements TableEditorFactory
{
    protected final GenericTableEditor tableEditor;
    /** Must be set by the creator of this factory. */
    protected GenericTableSpec tableSpec;

    public GenericTableEditorFactory(GenericTableEditor tableEditor)
    {
        this.tableEditor = tableEditor;
    }

    public TableEditor getTableEditor(Element element, CommandEnv commandEnv)
    {
        for (Element e = element; e != null; e = e.getParentElement()) {
            if (tableSpec.isTableBody(e)) {
                tableEditor.setTableBodyElement(e, commandEnv);
                return tableEditor;
            }
        }
        return null;
    }
}
