/*
 * Looks up localized strings in the Messages resource bundle and returns the key itself when the
 * bundle or key is missing; the variadic form fills in arguments with MessageFormat.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Msg
{
    public static String msg(String key)
    {
        try {
            return resourceBundle.getString(key);
        } catch (Exception e) {
            return key;
        }
    }

    public static String msg(String key, Object... args)
    {
        String msg;

        try {
            msg = resourceBundle.getString(key);
        } catch (Exception e) {
            // For a missing key the raw key is returned and the arguments are not substituted.
            return key;
        }

        return MessageFormat.format(msg, args);
    }

    static {
        ResourceBundle rb = null;

        // A missing bundle leaves resourceBundle null; getString then throws, and the catch blocks
        // above return the key instead.
        try {
            rb = ResourceBundle.getBundle(
                "com.obdelio.xmleditext.xep_foprocessor.Messages");
        } catch (MissingResourceException e) {
        }

        resourceBundle = rb;
    }

    private static ResourceBundle resourceBundle;
}
