/*
 * Deletes a directory named by a variable-substituted path resolved against the working directory.
 * With quiet set, a missing path is skipped; otherwise a failed delete fails the item.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

import java.io.File;

public final class RmdirItem extends ProcessCommandItem
{
	private final String path; // a directory name
	private final boolean quiet;

	public RmdirItem(String path, boolean quiet)
	{
		this.path = path;
		this.quiet = quiet;
	}

	public RmdirItem copy()
	{
		return new RmdirItem(path, quiet);
	}

	public String getPath()
	{ return path; }

	public boolean isQuiet()
	{ return quiet; }

	public String execute(Document document, 
		File workingDir, String[] args, 
		String allArgs, String[] variables,
		Console console) throws Exception
	{
		String path_ = substitute(this.path, args, allArgs, variables);

		console.showMessage(
			Msg.msg("removingDirectory", path_), 
			Console.MessageType.INFO);

		File file = resolve(path_, workingDir);
		if (!file.exists() && quiet){
			return null;
		}

		// File.delete removes only an empty directory, so a directory with contents fails here; a
		// plain file at the path is deleted as well.
		if (!file.delete()){
			throw new ProcessCommandItemException(
				Msg.msg("cannotRemoveDirectory", file));
		}

		return null;
	}
}
