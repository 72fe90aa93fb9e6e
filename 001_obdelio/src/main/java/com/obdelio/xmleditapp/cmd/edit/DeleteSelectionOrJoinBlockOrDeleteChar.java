/*
 * Bundles four command entries in this order: a Delete instance, then "deleteEmptyText",
 * "joinBlock" and "deleteChar", the last three each given the parameter "%0".
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xmledit.cmd.CommandChoice;
import com.obdelio.xmledit.cmd.edit.Delete;
import com.obdelio.xmledit.control.CommandEntry;

public final class DeleteSelectionOrJoinBlockOrDeleteChar 
	extends CommandChoice 
{
	public DeleteSelectionOrJoinBlockOrDeleteChar()
	{
		super(
			new CommandEntry[]{
				new CommandEntry(new Delete(), null, null),
				new CommandEntry("deleteEmptyText", "%0", null),
				new CommandEntry("joinBlock", "%0", null),
				new CommandEntry("deleteChar", "%0", null)
			}, false, true);
	}
}
