/*
 * Converts HTML, either Word-generated or other, into an XML document in up to three stages: parse
 * the HTML, run an XED script over the parsed tree, then apply an XSLT stylesheet or simply save
 * the result. Callers set the script URL, stylesheet URL and string parameters on an Engine, then
 * call process, which calls edit and transform in that order and reports each stage to a progress
 * monitor that can cancel it. Parameters are shared by both stages and split by their "transform."
 * prefix. The command-line entry point parses options twice, first only to validate them and then
 * to apply them to the Engine it builds, and picks a stylesheet from the output file extension.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.SimpleProgressMonitor;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.xed.ScriptCache;
import com.obdelio.xml.xed.ScriptExprContext;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.XPathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Paste from Word functionality embedded in a Java application.
 * <dl>
 * <dt><em>This class is not thread-safe.&nbsp;</em>
 * <dd>Instances of <code>Engine</code> are <em>not</em> thread-safe.
 * It is <em>not</em> possible to call some method(s) of one particular
 * instance of <code>Engine</code> from different threads without
 * synchronizing.
 * </dl>
 */
public final class Engine
{
    /**
     * <code>true</code> for MS Word HTML, <code>false</code> for
     * other HTML.
     */
    public final boolean htmlFromMSWord;

    /**
     * Stock script location chosen by the constructor from htmlFromMSWord; it is only reported in
     * the usage text, while scriptURL holds the resolved form.
     */
    private final String scriptLocation;
    /**
     * Ordered step names of the stock script, used to check step names and resolve ranges given to
     * -i, -a, -r and -d; also compared by identity with the two constant arrays to tell which
     * stock script is in use.
     */
    private final String[] scriptSteps;
    private URL scriptURL;
    private URL transformURL;
    /**
     * Every parameter, in one map: names with the "transform." prefix go to the stylesheet and all
     * others become global variables of the script, so neither stage sees the other's parameters.
     */
    private HashMap<String,String> parameters;

    /**
     * Determines whether htmlSource is MS Word HTML.
     */
    public static boolean isHTMLFromMSWord(String htmlSource)
    {
	// A null source is treated as non-Word HTML without consulting the parser.
	return (htmlSource != null) ?
	    MSWordHTMLParser.isHTMLFromMSWord(htmlSource) : false;
    }

    /**
     * If htmlFromMSWord is <code>true</code>, parsing MS Word HTML.
     * Otherwise, parsing other HTML.
     */
    public Engine(boolean htmlFromMSWord)
    {
	this.htmlFromMSWord = htmlFromMSWord;

	// The two stock scripts have different step lists, so scriptSteps must match scriptLocation
	// for step options to be checked against the right names.
	if (htmlFromMSWord) {
	    scriptLocation = "paste-from-word:xed/main.xed";
	    scriptSteps = FROM_MSWORD_STEPS;
	} else {
	    scriptLocation = "paste-from-word:xed/main-other.xed";
	    scriptSteps = FROM_OTHER_STEPS;
	}

	// If the stock location cannot be resolved, scriptURL stays null and process skips the edit
	// stage unless setScriptURL supplies one.
	try {
	    scriptURL = XMLCatalogs.resolveURI(scriptLocation, null);
	} catch (MalformedURLException e) {
	}

	parameters = new HashMap<String,String>();
    }

    /**
     * Sets URL of main script.
     *
     * @param scriptURL main script URL; null for no main script.
     */
    public void setScriptURL(URL scriptURL)
    {
	this.scriptURL = scriptURL;
    }

    /**
     * Returns URL of main script.
     *
     * @return main script URL; null for no main script.
     */
    public URL getScriptURL()
    {
	return scriptURL;
    }

    /**
     * Sets URL of XSLT transform (stylesheet).
     *
     * @param transformURL XSLT transform URL; null for no XSLT transform.
     */
    public void setTransformURL(URL transformURL)
    {
	this.transformURL = transformURL;
    }

    /**
     * Returns URL of XSLT transform (stylesheet).
     *
     * @return XSLT transform URL; null for no XSLT transform.
     */
    public URL getTransformURL()
    {
	return transformURL;
    }

    /**
     * Sets a parameter.
     *
     * <p>Parameters starting with <code>transform.</code> are passed to
     * XSLT transform, if any, after removing the <code>transform.</code>
     * prefix.</p>
     *
     * <p>All the other parameters are passed as is to main script,
     * if any.</p>
     *
     * @param name parameter name.
     * @param stringValue parameter string value; null to remove
     * parameter.
     */
    public void setParameter(String name, String stringValue)
    {
	// A null value removes the entry, so a parameter never holds null and edit and transform can
	// pass values on without null checks.
	if (stringValue == null) {
	    parameters.remove(name);
	} else {
	    parameters.put(name, stringValue);
	}
    }

    /**
     * Retrieves parameter string value.
     * @return parameter string value; null if no parameter with this name.
     */
    public String getParameter(String name)
    {
	return parameters.get(name);
    }

    /**
     * Returns parameter count.
     */
    public int getParameterCount()
    {
	return parameters.size();
    }

    /**
     * Retrieves all the parameters.
     * @return array of name/value pairs; empty if no parameter.
     */
    public String[] getParameters()
    {
	// Two slots per entry, name then value; the order follows HashMap iteration rather than
	// insertion, and an empty map yields a zero-length array.
	String[] pairs = new String[2 * parameters.size()];

	int i = 0;

	Iterator<Map.Entry<String,String>> iter = parameters.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry<String,String> entry = iter.next();

	    pairs[i++] = entry.getKey();
	    pairs[i++] = entry.getValue();
	}

	return pairs;
    }

    /**
     * Loads HTML source from url.
     *
     * @param url URL of source to load.
     *
     * @return HTML source string.
     */
    public static String loadSource(URL url)
	throws IOException
    {
	InputStream is = null;

	// The stream is closed in the finally block whether parsing succeeds or throws.
	InputStream stream = URLUtil.openStreamNoCache(url);
	try {
	    InputSource source = new InputSource(stream);
	    // The system ID carries the URL into the parser along with the bytes.
	    source.setSystemId(url.toExternalForm());
	    return HTMLParser.loadSource(source);
	} finally {
	    stream.close();
	}
    }

    /**
     * Turns HTML source into an XML document.
     *
     * @param source HTML source.
     * @param baseURL base URL of HTML source, null if we don't know.
     * @param outputFile output file in which to save resulting document.
     * If non-null, result is saved in this file and null is returned.
     * @param monitor progress monitor; may be null.
     * @return result document.
     *
     * @throws Exception if an error occurred.
     */
    public Document process(String source, URL baseURL, File outputFile,
	ProgressMonitor monitor)
	throws Exception
    {
	// A NoProgressMonitor stands in for a null monitor so that every later step call and message
	// call needs no null check.
	if (monitor == null) {
	    monitor = new NoProgressMonitor();
	}
	ProgressMonitorConsole pmc = new ProgressMonitorConsole(monitor);

	monitor.start();

	// One step for parsing, one more if a script is set, and one more if there is a stylesheet or
	// an output file; for example a script, a stylesheet and an output file give 3, while parsing
	// only to a returned document gives 1.
	int stepCount = 1;
	if (scriptURL != null) {
	    ++stepCount;
	}
	if (transformURL != null || outputFile != null) {
	    ++stepCount;
	}

	// A false answer from the monitor means cancellation, and process then returns null instead of
	// a document.
	if (!monitor.stepCount(stepCount)) {
	    return null;
	}
	
	URL[] urls = new URL[1];
	// The trim may report a base URL through urls[0], and that URL then replaces the one given by
	// the caller.
	source = HTMLParser.trimCF_HTML(source, urls);
	if (urls[0] != null) {
	    baseURL = urls[0];
	}

	int step = 0;
	Document result = null;
	try {
	    // Step parseStep.
	    String description;

	    String s = (baseURL != null) ? baseURL.toExternalForm() : null;
	    // Sources whose base URL ends with "(string)" have no meaningful location, so the generic
	    // message without a URL is used.
	    if (s == null || s.endsWith("(string)")) {
		description = Msg.msg("parseStep");
	    } else {
		description = Msg.msg("parseStep2", s);
	    }

	    // Each stage first advances the step counter and posts its message, and stops with null if
	    // the monitor refuses either one.
	    if (!monitor.step(step++) ||
		!monitor.message(description, Console.MessageType.VERBOSE)) {
		return null;
	    }

	    result = (htmlFromMSWord ? (HTMLParser) new MSWordHTMLParser() :
		      (HTMLParser) new OtherHTMLParser()).
		parse(source, s);

	    if (scriptURL != null) {
		// Step editStep.
		s = URLUtil.toLabel(scriptURL);

		if (!monitor.step(step++) ||
		    !monitor.message(Msg.msg("editStep", s),
			Console.MessageType.VERBOSE)) {
		    return null;
		}

		// The script gets transformURL and outputFile so it can know the target format and file
		// before the stylesheet runs.
		edit(result, baseURL, transformURL, outputFile, pmc);
	    }

	    // A stylesheet takes priority over a plain save; with an output file, transform receives
	    // the file too, and process returns whatever transform returns.
	    if (transformURL != null) {
		// Step transformStep.
		if (outputFile == null) {
		    s = URLUtil.toLabel(transformURL);
		    description = Msg.msg("transformStep", s);
		} else {
		    s = URLUtil.toLabel(transformURL);
		    description = Msg.msg("transformStep2", s, outputFile);
		}

		if (!monitor.step(step++) ||
		    !monitor.message(description, Console.MessageType.VERBOSE)) {
		    return null;
		}

		result = transform(result, outputFile, pmc);
	    } else if (outputFile != null) {
		// Step saveStep.
		if (!monitor.step(step++) ||
		    !monitor.message(Msg.msg("saveStep", outputFile),
			Console.MessageType.VERBOSE)) {
		    return null;
		}

		// The document is written without indentation, and result is set to null so callers
		// receive null whenever an output file is written this way, as documented.
		SaveDocument.save(result, false, outputFile);
		result = null;
	    }
	} finally {
	    // Stopping the monitor in the finally block covers the early cancellation returns and any
	    // exception thrown by the stages inside the try.
	    monitor.stop();
	}

	return result;
    }

    // Processing steps.
    //----------------------------------------------------------------------

    private void edit(Document document,
	URL baseURL, URL transformURL, File outputFile,
	Console con)
	throws Exception
    {
	// Fixed globals are set first (main.in-url, main.out-format, main.out-file,
	// lists.missing-list-styles) and user parameters after them, then the script at scriptURL runs
	// against the document.
	ScriptExprContext scriptContext =
	    new ScriptExprContext(document);

	if (baseURL != null) {
	    scriptContext.setGlobalVariable(
		Name.get(Namespace.NONE, "main.in-url"),
		new StringVariant(baseURL.toExternalForm()));
	}

	if (transformURL != null) {
	    String name = URLUtil.getBaseName(transformURL);

	    String outputFormat = null;

	    // The output format is the stylesheet base name without ".xslt": "docbook5.xslt" gives
	    // "docbook5", while "custom.xsl" gives no main.out-format variable at all.
	    if (name != null && name.endsWith(".xslt")) {
		outputFormat = name.substring(0, name.length() - 5);
	    }

	    if (outputFormat != null) {
		scriptContext.setGlobalVariable(
		    Name.get(Namespace.NONE, "main.out-format"),
		    new StringVariant(outputFormat));
	    }
	}

	// When the command line uses -parse, process receives no output file, so main.out-file reaches
	// the script only through the "-p main.out-file" pair that run prepends.
	if (outputFile != null) {
	    scriptContext.setGlobalVariable(
		Name.get(Namespace.NONE, "main.out-file"),
		new StringVariant(outputFile.getAbsolutePath()));
	}

	if (htmlFromMSWord) {
	    // No <style> within /html/head: global parameter
	    // lists.missing-list-styles is set to "yes".
	    try {
		// For Word HTML with no style element in the head, the script is told through
		// lists.missing-list-styles = "yes"; an XPath failure is printed and the variable is left
		// unset, so the edit still runs.
		if (!XPathUtil.evalAsBoolean("/htm:html/htm:head/htm:style",
		    HTML_PREFIXES, document, null)) {
		    scriptContext.setGlobalVariable(
			Name.get(Namespace.NONE, "lists.missing-list-styles"),
			new StringVariant("yes"));
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	// Pass the parameters not starting with "transform." as is.
	Iterator<Map.Entry<String,String>> iter = parameters.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry<String,String> entry = iter.next();
	    String name = entry.getKey();

	    // Stylesheet parameters are excluded here; transform takes exactly the complementary set.
	    if (!name.startsWith("transform.")) {
		scriptContext.setGlobalVariable(
		    Name.get(Namespace.NONE, name),
		    new StringVariant(entry.getValue()));
	    }
	}

	// The script is looked up through ScriptCache and run with the console adapter, so its
	// messages reach the same progress monitor.
	ScriptCache.load(scriptURL, con).run(scriptContext, con);
    }

    /**
     * Builds a flat name, value, name, value array from parameters with the "transform." prefix
     * stripped and hands it to a TransformStep built on the current transformURL.
     */
    private Document transform(Document document, File outputFile, Console con)
	throws Exception
    {
	// Only parameters starting with "transform." are relevant here.
	ArrayList<Object> paramList =
	    new ArrayList<Object>();

	Iterator<Map.Entry<String,String>> iter = parameters.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry<String,String> entry = iter.next();
	    String name = entry.getKey();

	    if (name.startsWith("transform.")) {
		// Consume prefix.
		paramList.add(name.substring("transform.".length()));
		paramList.add(entry.getValue());
	    }
	}

	TransformStep transformStep = new TransformStep(transformURL);
	return transformStep.transform(document,
	    paramList.toArray(StringUtil.EMPTY_LIST), outputFile, con);
    }

    // Process options.
    //----------------------------------------------------------------------

    /**
     * Executes command line options.
     *
     * @param args command arguments starting with process options;
     * parsing stops at the first argument which is not a process option.
     * @param defaultBaseURL fallback base URL used when '-pu', '-s', '-t',
     * '-i', '-a' or '-r' options specify an argument which is a relative
     * filename; can be null.
     */
    public void configure(String[] args, URL defaultBaseURL)
	throws IllegalArgumentException
    {
	// The usage text lists the stock step names so an error names the valid steps for this kind of
	// input; the -parse flag array is discarded because only run needs it.
	configure(this, scriptSteps, args, defaultBaseURL,
	    PROCESS_OPTIONS_USAGE +
	    "\nThe steps of stock XED script \"" + scriptLocation + "\" are:\n" +
	    StringUtil.join(',', scriptSteps),
	    new boolean[1]);
    }

    // Accepted process options.
    private static final String PROCESS_OPTIONS_USAGE = 
	"Process options:\n" +
	"-p name value\n" +
	"    Set parameter name to value.\n" +
	"    Parameters starting with 'transform.' are passed to the\n" +
	"    XSLT stylesheet, if any, after removing the 'transform.' prefix.\n" +
	"    All the other parameters are passed as is to the main .xed script,\n" +
	"    if any.\n" +
	"-pu name URL_or_file\n" +
	"    Same as '-p', except that parameter value URL_or_file is first\n" +
	"    converted to an URL.\n" +
	"    URL_or_file is an URL or an absolute or relative (to current\n" +
	"    working directory) filename.\n" +
	"-s xed_URL_or_file\n" +
	"    Specifies which main .xed script to use to modify the document.\n" +
	"-t xslt_URL_or_file\n" +
	"    Specifies which XSLT 1.0 stylesheet to use to transform the document.\n" +
	"\n" +
	"Process options modifying stock XED script\n" +
	"-parse\n" +
	"    Save XHTML without fully processing it.\n" +
	"-i step xed_URL_or_file\n" +
	"    Insert .xed script before step.\n" +
	"-a step xed_URL_or_file\n" +
	"    Add .xed script after step.\n" +
	"-r step xed_URL_or_file\n" +
	"    Replace step by .xed script.\n" +
	"    Step may be a single step name or a range:\n" +
	"    first..last or ..last or first..\n" +
	"-d step\n" +
	"    Delete step.\n" +
	"    Step may be a single step name or a range.";

    /**
     * Returns the index of the first argument that is not a process option, or args.length if all
     * of them are. With a null engine the options are only checked for syntax and arity, which run
     * uses for a first pass before it knows which Engine to build.
     */
    private static int configure(Engine engine,
	String[] scriptSteps, String[] args, URL defaultBaseURL,
	String errorMessage,
	boolean[] callerTook_parse)
	throws IllegalArgumentException
    {
	// The flag is cleared on entry, so it reflects only the argument array of this call.
	callerTook_parse[0] = false;

	int i;
	for (i = 0; i < args.length; ++i) {
	    String option = args[i];

	    if ("-p".equals(option) || "-pu".equals(option)) {
		// The condition i + 2 >= args.length means fewer than two arguments follow the option; for
		// example args {"-p","a"} has i = 0 and 2 >= 2, so it throws.
		if (i + 2 >= args.length) {
		    throw new IllegalArgumentException(errorMessage);
		}

		String name = args[++i];
		String value = args[++i];

		if (engine != null) {
		    // An empty -pu value is stored as is rather than converted to a URL.
		    if ("-pu".equals(option) && value.length() > 0) {
			value = urlOrFile(value, defaultBaseURL).
			    toExternalForm();
		    }
		    engine.setParameter(name, value);
		}
	    } else if ("-s".equals(option)) {
		if (i + 1 >= args.length) {
		    throw new IllegalArgumentException(errorMessage);
		}
		String value = args[++i];

		if (engine != null) {
		    URL url = null;
		    // An empty value for -s or -t sets the URL to null, which switches that stage off in
		    // process.
		    if (value.length() > 0) {
			url = urlOrFile(value, defaultBaseURL);
		    }
		    engine.setScriptURL(url);
		}
	    } else if ("-t".equals(option)) {
		if (i + 1 >= args.length) {
		    throw new IllegalArgumentException(errorMessage);
		}
		String value = args[++i];

		if (engine != null) {
		    URL url = null;
		    if (value.length() > 0) {
			url = urlOrFile(value, defaultBaseURL);
		    }
		    engine.setTransformURL(url);
		}
	    } else if ("-parse".equals(option)) {
		callerTook_parse[0] = true;

		if (engine != null) {
		    // Identity comparison tells which stock script is in use; -parse disables every step
		    // from "prune" (Word) or "xrefs" (other) to the end, leaving only the earlier steps.
		    // With a null scriptSteps neither branch matches.
		    if (scriptSteps == FROM_MSWORD_STEPS) {
			replaceSteps(engine, scriptSteps, "prune..", null,
			    null, errorMessage);
		    } else if (scriptSteps == FROM_OTHER_STEPS) {
			replaceSteps(engine, scriptSteps, "xrefs..", null,
			    null, errorMessage);
		    }
		}
	    } else if ("-i".equals(option) || "-a".equals(option)) {
		if (i + 2 >= args.length) {
		    throw new IllegalArgumentException(errorMessage);
		}

		boolean before = "-i".equals(option);
		String innerStep = args[++i];
		String xedValue = args[++i];

		if (engine != null) {
		    // Both -i and -a write "after." or "before." keys, so an -a and an -r on the same step
		    // write the same "after." key and the later option wins.
		    addStep(engine, scriptSteps, before, innerStep, xedValue,
			defaultBaseURL, errorMessage);
		}
	    } else if ("-r".equals(option)) {
		if (i + 2 >= args.length) {
		    throw new IllegalArgumentException(errorMessage);
		}

		String stepRange = args[++i];
		String xedValue = args[++i];

		if (engine != null) {
		    replaceSteps(engine, scriptSteps,
			stepRange, xedValue, defaultBaseURL, errorMessage);
		}
	    } else if ("-d".equals(option)) {
		if (i + 1 >= args.length) {
		    throw new IllegalArgumentException(errorMessage);
		}

		String stepRange = args[++i];

		if (engine != null) {
		    replaceSteps(engine, scriptSteps,
			stepRange, null, null, errorMessage);
		}
	    } else {
		// Not a process option.
		break;
	    }
	}

	// A loop that ends without a break leaves i at args.length.
	return i;
    }

    /**
     * Tries catalog resolution against defaultBaseURL first, then falls back to an existing
     * regular file; a name that is neither throws IllegalArgumentException with a notAnURLOrFile
     * message.
     */
    private static URL urlOrFile(String urlOrFile, URL defaultBaseURL)
	throws IllegalArgumentException
    {
	URL url = null;

	try {
	    url = XMLCatalogs.resolveURI(urlOrFile, defaultBaseURL);
	} catch (MalformedURLException e) {
	}

	if (url == null) {
	    File file = new File(urlOrFile);
	    if (file.isFile()) {
		url = FileUtil.fileToURL(file);
	    }
	}

	if (url == null) {
	    throw new IllegalArgumentException(Msg.msg("notAnURLOrFile", urlOrFile));
	}

	return url;
    }

    /**
     * Rejects a step name missing from scriptSteps, then stores the script's URL under
     * "before.<step>" or "after.<step>" for the stock script to read as a global variable.
     */
    private static void addStep(Engine engine,
	String[] scriptSteps, boolean before, String innerStep, String xedValue,
	URL defaultBaseURL, String errorMessage)
	throws IllegalArgumentException
    {
	assert engine != null;

	if (StringList.indexOf(scriptSteps, innerStep) < 0) {
	    throw new IllegalArgumentException(errorMessage);
	}

	// A null xedValue stores an empty string; configure always passes a value.
	String em = "";
	if (xedValue != null) {
	    em = urlOrFile(xedValue, defaultBaseURL).toExternalForm();
	}

	engine.setParameter(
	    (before ? "before." : "after.") + innerStep, em);
    }

    /**
     * Resolves a single name or a "first..last" range to indices, sets "do.<step>" to an empty
     * string for each step in the range, and with a script also sets "after.<last step>" to its
     * URL.
     */
    private static void replaceSteps(Engine engine,
	String[] scriptSteps, String stepRange, String xedValue,
	URL defaultBaseURL, String errorMessage)
	throws IllegalArgumentException
    {
	assert engine != null;

	int firstStep = -1;
	int lastStep = -1;

	// With FROM_OTHER_STEPS, "tables..headings" gives indices 2 to 4 (tables, xrefs, headings),
	// "..lists" gives 0 to 5, and "xrefs.." gives 3 to 9.
	int cursor = stepRange.indexOf("..");
	if (cursor < 0) {
	    // Replace a single step.
	    firstStep = StringList.indexOf(scriptSteps, stepRange);
	    lastStep = firstStep;
	} else {
	    // Replace a range of steps.
	    String first = stepRange.substring(0, cursor);
	    String last = stepRange.substring(cursor + 2);

	    if (first.length() > 0) {
		firstStep = StringList.indexOf(scriptSteps, first);
	    } else {
		firstStep = 0;
	    }

	    if (last.length() > 0) {
		lastStep = StringList.indexOf(scriptSteps, last);
	    } else {
		lastStep = scriptSteps.length - 1;
	    }
	}

	// An unknown name yields -1 and a reversed range such as "lists..tables" has first > last;
	// both are rejected with the usage message.
	if (firstStep < 0 || lastStep < 0 || firstStep > lastStep) {
	    throw new IllegalArgumentException(errorMessage);
	} else {
	    for (int i = firstStep; i <= lastStep; ++i) {
		engine.setParameter("do." + scriptSteps[i], "");
	    }

	    if (xedValue != null) {
		String em = 
		    urlOrFile(xedValue, defaultBaseURL).toExternalForm();

		engine.setParameter(
		    "after." + scriptSteps[lastStep], em);
	    }
	}
    }

    // The command.
    //----------------------------------------------------------------------

    private static final String USAGE =
	"Usage: toxml [-v|-vv] [Process options] [Format options]" +
	" in_html_file out_xml_file\n\n" +
	PROCESS_OPTIONS_USAGE +
	"\n\n" +
	"Format options:\n" +
	"-out format\n" +
	"    Specifies the output format in case it cannot be determined\n" + 
	"    using the extension of the output file.\n" +
	"    Formats: docbook, docbook5, topic, xhtml_strict, xhtml_loose,\n" +
	"    xhtml1_1, xhtml5, xhtml (default).\n" +
	"\n" +
	"Other options:\n" +
	"-v|-vv\n" +
	"    Verbose.";

    // Step names.
    //----------------------------------------------------------------------

    private static final String FROM_MSWORD_SCRIPT = "paste-from-word:xed/main.xed";

    /**
     * Order matters: ranges are taken by array index, so reordering these entries changes which
     * steps a range covers.
     */
    private static final String[] FROM_MSWORD_STEPS = {
	"after-parse",
	"styles",
	"prune",
	"lang",
	"title",
	"biblio",
	"index",
	"xrefs",
	"inlines",
	"tables",
	"captions",
	"headings",
	"lists",
	"footnotes",
	"sections",
	"ids",
	"finish",
	"before-save"
    };

    private static final String FROM_OTHER_SCRIPT = "paste-from-word:xed/main-other.xed";

    private static final String[] FROM_OTHER_STEPS = {
	"styles",
	"normalize",
	"tables",
	"xrefs",
	"headings",
	"lists",
	"sections",
	"ids",
	"finish",
	"before-save"
    };

    // Various.
    //----------------------------------------------------------------------

    private static final PrefixEntry[] HTML_PREFIXES = {
	new PrefixEntry("htm", Namespace.XHTML)
    };

    static {
	// Registers the extension XPath functions once per class load, before any Engine can run a
	// script that calls them.
	ExprParser.setSimpleFunctionTable(com.obdelio.xmleditext.paste_from_word.engine.Constants.FUNCTION_NAMESPACE,
	    new XPathFunctions());
    }

    /**
     * Runs toxml(.bat) or
     * java com.obdelio.xmleditext.paste_from_word.engine.Engine
     * from the command line.
     */
    public static void main(String[] args)
    {
	// Maps the "paste-from-word:" URI prefix to the install directory so the stock scripts and
	// stylesheets resolve to files there.
	declareInstallDirectory();

	Console.MessageType verbosity = Console.MessageType.INFO;

	if (args.length > 0) {
	    String option = args[0];
	    // Only the first argument is checked for verbosity; any argument starting with "-v" is
	    // removed, but only "-v" and "-vv" change the level from INFO.
	    if (option.startsWith("-v")) {
		if ("-vv".equals(option)) {
		    verbosity = Console.MessageType.DEBUG;
		} else if ("-v".equals(option)) {
		    verbosity = Console.MessageType.VERBOSE;
		}

		args = StringList.removeAt(args, 0);
	    }
	}

	try {
	    run(args, new SimpleProgressMonitor(verbosity));
	} catch (Exception e) {
	    System.err.println(errorReason(e));
	    // Every failure, including usage errors, prints its reason to stderr and exits with status
	    // 2.
	    System.exit(2);
	}
    }

    private static void run(String[] args, ProgressMonitor pm)
	throws RuntimeException
    {
	boolean[] callerTook_parse = new boolean[1];

	// First pass with no engine: it validates the process options, finds where they end, and
	// records -parse before the source is loaded.
	int lastOption = configure(null, null, args, null,
	    // errorMessage.
	    USAGE,
	    callerTook_parse);

	String outputFormat = null;
	boolean indent = true;

	int i;
	// Format options follow the process options; the first argument not starting with "-" ends
	// them.
	for (i = lastOption; i < args.length; ++i) {
	    String option = args[i];
	    if ("-out".equals(option)) {
		if (i + 1 >= args.length) {
		    throw new IllegalArgumentException(USAGE);
		}
		outputFormat = args[++i];
	    } else if ("-noindent".equals(option)) {
		indent = false;
	    } else if (option.startsWith("-")) {
		throw new IllegalArgumentException(USAGE);
	    } else {
		break;
	    }
	}

	// Exactly two arguments must remain, the input HTML and the output file.
	if (i + 2 != args.length) {
	    throw new IllegalArgumentException(USAGE);
	}

	URL url = URLUtil.urlOrFile(args[i]);
	if (url == null) {
	    throw new RuntimeException(Msg.msg("notAnURLOrFile", args[i]));
	}

	File outputFile = new File(args[i + 1]);

	if (outputFormat == null) {
	    String ext = FileUtil.getExtension(outputFile);
	    if (ext != null) {
		// Matching is case-insensitive: "out.DITA" gives topic, "out.xml" gives docbook5,
		// "out.dbk" or "out.docb" gives docbook, and any extension containing "htm", such as
		// "html" or "xhtml", gives xhtml; "out.txt" is rejected.
		ext = ext.toLowerCase();
		if ("dita".equals(ext)) {
		    outputFormat = "topic";
		} else if ("xml".equals(ext)) {
		    outputFormat = "docbook5";
		} else if ("dbk".equals(ext) || "docb".equals(ext)) {
		    outputFormat = "docbook";
		} else if (ext.indexOf("htm") >= 0) {
		    outputFormat = "xhtml";
		}
	    }

	    if (outputFormat == null) {
		throw new RuntimeException(Msg.msg("cannotDetermineOutputFormat",
		    args[i + 1]));
	    }
	}

	// With -parse no stylesheet is added; the output path is passed to the script as
	// main.out-file, because process gets no output file in that mode.
	if (callerTook_parse[0]) {
	    String[] newArgs = new String[3 + args.length];

	    newArgs[0] = "-p";
	    newArgs[1] = "main.out-file";
	    newArgs[2] = outputFile.getAbsolutePath();

	    System.arraycopy(args, 0, newArgs, 3, args.length);

	    args = newArgs;
	} else if (!"xhtml".equals(outputFormat)) {
	    StringBuilder b = new StringBuilder();
	    b.append("paste-from-word:xslt/");
	    b.append(outputFormat);
	    b.append(".xslt");

	    // $args = (-t, $xsltURI) + @$args
	    args = StringList.prepend(StringList.prepend(args, b.toString()), "-t");
	}

	try {
	    String source = loadSource(url);
	    boolean htmlFromWord = isHTMLFromMSWord(source);

	    Engine engine = new Engine(htmlFromWord);

	    // Second pass over the possibly extended arguments: the options now act on an Engine whose
	    // script and step list match the detected kind of HTML.
	    configure(engine, engine.scriptSteps, args, null,
		// errorMessage.
		USAGE,
		callerTook_parse);

	    if (callerTook_parse[0]) {
		// Bypasses XSLT transformation step.
		Document document = engine.process(source, url, null, pm);

		// Preserve whitespace in textarea, pre, script and style
		// elements when saving.
		document.putProperty(
		    com.obdelio.xml.doc.Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY,
		    preserveSpaceElements());

		SaveDocument.save(document, indent, outputFile);
	    } else {
		engine.process(source, url, outputFile, pm);
	    }
	} catch (Exception e) {
	    // Any failure is wrapped with the input URL, the output file and the reason, and main
	    // prints it.
	    throw new RuntimeException(Msg.msg("cannotImport", url, outputFile,
		    errorReason(e)));
	}
    }

    private static ElementMatcher preserveSpaceElements()
    {
	// The mapper returns XHTML for every prefix, so "html:" in the patterns below matches elements
	// in the XHTML namespace.
	PrefixToNamespace prefixToNamespace = new PrefixToNamespace() {
		public Namespace prefixToNamespace(String prefix) {
		    return Namespace.XHTML; 
		}
	    };

	XPath[] xpatches = {
	    XPath.fromString("html:textarea", prefixToNamespace),
	    XPath.fromString("html:pre", prefixToNamespace),
	    XPath.fromString("html:script", prefixToNamespace),
	    XPath.fromString("html:style", prefixToNamespace)
	};

	return new ElementMatcher(xpatches);
    }

    private static String errorReason(Exception e)
    {
	String reason;

	// NullPointerException and IndexOutOfBoundsException get the detailed reason; every other
	// exception gets the plain reason.
	if (e instanceof NullPointerException ||
	    e instanceof IndexOutOfBoundsException) {
	    reason = ThrowableUtil.detailedReason(e);
	} else {
	    reason = ThrowableUtil.reason(e);
	}

	return reason;
    }
 
    private static boolean declareInstallDirectory()
    {
	// With no install directory found, no rewrite entry is added, and "paste-from-word:" locations
	// depend on whatever catalog entries already exist.
	File installDir = findInstallDirectory();
	if (installDir != null) {
	    XMLCatalogs.addRewriteURIEntry("paste-from-word:",
		FileUtil.fileToURL(installDir).toExternalForm());

	    return true;
	}

	return false;
    }

    private static File findInstallDirectory()
    {
	File installDir = null;

	// Scans java.class.path for the first entry ending in "paste_from_word.jar" that is an
	// existing file; the directory containing that file is the install directory.
	String classpath = System.getProperty("java.class.path");
	if (classpath != null) {
	    String[] entries = StringUtil.split(classpath, File.pathSeparatorChar);

	    for (int i = 0; i < entries.length; ++i) {
		String entry = entries[i].trim();

		if (entry.length() == 0) {
		    continue;
		}

		if (entry.endsWith("paste_from_word.jar")) {
		    // The install directory is the one containing the jar.
		    File file = new File(entry);
		    if (file.isFile()) {
			try {
			    // The path is made canonical so getParentFile returns a real directory even for a
			    // relative entry like "paste_from_word.jar"; if this fails the search stops with
			    // null.
			    file = file.getCanonicalFile();
			} catch (IOException e) {
			    file = null;
			}
			installDir = (file != null) ? file.getParentFile() : null;
			break;
		    }
		}
	    }
	}

	return installDir;
    }
}
