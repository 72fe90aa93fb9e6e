package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.DataFormatException;

/**
 * Reports a string that is not a valid value of a data type, together with the W3C XML Schema
 * validation constraint (e.g. "cvc-datatype-valid.1.2.1") that it breaks.
 */
@SuppressWarnings("serial")
public class InvalidDataException extends DataFormatException {
	private final String constraint;

	public InvalidDataException(String constraint, String message) {
		super(message);
		this.constraint = constraint;
	}

	public String getConstraint() {
		return constraint;
	}
}
