/*
 * Records one diagnostic: the element it concerns, an optional schema constraint code, a message,
 * and optional detail id and values that Schema sets after appending the error. The shown text and
 * the severity are both derived from the constraint code.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;

/**
 * A validation error reported on an element, optionally naming the
 * violated schema constraint.
 */
public final class ValidationError implements Diagnostic {
    public ValidationError(Element element, String constraint, String message)
    {
        this.element = element;
        this.constraint = constraint;
        this.message = message;
    }

    public Element getDiagnosedElement()
    {
        return element;
    }

    public String getDiagnosticMessage()
    {
        // The code is appended in brackets, for example "message [cvc-id.1]"; without a code the
        // message is returned as is.
        if(constraint != null)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append(message);
            buffer.append(" [");
            buffer.append(constraint);
            buffer.append(']');

            return buffer.toString();
        }
        else
            return message;
    }

    public Severity getDiagnosticSeverity()
    {
        // Codes starting with cvc-id or cvc-identity-constraint count as reference errors. A few
        // listed codes and every cvc-attribute code count as data errors. Anything else, including
        // a missing code, is structural. For example, "cvc-type.1" gives INVALID_STRUCTURE.
        if(constraint == null)
            return Severity.INVALID_STRUCTURE;

        if (constraint.startsWith("cvc-id") || constraint.startsWith("cvc-identity-constraint"))
            return Severity.INVALID_REFERENCE;

        if (constraint.equals("cvc-type.3.1.3") || constraint.equals("cvc-elt.5.2.2.2")
         || constraint.equals("cvc-complex-type.2.2") || constraint.startsWith("cvc-attribute"))
            return Severity.INVALID_DATA;

        return Severity.INVALID_STRUCTURE;
    }

    public String getDiagnosticDetailId()
    {
        return detailId;
    }

    public Object[] getDiagnosticDetailValues()
    {
        return detailValues;
    }

    public final Element element;
    public final String  constraint;
    public final String  message;

    // returned when using getDiagnosticDetailId()
    String detailId;
    // returned when using getDiagnosticDetailValues()
    Object[] detailValues;

}
