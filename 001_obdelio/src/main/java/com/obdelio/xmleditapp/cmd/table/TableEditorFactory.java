/*
 * Supplies the TableEditor for an element; TableEditCommand treats null as the command being
 * disabled.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.CommandEnv;

public interface TableEditorFactory 
{
    TableEditor getTableEditor( Element element, CommandEnv commandEnv );
}
