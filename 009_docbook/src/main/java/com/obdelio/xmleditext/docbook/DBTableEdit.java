/*
 * Table editing command whose table editor is picked by a DBTableEditorFactory.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xmleditapp.cmd.table.TableEditCommand;

public final class DBTableEdit extends TableEditCommand {
    public DBTableEdit() {
        super(new DBTableEditorFactory());
    }
}
