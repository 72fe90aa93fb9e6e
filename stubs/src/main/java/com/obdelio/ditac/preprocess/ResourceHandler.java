/*
 * Stand-in for the DITA converter's ResourceHandler (the maker's DITA library is not on Maven
 * Central): a handler of the resources (images, ...) that the topics reference, configured by a
 * parameter string.
 */
package com.obdelio.ditac.preprocess;

public interface ResourceHandler
{
    /**
     * @throws IllegalArgumentException when parameters are not understood
     */
    void parseParameters(String parameters)
        throws IllegalArgumentException;
}
