package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
  * Command <code>attrib put</code>.
  * 
  * <p>
  * Sets the value of an attribute of the edited element. When the value
  * has to be validated, it is checked with
  * {@link ElementEditor#canPutAttribute canPutAttribute} before being
  * put.
  * </p>
  */

public final class PutAttribute extends EditAttribute
{
	public PutAttribute()
	{
		super(true);
	}

	/**
	  * Checks if the <code>attrib put</code> command can be executed.
	  * 
	  * <p>
	  * It first invokes doPrepare. If doPrepare returns null, the command
	  * cannot be executed. Otherwise, it checks that
	  * {@link ElementEditor#canPutAttribute canPutAttribute} allows
	  * this put operation.
	  * </p>
	  */ 
	public boolean prepare(
		DocumentView view, String parameter, int x, int y)
	{
		// doPrepare runs first because attributeName and attributeValue are read right after it.
		ElementEditor editor = doPrepare(view, parameter);

		if (editor == null) {
			return false;
		} else if (attributeValue == null) {
			// No value given: the value will be obtained at execution time.
			return editor.isAttribute(attributeName) &&
				editor.canEditElement();
		} else {
			String curValue = editor.getAttribute(attributeName);

			// curValue is null when the attribute is absent, so any given value moves on to
			// canPutAttribute. An identical value is refused, so putting it would not be a no-op
			// edit.
			if (attributeValue.equals(curValue)) {
				// Attribute already has this value.
				return false;
			} else {
				return editor.canPutAttribute(attributeName, attributeValue);
			}
		}
	}

	/**
	  * Executes the <code>attrib put</code> command.
	  * 
	  * <p>
	  * This method obtains the value of the attribute. If no value is
	  * obtained, the command is stopped or canceled. If the value must be
	  * validated, it is checked using
	  * {@link ElementEditor#canPutAttribute canPutAttribute}. 
	  * Otherwise the attribute is put and a command result is returned. 
	  * </p>
	  */ 
	public CommandResult doExecute(
		DocumentView view, String parameter, int x, int y)
	{
		Component dialogParent = view.getDialogParent();
		boolean[] validationRequired = new boolean[1];

		// This overwrites any value that prepare saw. validationRequired[0] is only meaningful
		// when the result is non-null.
		attributeValue = getAttributeValue(view, validationRequired);

		if (attributeValue == null) {
			// Without a dialog parent the command is STOPPED; with one it is CANCELED.
			return (dialogParent == null) ?
				CommandResult.STOPPED : CommandResult.CANCELED;
		} // else validationRequired is set.
 
		ElementEditor editor = view.getElementEditor();
		Element element = editor.getEditedElement();
		
		// The description is built before the put, from the element as it was.
		String description = Msg.msg("PA.title", attributeName.format(true, element));		
		
		if (validationRequired[0] && 
			!editor.canPutAttribute(attributeName, attributeValue)) {
			return view.commandResultFailed(
				Msg.msg("PA.invalidValue", attributeValue, 
					attributeName.format(true, element)));
		}

		editor.putAttribute(attributeName, attributeValue);

		// This comes after putAttribute so the description applies to the change just made.
		view.describeUndo(description); 

		CommandResult result = CommandResult.success(null, 
			makeRepeatParameter(parameter), description);

		view.notifyContextChangeListeners();

		return result;
	}
}
