/*
 * Menu button part for the insert command. Each time its menu is built, it looks up the root
 * document view and asks ReplaceButtonVP.getMenuItems for insert items, using the parameter from
 * getInsertParameter (into here; before or after in subclasses). executeCommand runs insert with
 * the param it is given.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

/**
 * An InsertButton view part.
 *
 * 
 */
public class InsertButtonVP extends MenuButtonVP
{
    public InsertButtonVP(Style style, StyledElementView view, 
                          StyledElementViewPart.Role role)
    {
        super(style, view, role);
    }
    
    /**
     * Without a document view at the root, there is no menu.
     */
    public com.obdelio.xmledit.control.CommandMenu getMenu()
    {
        DocumentView dv = (DocumentView) getRoot();
        if (dv == null)
            return null;

        String[] menuItems = ReplaceButtonVP.getMenuItems(
            dv, "insert", getInsertParameter());
        return (menuItems != null ? createMenu(menuItems) : null);
    }

    protected String getInsertParameter()
    {
        return "into";
    }
        
    /**
     * Unlike ConvertButtonVP, a declined prepareCommand gives FAILED here, and otherwise the
     * command's own result is returned.
     */
    public CommandResult executeCommand(Gadget gadget, 
                                        String param, int mouseX, int mouseY)
    {
        DocumentView dv = (DocumentView) getRoot();
        if (dv == null)
            return CommandResult.FAILED;

        Command cmd = getCommand("insert", dv);
        if (cmd == null)
            return CommandResult.FAILED;

        if (cmd.prepareCommand(dv, param, -1, -1))
            return cmd.executeCommand(dv, param, -1, -1);
        
        return CommandResult.FAILED;
    }
}
