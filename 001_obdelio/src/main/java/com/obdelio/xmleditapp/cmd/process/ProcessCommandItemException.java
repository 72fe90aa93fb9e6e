/*
 * Signals an item failure; its short reason becomes the command's error message.
 */
package com.obdelio.xmleditapp.cmd.process;

public class ProcessCommandItemException extends Exception
{
	public ProcessCommandItemException(String message)
	{
		super(message);
	}
}
