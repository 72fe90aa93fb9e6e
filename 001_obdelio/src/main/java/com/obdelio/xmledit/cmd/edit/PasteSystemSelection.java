/*
 * Pastes the system selection at the text position under the pointer. prepare() finds the text and
 * offset at (x, y), and doExecute() clears every selection, puts the caret there and runs the
 * "paste" command with "into[systemSelection]". Paste's "into" mode then inserts at the caret.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

public final class PasteSystemSelection extends CommandBase {
	private TextOffset textOffset;

	// Ctor ----------------------------------------------------------
	
	public PasteSystemSelection() {
		super(false, true);
		
		this.textOffset = new TextOffset();
	}

	// prepare() -----------------------------------------------------
	
	public boolean prepare(DocumentView view, String spec, 
			int x, int y)
	{
		// A null text marks that no position was found.
		this.textOffset.text = null;

		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return false;
		}

		return view.pickText(x, y, this.textOffset);
	}

	// execute() -----------------------------------------------------
	
	public CommandResult doExecute(DocumentView view, String spec, 
			int x, int y)
	{
		MarkManager markManager = view.getMarkManager();
		markManager.beginMark();
		
		// Clearing the marks sends Paste into its caret-only "into" path; a remaining text mark or
		// second selection would make it use a range or fail.
		markManager.remove("MARK");
		markManager.remove("SELECTED");
		markManager.remove("SELECTED2");

		markManager.getDot().moveTo(this.textOffset.text, 
			this.textOffset.offset);
		
		CommandResult result = CommandBase.doExecuteByName(
			view, "paste", "into[systemSelection]", -1, -1);

		markManager.endMark();
		// The returned result keeps status and value but passes null as its third field; a null
		// result from the named command becomes FAILED.
		return result == null ? CommandResult.FAILED : 
			new CommandResult(result.status, result.value, null);
	}
}
