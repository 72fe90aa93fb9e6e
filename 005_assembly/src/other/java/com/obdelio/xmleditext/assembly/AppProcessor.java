/*
 * Configures and runs a document realization for one source document, then optionally separates
 * its resources before saving the result. The constructor gives the base Processor the
 * environment's console, the XML catalog resolver and an AppXLoader, so source documents are read
 * through that loader. configure lets the base class consume its options first, then reads
 * -resourcepath, -imageextensions and -extract, and returns the index of the first argument it did
 * not consume. The static realize entry parses arguments, reads the selected structure and format
 * from user preferences, and calls process(URL, File); usage errors and failures surface as
 * ProcessCommandItemException.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.assembly.Processor;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

/**
* com.obdelio.assembly.Processor which loads its documents as
* com.obdelio.xml.doc.Documents.
*
* @see com.obdelio.assembly.Processor
*/
public final class AppProcessor extends Processor
{
	private final CommandEnv commandEnv;

	/**
	 * Null means resources stay in the text; process() runs ResourceProcessor only when this is
	 * non-null.
	 */
	private String resourcePath;
	private String[] imageExtensions;
	private String extractMathMLExtension;
	private String extractSVGExtension;

	public AppProcessor(CommandEnv commandEnv)
	{
		super(commandEnv.getConsole());

		this.commandEnv = commandEnv;

		setResolver(XMLCatalogs.getXMLResolver());
		setDocumentLoader(new AppXLoader(commandEnv));
	}

	/**
	* @param resourcePath Location of the folder where resources (i.e. images,
	* equations and diagrams) must be separated from text. Use <tt>null</tt>
	* or an empty string for not separating resources from text.
	*/
	public void setResourcePath(String resourcePath)
	{
		this.resourcePath = checkResourcePath(resourcePath);
	}

	private static String checkResourcePath(String resourcePath)
	{
		// An empty path becomes null, so callers need only one null test to mean "do not separate
		// resources".
		if (resourcePath != null && resourcePath.length() == 0) {
			resourcePath = null;
		}

		if (resourcePath != null && File.separatorChar != '/') {
			// Convert '/' to the platform's file separator.

			if (resourcePath.indexOf('/') >= 0) {
				// For example, with '\\' as separator "res/img" becomes "res\\img"; on '/' systems
				// the path is returned unchanged.
				resourcePath = resourcePath.replace('/', File.separatorChar);
			}
		}

		return resourcePath;
	}

	public String getResourcePath()
	{
		return resourcePath;
	}

	public void setImageExtensions(String[] imageExtensions)
	{
		this.imageExtensions = imageExtensions;
	}

	public String[] getImageExtensions()
	{
		return imageExtensions;
	}

	/**
	* @param extension Extension to use for a MathML extracted file.
	* A blank extension is the same as <tt>null</tt>.
	*/
	public void setExtractMathMLExtension(String extension)
	{
		// Trimming first means " mml " is stored as "mml" and an all-blank value such as "  " is
		// stored as null.
		if (extension != null) {
			extension = extension.trim();
			if (extension.length() == 0) {
				extension = null;
			}
		}

		this.extractMathMLExtension = extension;
	}

	public String getExtractMathMLExtension()
	{
		return extractMathMLExtension;
	}

	/**
	* @param extension Extension to use for a SVG extracted file.
	* A blank extension is the same as <tt>null</tt>.
	*/
	public void setExtractSVGExtension(String extension)
	{
		if (extension != null) {
			extension = extension.trim();
			if (extension.length() == 0) {
				extension = null;
			}
		}

		this.extractSVGExtension = extension;
	}

	public String getExtractSVGExtension()
	{
		return extractSVGExtension;
	}

	// ------------------------------------------------------------------------
	// Command-line parsing
	// ------------------------------------------------------------------------

	@Override
	public int configure(String[] args)
		throws IllegalArgumentException
	{
		// The base class returns the index of the first argument it did not handle, and this loop
		// resumes from there.
		int i = super.configure(args);
		int size = args.length;

		for (; i < size; ++i) {
			String arg = args[i];

			if ("-resourcepath".equals(arg)) {
				// Each of these options needs a following value; an option given as the last
				// argument is rejected.
				if (i+1 >= size) {
					throw new IllegalArgumentException(Msg.msg("tooFewArgs"));
				}
				setResourcePath(args[++i]);
			} else if ("-imageextensions".equals(arg)) {
				if (i+1 >= size) {
					throw new IllegalArgumentException(Msg.msg("tooFewArgs"));
				}
				setImageExtensions(StringUtil.split(args[++i]));
			} else if ("-extract".equals(arg)) {
				if (i+1 >= size) {
					throw new IllegalArgumentException(Msg.msg("tooFewArgs"));
				}

				String arg2 = args[++i];
				String[] tokens = StringUtil.split(arg2);

				String extractMathMLExtension = null;
				String extractSVGExtension = null;

				for (String token : tokens) {
					// Tri-state kind: null means no known prefix, TRUE means MathML and FALSE
					// means SVG.
					Boolean valid = null;
					String extension = null;

					// '=' must be neither first nor last. For "MathML=mml", index is 6 and
					// extension is "mml"; "=mml" and "MathML=" leave extension null and are
					// rejected below.
					int index = token.indexOf('=');
					if (index > 0 && index+1 < token.length()) {
						extension = token.substring(index+1);

						// Case-insensitive.
						if (token.regionMatches(
							true,
							0,
							"math",
							0,
							4)) {

							// Only the prefix is compared, ignoring case, so both "MathML=mml" and
							// "math=mml" select MathML.
							valid = Boolean.TRUE;
						} else if (token.regionMatches(
							true,
							0,
							"svg",
							0,
							3)) {

							valid = Boolean.FALSE;
						}
					}

					if (valid == null || extension == null) {
						throw new IllegalArgumentException(
							Msg.msg("badArg", token));
					}

					// If one value names the same kind twice, the later token wins.
					if (valid == Boolean.TRUE) {
						extractMathMLExtension = extension;
					} else {
						extractSVGExtension = extension;
					}
				}

				// Only kinds named in this -extract value are updated, so a setting for the other
				// kind from an earlier -extract is kept.
				if (extractMathMLExtension != null) {
					setExtractMathMLExtension(extractMathMLExtension);
				}

				if (extractSVGExtension != null) {
					setExtractSVGExtension(extractSVGExtension);
				}
			} else {
				// Parsing stops at the first unrecognised argument, and the returned index points
				// at it.
				break;
			}
		}

		return i;
	}

	public boolean process(URL url, File outputFile)
		throws IOException
	{
		// The inherited process returns null on failure; false is then returned without running
		// the resource step or saving.
		Document realizedDoc = process(url, FileUtil.fileToURL(outputFile));
		if (realizedDoc == null) {
			return false;
		}

		// Resource separation runs on the realized document before saveRealizedDoc is called with
		// the same output file.
		if (resourcePath != null) {
			ResourceProcessor processor = new ResourceProcessor(console);
			processor.process(
				realizedDoc,
				resourcePath,
				imageExtensions,
				extractMathMLExtension,
				extractSVGExtension,
				outputFile);
		}

		saveRealizedDoc(realizedDoc, outputFile);
		return true;
	}

	/**
	* Entry point of the <tt>invoke</tt> process command item: realizes
	* the output selected for <tt>document</tt> into a file.
	*/
	public static void realize(
		String[] args,
		File outputBasedir,
		Console console,
		com.obdelio.xml.doc.Document document)
		throws ProcessCommandItemException
	{
		CommandEnv env = DocumentView.getCommandEnv(document, true);
		env = new ConsoleCommandEnv(env, console);

		AppProcessor processor = new AppProcessor(env);

		// The -1 only satisfies definite assignment, because usage() always throws when configure
		// fails.
		int i = -1;
		try {
			i = processor.configure(args);
		} catch (IllegalArgumentException e) {
			usage(ThrowableUtil.reason(e));
		}

		int size = args.length;
		// An argument still starting with '-' after configure was not recognised at any level.
		if (i < size && args[i].startsWith("-")) {
			usage(Msg.msg("unknownOption", args[i]));
		}

		String filename = null;
		// Exactly one argument must remain: the output file name. checkResourcePath rejects "" and
		// converts '/' separators. For example, if configure returns 2 for three arguments,
		// args[2] is used.
		if (i+1 != size || (filename = checkResourcePath(args[i])) == null) {
			usage(Msg.msg("tooFewArgs"));
		}

		File outputFile = new File(outputBasedir, filename);

		URL sourceURL = document.getSourceURL();
		if (sourceURL == null) {
			throw new ProcessCommandItemException(
				"internal error: document to be processed " +
				"has no source URL");
		}

		// Element 0 is used as the structure id and element 1 as the output format.
		String[] struct = SelectOutput.loadSelectedOutput(
			env.getUserPreferences(), sourceURL
		);

		processor.setProcessedStructId(struct[0]);
		processor.setOutputFormat(struct[1]);

		boolean ok = false;
		String reason = null;
		try {
			// ok stays false on an exception, so a false return and a thrown exception both reach
			// the error report below, with a short reason for IOException and a detailed one
			// otherwise.
			ok = processor.process(sourceURL, outputFile);
		} catch (IOException e) {
			reason = ThrowableUtil.reason(e);
		} catch (Exception e) {
			reason = ThrowableUtil.detailedReason(e);
		}

		if (!ok) {
			String msg = Msg.msg(
				"cannotProcess",
				URLUtil.toLabel(sourceURL)
			);

			if (reason != null) {
				msg += ":\n" + reason;
			}

			// The message is both shown on the console and carried by the thrown exception.
			console.showMessage(msg, Console.MessageType.ERROR);
			throw new ProcessCommandItemException(msg);
		}
	}

	private static void usage(String reason)
		throws ProcessCommandItemException
	{
		String usage =
			"usage: invoke com.obdelio.xmleditext.assembly.AppProcessor.realize [Options] output_realized_file\n" +
			"Options are:\n" +
			"  -struct structure_id\n" +
			"  -format output_format\n" +
			"  -resourcepath dir_pathname\n" +
			"  -imageextensions image_extensions\n" +
			"  -extract [ ('MathML='|'SVG=')extracted_file_extension ]+\n" +
			"  -check\n" +
			"  [ -profile attribute_name attribute_value ]*\n" +
			"  -v|-vv|-vvv";

		if (reason != null) {
			// The specific reason goes before the general usage text.
			usage = reason + "\n" + usage;
		}

		throw new ProcessCommandItemException(usage);
	}
}
