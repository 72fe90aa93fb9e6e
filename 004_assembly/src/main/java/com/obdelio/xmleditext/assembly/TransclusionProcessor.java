/*
 * Provides a static entry point for a process command item. It loads an XML file, runs the
 * transclusion Processor on it, and replaces the file in place when the processor reports a
 * change. Options -v, -vv and -vvv raise console verbosity, option parsing stops at the first
 * argument without a leading dash, and that argument names the input file relative to dir. Further
 * arguments are ignored. Bad usage and processing failures end with a ProcessCommandItemException.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.SaveDocument;
import com.obdelio.transproc.Processor;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;

import java.io.File;
import java.io.IOException;

public final class TransclusionProcessor
{
	private TransclusionProcessor()
	{
	}

	/**
		Invoked by a process command item.
	*/
	@SuppressWarnings("unused")
	public static void process(String[] args /*args */, 
		File dir /*cwd */, Console console, Document document)
		throws ProcessCommandItemException
	{
		final int nargs = args.length;

		Console.MessageType verbosity = Console.MessageType.WARNING;
		
		// Retrieve options.
		int i = 0;
		// The last verbosity option wins: "-vv -v" ends at INFO.
		for (; i < nargs; ++i) {
			String arg = args[i];
		
			if ("-v".equals(arg)) {					
				verbosity = Console.MessageType.INFO;
			} else if ("-vv".equals(arg)) {					
				verbosity = Console.MessageType.VERBOSE;
			} else if ("-vvv".equals(arg)) {					
				verbosity = Console.MessageType.DEBUG;
			} else if (arg.startsWith("-")) {
				// usage always throws, so an unknown option ends the call here.
				usage(Msg.msg("unknownOption", arg));
			} else {
				// An argument.
				break;
			}
		}
		
		// Retrieve arguments. For now, 1 argument only.
		if (i >= nargs)
			usage(Msg.msg("tooFewArgs"));

		File inFile = new File(dir, args[i]);
		if (!inFile.isFile())
			usage(Msg.msg("notAFile", inFile));

		Processor proc = new Processor(console);
		
		ConsoleHelper consoleHelper = proc.getConsole();
		consoleHelper.setVerbosity(verbosity);

		// ret is FALSE when an exception is thrown, which triggers the error below. A null ret
		// means there was nothing to transclude, so no file is written.
		Boolean ret = Boolean.FALSE;
		String reason = null;

		try {
			consoleHelper.verbose(Msg.msg("loadingDoc", inFile));
		
			org.w3c.dom.Document inDoc =
				new LoaderImpl(false, consoleHelper).load(inFile);
			consoleHelper.info(Msg.msg("processingDoc", inFile));
			
			ret = proc.process(inDoc);
			if (ret == null) {
				consoleHelper.verbose(Msg.msg("noTransclusions", inFile));
			} else if (ret == Boolean.TRUE) {
				// The updated document is saved to "a.xml.NEXT", then "a.xml" is renamed to
				// "a.xml.BAK" and "a.xml.NEXT" to "a.xml", leaving the original as a backup.
				File outFile = new File(inFile.getPath() + ".NEXT");
			
				consoleHelper.verbose(Msg.msg("savingDoc", outFile));
				SaveDocument.save(inDoc, outFile);
			
				FileUtil.checkedRename(inFile,
					new File(inFile.getPath() + ".BAK"));
				FileUtil.checkedRename(outFile, inFile);
			}
		} catch (IOException e) {
			ret = Boolean.FALSE;
			// IOExceptions get the short reason; any other exception gets the detailed one.
			reason = ThrowableUtil.reason(e);
		} catch (Exception e) {
			ret = Boolean.FALSE;
			reason = ThrowableUtil.detailedReason(e);
		}
		
		// This also covers a false result returned by proc.process without an exception, in which
		// case reason stays null and the message has no detail.
		if (ret == Boolean.FALSE) {
			String msg = Msg.msg("cannotProcess", inFile);
			if (reason != null)
				msg += ":\n" + reason;
			
			consoleHelper.error(msg);
			throw new ProcessCommandItemException(msg);
		}
	}

	private static void usage(String msg)
		throws ProcessCommandItemException
	{
		// A specific error, when given, is put on the line above the usage text.
		String usage = "usage: invoke " + TransclusionProcessor.class.getName() +
			".process [ -v|-vv|-vvv ] input_transcluded_file";
		
		if (msg != null)
			usage = msg + '\n' + usage;

		throw new ProcessCommandItemException(usage);
	}	
}
