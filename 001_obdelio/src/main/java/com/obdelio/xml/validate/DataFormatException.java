package com.obdelio.xml.validate;

/**
 * Thrown when a string is not a valid value of a DataType.
 */
public class DataFormatException extends Exception
{
    public DataFormatException()
    {
        super();
    }

    public DataFormatException(String message)
    {
        super(message);
    }
}
