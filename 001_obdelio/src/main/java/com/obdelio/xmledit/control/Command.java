package com.obdelio.xmledit.control;

import com.obdelio.xmledit.gadget.Gadget;

/**
   A Command instance encapsulates the execution of a particular
   command.
*/
public interface Command
{
    /**
       Checks whether this Command can be executed.

       @param gadget the gadget on which the command acts.
       @param parameter command parameter. May be null.
       @param x x coordinate of the triggering event or -1.
       @param y y coordinate of the triggering event or -1.

       @return true if this Command is to be executed by
       executeCommand(), false otherwise.
    */
    boolean prepareCommand(Gadget gadget, String parameter, int x, int y);
    
    /**
       Executes this Command.

       @return the result of the execution. May be null.
    */
    CommandResult executeCommand(Gadget gadget, String parameter, int x, int y);

    /**
       Returns a new instance of the class of this Command, created
       using its public no-argument constructor, or null if such an
       instance cannot be created.
     */
    default Command copy() {
	Command cmd = null;

	try {
	    // Requires a public no-argument constructor. Any failure, including an exception thrown by
	    // that constructor, gives null.
	    cmd = (Command)getClass().getConstructor().newInstance();
	}
	catch (Exception ex) {
	    // Nothing to do.
	}
	
	return cmd;
    }
}
