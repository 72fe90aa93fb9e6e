/*
 * Forms the base for one step of a process command. Subclasses implement execute, which runs on
 * the command's worker thread and may return a string that the command keeps as its result. An
 * item reaches the configuration URL and debug flag through the back-reference set by the owning
 * command; when unbound, these fall back to null and false. The static helpers expand %-variables,
 * resolve slash-separated paths against the working directory, expand glob patterns and copy a
 * URL's content to a file.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.GlobFilter;
import com.obdelio.util.GlobMatcher;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class ProcessCommandItem
{
	protected ProcessCommand processCommand;

	protected ProcessCommandItem()
	{}

	/**
	 * Returning null makes ProcessCommand.copy return null as a whole.
	 */
	public abstract ProcessCommandItem copy();

	void setProcessCommand(ProcessCommand processCommand)
	{
		this.processCommand = processCommand;
	}

	public ProcessCommand getProcessCommand()
	{
		return processCommand;
	}

	public URL getConfigurationURL()
	{
		return (processCommand == null)
			? null
			: processCommand.getConfigurationURL();
	}

	/**
	 * Throw ProcessCommandItemException for failures whose message is meant for the user; any
	 * other exception is reported with a detailed reason.
	 */
	public abstract String execute(Document document, 
		File workingDir, String[] args, 
		String allArgs, String[] variables,
		Console console) throws Exception;

	protected boolean getDebug()
	{
		return (processCommand != null && processCommand.getDebug());
	}

	// Helpers
	// -----------------------------------------------------------------------

	protected static final String[] substituteParameters(String[] parameters,
		String[] args, String allArgs, String[] variables, Document document)
	{
		// Parameters are name/value pairs; an odd trailing entry is dropped (5 entries give len
		// 4). Names are substituted first, then ParameterGroups.expand runs with the configuration
		// prefix, and only then are values substituted, so values produced by the expansion are
		// substituted too.
		int len = 2 * (parameters.length / 2);
		String[] expanded = new String[len];
	
		for (int i = 0; i < len; i += 2){
			expanded[i + 0] = substitute(parameters[i + 0], 
				args, allArgs, variables);
			expanded[i + 1] = parameters[i + 1];
		}

		// The prefix is the configuration name plus a dot when the document carries one, otherwise
		// null.
		String prefix = (String) 
			document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
		if (prefix != null){
			prefix = prefix + ".";
		}

		expanded = ParameterGroups.expand(expanded, prefix);
		len = expanded.length;
		for (int i = 0; i < len; i += 2){
			expanded[i + 1] = substitute(expanded[i + 1], 
				args, allArgs, variables);
		}

		return expanded;
	}

	protected static final String[] substitute(String[] s,
		String[] args, String allArgs, String[] variables)
	{
		String[] values = s.clone();
		for (int i = 0; i < s.length; ++i){
			values[i] = substitute(
				s[i], args, allArgs, variables);
		}
		return values;
	}

	protected static final String substitute(String s,
		String[] args, String allArgs, String[] variables)
	{
		// Strings without '%' are returned unchanged without calling the substitution routine.
		if (s.indexOf('%') < 0){
			return s;
		}

		s = StringUtil.substituteVars(
			s, MacroCommandUtil.VAR_NAMES, variables, 
			args, allArgs, true);
		return s;
	}

	protected static final File resolve(String s, File baseDir)
	{
		// Paths are written with '/'; on platforms with another separator they are converted
		// before resolving relative to baseDir.
		if (File.separatorChar != '/'){
			s = s.replace('/', File.separatorChar);
		}

		return GlobFilter.resolve(s, baseDir, true);
	}

	protected static final File[] glob(File file)
	{
		// A path without glob characters yields a one-element array without consulting the file
		// system.
		if (!GlobMatcher.containsGlobChar(file.getPath(), false)){
			return new File[]{ file };
		}

		return GlobFilter.glob(file);
	}

	protected static final void copyFile(URL url, File dst, Console console)
		throws IOException
	{
		console.showMessage(
			Msg.msg("copyingFile", URLUtil.toDisplayForm(url), dst), 
			Console.MessageType.INFO);

		// Open failures are swallowed so that a missing source leads to the warning below instead
		// of an exception; copy errors still propagate, and the stream is closed either way.
		InputStream src = null;
		try {
			src = URLUtil.openStreamNoCache(url);
		} catch (IOException e){
			/*ignored*/
		}

		// A missing source file is only reported as a warning.
		if (src == null){
			console.showMessage(
				Msg.msg("fileNotFound", URLUtil.toDisplayForm(url)),
				Console.MessageType.WARNING);
			return;
		}

		try {
			FileUtil.copyFile(src, dst);
		} finally {
			src.close();
		}
	}
}
