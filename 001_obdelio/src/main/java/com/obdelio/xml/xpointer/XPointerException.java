package com.obdelio.xml.xpointer;

/**
 * Reports an XPointer which cannot be parsed or evaluated.
 */
public final class XPointerException extends Exception
{
    public XPointerException(String message)
    {
        super(message);
    }
}
