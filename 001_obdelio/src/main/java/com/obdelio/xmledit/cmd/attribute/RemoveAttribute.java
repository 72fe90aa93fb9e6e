package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

/**
  * Command <code>attrib remove</code>.
  * 
  * <p>
  * Removes an attribute of the edited element. A parameter starting with
  * <code>[force]</code> skips the
  * {@link ElementEditor#canRemoveAttribute canRemoveAttribute} check.
  * </p>
  */
public final class RemoveAttribute extends EditAttribute
{
	private boolean force;

	public RemoveAttribute()
	{
		super(true);
	}

	/**
	  * Checks if the <code>attrib remove</code> command can be executed.
	  * 
	  * <p>
	  * It first invokes doPrepare. If doPrepare returns null, the command
	  * cannot be executed. Otherwise, it checks that no value has been
	  * specified, that the attribute is present and, unless forced, that
	  * {@link ElementEditor#canRemoveAttribute canRemoveAttribute}
	  * returns true.
	  * </p>
	  */  
	public boolean prepare(
		DocumentView view, String parameter, int x, int y)
	{
		// Reset on every call, so a "[force]" from a previous parameter does not carry over.
		force = false;

		// Optional "[force]" prefix before the attribute name.
		if (parameter != null) {
			if (parameter.startsWith("[force]")) {
				force = true;
				// 7 is the length of "[force]". For example, "[force] id" becomes "id". Only this
				// local copy is stripped.
				parameter = parameter.substring(7).trim();
			}
		}

		ElementEditor editor = doPrepare(view, parameter);
		
		if (editor == null) {
			return false;
		} else if (attributeValue==null && autoValue==EditAttribute.AutoValue.NONE) {
			if (editor.hasAttribute(attributeName)) {
				// force skips canRemoveAttribute but never the presence check.
				return force || editor.canRemoveAttribute(attributeName);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	  * Executes the <code>attrib remove</code> command.
	  * 
	  * <p>
	  * It invokes {@link ElementEditor#removeAttribute removeAttribute}
	  * in order to actually remove the specified attribute.
	  * </p>
	  */ 
	public CommandResult doExecute(
		DocumentView view, String parameter, int x, int y)
	{
		ElementEditor editor = view.getElementEditor();
		Element element = editor.getEditedElement();
		
		String description = Msg.msg("RA.title", attributeName.format(true, element));
		editor.removeAttribute(attributeName);		
		view.describeUndo(description);
		
		// doExecute's own parameter is passed unchanged, so a "[force]" prefix is kept for
		// repeating.
		CommandResult result = CommandResult.success(null, parameter, description);

		view.notifyContextChangeListeners();

		return result;
	}
}
