/*
 * Turns a command-line style argument array into a configured DITA preprocessing run over one map
 * URL. doProcess builds an AppPreProcessor, and parseOptions applies each option either straight
 * to that processor or to a small Options holder. doProcess then checks the output name, takes the
 * format from the output extension when the caller gave none, tunes resource handling for that
 * format, and runs the processor. Each validation failure goes through usage, which reports the
 * problem and the option help on the console error channel, and the caller gets false.
 * configureResourceHandler must run after parsing so that it sees the handler chosen by -resources
 * or -resourcehandler.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.convert.Format;
import com.obdelio.ditac.preprocess.AttributeValues;
import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.ditac.preprocess.ResourceHandler;
import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.edit.CommandEnv;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

class DoPreProcess {

    /**
     * Grammar shown in the error message for a bad -frontmatter or -backmatter value; the same
     * text is repeated inside USAGE.
     */
    private static final String FRONT_BACK_MATTER_SPEC =
	"spec -> same_page [ ',' same_page ]*\n" +
	"same_page -> section [ '+' section ]*\n" +
	"section -> toc|figurelist|tablelist|examplelist|indexlist";

    /**
     * This is a MessageFormat pattern: {0} and {1} receive the chunking and media forms, and a
     * literal apostrophe must be doubled, as in "it''s", because a single quote starts a quoted
     * section.
     */
    private static final String USAGE =
	"Options are:\n" +
           
	"\n" +
	"-out basename Specifies a basename for the output files.\n" +
	"No default. Examples: \"-out manual.pdf\", \"-out _.htm\".\n" +
	"\n" +
	"-chunk {0}\n" +
	"The \"none\" and \"single\" values may be used\n" +
	"to force the generation of a single output file.\n" +
	"For some formats (ps, pdf, rtf, etc), \"-chunk none\" is implicit.\n" +
	"\"-chunk single\" allows to reuse a map designed to output multiple\n" +
	"HTML pages in order to generate a single HTML file or a PDF file.\n" +
	"\n" +
	"-media {1}\n" +
	"Explicitly specifies the output medium.\n" +
	"By default, the output medium is guessed using the extension\n" +
	"of the output file.\n" +
    
	"\n" +
	"-resources|-images resource_path\n" +
	"Copy the resource files (e.g. images) referenced in the topics\n" +
	"to specified directory.\n" +
	"If specified path is relative, it''s relative to the output directory.\n" +
    
	"\n" +
	"-resourcehandler class_name parameters\n" +
	"Pass the resource files referenced in the topics to specified\n" +
	"com.obdelio.ditac.preprocess.ResourceHandler.\n" +
	"String parameters is used to configure the specified ResourceHandler.\n" +
	"For example, \"-resources res\" is equivalent to\n" +
	"\"-resourcehandler com.obdelio.xmleditext.dita.ResourceConverter res\".\n" +
    
	"\n" +
	"-filter ditaval_URL Apply specified conditional processing\n" +
	"profile to the topics.\n" +
    
	"\n" +
	"-defaultattrvalues subject_scheme_map_URL Specify an external\n" +
	"subject scheme map to be used when the map or bookmap to be converted\n" +
	"does not reference any subject scheme map.\n" +

	"\n" +
	"-toc Equivalent to \"-frontmatter toc\".\n" +

	"\n" +
	"-index Equivalent to \"-backmatter indexlist\".\n" +

	"\n" +
	"-frontmatter spec Automatically generate specified sections: toc,\n" +
	"list of tables, etc, before the other pages.\n" +
	"Syntax:\n" +
	"------------------------------------------------------------------\n" +
	"spec -> same_page [ ',' same_page ]*\n" +
	"same_page -> section [ '+' section ]*\n" +
	"section -> toc|figurelist|tablelist|examplelist|indexlist\n" +
	"------------------------------------------------------------------\n" +
	"Sections generated in the same page are separated by \"+\".\n" +
	"Different pages are separated by \",\".\n" +
        
	"\n" +
	"-backmatter spec Automatically generate specified sections: toc,\n" +
	"list of tables, etc, after the other pages.\n" +
	"See -frontmatter for more information.\n" +
    
	"\n" +
	"-lang language_code Specifies the main language of the document.\n" +
	"Examples: \"fr\", \"fr-CA\". Needed to sort the index entries.\n" +
	"By default, this information is taken from the \"xml:lang\" attribute\n" +
	"of the root element of the topic map (if any, \"en\" otherwise).\n" +
    
	"\n" +
	"-v quiet|info|verbose|debug Specifies the level of verbosity.";

    protected DoPreProcess()
    {
    }

    /**
     * Holds the two parsed settings that doProcess still needs after parsing. outName must be
     * checked and turned into a file, and media is only filled from the format when no -media
     * value was given.
     */
    private static final class Options
    {
	public String outName;
	public Media media;
    }

    // When format is null, it is guessed from the extension of the
    // output file.
    public static boolean doProcess(
	URL mapUrl, File outDir, String[] args, URL baseUrl,
	Format format, CommandEnv env)
    {
	// All messages use this processor's console, so a -v level set during parsing also governs the
	// later errors and debug output.
	AppPreProcessor processor = new AppPreProcessor(env);
	ConsoleHelper console = processor.getConsole();

	Options options = new Options();
	if (! parseOptions(
		args, baseUrl, 
		ResourceConverter.class.getName(), // Default ResourceHandler
		options, processor, console))
	    return false;

	// -out is the only mandatory option; parseOptions leaves outName null when it is absent.
	if (options.outName == null) {
	    usage(console, Msg.msg("DPP.missingOutOption"));
	    return false;
	}

	// An extension made only of blanks counts as no extension. Otherwise "ditac" and "ditac_lists"
	// are refused in any letter case, so "-out x.DITAC" fails.
	String ext = FileUtil.getExtension(options.outName);
	if (ext != null && (ext = ext.trim()).length() == 0)
	    ext = null;
	if (ext != null) {
	    if ("ditac".equalsIgnoreCase(ext) ||
		"ditac_lists".equalsIgnoreCase(ext)) {
		usage(console, Msg.msg("DPP.reservedExtension", ext));
		return false;
	    }
	}

	// A format passed by the caller wins over the extension. When the extension yields no format,
	// the run stops with cannotGuessFormat.
	if (format == null) {
	    format = Format.fromExtension(options.outName);
	    if (format == null) {
		usage(console, 
		      Msg.msg("DPP.cannotGuessFormat", options.outName));
		return false;
	    }
	}

	configureResourceHandler(processor, format, console);

	// Media is still null here both when -media was absent and when it was given an empty value,
	// and both cases fall back to the format's medium.
	if (options.media == null)
	    options.media = format.toMedia();
	processor.setMedia(options.media);

	URL[] urls = { mapUrl };
	File outFile = new File(outDir, options.outName);

	// A null result from process counts as failure just like an IOException, whose reason is
	// logged before returning false.
	File[] outFiles = null;
	try {
	    outFiles = processor.process(urls, outFile);
	} catch (IOException e) {
	    console.error(ThrowableUtil.reason(e));
	}

	return outFiles != null;
    }

    /**
     * Picks an XSL-FO processor name from the format, asks the format for its extract-as-image
     * specifications and supported image extensions for that processor, and pushes them into the
     * processor and its handler.
     */
    private static void configureResourceHandler(
        AppPreProcessor processor, Format format, ConsoleHelper console)
    {
	// Determine extract as image specifications and supported
	// image extensions.

	String xslFoProcessor = null;

	switch (format) {
	case PS:
	case PDF:
	    // XEP is chosen only when the XSL_FO_PROCESSORS system property contains the substring
	    // "XEP"; otherwise PS and PDF use FOP. Formats not named in this switch leave the
	    // processor name null, since there is no default case.
	    String procs = System.getProperty("XSL_FO_PROCESSORS");
	    if (procs != null && procs.indexOf("XEP") >= 0)
		xslFoProcessor = "XEP";
	    else
		xslFoProcessor = "FOP";
	    break;

	case RTF:
	case ODT:
	case WML:
	case DOCX:
	    xslFoProcessor = "XFC";
	    break;
	}

	// Either array may be null, which the debug line below shows as "-".
	String[] extractAsImages = 
	    format.getExtractAsImageSpecifications(xslFoProcessor);
	String[] imageExtensions = 
	    format.getSupportedImageExtensions(xslFoProcessor);

	console.debug("Output format is \"" + format +
		      "\" (XSL-FO processor being " +
		      (xslFoProcessor == null ? "-" : xslFoProcessor) +
		      "); extract as image specifications are: " +
		      (extractAsImages == null ? "-" : 
		       StringUtil.join(", ", extractAsImages)) +
		      "; supported image extensions are: " +
		      (imageExtensions == null ? "-" : 
		       StringUtil.join(", ", imageExtensions)) +
		      ".");

	// Configure processor and its ResourceHandler.

	processor.setExtractAsImage(extractAsImages);

	// The handler is null after "-resources ''" or an empty -resourcehandler class name, and then
	// there is nothing more to configure. Only a ResourceConverter gets the image extension list;
	// other handlers are left as they are.
	ResourceHandler resourceHandler = processor.getResourceHandler();
	if (resourceHandler == null)
	    return;
	if (resourceHandler instanceof ResourceConverter)
	    ((ResourceConverter) resourceHandler).
		setAllowedImageExtensions(imageExtensions);
    }

    /**
     * Each option that takes a value first checks that another argument exists, then consumes it
     * by pre-incrementing i. Later options overwrite earlier ones, so "-chunk single -chunk none"
     * ends with none. Returns true when every argument is used or when parsing stops at the first
     * argument not starting with "-".
     */
    private static boolean parseOptions(
	String[] args, URL baseUrl,
	String defaultResourceHandler, Options options,
	AppPreProcessor processor, ConsoleHelper console)
    {
	int i;
	String option;
	String value;

	for (i = 0; i < args.length; ++i) {
	    option = args[i];

            if ("-out".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		value = args[++i];
		options.outName = PreProcessUtil.parseOutName(value);
	    }

	    else if ("-chunk".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		// An empty value resets chunking to AUTO rather than being an error.
		Chunking chunking = Chunking.AUTO;

		value = args[++i];
		if (value.length() > 0) {
		    if ((chunking = Chunking.fromString(value)) == null) {
			usage(console, Msg.msg("DPP.unknownChunking",
				       value, Chunking.joinStringForms(" ")));
			return false;
		    }
		}

		processor.setChunking(chunking);
	    }

	    else if ("-media".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		// An empty value clears media to null so that doProcess derives it from the format.
		Media m = null;

		value = args[++i];
		if (value.length() > 0) {
		    if ((m = Media.fromString(value)) == null) {
			usage(console, Msg.msg("DPP.unknownMedia",
				       value, Media.joinStringForms(" ")));
			return false;
		    }
		}

		options.media = m;
	    }

	    else if ("-resources".equals(option) || "-images".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		// An empty path removes resource handling. Any other value becomes the parameters of the
		// default handler class, matching the documented equivalence with -resourcehandler.
		value = args[++i];
		if (value.length() == 0) {
		    processor.setResourceHandler(null);
		} else {
		    if (! setResourceHandler(defaultResourceHandler,
					     value, processor, console))
			return false;
		}
	    }

	    else if ("-resourcehandler".equals(option)) {
		// This option takes two values, hence i + 2, and the parameter string is passed on even
		// when empty.
		if (i + 2 >= args.length) {
		    usage(console, null);
		    return false;
		}

		// Parameters *may* be empty !

		String className  = args[++i];
		String parameters = args[++i];

		if (className.length() == 0) {
		    processor.setResourceHandler(null);
		} else {
		    if (! setResourceHandler(className, parameters,
					     processor, console))
			return false;
		}
	    }

	    else if ("-filter".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		value = args[++i];
		if (value.length() == 0) {
		    processor.setFilter(null);
		} else {
		    if (! setFilter(value, baseUrl, processor, console))
			return false;
		}
	    }

	    else if ("-defaultattrvalues".equals(option)) {		
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		value = args[++i];
		if (value.length() == 0) {
		    processor.setDefaultAttributeValues(null);
		} else {
		    if (! setDefaultAttributeValues(value, baseUrl, 
						    processor, console))
			return false;
		}

	    }

	    else if ("-toc".equals(option)) { 
		// Takes no value, so i is not advanced. -toc and -frontmatter set the same processor
		// property, and whichever comes last wins; -index and -backmatter behave the same way.
		processor.setFrontMatter(new int[] { 1 });

	    }

	    else if ("-index".equals(option)) {
		processor.setBackMatter(new int[] { 32 });

	    }

	    else if ("-frontmatter".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		// An empty spec stays null and clears any front matter set earlier.
		int[] spec = null;

		value = args[++i];
		if (value.length() > 0) {
		    if ((spec = PreProcessUtil.parseFrontBackMatter(value))
			== null) {
			usage(console,
			      Msg.msg("DPP.invalidFrontBackMatterSpec", value,
				      FRONT_BACK_MATTER_SPEC));
			return false;
		    }
		}

		processor.setFrontMatter(spec);

	    }

	    else if ("-backmatter".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		int[] spec = null;

		value = args[++i];
		if (value.length() > 0) {
		    if ((spec = PreProcessUtil.parseFrontBackMatter(value))
			== null) {
			usage(console,
			      Msg.msg("DPP.invalidFrontBackMatterSpec", value,
				      FRONT_BACK_MATTER_SPEC));
			return false;
		    }
		}

		processor.setBackMatter(spec);

	    }

	    else if ("-lang".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		// An empty language code is stored as null.
		value = args[++i];
		if (value.length() == 0)
		    value = null;
		processor.setLang(value);
	    }

	    else if ("-v".equals(option)) {
		if (i + 1 >= args.length) {
		    usage(console, null);
		    return false;
		}

		// An empty level resets verbosity to WARNING. An unknown level prints the help with no
		// specific message.
		Console.MessageType level = Console.MessageType.WARNING;

		value = args[++i];
		if (value.length() > 0) {
		    if ((level = PreProcessUtil.parseVerbosity(value)) == null){
			usage(console, null);
			return false;
		    }
		}
		console.setVerbosity(level);
	    }

	    else {
		// The first argument that is not an option ends parsing, and any arguments after it are
		// left unread.
		if (option.startsWith("-")) {
		    usage(console, Msg.msg("DPP.unknownOption", option));
		    return false;
		} else {
		    break;
		}
	    }
	}

	return true;
    }

    /**
     * Creates the handler by reflection through its no-argument constructor. Any failure, such as
     * an unknown class, a class that is not a ResourceHandler, or parseParameters throwing, is
     * reported with the class name and parameters. The handler is installed only after
     * parseParameters succeeds.
     */
    private static boolean setResourceHandler(
	String className, String parameters, 
	AppPreProcessor processor, ConsoleHelper console)
    {
	Class clazz;
	ResourceHandler handler;

	try {
	    clazz = Class.forName(className);
	    handler = (ResourceHandler) clazz.getDeclaredConstructor().newInstance();
	    handler.parseParameters(parameters);
	    processor.setResourceHandler(handler);
	} catch (Exception e) {
	    usage(console, Msg.msg("DPP.cannotCreateResourceHandler",
			className, parameters, ThrowableUtil.reason(e)));
	    return false;
	}

	return true;
    }

    private static boolean setFilter(
	String location, URL baseUrl, 
	AppPreProcessor processor, ConsoleHelper console)
    {
	// The location is resolved against baseUrl; null means it could be read neither as a URL nor
	// as a file.
	URL url = PreProcessUtil.createURL(baseUrl, location);

	if (url == null) {
	    usage(console, Msg.msg("DPP.notAnURLOrFile", location));
	    return false;
	}

	Filter filter = null;

	try {
	    // The ditaval is loaded here, so a bad profile fails during option parsing instead of
	    // during processing.
	    filter = new Filter(url, false, console);
	    processor.setFilter(filter);
	} catch (Exception e) {
	    usage(console, Msg.msg("DPP.cannotCreateFilter",
                           location, ThrowableUtil.reason(e)));
	    return false;
	}

	return true;
    }

    private static boolean setDefaultAttributeValues(
	String location, URL baseUrl,
	AppPreProcessor processor, ConsoleHelper console)
    {
	URL url = PreProcessUtil.createURL(baseUrl, location);

	if (url == null) {
	    usage(console, Msg.msg("DPP.notAnURLOrFile", location));
	    return false;
	}

	AttributeValues values = null;

	try {
	    // The scheme map is added after the empty value set is created, and the set is installed
	    // only if adding it succeeds.
	    values = new AttributeValues(console, false);
	    values.add(url);
	    processor.setDefaultAttributeValues(values);
	} catch (Exception e) {
	    usage(console, Msg.msg("DPP.cannotCreateDefaultAttrValues",
                           location, ThrowableUtil.reason(e)));
	    return false;
	}

	return true;
    }

    private static void usage(ConsoleHelper console, String message)
    {
	// The help is formatted on every call, filling the pattern with the current chunking and media
	// forms joined by "|".
	String text = 
	    MessageFormat.format(USAGE, 
            	Chunking.joinStringForms("|"),
		Media.joinStringForms("|"));

	// A null message prints the help alone; otherwise the specific message comes first on its own
	// line.
	if (message != null) {
	    text = message + "\n" + text;
	}

	console.error(text);
    }
}
