/*
 * Adds an attribute to the edited element. prepare fails when doPrepare yields no ElementEditor,
 * and otherwise asks that editor whether the name, or the name and value if a value is set, can be
 * added. doExecute gets the value, rechecks it when it is reported as formatted, writes it with
 * putAttribute, then records the undo description and notifies context listeners.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class AddAttribute extends EditAttribute {
    public AddAttribute() {
	super(true);
    }

    public boolean prepare(DocumentView view, String parameter,
	int x, int y) {
	ElementEditor editor = doPrepare(view, parameter);
	if (editor == null) 
	    return false;

	// -----

	if (attributeValue == null)
	    return editor.canAddAttribute(attributeName);
	return editor.canAddAttribute(attributeName, attributeValue);
    }

    public CommandResult doExecute(DocumentView view, String parameter, 
	int x, int y) {
	Component dialogParent = view.getDialogParent();
	// getAttributeValue fills this one-slot array to report whether the value was formatted.
	boolean[] formatted = new boolean[1];
	attributeValue = getAttributeValue(view, formatted);
	if (attributeValue == null) {
	    // With no value the command ends: STOPPED when there is no dialog parent, CANCELED
	    // otherwise.
	    return (dialogParent == null ?
		    CommandResult.STOPPED : CommandResult.CANCELED);
	}

	// -----

	ElementEditor editor = view.getElementEditor();
	Element element = editor.getEditedElement();
	final String undoDescription =
	    Msg.msg("AA.title", attributeName.format(true, element));

	if (formatted[0]) {
	    if (editor.canAddAttribute(attributeName, attributeValue) == false) {
		return view.commandResultFailed(
		    Msg.msg("PA.invalidValue", attributeValue,
			attributeName.format(true, element)));
	    }
	}
	editor.putAttribute(attributeName, attributeValue);
	
	// -----

	view.describeUndo(undoDescription);
	CommandResult res = CommandResult.success(
	    null, makeRepeatParameter(parameter), undoDescription);
        view.notifyContextChangeListeners();

	return res;
    }
}
