/*
 * Bundles the services a command uses (user preferences, XML clipboard, system selection, command
 * registry, console and navigation history) in a property set, and routes messages either to alert
 * dialogs or to the console. The show methods ask getDialogParent for a parent component. A
 * non-null parent gets an Alert dialog; a null parent falls back to the matching report method,
 * which writes to the console with a severity. Subclasses change this routing by overriding
 * getDialogParent or getConsole. A process-wide instance is kept in a one-slot array that also
 * serves as its lock, and is created lazily with defaults.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Console;
import com.obdelio.util.Preferences;
import com.obdelio.util.PropertySet;
import com.obdelio.util.SimpleConsole;
import com.obdelio.xmledit.control.CommandRegistry;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.datatransfer.Clipboard;

/**
 * The environment in which a Command is executed.
 */

public class CommandEnv extends PropertySet
{
    protected Preferences userPreferences;
    protected XMLClipboard xmlClipboard;
    protected Clipboard systemSelection;
    protected CommandRegistry commandRegistry;
    protected Console console;
    protected NavigationHistory navigationHistory;

    /**
     * Uses the process-wide defaults but leaves navigation history null, so getNavigationHistory
     * returns null for an environment built this way.
     */
    public CommandEnv()
    {
        this(
            com.obdelio.util.Preferences.getUserPreferences(),
            XMLClipboard.getSharedInstance(),
            ClipboardHelper.getSystemSelection(),
            CommandRegistry.getSharedInstance(),
            SimpleConsole.INSTANCE,
            null);
    }

    public CommandEnv(Preferences userPreferences,
                      XMLClipboard xmlClipboard,
                      Clipboard systemSelection,
                      CommandRegistry commandRegistry,
                      Console console,
                      NavigationHistory navigationHistory)
    {
        this.userPreferences = userPreferences;
        this.xmlClipboard = xmlClipboard;
        this.systemSelection = systemSelection;
        this.commandRegistry = commandRegistry;
        this.console = console;
        this.navigationHistory = navigationHistory;
    }

    /**
     * Bounces to System.setProperty(name, value).
     *
     * @param value is removed if null.
     *
     * @return the previous value of the specified system property,
     * or null if it did not have one.
     */
    public String setSystemProperty(String name, String value)
    {
        // A null value clears the property, because System.setProperty rejects a null value.
        if (value == null) {
            return System.clearProperty(name);
        } else {
            return System.setProperty(name, value);
        }
    }

    /**
     * Bounces to System.getProperty(name).
     */
    public String getSystemProperty(String name)
    {
        return System.getProperty(name);
    }

    public Preferences getUserPreferences()
    {
        return userPreferences;
    }

    public XMLClipboard getXMLClipboard()
    {
        return xmlClipboard;
    }

    public Clipboard getSystemSelection()
    {
        return systemSelection;
    }
    
    public CommandRegistry getCommandRegistry()
    {
        return commandRegistry;
    }
    
    public Console getConsole()
    {
        return console;
    }

    public void reportError(String message)
    {
        // Goes through getConsole rather than the field, so a subclass that overrides getConsole
        // receives the message.
        getConsole().showMessage(message, Console.MessageType.ERROR);
    }
    
    public void reportWarning(String message)
    {
        getConsole().showMessage(message, Console.MessageType.WARNING);
    }
    
    public void reportInfo(String message)
    {
        getConsole().showMessage(message, Console.MessageType.INFO);
    }
    
    public NavigationHistory getNavigationHistory()
    {
        return navigationHistory;
    }

    /**
     * Returns the given component unchanged. Subclasses override this to redirect dialogs, or
     * return null to make the show methods fall back to the console.
     */
    public Component getDialogParent(Component relatedComponent)
    {
        return relatedComponent;
    }
    
    public void showError(String message, Component relatedComponent)
    {
        Component dlgParent = getDialogParent(relatedComponent);
        // With no parent no dialog is opened, and the message is reported to the console as an
        // error instead.
        if (dlgParent != null) {
            Alert.showError(dlgParent, message);
        } else {
            reportError(message);
        }
    }
    
    public void showWarning(String message, Component relatedComponent)
    {
        Component dlgParent = getDialogParent(relatedComponent);
        if (dlgParent != null) {
            Alert.showWarning(dlgParent, message);
        } else {
            reportWarning(message);
        }
    }
    
    public void showInfo(String message, Component relatedComponent)
    {
        Component dlgParent = getDialogParent(relatedComponent);
        if (dlgParent != null) {
            Alert.showInfo(dlgParent, message);
        } else {
            reportInfo(message);
        }
    }

    public void showStatus(Component relatedComponent, String message)
    {
        // Status messages shown this way hide themselves automatically.
        showStatus(relatedComponent, message, true);
    }
    
    public void showStatus(Component relatedComponent, String message, 
                           boolean autoHide)
    {
        ShowStatus.showStatus(relatedComponent, message, autoHide);
    }

    /**
     * Runs <code>runnable</code> later on the event dispatch thread.
     */
    public void invokeLater(Runnable runnable)
    {
        EventQueue.invokeLater(runnable);
    }

    /**
     * A one-element array lets the final field act as the lock while the slot holding the instance
     * changes.
     */
    private static final CommandEnv[] sharedInstance = new CommandEnv[1];

    public static final void setSharedInstance(CommandEnv sharedInstance)
    {
        synchronized (CommandEnv.sharedInstance) {
            CommandEnv.sharedInstance[0] = sharedInstance;
        }
    }

    /**
     * Returns the shared instance, creating a default one if none is set.
     */
    public static final CommandEnv getSharedInstance()
    {
        // Synchronizing makes the check and the lazy creation atomic, so concurrent callers get
        // the same instance. After setSharedInstance(null), the next call creates a fresh default.
        synchronized (CommandEnv.sharedInstance) {
            if (CommandEnv.sharedInstance[0] == null) {
                CommandEnv.sharedInstance[0] = new CommandEnv();
            }
            return CommandEnv.sharedInstance[0];
        }
    }
}
