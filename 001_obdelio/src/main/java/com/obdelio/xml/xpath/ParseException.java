package com.obdelio.xml.xpath;

/**
 * Reports a syntax error in an XPath expression or pattern, an undeclared prefix or an unknown
 * function.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
