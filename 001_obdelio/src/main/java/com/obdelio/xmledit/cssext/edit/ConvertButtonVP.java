/*
 * Menu button part that, each time its menu is built, looks up the root document view and asks
 * ReplaceButtonVP.getMenuItems for items of the command named by getCommandName; executeCommand
 * runs that same command with the param it is given. A subclass can retarget both the menu and the
 * action by overriding getCommandName.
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
 * A ConvertButton view part.
 *
 * 
 */
public class ConvertButtonVP extends MenuButtonVP
{
    public ConvertButtonVP(Style style, StyledElementView view, 
                           StyledElementViewPart.Role role)
    {
        super(style, view, role);
    }
        
    public com.obdelio.xmledit.control.CommandMenu getMenu()
    {
        // Without a document view at the root, there is no menu.
        DocumentView dv = (DocumentView) getRoot();
        if (dv == null)
            return null;

        String[] menuItems = ReplaceButtonVP.getMenuItems(
            dv, getCommandName(), null);
        return (menuItems != null ? createMenu(menuItems) : null);
    }

    protected String getCommandName()
    {
        return "convert";
    }
        
    /**
     * Returns FAILED only when there is no document view or no command. A command that declines in
     * prepareCommand still returns DONE.
     */
    public CommandResult executeCommand(Gadget gadget, 
                                        String param, int mouseX, int mouseY)
    {
        DocumentView dv = (DocumentView) getRoot();
        if (dv == null)
            return CommandResult.FAILED;

        Command cmd = getCommand(getCommandName(), dv);
        if (cmd == null)
            return CommandResult.FAILED;

        if (cmd.prepareCommand(dv, param, -1, -1))
            cmd.executeCommand(dv, param, -1, -1);
        
        return CommandResult.DONE;
    }
}
