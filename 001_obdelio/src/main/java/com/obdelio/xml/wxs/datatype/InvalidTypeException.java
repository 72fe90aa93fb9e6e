package com.obdelio.xml.wxs.datatype;

/**
 * Reports a data type that cannot be derived, e.g. a facet that does not apply to the base type
 * or that widens it, together with the schema component constraint that it breaks.
 */
@SuppressWarnings("serial")
public class InvalidTypeException extends Exception {
	private final String constraint;

	public InvalidTypeException(String constraint, String message) {
		super(message);
		this.constraint = constraint;
	}

	public String getConstraint() {
		return constraint;
	}
}
