/*
 * Picks a table editor for the table that encloses an element by walking up through its ancestors.
 * The nearest tgroup or entrytbl selects the CALS editor, while a table or informaltable reached
 * first selects the HTML editor. Each editor is created once per factory and then rebound to the
 * found element on every call, so all callers share one instance.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.cmd.table.TableEditor;
import com.obdelio.xmleditapp.cmd.table.TableEditorFactory;
import com.obdelio.xmleditext.docbook.table.CALSTableEditor;
import com.obdelio.xmleditext.xhtml.table.HTMLTableEditor;

public final class DBTableEditorFactory implements TableEditorFactory {
    public DBTableEditorFactory() {
    }

    @Override
    public TableEditor getTableEditor(Element element, CommandEnv env) {
        Element tgroup = null;
        // An entrytbl starting point is skipped in favour of its parent, so the search finds the
        // tgroup or entrytbl that contains it rather than the entrytbl itself.
        Element parentElement =
            "entrytbl".equals(element.getLocalName()) ?
            element.getParentElement() :
            element;

        Element tableElement = null;
        while (parentElement != null) {
            String lname = parentElement.getLocalName();
            if ("tgroup".equals(lname) || "entrytbl".equals(lname)) {
                tgroup = parentElement;
                break;
            } else if ("table".equals(lname) || "informaltable".equals(lname)) {
                tableElement = parentElement;
                break;
            }

            parentElement = parentElement.getParentElement();
        }

        if (tgroup != null) {
            if (calsTableEditor == null) {
                calsTableEditor = new CALSTableEditor();
            }
            calsTableEditor.setTableBodyElement(tgroup, env);
            return calsTableEditor;
        } else if (tableElement != null) {
            if (htmlTableEditor == null) {
                htmlTableEditor = new HTMLTableEditor();
            }
            htmlTableEditor.setTableBodyElement(tableElement, env);
            return htmlTableEditor;
        } else {
            return null;
        }
    }

    protected HTMLTableEditor htmlTableEditor;
    protected CALSTableEditor calsTableEditor;
}
