/*
 * Renders an XSL-FO file to an output file with a named FO processor. When that processor is
 * unavailable, it passes the work down a chain of fallback items. execute picks the processor or
 * defers to the fallback, substitutes variables in input and output, and resolves both against the
 * working directory. It then expands parameters and calls processFO with the input as a URL.
 * Processor errors are echoed in detail to the console and rethrown as a
 * ProcessCommandItemException with a short reason; on success null is returned, leaving the
 * command's result untouched.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;

public final class ProcessFOItem extends ProcessCommandItem
{
	private final String processorName;
	private final String input; // a file _name_
	private final String output; // a file name or directory
	private final String[] parameters;

	/**
	 * Next item tried when this processor is unavailable; the chain ends at null.
	 */
	private final ProcessFOItem fallback;

	public ProcessFOItem(String processorName,
		String input, String output, String[] parameters, 
		ProcessFOItem fallback)
	{
		this.processorName = processorName;
		this.input = input;
		this.output = output;
		this.parameters = parameters;

		this.fallback = fallback;
	}

	/**
	 * The new item shares the parameters array and the fallback item with this one.
	 */
	public ProcessFOItem copy()
	{
		return new ProcessFOItem(processorName, 
			input, output, parameters, fallback);
	}

	/**
	 * Binds the whole fallback chain to the same command, so fallbacks see the same configuration
	 * URL and debug flag.
	 */
	void setProcessCommand(ProcessCommand processCommand)
	{
		super.setProcessCommand(processCommand);
		if (fallback != null){
			fallback.setProcessCommand(processCommand);
		}
	}

	public String getProcessorName()
	{ return processorName; }

	public String getInput()
	{ return input; }

	public String getOutput()
	{ return output; }

	public String[] getParameters()
	{ return parameters; }

	public ProcessFOItem getFallback()
	{ return fallback; }

	public String execute(Document document, 
		File workingDir, String[] args, 
		String allArgs, String[] variables, 
		Console console) throws Exception
	{
		FOProcessor foProcessor = FOProcessors.get(processorName);

		CommandEnv cmdEnv = DocumentView.getCommandEnv(document, true);
		// Applies only when this processor exists, is not FOP itself and FOP occurs anywhere down
		// the chain; control then passes to the direct fallback, which need not be FOP.
		if (foProcessor != null && !"FOP".equals(processorName) 
				&& hasFallback("FOP")){
			// User preference "prefer.fop" forces the use of the FOP fallback.
			if (cmdEnv.getUserPreferences().getBoolean("prefer.fop", false)){
				foProcessor = null;
			}
		}

		// Delegation happens before any substitution or console message, so only the item that
		// actually runs reports its work.
		if (foProcessor == null && fallback != null){
			return fallback.execute(
				document, workingDir, args, allArgs, variables, console);
		}

		String input_ = substitute(this.input, args, allArgs, variables);
		String output_ = substitute(this.output, args, allArgs, variables);

		console.showMessage(
			Msg.msg("processingFO", input_, output_, processorName), 
			Console.MessageType.INFO);

		File input = resolve(input_, workingDir);
		if (!input.isFile()){
			throw new ProcessCommandItemException(
				Msg.msg("notAFile", input));
		}

		File output = resolve(output_, workingDir);
		// An existing directory as output means a file of the input's name inside it, e.g. out and
		// doc.fo give out/doc.fo.
		if (output.isDirectory()){
			output = new File(output, input.getName());
		}

		// Without a fallback, a missing processor is reported only after the input check, so a bad
		// input path takes precedence in the error.
		if (foProcessor == null){
			throw new ProcessCommandItemException(
				Msg.msg("foProcessorNotFound", processorName));
		}

		String[] parameters;
		if (this.parameters != null){
			parameters = substituteParameters(
				this.parameters, args, allArgs, variables, document);
		} else {
			parameters = new String[0];
		}

		try {
			foProcessor.processFO(FileUtil.fileToURL(input),
				output, parameters, console);
		} catch (Exception e){
			console.showMessage(
				Msg.msg("foProcessorError", processorName, 
					ThrowableUtil.detailedReason(e)), 
				Console.MessageType.ERROR);

			String msg = 
				Msg.msg("foProcessorError", processorName,
					ThrowableUtil.reason(e));
			throw new ProcessCommandItemException(msg);
		}

		return null;
	}

	/**
	 * Walks the fallback chain, excluding this item, comparing processor names exactly.
	 */
	private boolean hasFallback(String name)
	{
		ProcessFOItem item = fallback;
		while (true){
			if (item == null){
				break;
			}

			if (name.equals(item.processorName)){
				return true;
			}
			item = item.fallback;
		}

		return false;
	}
}
