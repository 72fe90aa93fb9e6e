package com.obdelio.xmledit.control;

import com.obdelio.util.ObjectUtil;

import java.awt.Image;
import java.net.URL;

/** 
    Menu item data.
*/
public class CommandItem implements Cloneable
{
    /**
       Menu item label.
     */
    public String label;		// may be null.
    
    /**
       Keyboard shortcut.
     */
    public String shortcut;		// may be null.
    
    /**
       Menu item or button icon.
     */
    public Image icon;			// may be null.
    public URL iconURL;			// may be null.
    
    /**
       Menu item or button tool tip.
     */
    public String toolTip;		// may be null.
    
    /**
       Associated Command.
     */
    public Command command;		// may be null
        
    /**
       Optional Command parameter.
     */
    public String parameter;		// may be null


    /**
       Constructs a CommandItem object.
    */
    public CommandItem() {
	this(null, null, null, null, null, null);
    }
    
    /**
       Constructs a CommandItem object.
     */
    public CommandItem(String label, String shortcut,
	Image icon, String toolTip,
	Command command, String parameter)
    {
	this.label = label;
	this.shortcut = shortcut;
	this.icon = icon;
	this.toolTip = toolTip;
	this.command = command;
	this.parameter = parameter;
    }

    // ....................................................................
    
    protected CommandItem doCopy() {
	// Shallow copy: icon, iconURL and command are shared with the original. The class implements
	// Cloneable, so the catch never runs.
	try {
	    return (CommandItem)clone();
	}
	catch (CloneNotSupportedException ex) {
	    // Ignore: cannot happen.
	    return null;
	}
    }

    /**
     * XOR of the fields compared by equals. Icon and command hash by identity because equals
     * compares them with ==. iconURL is in neither.
     */
    public int hashCode() {
	int i = 0;

	if (label != null) {
	    i ^= label.hashCode();
	}

	if (shortcut != null) {
	    i ^= shortcut.hashCode();
	}
	
	if (icon != null) {
	    i ^= System.identityHashCode(icon);
	}

	if (toolTip != null) {
	    i ^= toolTip.hashCode();
	}
	
	if (command != null) {
	    i ^= System.identityHashCode(command);
	}
	
	if (parameter != null) {
	    i ^= parameter.hashCode();
	}

	return i;
    }
    
    public boolean equals(Object o) {
	if (o != null && o instanceof CommandItem) {
	    CommandItem item = (CommandItem)o;
	    return (ObjectUtil.equals(label, item.label) &&
		ObjectUtil.equals(shortcut, item.shortcut) &&
		icon == item.icon &&
		ObjectUtil.equals(toolTip, item.toolTip) &&
		command == item.command &&
		ObjectUtil.equals(parameter, item.parameter));
	}

	return false;
    }
}
