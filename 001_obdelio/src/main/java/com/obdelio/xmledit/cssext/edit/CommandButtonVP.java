/*
 * Button view part holding a command, its string parameter and an optional command menu, which
 * CommandButton.createGadget sets from the style keys; all three start as null, and hasCommand and
 * hasMenu only test for null.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

/**
 * A CommandButton view part.
 *
 * 
 */
public class CommandButtonVP extends ButtonBaseVP
{
    private Command command;
    private String commandParameter;
    /**
     * Set through CommandButton.shareMenu, so it may be the same object as another button's menu.
     */
    private com.obdelio.xmledit.control.CommandMenu menu;

    public CommandButtonVP(Style style, 
                           StyledElementView view, 
                           StyledElementViewPart.Role role)
    {
        super(style, view, role);
        command = null;
        commandParameter = null;
        menu = null;
    }

    public boolean hasCommand()
    {
        return (command != null);
    }

    public void setCommand(Command cmd)
    {
        command = cmd;
    }

    public Command getCommand()
    {
        return command;
    }

    public void setCommandParameter(String param)
    {
        commandParameter = param;
    }

    public String getCommandParameter()
    {
        return commandParameter;
    }
    
    public boolean hasMenu()
    {
        return (menu != null);
    }
    
    public void setMenu(com.obdelio.xmledit.control.CommandMenu m)
    {
        menu = m;
    }

    public com.obdelio.xmledit.control.CommandMenu getMenu()
    {
        return menu;
    }
}
