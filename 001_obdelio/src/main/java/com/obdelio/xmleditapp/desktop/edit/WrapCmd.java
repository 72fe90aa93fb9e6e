package com.obdelio.xmleditapp.desktop.edit;

/**
 * Two-step command wrapping the chosen element around the selection: see {@link ConvertCmd}.
 */
public class WrapCmd extends ConvertCmd
{
    public WrapCmd()
    {
	super(true);
    }
}
