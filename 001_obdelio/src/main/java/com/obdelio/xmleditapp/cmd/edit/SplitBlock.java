/*
 * Splits the block at the caret in one of three ways, depending on where the caret sits: at the
 * start a new sibling is inserted before the block, at the end one is inserted after it, and
 * elsewhere the block is split in two. When the block is a heading and the document's block list
 * has a paragraph entry, Insert adds that paragraph element; otherwise InsertNode is used with
 * "sameElementBefore" or "sameElementAfter". prepare stores the position and paragraph name in
 * fields and doExecute dispatches on them, so it must follow a successful prepare.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Insert;
import com.obdelio.xmledit.cmd.edit.InsertNode;
import com.obdelio.xmledit.cmd.edit.Split;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public final class SplitBlock extends CommandBase
{
    private InsertNode insertNodeCmd = new InsertNode();
    private Insert insertCmd = new Insert();
    private Split splitCmd = new Split();
    /**
     * One-slot array that BlockList.findBlock fills with the caret's position in the block;
     * doExecute reads it too.
     */
    private BlockList.Position[] position = new BlockList.Position[1];

    /**
     * Set only for headings with a paragraph entry; null means InsertNode is used instead of
     * Insert.
     */
    private String paragraphName;

    public SplitBlock()
    {
        super(false, true);
    }

    // ------------------------------------------------------------------------
    // prepare
    // ------------------------------------------------------------------------

    public boolean prepare(DocumentView view, String param, 
                           int x, int y)
    {
        paragraphName = null;

        // Fails when no block is found or no position was reported.
        Element block = BlockList.findBlock(view, position, 1);
        if (block == null || position[0] == null)
            return false;
            
        // ----------------------------------------------------------------

        BlockList blocks = 
            BlockList.getBlockList(view.getDocument());
        if (blocks != null && blocks.isHeading(block)) {
            BlockList.Entry entry = blocks.getParagraphEntry();
            if (entry != null)
                paragraphName = entry.name.toString();
        }

        // prepare only tests the chosen command, which must be the same one doExecute picks from
        // the same fields.
        boolean prepared = false;

        switch (position[0]) {
        case START:
            if (paragraphName != null) {
                prepared = insertCmd.prepare(view, "before " + paragraphName, 
                                             x, y);
            } else {
                prepared = insertNodeCmd.prepare(view, "sameElementBefore",
                                                 x, y);
            }
            break;

        case END:
            if (paragraphName != null) {
                prepared = insertCmd.prepare(view, "after " + paragraphName, 
                                             x, y);
            } else {
                prepared = insertNodeCmd.prepare(view, "sameElementAfter",
                                                 x, y);
            }
            break;

        case OTHER:
            prepared = splitCmd.prepare(view, null, x, y);
            break;

        default:
            break;
        }

        return prepared;
    }

    // ------------------------------------------------------------------------
    // doExecute
    // ------------------------------------------------------------------------

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y)
    {
        // Stays FAILED if the position matches no handled case.
        CommandResult result = CommandResult.FAILED;

        // Repeats the dispatch of prepare using the position and paragraph name it stored.
        switch (position[0]) {
        case START:
            if (paragraphName != null) {
                result = insertCmd.doExecute(view, "before " + paragraphName, 
                                             x, y);
            } else {
                result = insertNodeCmd.doExecute(view, "sameElementBefore",
                                                 x, y);
            }
            break;

        case END:
            if (paragraphName != null) {
                result = insertCmd.doExecute(view, "after " + paragraphName, 
                                             x, y);
            } else {
                result = insertNodeCmd.doExecute(view, "sameElementAfter",
                                                 x, y);
            }
            break;

        case OTHER:
            result = splitCmd.doExecute(view, null, x, y);
            break;

        default:
            break;
        }

        // Cleared once used; prepare sets it again on the next run.
        paragraphName = null;

        // Passes on the delegated command's status and value with null as the third argument.
        return new CommandResult(result.status, result.value, null);
    }
}
