/*
 * Decorates another CommandEnv by forwarding accessors, dialog-parent lookup, status display and
 * every property-set operation to a delegate, so subclasses override only the calls they need to
 * change. The inherited fields stay null and the inherited property storage is bypassed. The
 * report and show methods are inherited rather than forwarded. They still reach the delegate's
 * console and dialog parent through the forwarded getConsole and getDialogParent, unless a
 * subclass overrides those too.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.Console;
import com.obdelio.util.Preferences;
import com.obdelio.util.PropertySet;
import com.obdelio.xmledit.control.CommandRegistry;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.util.Iterator;

/**
 * Wrapper around another CommandEnv.
 */

public abstract class CommandEnvWrapper extends CommandEnv
{
    public final CommandEnv delegate;
    
    /**
     * The delegate must be non-null, since every forwarded method dereferences it.
     */
    protected CommandEnvWrapper(CommandEnv delegate)
    {
        // The inherited fields are unused: everything is forwarded to delegate.
        super(null, null, null, null, null, null);
        
        this.delegate = delegate;
    }

    public String setSystemProperty(String name, String value)
    {
        return delegate.setSystemProperty(name, value);
    }

    public String getSystemProperty(String name)
    {
        return delegate.getSystemProperty(name);
    }
    
    public Preferences getUserPreferences()
    {
        return delegate.getUserPreferences();
    }
    
    public XMLClipboard getXMLClipboard()
    {
        return delegate.getXMLClipboard();
    }
    
    public Clipboard getSystemSelection()
    {
        return delegate.getSystemSelection();
    }
    
    public CommandRegistry getCommandRegistry()
    {
        return delegate.getCommandRegistry();
    }
    
    public Console getConsole()
    {
        return delegate.getConsole();
    }

    public NavigationHistory getNavigationHistory()
    {
        return delegate.getNavigationHistory();
    }
    
    /**
     * Forwarding this keeps the delegate's dialog routing in effect for the inherited showError,
     * showWarning and showInfo.
     */
    public Component getDialogParent(Component relatedComponent)
    {
        return delegate.getDialogParent(relatedComponent);
    }
    
    public void showStatus(Component relatedComponent, String message, 
                           boolean autoHide)
    {
        delegate.showStatus(relatedComponent, message, autoHide);
    }
   
    /**
     * Properties set through a wrapper land in the delegate, so the delegate and any other wrapper
     * around it see them.
     */
    public void putProperties(PropertySet properties)
    {
        delegate.putProperties(properties);
    }
    
    public Object putProperty(Object name, Object value)
    {
        return delegate.putProperty(name, value);
    }
    
    public Object removeProperty(Object name)
    {
        return delegate.removeProperty(name);
    }
    
    public void removeAllProperties()
    {
        delegate.removeAllProperties();
    }
    
    public boolean hasProperty(Object name)
    {
        return delegate.hasProperty(name);
    }
    
    public Object getProperty(Object name)
    {
        return delegate.getProperty(name);
    }
    
    public int getPropertyCount()
    {
        return delegate.getPropertyCount();
    }
    
    public Iterator<Object[]> getProperties()
    {
        return delegate.getProperties();
    }
}
