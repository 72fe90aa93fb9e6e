package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;

import java.util.ArrayList;

/**
 * Growable list of ValidationError, in the order they were found.
 */
public final class ValidationErrors {
    private ArrayList<ValidationError> list = new ArrayList<ValidationError>();

    public ValidationError append(Element element, String constraint, String message)
    {
        ValidationError error = new ValidationError(element, constraint, message);
        list.add(error);
        return error;
    }

    public int size()
    {
        return list.size();
    }

    /**
     * The last error appended; null if there is none.
     */
    public ValidationError getLast()
    {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public ValidationError[] toArray()
    {
        return list.toArray(new ValidationError[list.size()]);
    }
}
