/*
 * Holds one command reference, given either by registry name or by Command object, with an
 * optional parameter and description. Resolving the command, name or label uses the registry only
 * when the entry lacks that part. Copying, equality and toString all follow this name-or-object
 * split.
 */
package com.obdelio.xmledit.control;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.PropertySet;

/**
   Command metadata.
*/
public final class CommandEntry extends PropertySet
{
    /**
       Command name, as registered in a {@link CommandRegistry}.
       Can be null.
     */
    public final String commandName;

    /**
       Command. Can be null.
     */
    public final Command command;	// optional
    
    /**
       Command parameter. Can be null.
     */
    public final String parameter;	// optional
    
    /**
       Command description. Can be null.
     */
    public final String description;	// optional

    public CommandEntry(String commandName,
	String parameter, String description)
    {
	// Name-based entry; command stays null, which is what copy and getCommand rely on to tell the
	// two kinds apart.
	assert(commandName != null);

	this.command = null;
	this.commandName = commandName;
	this.parameter = parameter;
	this.description = description;
    }
    
    public CommandEntry(Command command,
	String parameter, String description)
    {
	assert(command != null);

	this.command = command;
	this.commandName = null;
	this.parameter = parameter;
	this.description = description;
    }

    public CommandEntry copy() {
	CommandEntry copy;

	if (commandName == null) {
	    assert(command != null);

	    // Object-based entries are copied through Command.copy, so the whole copy is null when the
	    // command class cannot be re-instantiated.
	    Command cmdCopy = command.copy();
	    if (cmdCopy == null) {
		copy = null;
	    }
	    else {
		copy = new CommandEntry(cmdCopy, parameter, description);
	    }
	}
	else {
	    copy = new CommandEntry(commandName, parameter, description);
	}
	
	return copy;
    }
    
// ****************************************************************************

    public Command getCommand(CommandRegistry commandRegistry) {
	Command cmd = command;

	// A name-based entry needs a registry to resolve; with a null registry the result is null.
	if (cmd == null && commandRegistry != null) {
	    cmd = commandRegistry.getCommand(commandName);
	}

	return cmd;
    }

    public String getCommandName(CommandRegistry commandRegistry) {
	String name = commandName;

	if (name == null && commandRegistry != null) {
	    name = commandRegistry.getName(command);
	}

	return name;
    }

    /**
       If commandName is not null, then the label of the command is
       commandName. Otherwise, returned value is
       commandRegistry.getLabel(command) or null if commandRegistry
       is null.
     */
    public String getCommandLabel(CommandRegistry commandRegistry) {
	// A name-based entry is labelled by its name without consulting the registry.
	String label = commandName;

	if (label == null && commandRegistry != null) {
	    label = commandRegistry.getLabel(command);
	}

	return label;
    }

    public boolean equals(Object o) {
	if (o != null && o instanceof CommandEntry) {
	    CommandEntry entry = (CommandEntry)o;

	    // Parameters must match first; then entries are equal only if they hold the same Command
	    // instance or equal names, so a name-based and an object-based entry for one command never
	    // compare equal.
	    if (ObjectUtil.equals(parameter, entry.parameter) == false) {
		return false;
	    }

	    if (command != null && entry.command == command) {
		return true;
	    }

	    if (commandName != null && commandName.equals(entry.commandName)) {
		return true;
	    }
	}

	return false;
    }

    public String toString() {
	return toString(null);
    }

    public String toString(CommandRegistry commandRegistry) {
	String label = getCommandLabel(commandRegistry);

	// With a parameter the text is label, space, parameter, e.g. name "open" and parameter "x"
	// give "open x".
	if (parameter == null) {
	    return label;
	}
	else {
	    StringBuilder buf = new StringBuilder();
	    buf.append(label);
	    buf.append(' ');
	    buf.append(parameter);

	    return buf.toString();
	}
    }
    
// ****************************************************************************

    public static final CommandEntry[] EMPTY_LIST = new CommandEntry[0];
}
