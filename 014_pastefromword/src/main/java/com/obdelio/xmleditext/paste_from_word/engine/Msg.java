/*
 * Resolves localized messages by key for the engine package, with optional format arguments,
 * through a single class-bound Localizer.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer =
        new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return localizer.msg(key, args);
    }
}
