package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * Command "insertControlChar".
 * <p>
 * When parameter is a single UTF-16 character, inserts it at dot. Otherwise
 * the parameter is unescaped and must yield a single character, which is then
 * inserted at dot. The character must be a valid XML character accepted by the
 * view of the text node containing dot.
 */
public final class InsertControlChar extends CommandBase
{
    private String inserted;

    public InsertControlChar()
    {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String param, int x,
            int y)
    {
        inserted = null;

        if (param == null)
        {
            return false;
        }

        MarkManager markManager = view.getMarkManager();

        if (markManager == null)
        {
            return false;
        }

        TextLocation dot = markManager.getDot();

        if (dot == null)
        {
            return false;
        }

        TextLocation mark = markManager.getMark();

        // A mark is tolerated only where it coincides with the dot, which means no text is
        // selected.
        if (mark != null)
        {
            if (mark.getTextNode() != dot.getTextNode()
                    || mark.getOffset() != dot.getOffset())
            {
                return false;
            }
        }

        TextNode textNode = dot.getTextNode();

        if (!textNode.isEditable())
        {
            return false;
        }

        TextNodeView textNodeView = (TextNodeView) view.getNodeView(textNode);

        if (textNodeView == null)
        {
            return false;
        }

        // A single character is taken literally, so a lone backslash is inserted as is rather than
        // unescaped.
        if (param.length() == 1)
        {
            inserted = param;
        }
        else
        {
            inserted = StringUtil.unescape(param);

            // Exactly one UTF-16 unit is required in both branches, so a character that needs a
            // surrogate pair is never accepted.
            if (inserted.length() != 1)
            {
                return false;
            }
        }

        {
            char c = inserted.charAt(0);

            // The character must be legal in XML and also accepted by the view that will display
            // it.
            return XMLText.isXMLChar(c) && textNodeView.acceptsControlChar(c);
        }
    }

    @Override
    public CommandResult doExecute(DocumentView view, String parameter,
            int x, int y)
    {
        // Relies on the character validated by prepare, and obeys the view's overwrite mode.
        view.insertString(inserted, view.getOverwriteMode());
        return CommandResult.DONE;
    }
}
