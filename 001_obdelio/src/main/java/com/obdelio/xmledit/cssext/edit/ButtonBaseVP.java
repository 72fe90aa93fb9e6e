package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ButtonBase;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Base class for buttons which are parts of a styled element view and
 * which execute a command and/or display a menu.
 */
public abstract class ButtonBaseVP
    extends ButtonBase implements StyledElementViewPart
{    
    protected StyledElementView view;
    protected Role role;

    /**
     * Specifies whether a click on this button will select the
     * user's view of element. Default is true.
     *
     * @see #setElementSelected
     */
    protected boolean selectElement;

    /**
     * Specifies whether a click on the "menu bar" gadget of this button
     * will result in a menu displayed at the left or at the right
     * of the "menu bar" gadget. Default is false.
     *
     * @see #setMenuAtLeft
     */
    protected boolean menuAtLeft;

    /**
     * Buttons select the element by default; menuAtLeft keeps Java's default of false.
     */
    protected ButtonBaseVP(Style s, StyledElementView view, Role role)
    {
        super(s);

        this.view = view;
        this.role = role;

        selectElement = true;
    }

    //--------------------------------------------------------------------
    // com.obdelio.xmledit.view.ViewPart
    //--------------------------------------------------------------------

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view; // Equivalent to getView().
    }

    //--------------------------------------------------------------------
    // com.obdelio.xmledit.styledview.StyledElementViewPart
    //--------------------------------------------------------------------

    public StyledElementView getStyledElementView()
    {
        return view; // Equivalent to getView().
    }

    public Role getRole()
    {
        return role;
    }

    //--------------------------------------------------------------------

    /**
     * Determines whether a click on this button will select the
     * user's view of element.
     *
     * @param selectElement if true a click on this button will select the
     * user's view of element.
     */
    public void setElementSelected(boolean selectElement)
    {
        this.selectElement = selectElement;
    }

    /**
     * Tells whether a click on this button will select the
     * user's view of element.
     *
     * @return true if a click on this button will select the
     * user's view of element.
     */
    public boolean isElementSelected()
    {
        return selectElement;
    }

    /**
     * Specifies whether a click on the "menu bar" gadget of this button
     * will result in a menu displayed at the left or at the right
     * of the "menu bar" gadget.
     *
     * @param menuAtLeft if true a menu will be displayed at the left
     * of the "menu bar" gadget.
     */
    public void setMenuAtLeft(boolean menuAtLeft)
    {
        this.menuAtLeft = menuAtLeft;
    }

    /**
     * Tells whether a click on the "menu bar" gadget of this button
     * will result in a menu displayed at the left or at the right
     * of the "menu bar" gadget.
     *
     * @return if true a menu will be displayed at the left
     * of the "menu bar" gadget.
     */
    public boolean getMenuAtLeft()
    {
        return menuAtLeft;
    }

    public void detachingViewFromModel(Document doc, int id)
    {
        // No resources to release.
    }

    /**
     * Modifiers must match exactly. Clicking with Shift or Ctrl held, for example, gives different
     * modifiers and is not grabbed.
     */
    public boolean grabsMouseButton(MouseEvent e)
    {
        // When enabled, grab button 1 if there is a command or a menu,
        // and button 3 if there is a menu.
        int modifiers = e.getModifiers();
        
        return isEnabled() &&
            (((hasCommand() || hasMenu()) &&
              modifiers == InputEvent.BUTTON1_MASK) ||
             (hasMenu() && 
              modifiers == InputEvent.BUTTON3_MASK));
    }

    public void handleMouseEvent(MouseEvent e)
    {
        Point xy;
        DocumentView docView;

        int modifiers = e.getModifiers();
        int id = e.getID();

        if (id == MouseEvent.MOUSE_PRESSED) {
            boolean hasCmd = hasCommand();

            // Button 1 with a command only arms the button; the command runs on release. Any other
            // grabbed press opens the menu immediately.
            if (modifiers == InputEvent.BUTTON1_MASK && hasCmd) {
                setPressed(true);
                repaint(false);
            } else if (hasMenu()) {
                xy = new Point();
                // Anchors the menu at the button's bottom edge: the right corner when menuAtLeft
                // is true, the left corner otherwise.
                xy.x = menuAtLeft ? width : 0;
                xy.y = height;

                docView = (DocumentView) gadgetToRoot(xy);
                // Does nothing when the button is not inside a DocumentView.
                if (docView == null) return;

                // The element is selected before the menu is built and shown.
                if (selectElement) {
                    selectElement(docView);
                }

                com.obdelio.xmledit.control.CommandMenu menu = getMenu();
                if (menu != null) {
                    com.obdelio.xmledit.control.CommandMenu.showMenu(
                        menu, docView, xy.x, xy.y, menuAtLeft);
                }
            }
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            if (modifiers == InputEvent.BUTTON1_MASK && hasCommand()) {
                // The release always un-presses the button, even when it happens outside it.
                setPressed(false);
                repaint(false);

                int x = e.getX();
                int y = e.getY();

                // Releasing outside the button's bounds cancels the command.
                if (x < 0 || x >= width || 
                    y < 0 || y >= height) {
                    return;
                }

                xy = new Point(x, y);

                docView = (DocumentView) gadgetToRoot(xy);
                if (docView == null) return;

                if (selectElement) {
                    selectElement(docView);
                }

                Command cmd = getCommand();
                if (cmd != null) {
                    String param = getCommandParameter();
                    try {
                        // The command runs only if prepareCommand accepts it. Any exception is
                        // printed to standard error and goes no further.
                        if (cmd.prepareCommand(docView, param, xy.x, xy.y)) {
                            cmd.executeCommand(docView, param, xy.x, xy.y);
                        }
                    } catch (Exception ex) {
                        reportCommandError(ex, cmd, param);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------

    protected void selectElement(DocumentView docView)
    {
        selectElement(docView, view.getElement());
    }

    /**
     * Returns false when there is no mark manager or no element. Otherwise returns true, even if
     * the selection was already correct.
     */
    protected static final boolean selectElement(DocumentView docView, 
        Element elem)
    {
        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) return false;

        if (elem == null) return false;
        
        NodeMark selected = markManager.getSelected();
        // Marks change only when elem is not already the sole selection. A SELECTED2 mark means a
        // range is selected.
        if (selected == null || (selected.getNode() != elem) ||
            markManager.getSelected2() != null) {
            // beginMark and endMark bracket all the mark changes below as one group.
            markManager.beginMark();

            // Remove useless marks.
            markManager.remove("SELECTED2");
            markManager.remove("MARK");
            // Make elem selected.
            markManager.set("SELECTED", elem);

            // Move the caret inside the selected element.
            docView.ensureDotIsInside(elem);

            markManager.endMark();
        }

        return true;
    }

    /**
     * Reports to standard error only; the caller continues normally.
     */
    protected static final void reportCommandError(Exception ex,
        Command command, String parameter)
    {
        String message;
        if (parameter == null) {
            message = "no parameter";
        } else {
            message = "parameter '" + parameter + "'";
        }

        System.err.println("Execution of command " + 
            command.getClass().getName() + "\n" +
            "with " + message + "\n" +
            "has thrown a " + ex.getClass().getName() + " exception.");
        System.err.println("----------------------------------------");
        ex.printStackTrace();
        System.err.println("----------------------------------------");
    }

    /**
     * Determines whether this gadget is associated with a Command.
     *
     * @return true if this gadget is associated with a Command.
     */
    public abstract boolean hasCommand();

    /**
     * Associates this gadget with a Command.
     *
     * @param command the Command associated with this gadget or null
     * if this gadget should no longer be associated with a Command.
     */
    public abstract void setCommand(Command command);

    /**
     * Returns the Command associated with this gadget.
     *
     * @return the Command associated with this gadget or null if this
     * gadget is not associated with a Command.
     */
    public abstract Command getCommand();

    /**
     * Specifies the parameter passed to the Command associated with
     * this gadget.
     *
     * @param parameter a parameter passed to the Command associated with
     * this gadget. Not taken into account if this gadget is not associated
     * with a Command.
     */
    public abstract void setCommandParameter(String parameter);

    /**
     * Returns the parameter passed to the Command associated with
     * this gadget.
     *
     * @return the parameter passed to the Command associated with
     * this gadget or null if this gadget is not associated with
     * a Command or if the Command's parameter is null.
     */
    public abstract String getCommandParameter();

    /**
     * Determines whether this gadget is associated with a menu.
     *
     * @return true if this gadget is associated with a menu.
     */
    public abstract boolean hasMenu();

    /**
     * Specifies the CommandMenu associated with this gadget.
     *
     * @param menu the CommandMenu associated with this gadget or
     * null if this gadget should not be associated with a menu.
     */
    public abstract void setMenu(com.obdelio.xmledit.control.CommandMenu menu);

    /**
     * Returns the CommandMenu associated with this gadget.
     *
     * @return the CommandMenu associated with this gadget or null if
     * this gadget is not associated with a menu.
     */
    public abstract com.obdelio.xmledit.control.CommandMenu getMenu();

    //--------------------------------------------------------------------

    protected static Command getCommand(String commandName, DocumentView docView)
    {
        // Looks the command up by name in the document view's command registry.
        return docView.getCommandRegistry().getCommand(commandName);
    }
}
