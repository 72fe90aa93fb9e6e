/*
 * Reads a text file in the given encoding and returns its content; the path has its %-variables
 * substituted and is resolved against the working directory. The returned string becomes the
 * command's result unless a later item returns another. A path that is not an existing regular
 * file fails the item.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

public final class ReadItem extends ProcessCommandItem
{
	private final String path; // a filename
	private final String encoding;

	public ReadItem(String path, String encoding)
	{
		this.path = path;
		this.encoding = encoding;
	}

	public ReadItem copy()
	{
		return new ReadItem(path, encoding);
	}

	public String getPath()
	{ return path; }

	public String getEncoding()
	{ return encoding; }

	public String execute(Document document, 
		File workingDir, String[] args, 
		String allArgs, String[] variables,
		Console console) throws Exception
	{
		String path_ = substitute(this.path, args, allArgs, variables);

		console.showMessage(Msg.msg("readingFile", path_),
			Console.MessageType.INFO);

		File file = resolve(path_, workingDir);
		if (!file.isFile()){
			throw new ProcessCommandItemException(
				Msg.msg("notAFile", file));
		}

		return FileUtil.loadString(file, encoding);
	}
}
