package com.obdelio.xmledit.cssext.form;

/**
 * An object that converts back and forth between a string value 
 * (i.e. a value stored in a XML element or attribute) and another string
 * value (e.g. a value displayed from within an editor). Basically
 * an implementation of this interface is responsible for formatting 
 * presentation string values (e.g. dates) to internal string values and
 * back. An object of this type is used in conjunction with 
 * {@link ValueEditorRenderer} renderers.   
 */
public interface ValueFormatter {
    /**
     * Converts an internal string value to its presentation form.
     */
    public String
    formatValue(String value);

    /**
     * Converts a presentation string value back to its internal form.
     */
    public String
    unformatValue(String value);
}
