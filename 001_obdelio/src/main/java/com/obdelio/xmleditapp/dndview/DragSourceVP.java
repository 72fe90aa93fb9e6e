package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.cssext.edit.ButtonBaseVP;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Represents x-drag-source view part.
 */
public class DragSourceVP extends ButtonBaseVP
{
    /**
     * Starts with no command and no parameter, so isAppEventHandler rejects every event until
     * setCommand is called.
     */
    public DragSourceVP(Style style, StyledElementView elementView,
        StyledElementViewPart.Role role)
    {
        super(style, elementView, role);
    }

    /**
     * Specifies whether this gadget has a command associated with it.
     */
    public boolean hasCommand()
    {
        return command != null;
    }

    /**
     * Associates a command with this gadget.
     */
    public void setCommand(Command command)
    {
        this.command = command;
    }

    /**
     * Returns command associated with this gadget.
     */
    public Command getCommand()
    {
        return command;
    }

    /**
     * Specifies command parameter associated with this gadget.
     */
    public void setCommandParameter(String commandParameter)
    {
        this.commandParameter = commandParameter;
    }

    /**
     * Returns command parameter associated with this gadget.
     */
    public String getCommandParameter()
    {
        return commandParameter;
    }

    //////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     * Returns <b>false</b> (not implemented).
     */
    public boolean hasMenu()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     * Does nothing (not implemented).
     */
    public void setMenu(CommandMenu menu)
    {
        // unsupported
    }

    /**
     * {@inheritDoc}
     * Returns <b>null</b> (not implemented).
     */
    public CommandMenu getMenu()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     * Returns <b>false</b>.
     */
    public boolean grabsMouseButton(MouseEvent event)
    {
        return false;
    }

    /**
     * {@inheritDoc}
     * Does nothing (not implemented).
     */
    public void handleMouseEvent(MouseEvent event)
    {
        // unsupported
    }
    
    //////////////////////////////////////////////////
    
    /**
     * {@inheritDoc}
     */
    public boolean isAppEventHandler(AppEvent event)
    {
        // Only drag events are handled, and only while enabled with a command set.
        return (event instanceof DragEvent) &&
            isEnabled() && hasCommand();
    }

    /**
     * {@inheritDoc}
     */
    public Object handleAppEvent(AppEvent event)
    {
        String result = null;
        
        int x = event.getX();
        int y = event.getY();
        // Coordinates are local to this gadget. A point outside [0,width) x [0,height) returns
        // null before any selection or command.
        if (x < 0 || x >= width ||
            y < 0 || y >= height)
        {
            return result;
        }

        Point p = new Point(x, y);
        // gadgetToRoot rewrites p in place, so the command below receives document view
        // coordinates, not the local x and y.
        DocumentView documentView = (DocumentView) gadgetToRoot(p);
        // (p is now in the coordinates system of documentView.)

        if (isElementSelected())
        {
            selectElement(documentView);
        }

        Command command = getCommand();
        if (command != null) 
        {
            // Unlike the drop site, the parameter is passed as set, with no variable substitution.
            String commandParam = getCommandParameter();

            // A failing command is reported, not rethrown, and the result stays null. Only a done
            // command with a non-null value gives a string.
            try {
                if (command.prepareCommand(documentView, commandParam, p.x, p.y))
                {
                    CommandResult r = command.executeCommand(
                        documentView, commandParam, p.x, p.y);
                    if (CommandResult.isDone(r) && r.value != null)
                    {
                        result = r.value.toString();
                    }
                }
            }
            catch(Exception ex) {
                reportCommandError(ex, command, commandParam);
            }
        }

        return result;
    }
        
    ////////////////////////////////////////////////// 

    private Command command = null;
    private String commandParameter = null;
}
