package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.cmd.table.TableEditCommand;
import com.obdelio.xmleditapp.cmd.table.TableEditor;
import com.obdelio.xmleditapp.cmd.table.TableEditorFactory;

/**
 * The table editing command of XHTML: edits with an {@link HTMLTableEditor} the nearest table
 * containing the selected element. Its parameter is the operation, e.g. insertRowAfter.
 */
public final class HTMLTableEdit extends TableEditCommand
{
    public HTMLTableEdit()
    {
        super(new TableEditorFactory() {
            private final HTMLTableEditor tableEditor = new HTMLTableEditor();

            public TableEditor getTableEditor(Element element, CommandEnv commandEnv)
            {
                for (Element e = element; e != null; e = e.getParentElement()) {
                    if ("table".equals(e.getLocalName())) {
                        tableEditor.setTableBodyElement(e, commandEnv);
                        return tableEditor;
                    }
                }
                return null;
            }
        });
    }
}
