/*
 * Command environment that never opens dialogs. Its null dialog parent sends the show messages to
 * its own console, which may differ from the delegate's. Status text becomes console info lines.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.Console;

import java.awt.Component;

public class ConsoleCommandEnv extends CommandEnvWrapper
{
    public final Console console;
    
    public ConsoleCommandEnv(CommandEnv delegate)
    {
        this(delegate, delegate.getConsole());
    }

    public ConsoleCommandEnv(CommandEnv delegate, Console console)
    {
        super(delegate);
        this.console = console;
    }

    public Console getConsole()
    {
        return console;
    }
    
    /**
     * Returning null makes showError, showWarning and showInfo report to the console instead of
     * opening an alert.
     */
    public Component getDialogParent(Component relatedComponent)
    {
        return null;
    }
    
    public void showStatus(Component relatedComponent, String message, 
                           boolean autoHide)
    {
        // Null or empty messages are dropped; the component and autoHide are ignored.
        if (message != null && message.length() > 0) {
            console.showMessage(message, Console.MessageType.INFO);
        }
    }
}
