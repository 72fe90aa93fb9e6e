/*
 * One row of the attribute table, held in public mutable fields. copy makes a shallow clone, so
 * the copy shares the name, type and field objects with the original. Rows with a null name are
 * label-only entries: compareTo sorts them after named attributes, and isPossibleChoice keeps them
 * out of autocompletion.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Field;

final class AttributeInfo 
    implements Cloneable, Comparable<AttributeInfo>,
    AutoCompletion.PossibleChoice
{
    // name==null   means: this is a fake AttributeInfo that is used
    //		    to display a label.

    // value==null means attribute is undefined.

    public String label;
    public Field field;
    public Name name;
    public AttributeType type;
    public boolean required;
    public String value;

    public AttributeInfo(String label, Field field, 
	Name name, AttributeType type, boolean required, String value) 
    {
	this.label = label;
	this.field = field;
	this.name = name;
	this.type = type;
	this.required = required;
	this.value = value;
    }

    public AttributeInfo() {
    }

    public AttributeInfo copy() {
	try {
	    return (AttributeInfo) clone();
	} catch (CloneNotSupportedException x) {
	    return null;
	}
    }

    // Comparable

    public int compareTo(AttributeInfo other) {
	// Places artificial/dummy entries last.

	if (name == null) {
	    if (other.name == null)
		return label.compareTo(other.label);
	    // Only the sign matters here. Named rows compare by label, and a null-name row comes after
	    // any named one.
	    return Integer.MAX_VALUE;
	}

	if (other.name == null)
	    return Integer.MIN_VALUE;

	return label.compareTo(other.label);
    }

    public String toString() {
        return label;
    }

    // AutoCompletion.PossibleChoice

    public boolean isPossibleChoice() {
	return (name != null);
    }
}
