package com.obdelio.xmledit.cmd;

import com.obdelio.util.Localizer;

/**
 * Centralizes the internationalization of the messages used by
 * the commands implemented in this package.
 * This class simply defines an internationalization context and implements 
 * two static {@link #msg(String)} and {@link #msg(String, Object...)} 
 * methods which return appropriate messages.
 */
final class Msg
{
	/**
	 * One localizer for the whole package, keyed on Msg.class. Keys such as "CB.commandFailed" are
	 * resolved against it.
	 */
	private static final Localizer localizer = new Localizer(Msg.class);
	
	/**
	 * Returns the message associated with <code>key</code>.
	 * 
	 * @param key the key associated with the message to return.
	 * @return the desired message.
	 */
	public static String msg(String key)
	{
		return localizer.msg(key);
	}
	
	/**
	 * Returns the message associated with <code>key</code> after 
         * placeholders have been replaced with <code>arguments</code>.
	 * 
	 * @param key the key associated with the message to return.
	 * @param arguments values which must replace appropriate placeholders 
         * in the key's message.
         *
	 * @return the desired message.
	 */
	public static String msg(String key, Object... arguments)
	{
		// Arguments fill the placeholders of the key's message, for example the command label in
		// the CB.* messages.
		return localizer.msg(key, arguments);
	}
}
