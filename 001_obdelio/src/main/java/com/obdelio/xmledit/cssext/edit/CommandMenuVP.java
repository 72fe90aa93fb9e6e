/*
 * Menu button part that rebuilds its menu on every getMenu call from the labels and values style
 * values, evaluated against the view's current element. The command and parameter that
 * CommandButton.createGadget sets are stored here rather than in the base part. The parameter acts
 * as a prototype for each item's argument, and executeCommand runs the stored command with the
 * param it is given.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

/**
 * A CommandMenu view part.
 *
 * 
 */
public class CommandMenuVP extends MenuButtonVP
{
    private StyleValue labels;
    private StyleValue values;
    private Command cmd;
    private String cmdParam;

    public CommandMenuVP(Style style, 
                         StyledElementView view, 
                         StyledElementViewPart.Role role,
                         StyleValue labels, StyleValue values)
    {
        super(style, view, role);
        this.labels = labels;
        this.values = values;
    }

    public void setCommand(Command cmd)
    {
        this.cmd = cmd;
    }

    public void setCommandParameter(String param)
    {
        this.cmdParam = param;
    }
    
    public com.obdelio.xmledit.control.CommandMenu getMenu()
    {
        Element element = view.getElement();
        String[] menuItems = getMenuItems(labels, values, cmdParam, element);
        return (menuItems != null ? createMenu(menuItems) : null);
    }

    /**
     * Returns label/argument pairs flattened as [label0, arg0, label1, arg1, ...], or null when
     * there is nothing to show. Both strings are split on newlines, and if the labels give none,
     * the values double as labels. Only min(labels, values) items are built: values "a\nb\nc" with
     * labels "A\nB" give ["A", arg(a), "B", arg(b)].
     */
    public static final String[] getMenuItems(
        StyleValue labelsValue, StyleValue valsValue, String prototype,
        Element element)
    {
        String[] vals = StringUtil.EMPTY_LIST;
        if (valsValue != null) {
            String s = valsValue.stringValue(element);
            if (s != null)
                vals = StringUtil.split(s, '\n');
        }

        String[] lbls = StringUtil.EMPTY_LIST;
        if (labelsValue != null) {
            String s = labelsValue.stringValue(element);
            if (s != null)
                lbls = StringUtil.split(s, '\n');
        }
        
        if (lbls.length == 0)
            lbls = vals;

        final int n = Math.min(lbls.length, vals.length);
        if (n == 0)
            return null;
        
        String[] items = new String[2*n];
        // With a prototype, each value is substituted into it as the single variable, using
        // delimiter 'V'; without one, the raw value is the argument.
        final char[] varDelims = {'V'};
        Object[] varValues = new Object[1];
        
        for (int i=0; i < n; ++i) {
            items[2*i] = lbls[i];
            
            varValues[0] = vals[i];
            items[2*i + 1] = (prototype == null?
                vals[i] :
                StringUtil.substituteVars(prototype, varDelims, varValues));
        }

        return items;
    }

    public CommandResult executeCommand(Gadget gadget, 
                                        String param, int mouseX, int mouseY)
    {
        // The mouse position is not used; -1 is passed for both coordinates.
        DocumentView dv = (DocumentView) getRoot();
        if (dv == null)
            return CommandResult.FAILED;

        try {
            // executeCommand runs only if prepareCommand accepts the parameter. Any exception goes
            // to reportCommandError, and DONE is still returned.
            if (cmd.prepareCommand(dv, param, -1, -1))
                cmd.executeCommand(dv, param, -1, -1);
        } catch (Exception e) {
            reportCommandError(e, cmd, param);
        }
        
        return CommandResult.DONE;
    }
}
