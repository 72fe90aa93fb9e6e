/*
 * Asks the user to confirm, either as a plain question or, when the argument text describes a
 * choice list, as a dialog of radio buttons or check boxes whose selected values become the
 * result. prepare only checks for a document and arguments; doExecute parses the text, builds the
 * buttons, shows the dialog and collects the choices. If the list can't be parsed, the whole text,
 * keyword included, goes to the plain confirm.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public final class Confirm extends CommandBase
    {
    /// The default constructor.

    public Confirm()
	{ super(false, true); }
 
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	return view.getDocument() != null && args != null;
	}

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	Component parent = view.getDialogParent();
	if (parent == null)
	    return CommandResult.STOPPED;

	String msg = args.trim();

	// single or multiple choices.

	Boolean singleChoices = null;
	// The first character is the separator and the keyword must follow it directly; the length
	// minimums demand text beyond the keyword, so "|single|" alone becomes a plain question.
	if (msg.length() > 9 && msg.regionMatches(1, "single", 0, 6))
	    singleChoices = Boolean.TRUE;
	else if (msg.length() > 11 && msg.regionMatches(1, "multiple", 0, 8))
	    singleChoices = Boolean.FALSE;

	// We have singleChoices != null IIF a list of choices follows.

	boolean ok = false;

	// JRadioButton or JCheckbox?
	Object[] options = null;
	String[] values = null;
	ButtonGroup group = null;

	if (singleChoices != null) {
	    // The loop reads element 1 as the keyword, the last element as the message and the
	    // elements in between as choices, so at least four elements are needed for one choice.
	    String[] list = StringUtil.split(msg, msg.charAt(0));
	    if (list.length >= 4) {
		// message, choice1, choice2, ...
		options = new Object[list.length - 2];
		values = new String[options.length];

		int detected = 0;
		
		// message
		options[detected] = list[list.length - 1].trim();
		// Slot 0 of options holds the message with a null value, which is why the collecting loop
		// after the dialog starts at 1.
		options[detected] = 
		    com.obdelio.guiutil.Alert.checkMessage((String) options[detected], 
							   128, 50);
		values[detected] = null;
		++detected;

		if (singleChoices == Boolean.TRUE)
		    group = new ButtonGroup();

		ok = true;
		// Check: buttonLabel1=value1, buttonLabel2=value2, ...
		for (int i = 2; i < list.length - 1; ++i) {
		    String s  = list[i];

		    // Each choice is value=label, with text on both sides of the first '='; a leading '*'
		    // preselects the choice and is stripped from the value, and any malformed or blank
		    // choice abandons the whole list.
		    int k = s.indexOf('=');
		    if (k <= 0 || k >= s.length()-1) {
			// TODO: show error
			ok = false;
			break;
		    }

		    String label   = s.substring(k+1);

		    boolean select = false;
		    String value;

		    if (s.startsWith("*")) {
			value  = s.substring(1, k);
			select = true;
		    } else {
			value  = s.substring(0, k);
		    }

		    label = label.trim();
		    value = value.trim();
		    if (label.length() == 0 || value.length() == 0) {
			// TODO: show error
			ok = false;
			break;
		    }
		    
		    JToggleButton button;

		    values[detected] = value;
		  
		    // With single choices the radio buttons share one ButtonGroup, so only one stays
		    // selected; multiple choices use independent check boxes.
		    if (singleChoices == Boolean.TRUE) {
			button = new JRadioButton(label);
			group.add(button);
		    } else {
			button = new JCheckBox(label);
		    }
		    
		    button.setSelected(select);
		    options[detected] = button;
		    ++detected;
		}

		if (!ok) {
		    options = null;
		    values = null;
		    group = null;
		}
	    }
	}

	String optionValue = null;
	if (options == null) {
	    ok = com.obdelio.guiutil.Alert.confirm(parent, msg);
	} else {
	    // Only a return of 0 counts as confirmation; the selected values are joined by single
	    // spaces, e.g. "a c", giving an empty string when nothing is selected.
	    ok = (com.obdelio.guiutil.Alert.showConfirm(parent, options, 
			2) == 0);

	    StringBuilder buf = new StringBuilder();

	    for (int i = 1; i < options.length; ++i) {
		if (((JToggleButton) options[i]).isSelected()) {
		    if (buf.length() > 0)
			buf.append(' ');
		    buf.append(values[i]);
		}
	    }

	    optionValue = buf.toString();
	}

	if (ok)
	    return CommandResult.done(optionValue);
	else
	    return CommandResult.CANCELED;
	}
    }
