package com.obdelio.xml.xpath;

/**
 * Reports an error found while evaluating an XPath expression: an undefined variable, a value
 * which is not a node-set where one is needed, a failing extension function, etc.
 */
public class EvalException extends Exception {
    public EvalException(String message) {
        super(message);
    }
}
