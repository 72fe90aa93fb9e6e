/*
 * Renames the selected element to a name given after the last ']' of the parameter or typed into a
 * prompt; with a "[implicitElement]" prefix it renames the element that getSelectedElement picks
 * implicitly. The last typed name is kept across runs and proposed again when its namespace
 * matches the element's. The rename is recorded for undo and leaves the element as the only
 * selection. The result carries a parameter rebuilt with the final name.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class ChangeElementName extends CommandBase
{
    public ChangeElementName()
    {
        super(true, true);
    }

    public boolean prepare(DocumentView view, 
                           String parameter, int x, int y)
    {
        newName = null;

        boolean implicitElement = isImplicitElement(parameter);

        element = view.getSelectedElement(implicitElement);
        if (element == null)
            return false;

        if (parameter != null)
            newName = getName(parameter);

        // A name that is the same Name as the current one needs no edit, so prepare succeeds even
        // for a non-editable element. Otherwise the element must be editable. A null newName means
        // the user will be prompted.
        if (newName == element.getName()) // Identity comparison
            return true;
        
        return element.isEditable();
    }

    public CommandResult doExecute(DocumentView view,
                                   String parameter,
                                   int x, int y)
    {
        final String title = Msg.msg("CEN.title");

        // Without a dialog parent no prompt can be shown, so the command stops without renaming.
        if (newName == null) {
            Component parent = view.getDialogParent(); 
            if (parent == null) {
                element = null;
                return CommandResult.STOPPED;
            }

            String value;

            if (lastSpecifiedName != null &&
                lastSpecifiedName.namespace == element.getNamespace())
                value = lastSpecifiedName.format(false, element);
            else
                value = element.getName().format(false, element);

            value = new PromptDialog(parent, false, false)
                .getValue(title, Msg.msg("CEN.message"), value, 
                          null,
                          false);

            if (value == null) {
                element = null;
                return CommandResult.CANCELED;
            }

            // A malformed entry beeps, shows an error and fails; a valid one is remembered for the
            // next prompt.
            newName = Name.parse(value, false, element);

            if (newName == null) {
                view.getToolkit().beep();
                Alert.showError(parent,
                                Msg.msg("malformedQName", value));
                newName = null;
                element = null;
                return CommandResult.FAILED;
            }

            lastSpecifiedName = newName;
        }

        CommandResult result = 
            CommandResult.success(null,
                                  makeParameter(parameter, newName),
                                  title);

        // Renaming to the same name skips the edit and the undo entry but still returns the
        // success result.
        if (newName != element.getName()) { // Identity comparison
            MarkManager mgr = view.getMarkManager();
            mgr.beginMark();

            element.setName(newName);
            view.describeUndo(title);

            mgr.remove("SELECTED2");
            mgr.remove("MARK");

            mgr.set("SELECTED", element);
            view.ensureDotIsInside(element);

            mgr.endMark();
            mgr.notifyContextChangeListeners();
        }

        newName  = null;
        element  = null;
        return result;
    }

    // ---

    private static final boolean isImplicitElement(String parameter)
    {
        return (parameter != null && 
                parameter.startsWith("[implicitElement]"));
    }

    private static final Name getName(String parameter)
    {
        // The name follows the last ']', or is the whole parameter when there is none. For
        // example, "[implicitElement] para" gives "para", while "[implicitElement]" alone gives
        // null, so the user is prompted.
        int pos = parameter.lastIndexOf(']');
        if (pos == parameter.length() - 1)
            return null;

        String s = parameter.substring(pos + 1).trim();
        return Name.fromString(s);
    }

    private static final String makeParameter(String parameter, Name name)
    {
        // The implicitElement prefix is kept so the rebuilt parameter selects the element the same
        // way, followed by the name's toString form.
        StringBuilder buf = new StringBuilder();

        if (isImplicitElement(parameter))
            buf.append("[implicitElement] ");

        buf.append(name.toString());

        return buf.toString();
    }

    // ---

    private Name newName;
    private Element element;
    private Name lastSpecifiedName;
}
