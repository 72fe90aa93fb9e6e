/*
 * Inserts a new element of the same kind before or after the current block by delegating to an
 * InsertNode command. prepare first requires BlockList.findBlock to find a block and then
 * delegates with the translated parameter; doExecute applies the same translation.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.InsertNode;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public final class InsertSameBlock extends CommandBase {
    private InsertNode insertNodeCmd = new InsertNode();

    public InsertSameBlock() {
        super(false, true);
    }

    /*
     * @param param
     * "before" or "after"
     */
    @Override
    public boolean prepare(DocumentView view, String param, int x, int y) {
        Element block = BlockList.findBlock(view, null, 3);

        if (block == null) {
            return false;
        }

        return insertNodeCmd.prepare(view, getInsertNodeParam(param), x, y);
    }

    /**
     * Any value other than exactly "before", null included, maps to "sameElementAfter".
     */
    private static String getInsertNodeParam(String param) {
        String p = null;

        if ("before".equals(param)) {
            p = "sameElementBefore";
        } else {
            p = "sameElementAfter";
        }

        return p;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String param, int x, 
        int y) {

        CommandResult result = insertNodeCmd.doExecute(view, 
            getInsertNodeParam(param), x, y);

        // Keeps InsertNode's status and value and passes null as the third argument.
        return new CommandResult(result.status, result.value, null);
    }
}
