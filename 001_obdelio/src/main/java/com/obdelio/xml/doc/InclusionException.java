package com.obdelio.xml.doc;

/**
 * Reports that an inclusion cannot be resolved or reversed.
 */
public class InclusionException extends Exception {
    public InclusionException(String message) {
        super(message);
    }

    public InclusionException(String message, Throwable cause) {
        super(message, cause);
    }
}
