/*
 * Text-field renderer for the password-field control that swaps in a JPasswordField and reads its
 * value from the field's character array.
 */
package com.obdelio.xmledit.cssext.form;

import java.awt.Component;

import javax.swing.JPasswordField;

public final class PasswordFieldRenderer extends TextFieldRenderer
{
    // Generic stuff /////////////////////////////////////////////////////////

    public PasswordFieldRenderer()
    {
	super("password-field");
    }

    // equals() and hashCode() ///////////////////////////////////////////////

    public boolean equals(Object other)
    {
	// Equal only to another PasswordFieldRenderer with the same text-field settings.
	if (other == null || !(other instanceof PasswordFieldRenderer))
	    return false;

	return super.sameTextFieldRenderer((PasswordFieldRenderer) other);
    }

    // Interactive ///////////////////////////////////////////////////////////

    protected JPasswordField createTextField()
    {
	// Width comes from the inherited getColumns.
	return new JPasswordField(getColumns());
    }

    protected String getValue(ValueEditorVP vp, Component component)
    {
	JPasswordField field = (JPasswordField) component;
	// getPassword returns a char array, which is turned into a String for the attribute value.
	return new String(field.getPassword());
    }
}
