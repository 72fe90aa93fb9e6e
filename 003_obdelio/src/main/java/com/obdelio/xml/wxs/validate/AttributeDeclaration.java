/*
 * Holds one schema attribute declaration and checks attribute text against it. The text is parsed
 * by the declared data type, and when the declaration is fixed the parsed value must also equal
 * the stored default. The four-argument validate does the work and appends to a caller's
 * ValidationErrors, while the three-argument form wraps it with a fresh list and reports only the
 * last error. The AttributeType getters expose the same fields, deriving the fixed value from the
 * default plus the flag.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;

public final class AttributeDeclaration
implements Serializable, AttributeType
{
    public final Name name;
    public final DataType dataType;
    public final Value defaultValue;
    /**
     * When true, defaultValue holds the fixed value that every valid attribute must match.
     */
    public final boolean isFixedValue;

    public AttributeDeclaration(Name name, DataType dataType,
	Value defaultValue, boolean isFixedValue)
    {
	this.name = name;
	this.dataType = dataType;
	this.defaultValue = defaultValue;
	this.isFixedValue = isFixedValue;
    }

    /**
     * Validates the attribute value. Returns the last error found or null.
     */
    public ValidationError validate(String characters,
	Element element, Schema schema)
    {
	ValidationErrors errors = new ValidationErrors();

	// Success is judged by the returned value; the list is new, so any error in it came from this
	// call.
	Value value = validate(characters, element, schema, errors);
	if (value == null) {
	    return errors.getLast();
	} else {
	    return null;
	}
    }
    
    public Value validate(String characters, Element element,
	Schema schema, ValidationErrors errors)
    {
	Value value;

	try {
	    value = dataType.valueOf(characters, element);
	} catch (InvalidDataException e) {
	    errors.append(null, "cvc-attribute.3",
		Msg.msg("attributeHasInvalidValue", name.format(true, element),
		    characters, e.getMessage(), e.getConstraint()));

	    return null;
	}

	// A fixed declaration needs a non-null defaultValue here, and the check compares parsed values
	// with equals rather than the raw text.
	if (isFixedValue && !defaultValue.equals(value)) {
	    errors.append(null, "cvc-attribute.4",
		Msg.msg("attributeDifferentFromFixedValue",
		    name.format(true, element), value, defaultValue));
	    
	    return null;
	}

	return value;
    }

    // ---------------------------------------------------------------------
    // Interface com.obdelio.xml.validate.AttributeType
    // ---------------------------------------------------------------------

    public com.obdelio.xml.validate.DataType getAttributeDataType() {
	return dataType;
    }

    public Data getAttributeDefaultValue() {
	return defaultValue;
    }

    public Data getAttributeFixedValue() {
	// A declaration that is not fixed reports no fixed value even when it has a default.
	return isFixedValue ? defaultValue : null;
    } 
}
