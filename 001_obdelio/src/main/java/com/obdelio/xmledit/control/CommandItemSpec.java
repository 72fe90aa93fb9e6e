package com.obdelio.xmledit.control;

import java.awt.Image;
import java.net.URL;

/**
   Menu item data where the command is specified by its name
   rather than by an actual Command object.
*/
public class CommandItemSpec implements Cloneable
{
    public String label;		// may be null.
    public Image icon;			// may be null.
    public URL iconURL;			// may be null.
    public String toolTip;		// may be null.

    public String commandName;		// may be null.

    // Optional Command parameter.
    public String commandParameter;	// may be null


    public CommandItemSpec() {
	this(null, null, null, null, null);
    }

    public CommandItemSpec(String label, String commandName,
	String commandParameter)
    {
	// No constructor sets iconURL; it stays null until assigned.
	this(label, null, null, commandName, commandParameter);
    }

    public CommandItemSpec(String label, Image icon,
	String commandName, String commandParameter)
    {
	this(label, icon, null, commandName, commandParameter);
    }

    public CommandItemSpec(String label, Image icon, String toolTip,
	String commandName, String commandParameter)
    {
	this.label = label;
	this.icon = icon;
	this.toolTip = toolTip;
	this.commandName = commandName;
	this.commandParameter = commandParameter;
    }

    // ....................................................................
    
    protected CommandItemSpec doCopy() {
	try {
	    // Shallow copy sharing icon and iconURL. The class implements Cloneable, so the catch is
	    // never reached.
	    return (CommandItemSpec)clone();
	}
	catch (CloneNotSupportedException ex) {
	    // Ignore: cannot happen.
	    return null;
	}
    }
}
