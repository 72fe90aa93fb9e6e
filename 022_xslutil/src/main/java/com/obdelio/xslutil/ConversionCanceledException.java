package com.obdelio.xslutil;

/**
 * Thrown by a ConvertTask when its progress monitor reports that the user
 * has canceled the conversion.
 */
public final class ConversionCanceledException extends Exception
{
    public ConversionCanceledException()
    {
	super(Msg.msg("conversionCanceled"));
    }
}
