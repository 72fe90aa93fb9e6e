package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.Console;
import com.obdelio.xmledit.edit.CommandEnv;

import java.util.HashSet;

/**
 * Reports the messages of the user style sheets (e.g. a style sheet which cannot be loaded) to
 * the console of the application, prefixed by a title. As style sheets are loaded again and
 * again, each message is reported only once until {@link #reset}.
 */
final class UserStylesConsole implements Console
{
    private final String title;
    private final HashSet<String> reported = new HashSet<String>();

    public UserStylesConsole(String title)
    {
        this.title = title;
    }

    /**
     * Forgets the messages already reported.
     */
    public synchronized void reset()
    {
        reported.clear();
    }

    public void showMessage(String message, Console.MessageType type)
    {
        synchronized (this) {
            if (!reported.add(type + message)) {
                return;
            }
        }

        String text = title + ": " + message;
        CommandEnv env = CommandEnv.getSharedInstance();
        Console console = (env == null)? null : env.getConsole();
        if (console != null) {
            console.showMessage(text, type);
        } else {
            System.err.println(text);
        }
    }
}
