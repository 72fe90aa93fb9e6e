/*
 * Immutable record of one finished attribute edit, delivered to AttributeEditorListener. It holds
 * the kind of outcome, the element and attribute name, the old and new value strings, and whether
 * a form was used.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.util.EventObject;

public class AttributeEditorEvent extends EventObject {
    public enum Type { 
	CANCELED, CHANGED, REMOVED, FORCED_REMOVAL 
    }

    public final Type type;
    public final Element editedElement;
    public final Name attributeName;
    public final String attributeOldValue;
    public final String attributeNewValue;
    public final boolean usingForm;

    public AttributeEditorEvent(AttributeEditor source, Type type,
	Element editedElement, Name attributeName, 
	String attributeOldValue, String attributeNewValue, 
	boolean usingForm)
    {
	super(source);

	this.type = type;
	this.editedElement = editedElement;
	this.attributeName = attributeName;
	this.attributeOldValue = attributeOldValue;
	this.attributeNewValue = attributeNewValue;
	this.usingForm = usingForm;
    }

    /**
     * The cast holds because the constructor only accepts an AttributeEditor as the source.
     */
    public AttributeEditor getAttributeEditor() {
	return (AttributeEditor) source;
    }
}
