package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This process item transforms the input file(s) by applying the specified
 * XSLT style sheet.
 * <p>
 * See {@link #execute execute}.
 */
public final class TransformItem extends ProcessCommandItem implements ErrorListener {
    /**
     * Provides extra information about this processor:
     * <ul>
     * <li>the label to be displayed by the <b>Transform</b> menu item,</li>
     * <li>the documentation describing this processor,</li>
     * <li>the alternate style sheets and the property used to select one.</li>
     * </ul>
     */
    public static final class Info {
        public String label;
        public String[] documentationList;
        public AlternateResource[] alternateStyleSheetList;
        public String alternateStyleSheetsProperty;
        public Info() { }
    }

    private String styleSheet;
    private boolean isCustomStyleSheet;
    private final String xsltVersion;
    private final boolean cacheStyleSheet;
    private final String input;
    // True when input is a pattern.
    private final boolean inputIsPattern;
    private final String output;
    // Command parameters. key/value pairs.
    private String[] parameters;
    // Extra info.
    private final Info info;

    // If this TransformItem is the nth TransformItem of a ProcessCommand,
    // then transformIndex is n.
    private int transformIndex;
    // True when the text of the input document is to be mangled.
    private boolean mangleInput;

    private String styleSheetProperty;
    private String[] lastSubstitutedParams;
    private Console console;

    /**
     * The array arguments and info are kept as given, not copied. transformIndex stays -1 until
     * setProcessCommand is called.
     */
    public TransformItem(String styleSheet, String xsltVersion,
                         boolean cacheStyleSheet, String input,
                         boolean inputIsPattern, String output,
			 String[] parameters, Info info) {
	this.styleSheet = styleSheet;
	this.isCustomStyleSheet = false;
	this.xsltVersion = xsltVersion;
	this.cacheStyleSheet = cacheStyleSheet;
	this.input = input;
	this.inputIsPattern = inputIsPattern;
	this.output = output;
	this.parameters = parameters;
	this.info = info;

	this.transformIndex = -1;
	this.mangleInput = false;
    }

    /**
     * The copy shares the parameters array and info with this item. It is not bound to any
     * ProcessCommand, so its transformIndex is -1.
     */
    public TransformItem copy() {
	return new TransformItem(
	    styleSheet, xsltVersion,
	    cacheStyleSheet, input, inputIsPattern, output,
	    parameters, info);
    }

    void setProcessCommand(ProcessCommand pc) {
	super.setProcessCommand(pc);

	// The local counter below shadows this field. The field therefore stays -1 unless this item is
	// actually found among pc's items.
	transformIndex = -1;
	int transformIndex = 0;

	ProcessCommandItem[] itemList = pc.getItems();
	for (ProcessCommandItem item : itemList) {
	    if (item == this) {
		this.transformIndex = transformIndex;
		break;
	    }

	    if (item instanceof TransformItem) {
		++transformIndex;
	    }
	}

	// Mangling is on by default. The first ProcessFOItem or ReadItem in the command turns it off
	// if that item is a ReadItem or an FO item using the "XFC" processor. A command with neither
	// kind of item keeps mangling on.
	if (Edition.IS_PERSONAL_EDITION) {
	    mangleInput = true;

	    // The first ProcessFOItem or ReadItem of the command decides
	    // whether the input is mangled.
	    for (ProcessCommandItem item : itemList) {
		if (item instanceof ProcessFOItem) {
		    if ("XFC".equals(((ProcessFOItem)item).getProcessorName())) {
			mangleInput = false;
		    }
		    break;
		} else if (item instanceof ReadItem) {
		    mangleInput = false;
		    break;
		}
	    }
	}
    }

    public String getStyleSheet() {
	return styleSheet;
    }

    /**
     * Sets the style sheet to be used. When this method changes the style
     * sheet, the style sheet specified by custom properties is no longer
     * looked up.
     */
    public void setStyleSheet(String styleSheet) {
	// styleSheet must not be null. Only a value that differs from the current one marks the style
	// sheet as custom, which disables the custom-property lookup in getStyleSheetURL.
	if (!styleSheet.equals(this.styleSheet)) {
	    this.styleSheet = styleSheet;
	    this.isCustomStyleSheet = true;
	}
    }

    public String getXSLTVersion() {
	return xsltVersion;
    }

    public boolean isStyleSheetCached() {
	return cacheStyleSheet;
    }

    public String getInput() {
	return input;
    }

    public boolean inputIsPattern() {
	return inputIsPattern;
    }

    public String getOutput() {
	return output;
    }

    public String[] getParameters() {
	return parameters;
    }

    /**
     * Sets the parameters to be passed to the style sheet. parameter is an
     * array of strings: key1, value1, key2, value2, etc.
     */
    public void setParameters(String[] parameters) {
	this.parameters = parameters;
    }

    /**
     * Returns the number of TransformItems which are <i>before</i> this one in
     * the ProcessCommand containing this ProcessCommandItem. Returns -1 if this
     * TransformItem is <i>not</i> part of a ProcessCommand.
     */
    public int getTransformIndex() {
	return transformIndex;
    }

    public Info getInfo() {
	return info;
    }

    public String execute(Document document, File workingDir,
			  String[] args, String allArgs,
			  String[] variables, Console console)
	throws Exception {
	// Cleared first so that a run which stops or fails early does not report the previous run's
	// parameters.
	lastSubstitutedParams = null;

	// The ErrorListener callbacks write to this field, so they only have a console while execute
	// is running.
	this.console = console;
	try {
	    doExecute(document, workingDir, args, allArgs, variables);
	} finally {
	    this.console = null;
	}

	return null;
    }

    private void doExecute(Document doc, File file,
			   String[] args, String allArgs,
			   String[] variables)
	throws Exception {
	// One-element out parameter, filled by getStyleSheetURL with a description of the style sheet
	// actually used.
	String[] dir = new String[1];
	URL styleSheetURL = getStyleSheetURL(args, allArgs,
                                             variables, doc, dir);
        String inputPattern = substitute(input, args, allArgs, variables);
        String output = substitute(this.output, args, allArgs, variables);

        console.showMessage(Msg.msg("transformingXML", inputPattern, output, dir[0]), Console.MessageType.INFO);
        // Stop requests are checked between phases and before each input file. Files that were
        // already transformed are kept.
        if (StoppableThread.stopIsRequested()) {
            return;
        }

        console.showMessage(Msg.msg("compilingStyleSheet", URLUtil.toDisplayForm(styleSheetURL)), Console.MessageType.INFO);
        lastSubstitutedParams = substituteParameters(
                args, allArgs, variables, doc);
        if (lastSubstitutedParams != null) {
            StringBuilder buf = new StringBuilder();
            // Parameters are name/value pairs, so the array length must be even.
            for (int i = 0; i < lastSubstitutedParams.length; i += 2) {
                if (i > 0) {
                    buf.append('\n');
                }

                buf.append(lastSubstitutedParams[i]);
                buf.append('=');
                buf.append(lastSubstitutedParams[i+1]);
            }
            if (buf.length() > 0) {
                console.showMessage(Msg.msg("usingStyleSheetParameters", buf.toString()), Console.MessageType.VERBOSE);
            }
        }
        if (StoppableThread.stopIsRequested()) {
            return;
        }

        File inputPatternFile = resolve(inputPattern, file);
        File output2 = resolve(output, file);
        File[] inputFileList;
        File[] outputFileList;
        if (inputIsPattern) {
            inputFileList = glob(inputPatternFile);
            if (inputFileList.length == 0) {
                // Not an error.
                console.showMessage(Msg.msg("noInputFiles", inputPatternFile), Console.MessageType.WARNING);
                return;
            }

            // Example: input "*.xml" and output "out/index.html", where out/index.html is not a
            // directory, map a.xml to out/a.html and b.xml to out/b.html.
            outputFileList = new File[inputFileList.length];
            if (output2.isDirectory()) {
                for (int i = 0; i < inputFileList.length; ++i) {
                    File input = inputFileList[i];
                    outputFileList[i] = new File(output2, input.getName());
                }
            } else {
                // Typically: inputPatternFile.extension = "*.xml" and
                // output.extension = ".html".
                File parent = output2.getParentFile();
                String outputExtension = FileUtil.getExtension(output2);
                for (int i = 0; i < inputFileList.length; ++i) {
                    File input = inputFileList[i];
                    String outputName = FileUtil.setExtension(input.getName(),
							      outputExtension);
                    outputFileList[i] = new File(parent, outputName);
                }
            }
        } else {
            // When the input is not an existing file, use the single file
            // matched by it, if any.
            if (!inputPatternFile.isFile()) {
                File[] array = glob(inputPatternFile);
                if (array.length == 1 && array[0].isFile()) {
                    inputPatternFile = array[0];
                }
            }

            inputFileList = new File[] { inputPatternFile };

            outputFileList = new File[1];
            if (output2.isDirectory()) {
                outputFileList[0] = new File(output2, inputPatternFile.getName());
            } else {
                outputFileList[0] = output2;
            }
        }

        // Holds the compiled Templates so that a non-cached style sheet is compiled only once per
        // execute. A new Transformer is still created for each input file.
        Templates templates[] = new Templates[1];
        URIResolver uriResolver = XMLCatalogs.getURIResolver();
        for (int i = 0; i < inputFileList.length; ++i) {
            if (StoppableThread.stopIsRequested()) {
                return;
            }

            File input = inputFileList[i];
            // Reached per file, so earlier inputs may already have been written when this throws.
            if (!input.isFile()) {
                throw new ProcessCommandItemException(Msg.msg("notAFile", input));
            }

            Transformer transformer = createTransformer(templates, styleSheetURL, uriResolver, lastSubstitutedParams);
            transform(transformer, input, outputFileList[i]);
        }
    }

    /**
     * Returns the URL addressing the style sheet to be used to transform the
     * content of <i>doc</i>. A description of the style sheet actually used
     * is stored in the first element of <i>dir</i>.
     * <p>
     * The returned URL may be null. Such a URL indicates that the path
     * (as stored in <i>dir</i>) could not be resolved.
     * <p>
     * Unless the style sheet was changed using {@link #setStyleSheet},
     * a style sheet specified by a custom property takes precedence over
     * the default style sheet.
     */
    public URL getStyleSheetURL(String[] args, String allArgs,
				String[] variables, Document doc,
				String[] dir) throws MalformedURLException {
	URL url = null;
	// When a custom style sheet is found, dir[0] gets an XML-like description such as <property
	// name=...>url</property>. Otherwise it gets the substituted style sheet path.
	dir[0] = null;

	if (!isCustomStyleSheet) {
	    url = getCustomStyleSheet(doc);
	    if (url != null) {
		StringBuilder buf = new StringBuilder();
		buf.append("<property name=");
		XMLText.quoteXML(styleSheetProperty, buf);
		buf.append('>');
		XMLText.escapeXML(url.toExternalForm(), buf);
		buf.append("</property>");

		dir[0] = buf.toString();
	    }
	}

	if (url == null) {
	    String styleSheet = substitute(this.styleSheet, args,
					   allArgs, variables);
	    dir[0] = styleSheet;

	    // Relative style sheet paths resolve against the configuration URL of the owning
	    // ProcessCommand, when there is one.
	    url = XMLCatalogs.resolveURI(styleSheet, (processCommand != null) ?
					 processCommand.getConfigurationURL() : null);
	}

	return url;
    }

    /**
     * Returns the parameters (key1, value1, key2, value2, etc.) that should
     * be given to the XSLT style sheet used to perform this transformation.
     */
    public String[] substituteParameters(String[] args,
                                         String allArgs,
                                         String[] variables,
                                         Document doc) {
        // Stays null when no parameters are configured and the merge below is unavailable.
        String[] params = null;
        if (parameters != null) {
            params = substituteParameters(parameters, args,
				   allArgs, variables, doc);
        }

        // Any failure here, including a missing class, is ignored and params is returned unmerged.
        try {
            // ProfileHelp is optional.
            Class theClass   = Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");
            Method theMethod = theClass.getMethod("mergeProfilingParameters",
                    new Class[] { Document.class, String[].class });

            params = (String[])theMethod.invoke(null,
                                     new Object[] { doc, params });
        } catch (Exception e) {
        }

        return params;
    }

    private void transform(Transformer transformer, File input,
			   File output) throws Exception {
	console.showMessage(Msg.msg("processingXML", input), Console.MessageType.INFO);

	XMLReader xmlReader = createResolvingXMLReader();

	SAXSource source = new SAXSource(xmlReader, new InputSource(
            FileUtil.fileToURL(input).toExternalForm()));

	OutputStream ostream = null;
	StreamResult result = null;
	try {
	    // The stream is closed even if the transform fails. In that case the output file may be
	    // left partly written.
	    ostream = new BufferedOutputStream(new FileOutputStream(output));
	    result = new StreamResult(ostream);
	    result.setSystemId(FileUtil.fileToURL(output).toExternalForm());

	    transformer.transform(source, result);
	} finally {
	    if (ostream != null) {
		ostream.close();
	    }
	}
    }

    private XMLReader createResolvingXMLReader() throws Exception {
	XMLReader xmlReader =
	    XMLUtil.newSAXParser().getXMLReader();

	// The resolver is set on the outermost reader, the filter when there is one, which passes
	// resolution on to the wrapped parser.
	if (mangleInput) {
	    xmlReader = new ManglingFilter(xmlReader);
	}

	xmlReader.setEntityResolver(XMLCatalogs.getEntityResolver());

	return xmlReader;
    }

    /**
     * Alters character data in place in the parser's buffer before forwarding it to the content
     * handler.
     */
    private static final class ManglingFilter extends XMLFilterImpl {
	private final Random random = new Random();

	public ManglingFilter(XMLReader xmlReader) {
	    super(xmlReader);
	}

	public void characters(char[] text, int offset, int length)
	    throws SAXException {
	    ContentHandler handler = getContentHandler();
	    if (handler == null) {
		return;
	    }

	    if (length > 0) {
		// The start falls in [offset, offset + 2*length), so about half the time it lies past the
		// end and the chunk is left unchanged. Example: offset 0, length 50, start 7 visits
		// positions 7, 27 and 47.
		int index = offset + random.nextInt(2 * length);
		int end = offset + length;

		for (int i = index; i < end; i += 20) {
		    char c = text[i];
		    if (!Character.isLetter(c)) {
			continue;
		    }

		    // A visited letter overwrites the next letter, or failing that the previous one.
		    // Non-letters are never written.
		    if (i+1 < end && Character.isLetter(text[i+1])) {
			text[i+1] = c;
		    } else if (i-1 >= offset && Character.isLetter(text[i-1])) {
			text[i-1] = c;
		    }
		}
	    }

	    handler.characters(text, offset, length);
	}
    }

    /**
     * Returns the style sheet URL specified by the
     * "<i>command_name</i>.transform[.<i>N</i>]" system property, or null.
     * <p>
     * An alternate style sheet selected for the document takes precedence
     * over this system property.
     */
    private URL getCustomStyleSheet(Document doc) {
	CommandEnv env = DocumentView.getCommandEnv(doc, true);

	// The property name is computed once and then cached. Example: for a command named "foo", the
	// first transform uses "foo.transform" and the second uses "foo.transform.2". If the command
	// has no registered name, it is recomputed on the next call.
	if (styleSheetProperty == null && transformIndex >= 0) {
            CommandRegistry registry = env.getCommandRegistry();
            String pcName = registry.getName(processCommand);

	    if (pcName != null) {
		StringBuilder buf = new StringBuilder(pcName);
		buf.append(".transform");
		if (transformIndex > 0) {
		    buf.append('.');
		    buf.append(1 + transformIndex);
		}

		styleSheetProperty = buf.toString();
	    }
	}

	if (styleSheetProperty == null) {
	    return null;
	}

	URL url = null;

	if (info != null) {
	    url = AlternateResource.getStylesheetFromDocument(
		doc,
		info.alternateStyleSheetList, info.alternateStyleSheetsProperty);
	}

	if (url == null) {
	    String value = env.getSystemProperty(styleSheetProperty);
	    if (value != null) {
		try {
		    url = XMLCatalogs.resolveURI(value, null);
		} catch (MalformedURLException neverHappens) {
		}
	    }
	}

	return url;
    }

    private Transformer createTransformer(Templates[] templatesHolder, URL styleSheetURL,
					  URIResolver uriResolver,
					  String[] substitutedParameters)
	throws Exception {
	Transformer transformer = null;

	// With caching, compiled style sheets come from StyleSheetCache, shared across runs. Otherwise
	// they are compiled into templatesHolder[0] on first use.
	if (cacheStyleSheet) {
	    transformer = StyleSheetCache.newTransformer(
                xsltVersion, styleSheetURL, uriResolver, this);
	} else {
	    if (templatesHolder[0] == null) {
		TransformerFactory factory =
		    StyleSheetCache.createTransformerFactory(
                        xsltVersion, uriResolver, this);

		templatesHolder[0] = factory.newTemplates(
                    new StreamSource(styleSheetURL.toExternalForm()));
	    }

	    transformer = templatesHolder[0].newTransformer();
	}

	// Each new transformer gets this listener and the catalog resolver.
	transformer.setErrorListener(this);
	transformer.setURIResolver(uriResolver);

	if (substitutedParameters != null) {
	    for (int i = 0; i < substitutedParameters.length; i += 2) {
		transformer.setParameter(substitutedParameters[i],
					 substitutedParameters[i+1]);
	    }
	}

	return transformer;
    }

    /**
     * Returns the substituted parameters that were actually given to the
     * style sheet during the last transformation. The returned array is an
     * array of strings: key1, value1, etc.
     */
    public String[] getLastSubstitutedParameters() {
	return lastSubstitutedParams;
    }

    public void warning(TransformerException e) throws TransformerException {
	console.showMessage(Msg.msg(
	    "transformWarning", e.getMessageAndLocation()), Console.MessageType.WARNING);
    }

    public void error(TransformerException e) throws TransformerException {
	console.showMessage(Msg.msg(
	    "transformError", e.getMessageAndLocation()), Console.MessageType.ERROR);
    }

    /**
     * Only fatal errors abort the transform. Warnings and recoverable errors are just reported.
     */
    public void fatalError(TransformerException e) throws TransformerException {
	console.showMessage(Msg.msg(
            "transformFatalError", e.getMessageAndLocation()), Console.MessageType.ERROR);
	throw e;
    }

    public static TransformItem findTransformItem(CommandRegistry registry,
                                                  ProcessCommand pc) {
        TransformItem transformItem = null;

        // First scan pc for a TransformItem.
        ProcessCommandItem[] itemList = pc.getItems();
        for (ProcessCommandItem item : itemList) {
            if (item instanceof TransformItem) {
                transformItem = (TransformItem)item;
                break;
            }
        }

        // Direct items win. Otherwise the search goes depth first through sub-process commands,
        // returning the first TransformItem found.
        if (transformItem == null) {
            // Look for a TransformItem inside a ProcessCommand referenced by a
            // SubProcessItem.
            for (ProcessCommandItem item : itemList) {
                if (item instanceof SubProcessItem) {
                    SubProcessItem spi = (SubProcessItem)item;
                    ProcessCommand pc2 = null;

                    Command command = registry.getCommand(spi.getCommandName());
                    if (command != null && command instanceof ProcessCommand) {
                        pc2 = (ProcessCommand)command;
                    }

                    if (pc2 != null) {
                        transformItem = findTransformItem(registry, pc2);
                        if (transformItem != null) {
                            return transformItem; // NOT BREAK!
                        }
                    }
                }
            }
        }

        return transformItem;
    }
}
