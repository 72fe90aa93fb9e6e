/*
 * Runs one configured conversion of an input URL into an output file or directory, reporting
 * through a ProgressMonitor, and treats a false result from the monitor as a request to cancel.
 * run picks one of two paths. The DITA path builds a command-line argument array and hands it to a
 * Converter. The generic path is a pipeline of optional XHTML processing with CSSToXSL, an XSLT
 * transformation, then either an FO processor or a shell command, and finally an optional preview
 * command. Generic steps pass intermediate results through temporary files and a per-run work
 * directory, all deleted afterwards. Commands and parameter values may contain %-variables, which
 * substituteVars expands to the paths or URLs of those files.
 */
package com.obdelio.xslutil;

import com.obdelio.ditac.convert.Converter;
import com.obdelio.ditac.convert.FOConverter;
import com.obdelio.ditac.convert.Format;
import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditext.xhtml.csstoxsl.CSSToXSL;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Runnable lets the task run on a worker thread. ErrorListener and Console send transformer
 * diagnostics and messages from invoked processors to the same progress monitor.
 */
public class ConvertTask implements Runnable, ErrorListener, Console {
    /**
     * Its non-null members choose the steps. processDITA selects the DITA path. Otherwise
     * processXHTML, xsltStyleSheet, foProcessorName or processCommand, and previewCommand each add
     * a generic step.
     */
    public final Conversion conversion;
    /**
     * When true, createTransformer gets compiled style sheets through StyleSheetCache instead of
     * compiling the style sheet afresh for each task.
     */
    public final boolean cacheStyleSheet;

    public final URL inputURL;
    /**
     * Treated as a directory or a single file according to conversion.outputIsDir.
     * checkedOutputFileOrDir validates it, and creates it or its parent, before any step runs.
     */
    public final File outputFileOrDir;

    /**
     * Wherever the task checks the boolean result of stepCount, step or message, false aborts the
     * run with ConversionCanceledException. showMessage and the ErrorListener methods ignore that
     * result.
     */
    public final ProgressMonitor progressMonitor;

    //--- Conversion status

    public enum Status {
        /**
         * A task is CREATED until run starts and RUNNING while doRun executes. It then becomes
         * CANCELED, FAILED or DONE, depending on how doRun ends.
         */
        CREATED, RUNNING, CANCELED, FAILED, DONE;

        /**
         * Maps the state to a process exit code: DONE gives 0, CANCELED 2 and FAILED 3. CREATED
         * and RUNNING fall to the default and give -1.
         */
        public int toExitCode() {
            switch (this) {
            case DONE:
                return 0;
            case CANCELED:
                return 2;
            case FAILED:
                return 3;
            default:
                return -1;
            }
        }
    }

    /**
     * Written only by run, on the thread executing the task, and read through getStatus.
     */
    protected Status conversionStatus;

    public ConvertTask(Conversion conversion, boolean cacheStyleSheet,
              URL inputURL, File outputFileOrDir,
              ProgressMonitor progressMonitor) {
        this.conversion = conversion;
        this.cacheStyleSheet = cacheStyleSheet;

        this.inputURL = inputURL;
        this.outputFileOrDir = outputFileOrDir;

        this.progressMonitor = progressMonitor;

        this.conversionStatus = Status.CREATED;
    }

    //--- XSLT helpers

    protected static final String XSLT2_FACTORY =
        "net.sf.saxon.TransformerFactoryImpl";
    /**
     * Factory class names are loaded by reflection in createTransformer. This XSLT1 name is used
     * when conversion.xsltVersion starts with "1."; any other version uses the XSLT2 name.
     */
    protected static final String XSLT1_FACTORY =
        "com.icl.saxon.TransformerFactoryImpl";                

    //--- Variable flags used by substituteVars

    protected static final int IN_FILE      = 1; // Input file (%I, %i).
    protected static final int XSLT_FILE    = 1<<1; // Style-sheet file (%X, %x).
    protected static final int WORK_DIR     = 1<<2; // Work directory (%W, %w).
    protected static final int TRANSFORMED_FILE = 1<<3; // Output file of transformation (%T, %t).
    protected static final int OUT_FILE     = 1<<4; // Output file (%O, %o).

    /** Return URL instead of file path. */
    protected static final int URL_FORM = 1<<8;

    // Orthogonal to above.
    protected static final int MOD_PARENT  = 1<<16; // Parent part (dirname).
    /**
     * Modifier bits sit above URL_FORM, so parseVar can OR one of them with a variable bit and
     * URL_FORM. For example, "%~ri" yields IN_FILE|URL_FORM|MOD_ROOT_NAME, and hasModifier tests
     * these four bits to decide how many characters were consumed.
     */
    protected static final int MOD_NAME    = 1<<17; // Base name (basename with extension).
    protected static final int MOD_ROOT_NAME = 1<<18; // Base name (basename and no extension).
    protected static final int MOD_EXTENSION = 1<<19; // Extension only.

    /**
     * Drives one whole conversion. It starts the monitor, runs doRun, turns the outcome into the
     * final Status, and stops the monitor. Exceptions never escape, so callers read the result
     * through getStatus.
     */
    public void run() {
        progressMonitor.start();
        conversionStatus = Status.RUNNING;

        // Code that loads classes through the thread context class loader, such as the factories
        // and processors used later, then resolves them against the loader of this class.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            // doRun returns normally only when every step completed. Cancellation and failures
            // reach this method as exceptions.
            doRun();
            conversionStatus = Status.DONE;

        } catch (ConversionCanceledException e) {
            progressMonitor.message(Msg.msg("conversionCanceled"),
                Console.MessageType.INFO);
            conversionStatus = Status.CANCELED;

        } catch (Exception e) {
            // Any other exception lands here and the task is marked FAILED. This includes the
            // RuntimeExceptions built from Msg texts throughout this class and the rethrown fatal
            // XSLT errors.
            progressMonitor.message(runErrorReason(e),
                Console.MessageType.ERROR);
            conversionStatus = Status.FAILED;

        } finally {
            // In finally, so the monitor is stopped on success, cancellation and failure alike.
            progressMonitor.stop();
        }
    }

    /**
     * Overridable hook for the error text reported by run. By default it is the detailed reason
     * that ThrowableUtil extracts from the exception.
     */
    protected String runErrorReason(Exception e) {
        return ThrowableUtil.detailedReason(e);
    }

    /**
     * processDITA takes precedence. When it is set, processXHTML is never consulted, and the style
     * sheet, FO processor, command and preview settings are fed to the Converter instead of
     * running as separate generic steps.
     */
    protected void doRun() throws Exception {
        if (conversion.processDITA != null) {
            doRunDITA();
        } else {
            doRunGeneric();
        }
    }

    public ConvertTask.Status getStatus() {
        return conversionStatus;
    }

    //--- Implementation of DITA conversions

    protected void doRunDITA() throws Exception {
        // The output location is checked and prepared before any work, so a bad target fails
        // before the Converter is built.
        final File outputFile = checkedOutputFileOrDir(inputURL);
        // Single-element array so that preview can advance the step index. On this path nothing
        // else uses the counter.
        int tmpStepIndex[] = new int[1];
        // Passes -1 rather than a step count, because this path runs the whole DITA conversion as
        // one Converter call. A false result from either call cancels.
        if (!progressMonitor.stepCount(-1) ||
            !progressMonitor.message(
                Msg.msg("performingConversion",
                    URLUtil.toLabel(inputURL),
                    outputFile, conversion.name),
                Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }

        //---

        long millis0 = System.currentTimeMillis();

        // Passing this task as the Console sends the Converter's messages to the progress monitor.
        Converter dc = new Converter(DITAStyleSheetCache.get(), this);

        // The manifest location is looked up through the XML catalogs from a catalog URI and
        // handed to the Converter before the arguments are built.
        URL whcManifestURL = 
            XMLCatalogs.resolveURI(
                "xslutil-config:dita/whc_template/file.list",
                null);
        dc.setWHCTemplateManifest(whcManifestURL);

        // configureConverter also registers the FO converter and the helper executables on dc as
        // side effects, so it must be called before dc.run.
        String[] args = configureConverter(dc, inputURL, outputFile);
        int status = dc.run(args);

        // The Converter reports failure through a non-zero status instead of an exception, so the
        // status is turned into a RuntimeException here and run marks the task FAILED.
        if (status != 0) {
            throw new RuntimeException(
                Msg.msg("ditaConversionHasFailed",
                    conversion.name, Integer.toString(status)));
        }

        timeMessage("conversionCompleted", millis0);

        // Preview runs only after a successful conversion, because any failure above has already
        // thrown.
        if (conversion.previewCommand != null) {
            preview(outputFile, tmpStepIndex);
        }
    }

    /**
     * Derives the intermediate FO file from the output location. With a directory output, the FO
     * file is the input's base name placed inside that directory. With a file output, it is the
     * output file itself. In both cases setExtension then changes the extension to fo. It then
     * registers converters and returns the Converter arguments.
     */
    protected String[] configureConverter(Converter dc, URL inputURL,
                          File outputFileOrDir) {
        DITAOptions options = new DITAOptions();
        options.parse(conversion.processDITA, null);

        File fo;
        File outFile;

        // The FO file's name comes from the input, and outFile stays the directory, so
        // compileArguments later turns it into a "_" placeholder name.
        if (outputFileOrDir.isDirectory()) {
            fo = new File(outputFileOrDir,
                          URLUtil.getBaseName(inputURL));
            outFile = outputFileOrDir;
        } else {
            fo = outputFileOrDir;
            outFile = outputFileOrDir;
        }

        fo = FileUtil.setExtension(fo, "fo");

        //---

        registerFOConverter(dc, inputURL, outFile, fo, options);
        registerHelperApplications(dc, options);

        //---

        return compileArguments(dc, inputURL, outFile, fo, options);
    }

    /**
     * Registers how the Converter turns FO into the target format. A non-empty foProcessorName
     * wins. Otherwise a non-empty processCommand is registered as an external converter. With
     * neither set, nothing is registered.
     */
    protected void registerFOConverter(Converter dc, final URL inputURL,
                       final File outFile, final File fo,
                       DITAOptions options) {
        try {
            final String processor_ =
                conversion.foProcessorName;
            // An empty processor name counts as absent, so the command branch below is tried
            // instead.
            if (processor_ != null && processor_.length() > 0) {
                final String foProcessorName = processor_;
                final FOProcessor foProcessor = FOProcessors.get(foProcessorName);
                // An unknown name fails immediately. The message lists every registered processor
                // name, one per line.
                if (foProcessor == null) {
                    throw new RuntimeException(
                        Msg.msg("unknownFOProcessor", foProcessorName,
                            StringUtil.join('\n',
                                FOProcessors.getAllNames())));
                }

                final Format targetFormat = options.format;

                // Parameters are name/value pairs, so the array must have an even length. It is
                // cloned so that expanding the values does not alter the conversion's own array.
                String[] foProcessorParams_ = conversion.foProcessorParameters;
                final String[] foProcessorParams;
                if (foProcessorParams_ != null) {
                    foProcessorParams =
                        foProcessorParams_.clone();
                    for (int i = 0; i < foProcessorParams.length; i += 2) {
                        // Only values are expanded. workDir is null here, so %W and %w stay as
                        // literal text. %T and %t expand to the FO file computed in
                        // configureConverter.
                        foProcessorParams[i + 1] =
                            substituteVars(foProcessorParams[i + 1],
                                           inputURL, conversion.xsltStyleSheet,
                                           null, fo, outFile);
                    }
                } else {
                    foProcessorParams = new String[0];
                }

                // The anonymous converter captures the processor, the target format and the
                // expanded parameters, so later calls from the Converter need none of this
                // method's state.
                dc.registerFOConverter(
                    new FOConverter() {
                        public String getProcessorName() {
                            return foProcessorName;
                        }

                        public Format getTargetFormat() {
                            return targetFormat;
                        }

                        // The fo and outFile parameters shadow the outer variables. The processor
                        // works on whatever files the Converter passes at conversion time,
                        // converting the FO file to a URL first.
                        public void convertFO(File fo, File outFile, Console console)
                                throws Exception {
                            URL foURL = FileUtil.fileToURL(fo);
                            foProcessor.processFO(foURL, outFile, foProcessorParams, console);
                        }
                    });

            } else {
                String processCommand = conversion.processCommand;
                if (processCommand != null && processCommand.length() > 0) {
                    // Variables are expanded once, at registration. The command is registered
                    // under the fixed label "(command)" with the format parsed from the DITA
                    // options.
                    String command =
                        substituteVars(processCommand, inputURL, conversion.xsltStyleSheet,
                            null, fo, outFile);

                    // Register as a FO converter.
                    dc.registerExternalFOConverter("(command)", options.format, command);
                }
            }
        } catch (Throwable t) {
            // rethrow hands back the original Throwable, so checked exceptions from the processor
            // lookup propagate unchanged rather than being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Only JAVA_HELP and HTML_HELP need helper executables. For those two formats, the helper is
     * found through the associations known to HelperApplications, and a missing helper fails the
     * conversion with a message saying what to associate.
     */
    protected void registerHelperApplications(Converter dc,
                          DITAOptions options) {
        String tmpSpec;
        switch (options.format) {
        case JAVA_HELP:
            tmpSpec = HelperApplications.findByMimeType("application/x-java-help-index");
            break;

        case HTML_HELP:
            tmpSpec = HelperApplications.findByExtension("hhp");
            break;

        default:
            return;
        }

        File tmpFile = null;
        if (tmpSpec != null) {
            // The association is a whole command line. Its first argument is used only if it names
            // an existing regular file; otherwise tmpFile stays null.
            String[] tmpArgs = StringUtil.splitArguments(tmpSpec);
            if (tmpArgs.length > 0) {
                // Assuming first argument of command is helper application.
                File file_ = new File(tmpArgs[0]);
                if (file_.isFile()) {
                    tmpFile = file_;
                }
            }
        }

        // The second switch turns a missing executable into a format-specific error, or hands the
        // found file to the Converter.
        switch (options.format) {
        case JAVA_HELP:
            if (tmpFile == null) {
                throw new RuntimeException(
                    Msg.msg("associateHelperAppToMIMEType",
                        SystemUtil.IS_WINDOWS? "jhindexer.bat" : "jhindexer",
                        "application/x-java-help-index"));
            }

            dc.setJhindexerExe(tmpFile);
            break;

        case HTML_HELP:
            HelperApplications.findByExtension("hhp");

            if (tmpFile == null) {
                throw new RuntimeException(
                    Msg.msg("associateHelperAppToFileExt",
                        "hhc.exe", "hhp"));
            }

            dc.setHhcExe(tmpFile);
            break;

        default:
            return;
        }
    }

    /**
     * Builds the argument array for Converter.run. Option pairs come first, only for options that
     * are set, then the output path, then the input URL last. For example, lang "fr", format PDF
     * and a file output /out/a.pdf give -lang fr -f pdf-form /out/a.pdf input, where pdf-form is
     * the format's toString.
     */
    protected String[] compileArguments(Converter dc, URL inputURL, 
                        File outputFileOrDir, File fo,
                        DITAOptions options) {
        List<String> args_ = new ArrayList<String>();

        if (options.lang != null && options.lang.length() > 0) {
            args_.add("-lang");
            args_.add(options.lang);
        }
        if (options.filter != null) {
            args_.add("-filter");
            args_.add(options.filter.toExternalForm());
        }
        if (options.frontmatter != null && options.frontmatter.length > 0) {
            args_.add("-frontmatter");
            args_.add(DITAOptionsUtil.formatFrontBackMatter(options.frontmatter));
        }
        if (options.backmatter != null && options.backmatter.length > 0) {
            args_.add("-backmatter");
            args_.add(DITAOptionsUtil.formatFrontBackMatter(options.backmatter));
        }
        if (options.imagePath != null && options.imagePath.length() > 0) {
            args_.add("-i");
            args_.add(options.imagePath);
        }
        if (options.chunking != null) {
            args_.add("-c");
            args_.add(options.chunking.toString());
        }
        if (options.format != null) {
            args_.add("-f");
            args_.add(options.format.toString());
        }
        if (options.verbosity != null) {
            // Only INFO, VERBOSE and DEBUG add a flag, mapped to -v, -vv and -vvv. Any other level
            // adds none.
            switch (options.verbosity) {
            case INFO:
                args_.add("-v");                
                break;

            case VERBOSE:
                args_.add("-vv");                
                break;

            case DEBUG:
                args_.add("-vvv");                
                break;

            default:
                break;
            }
        }

        //--- XSLT customization

        if (conversion.xsltStyleSheet != null) {
            // XSLT parameters are passed only when a custom style sheet is set.
            args_.add("-t");
            args_.add(conversion.xsltStyleSheet.toExternalForm());

            String[] xsltParams = getXSLTParameters();
            if (xsltParams != null) {
                for (int i = 0; i < xsltParams.length; i += 2) {
                    // Each parameter becomes three arguments: -p, the name, and the value after
                    // variable expansion with a null work directory.
                    args_.add("-p");
                    args_.add(xsltParams[i]);

                    String xsltParamValue =
                        substituteVars(xsltParams[i + 1], inputURL, conversion.xsltStyleSheet,
                            null, fo, outputFileOrDir);
                    args_.add(xsltParamValue);
                }
            }
        }

        //---

        if (outputFileOrDir.isDirectory()) {
            // For a directory output, the Converter gets a placeholder file inside it named "_"
            // plus the format's extension, for example /out/_.pdf for PDF.
            args_.add(outputFileOrDir.getPath() + File.separator +
                      "_" + "." + formatToFileExtension(options.format));
        } else {
            args_.add(outputFileOrDir.getPath());
        }

        args_.add(inputURL.toExternalForm());
            
        //---

        return args_.toArray(StringUtil.EMPTY_LIST);
    }

    /**
     * Overridable hook. Both the DITA argument builder and transform read parameters through it,
     * so a subclass can supply them differently.
     */
    protected String[] getXSLTParameters() {
        return conversion.xsltParameters;
    }

    /**
     * Chooses the extension for the placeholder output name. Every HTML-based format maps to
     * "html".
     */
    protected static String formatToFileExtension(Format format) {
        switch (format) {
        case JAVA_HELP:
            return "jar";

        case HTML_HELP:
            return "chm";

        case XHTML:
        case XHTML1_1:
        case HTML:
        case ECLIPSE_HELP:
        case WEB_HELP:
            return "html";

        case PS:
            return "ps";

        case PDF:
            return "pdf";

        case RTF:
            return "rtf";

        case ODT:
            return "odt";

        case WML:
            return "wml";

        case DOCX:
            return "docx";

        case FO:
            return "fo";

        // Any format not listed above gets the generic extension "out".
        default:
            return "out";
        }
    }

    //--- Generic conversions

    protected void doRunGeneric() throws Exception {
        // Runs the generic pipeline. It counts steps, prepares a work directory, then runs XHTML
        // processing, transformation, FO or command processing and preview in that order, each
        // step reading the previous step's output.
        final File outputFile = checkedOutputFileOrDir(inputURL);

        // Counts the steps the monitor will see. With processXHTML, a style sheet, an FO processor
        // and a preview, the total is 1 + 2 + 1 + 1 plus the initial step, which is 6. Each helper
        // advances tmpStepIndex by exactly the amount counted for it.
        int tmpNSteps = 0;
        if (conversion.processXHTML != null) {
            tmpNSteps += 1;
        }
        if (conversion.xsltStyleSheet != null) {
            tmpNSteps += 2; // compile + transform
        }
        if (conversion.foProcessorName != null || conversion.processCommand != null) {
            // A set foProcessorName and a set processCommand together count as one step, because
            // only processFO runs when both are set.
            tmpNSteps += 1;
        }
        if (conversion.previewCommand != null) {
            tmpNSteps += 1;
        }

        // Non existent conversion.
        if (tmpNSteps == 0) {
            // With nothing to do, the method returns before touching the monitor, and run still
            // reports DONE.
            return;
        }

        tmpNSteps += 1; // Initial "performing conversion" step.

        if (!progressMonitor.stepCount(tmpNSteps)) {
            throw new ConversionCanceledException();
        }

        // A one-element array lets every helper advance the same step counter.
        int tmpStepIndex[] = new int[1];

        if (!progressMonitor.step(tmpStepIndex[0]++) ||
            !progressMonitor.message(
                Msg.msg("performingConversion",
                    URLUtil.toLabel(inputURL),
                    outputFile, conversion.name),
                Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }

        // Created before the try, so the finally block can always remove it, even when a later
        // step fails.
        File workDir = createWorkDir();
        // inputURL_ tracks the input of the next step. It starts as the original input and
        // switches to the XHTML result once that step has produced it.
        URL inputURL_ = this.inputURL;
        File xhtmlFile = null;
        File xslFile = null;

        try {                
            long millis0 = System.currentTimeMillis();

            if (conversion.processXHTML != null) {
                // The temporary file is placed next to the input when possible, and inside the
                // work directory otherwise.
                xhtmlFile = createTempFile(inputURL, workDir);
                inputURL_ = FileUtil.fileToURL(xhtmlFile);

                processXHTML(this.inputURL, xhtmlFile, tmpStepIndex);
            }

            //---

            if (conversion.xsltStyleSheet != null) {
                // A temporary file is reserved even when transform writes straight to the output
                // file instead; the finally block deletes it either way.
                xslFile = createTempFile(inputURL_, workDir);

                transform(inputURL_, workDir, xslFile, outputFile, tmpStepIndex);
            }

            //---

            if (conversion.foProcessorName != null) {
                // The FO processor reads the transformation result when a style sheet was applied,
                // and otherwise the current input.
                processFO(inputURL_, workDir, xslFile, outputFile, tmpStepIndex);

            } else if (conversion.processCommand != null) {
                process(inputURL_, workDir, xslFile, outputFile, tmpStepIndex);
            }

            //--- OK

            timeMessage("conversionCompleted", millis0);

            if (conversion.previewCommand != null) {
                preview(outputFile, tmpStepIndex);
            }

        } finally {
            // The temporary files are deleted individually because they may live beside the input
            // rather than inside workDir.
            if (workDir.exists()) {
                FileUtil.doDeleteFileOrDir(workDir);
            }
            if (xhtmlFile != null) {
                xhtmlFile.delete();
            }
            if (xslFile != null) {
                xslFile.delete();
            }
        }
    }

    /**
     * Returns the canonical output location after enforcing the file-or-directory expectation. An
     * existing output file that is the input file itself is refused. An existing output directory
     * is emptied. A missing directory, or a missing output file's parent directory, is created.
     */
    protected File checkedOutputFileOrDir(URL inputURL) throws IOException {
        File outputFile = outputFileOrDir.getCanonicalFile();
        if (outputFile.exists()) {
            if (outputFile.isFile()) {
                if (conversion.outputIsDir) {
                    throw new RuntimeException(
                        Msg.msg("expectedOutputDir",
                            outputFile, conversion.name));
                }

                File inputFile = URLUtil.urlToFile(inputURL);
                if (inputFile != null) {
                    // Canonical forms are compared, so different spellings of the same path are
                    // still caught.
                    if (outputFile.equals(inputFile.getCanonicalFile())) {
                        throw new RuntimeException(
                            Msg.msg("willNotOverwriteInputFile", inputFile));
                    }
                }
            } else {
                if (!conversion.outputIsDir) {
                    throw new RuntimeException(
                        Msg.msg("expectedOutputFile",
                            outputFile, conversion.name));
                }
            }

            if (conversion.outputIsDir) {
                // An existing output directory is emptied before the conversion writes into it.
                FileUtil.emptyDir(outputFile);
            }
        } else {
            if (conversion.outputIsDir) {
                FileUtil.checkedMkdirs(outputFile);
            } else {
                File dir = outputFile.getParentFile();
                if (!dir.isDirectory()) {
                    FileUtil.checkedMkdirs(dir);
                }
            }
        }

        return outputFile;
    }

    /**
     * Reserves a unique name with createTempFile, deletes that file, and creates a directory with
     * the same name. If mkdir fails, an IOException is thrown.
     */
    protected File createWorkDir() throws IOException {
        File dir = File.createTempFile("xslu", "", getTempDir()).getCanonicalFile();
        dir.delete();
        if (!dir.mkdir()) {
            throw new IOException(Msg.msg("cannotCreateWorkDir", dir));
        }
        return dir;
    }

    /**
     * Overridable hook. The default null makes File.createTempFile use the platform's default
     * temporary directory.
     */
    protected File getTempDir() throws IOException {
        return null;
    }

    /**
     * Creates an empty temporary file, preferring the directory of the input when the URL maps to
     * a local file. If creation there fails, it retries in backupDir. A failure in backupDir
     * itself propagates.
     */
    protected static final File createTempFile(URL inputURL, File backupDir)
            throws IOException {
        File baseDir = null;

        File tmpFile = URLUtil.urlToFile(inputURL);
        if (tmpFile != null) {
            baseDir = tmpFile.getParentFile();
        }

        if (baseDir == null) {
            baseDir = backupDir;
        }

        File outFile;
        try {
            outFile = File.createTempFile("xslu", ".tmp", baseDir);
        } catch (IOException e) {
            // When baseDir already is backupDir there is nowhere else to try, so the original
            // exception is rethrown.
            if (baseDir == backupDir) {
                throw e;
            } else {
                outFile = File.createTempFile("xslu", ".tmp", backupDir);
            }
        }

        return outFile;
    }

    /**
     * Parses the processXHTML options, then feeds the input stream and an optional HTML reader to
     * CSSToXSL, which writes its result to xhtmlFile. This is one progress step, followed by a
     * timing message.
     */
    protected void processXHTML(URL inputURL, File xhtmlFile, int tmpStepIndex[])
            throws Exception {
        if (!progressMonitor.step(tmpStepIndex[0]++) ||
            !progressMonitor.message(Msg.msg("processingXHTML",
                                         URLUtil.toLabel(inputURL), xhtmlFile),
                                     Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }

        //---

        // Options:
        //   -css URL|-    Use URL as default CSS properties file
        //                 or no CSS properties file.

        URL cssPropsURL = null;

        boolean readPropsFile = true;
        String[] args_ = conversion.processXHTML;
        // The only option accepted is -css followed by either a URL or "-". Anything else, or a
        // -css with no value, throws the usage error.
        for (int i = 0, n = args_.length; i < n; ++i) {
            String tmpStr;
            if ("-css".equals(args_[i])) {
                if (i + 1 >= n) {
                    processXHTMLUsage();
                }
                tmpStr = args_[++i];

                // Both settings are reset for each -css, so the last occurrence wins. For example,
                // "-css a.css -css -" ends with no properties file.
                cssPropsURL = null;
                readPropsFile = true;
                if ("-".equals(tmpStr)) {
                    readPropsFile = false;
                } else {
                    try {
                        cssPropsURL = URLUtil.createURL(tmpStr);
                    } catch (MalformedURLException ignored) {
                    }

                    // A malformed URL is swallowed above so that it and a null result from
                    // createURL both end in the same notAnURL error.
                    if (cssPropsURL == null) {
                        throw new RuntimeException(Msg.msg("notAnURL", tmpStr));
                    }
                }
            } else {
                processXHTMLUsage();
            }
        }

        //---

        long millis0 = System.currentTimeMillis();

        CSSToXSL xhtmlTransformer =
            new CSSToXSL(true, cssPropsURL, readPropsFile, this);

        // The content type reported by the connection is what getHTMLReader uses to choose a
        // reader.
        URLConnection urlCnx = URLUtil.openConnectionNoCache(inputURL);
        InputStream in = urlCnx.getInputStream();
        try {
            XMLReader htmlReader = getHTMLReader(urlCnx.getContentType());
            xhtmlTransformer.process(in, inputURL, htmlReader, xhtmlFile);

        } finally {
            in.close();
        }        

        timeMessage("processingXHTMLCompleted", millis0);
    }

    /**
     * Overridable hook. The default null is passed to CSSToXSL as the reader.
     */
    protected XMLReader getHTMLReader(String contentType) {
        return null;
    }

    /**
     * Always throws, so a caller that reaches it stops parsing options.
     */
    protected static void processXHTMLUsage() throws RuntimeException {
        throw new RuntimeException(Msg.msg("processXHTMLUsage", "-css URL|-"));
    }

    /**
     * If neither conversion.foProcessorName nor conversion.processCommand
     * is set and the output is not a directory, then the output of the
     * transformation is outputFile, otherwise it is tempFile.
     */
    protected void transform(URL inputURL, File workDir, File tempFile, File outputFile,
                 int tmpStepIndex[]) throws Exception {
        // Consumes two progress steps, compile and transform, matching the 2 counted in doRunGeneric.
        if (!progressMonitor.step(tmpStepIndex[0]++) ||
            !progressMonitor.message(Msg.msg("compilingStyleSheet",
                                         URLUtil.toLabel(conversion.xsltStyleSheet)),
                                     Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }

        long millis0 = System.currentTimeMillis();

        // One resolver is installed on both the factory and the transformer, so imports in the
        // style sheet and document() calls during the transformation resolve through the same
        // catalogs.
        URIResolver uriResolver = XMLCatalogs.getURIResolver();
        Transformer transformer = createTransformer(conversion.xsltStyleSheet, uriResolver);

        timeMessage("styleSheetCompiled", millis0);

        // Diagnostics raised during transformation go to this task's warning, error and fatalError
        // methods.
        transformer.setErrorListener(this);
            
        String[] xsltParams = getXSLTParameters();
        // Parameter values are expanded while tempFile is still the reserved temporary file, so %T
        // in a value names that file even when the result is redirected to outputFile below.
        if (xsltParams != null) {
            for (int i = 0; i < xsltParams.length; i += 2) {
                String xsltParamValue =
                    substituteVars(xsltParams[i + 1], inputURL, conversion.xsltStyleSheet,
                        workDir, tempFile, outputFile);
                transformer.setParameter(xsltParams[i], xsltParamValue);
            }
        }

        // With no later FO or command step and a single-file output, the result is written
        // straight to the final output file.
        if (conversion.foProcessorName == null &&
            conversion.processCommand == null &&
            !conversion.outputIsDir) {
            tempFile = outputFile;
        }

        if (!progressMonitor.step(tmpStepIndex[0]++) ||
            !progressMonitor.message(
                Msg.msg("performingTransformation",
                    URLUtil.toLabel(inputURL),
                    tempFile,
                    URLUtil.toLabel(conversion.xsltStyleSheet)),
                Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }

        //---

        URLConnection urlCnx = URLUtil.openConnectionNoCache(inputURL);
        InputStream in = urlCnx.getInputStream();
        try {
            XMLReader xmlReader = createXMLReader(urlCnx.getContentType());

            InputSource input = new InputSource();
            // The SAX source carries only the system id, so the parser locates the document, and
            // any relative references, from the input URL.
            input.setSystemId(inputURL.toExternalForm());
                
            SAXSource saxSource = new SAXSource(xmlReader, input);

            transformer.setURIResolver(uriResolver);

            OutputStream out =
                new BufferedOutputStream(
                    new FileOutputStream(tempFile));
            StreamResult output = new StreamResult(out);
            // Setting the result's system id lets relative output locations in the style sheet
            // resolve against the result file.
            output.setSystemId(FileUtil.fileToURL(tempFile).toExternalForm());

            millis0 = System.currentTimeMillis();
            try {
                transformer.transform(saxSource, output);
            } finally {
                out.close();
            }

            timeMessage("transformationCompleted", millis0);

        } finally {
            in.close();
        }        
    }

    /**
     * Overridable hook. The default ignores the content type and returns a parser whose external
     * entities are resolved through the XML catalogs.
     */
    protected XMLReader createXMLReader(String contentType) throws Exception {
        XMLReader xmlReader =
            XMLUtil.newSAXParser(true, false, true).getXMLReader();
                    
        xmlReader.setEntityResolver(XMLCatalogs.getEntityResolver());
                    
        return xmlReader;                
    }

    /**
     * Reports the elapsed seconds since millis0 as a decimal number; for example, 1500 ms is
     * reported as "1.5". A false result from the monitor cancels the task, so progress can be
     * interrupted between steps.
     */
    protected void timeMessage(String msg, long millis0)
            throws ConversionCanceledException {
        double seconds = (System.currentTimeMillis() - millis0) / 1000.;
        if (!progressMonitor.message(
                Msg.msg(msg, Double.toString(seconds)),
                Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }
    }

    protected Transformer createTransformer(URL xsltStyleSheet,
                        URIResolver uriResolver) 
            throws Exception {
        TransformerFactory transformerFactory;

        // Only the prefix "1." selects the XSLT1 factory, and any other version selects the XSLT2
        // factory. A null xsltVersion would throw here.
        boolean xsltV1 = conversion.xsltVersion.startsWith("1.");

        try {
            transformerFactory = (TransformerFactory)
                Class.forName(xsltV1? XSLT1_FACTORY : XSLT2_FACTORY).newInstance();
        } catch (Throwable t) {
            throw new RuntimeException(
                Msg.msg("cannotCreateTransformerFactory",
                    xsltV1? XSLT1_FACTORY : XSLT2_FACTORY,
                    ThrowableUtil.detailedReason(t)));
        }

        // Compile-time diagnostics from the style sheet also reach this task's ErrorListener
        // methods.
        transformerFactory.setErrorListener(this);
        transformerFactory.setURIResolver(uriResolver);

        Transformer transformer;
        if (cacheStyleSheet) {
            transformer = StyleSheetCache.newTransformer(transformerFactory, xsltStyleSheet);
        } else {
            transformer = transformerFactory.newTransformer(
                    new StreamSource(xsltStyleSheet.toExternalForm()));
        }
        return transformer;
    }

    /**
     * Warnings are only reported. Returning normally lets the transformation continue.
     */
    public void warning(TransformerException e) throws TransformerException {
        progressMonitor.message(Msg.msg("transformWarning", e.getMessage()),
            Console.MessageType.WARNING);
    }

    /**
     * Recoverable errors are reported as errors but do not stop the transformation.
     */
    public void error(TransformerException e) throws TransformerException {
        progressMonitor.message(Msg.msg("transformError", e.getMessage()),
            Console.MessageType.ERROR);
    }

    /**
     * Rethrowing aborts the transformation. The exception then leaves transform, and run marks the
     * task FAILED.
     */
    public void fatalError(TransformerException e) throws TransformerException {
        progressMonitor.message(Msg.msg("transformFatalError", e.getMessage()),
            Console.MessageType.ERROR);

        throw e;
    }

    /**
     * Runs the named FO processor on either the transformation result or the current input, after
     * one progress step. It refuses directory outputs and expands variables in the processor
     * parameters.
     */
    protected void processFO(URL inputURL, File workDir, File xslFile, File outputFile,
                 int tmpStepIndex[]) throws Exception {
        URL foURL;
        if (conversion.xsltStyleSheet != null) {
            foURL = FileUtil.fileToURL(xslFile);
        } else {
            foURL = inputURL;
        }

        if (!progressMonitor.step(tmpStepIndex[0]++) ||
            !progressMonitor.message(
                Msg.msg("processingFO", URLUtil.toLabel(foURL),
                    outputFile, conversion.foProcessorName),
                Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }

        //---

        FOProcessor processor = FOProcessors.get(conversion.foProcessorName);
        if (processor == null) {
            throw new RuntimeException(
                Msg.msg("unknownFOProcessor", conversion.foProcessorName,
                    StringUtil.join('\n',
                        FOProcessors.getAllNames())));
        }

        //--- Process FO
        
        if (conversion.outputIsDir) {
            // The directory check comes after the step message and the processor lookup, so an
            // unknown processor is reported before an unsuitable output.
            throw new RuntimeException(
                Msg.msg("processFORequiresOutputFile",
                    conversion.name));
        }

        // Values are expanded the same way as in registerFOConverter, except that the work
        // directory and the transformation result are known here.
        String[] foProcessorParams_ = conversion.foProcessorParameters;
        String[] foProcessorParams;
        if (foProcessorParams_ != null) {
            foProcessorParams = foProcessorParams_.clone();
            for (int i = 0; i < foProcessorParams.length; i += 2) {
                foProcessorParams[i + 1] =
                    substituteVars(foProcessorParams[i + 1], inputURL, conversion.xsltStyleSheet,
                        workDir, xslFile, outputFile);
            }
        } else {
            foProcessorParams = new String[0];
        }

        long millis0 = System.currentTimeMillis();

        // Passing this task as the Console sends the processor's messages to the progress monitor.
        processor.processFO(foURL, outputFile,
                            foProcessorParams, this);

        timeMessage("processingFOCompleted", millis0);
    }

    /**
     * Implementation of Console.
     */
    public void showMessage(String msg, Console.MessageType level) {
        // The monitor's result is ignored, so a cancel request made while a processor is reporting
        // does not interrupt that processor.
        progressMonitor.message(msg, level);
    }

    /**
     * Expands variables in the command, runs it through the shell with the work directory as its
     * current directory, and relays the two captured output strings. A non-zero exit status fails
     * the task.
     */
    protected void process(URL inputURL, File workDir, File xslFile, File outputFile,
                 int tmpStepIndex[]) throws Exception {
        String command = substituteVars(conversion.processCommand, inputURL,
                                        conversion.xsltStyleSheet,
                                        workDir, xslFile, outputFile);

        if (!progressMonitor.step(tmpStepIndex[0]++) ||
            !progressMonitor.message(Msg.msg("processing", command),
                                     Console.MessageType.INFO)) {
            throw new ConversionCanceledException();
        }

        //---

        long millis0 = System.currentTimeMillis();

        String[] errOut = new String[2];
        // The first captured string is relayed as information and the second as an error, each
        // only when it is non-empty.
        int status = SystemUtil.shellExec(command, null, workDir,
                                          errOut);
        if (errOut[0].length() > 0) {
            progressMonitor.message(errOut[0], Console.MessageType.INFO);
        }
        if (errOut[1].length() > 0) {
            progressMonitor.message(errOut[1], Console.MessageType.ERROR);
        }

        // The timing message is sent before the exit status is checked, so elapsed time is
        // reported even for a failed command.
        timeMessage("processingCompleted", millis0);

        if (status != 0) {
            throw new RuntimeException(
                Msg.msg("commandFailed", command,
                    Integer.valueOf(status)));
        }
    }

    /**
     * Starts the preview command through shellStart and treats any launch failure as a warning.
     * Only cancellation of the preview step itself aborts the task.
     */
    protected void preview(File outputFile,
                   int tmpStepIndex[]) throws Exception {
        String previewCommand = conversion.previewCommand;
        // Only the output file is supplied, so only %O, %o and their modifier forms expand, along
        // with %% and %S. Other variables stay literal.
        String command = substituteVars(previewCommand, null, null, null, null,
                                        outputFile);

        if (progressMonitor.step(tmpStepIndex[0]++) &&
            progressMonitor.message(Msg.msg("previewing",
                                         outputFile, command),
                                     Console.MessageType.INFO)) {
            // Fall through.
        } else {
            throw new ConversionCanceledException();
        }

        //---

        // Errors are only reported as warnings.
        try {
            SystemUtil.shellStart(command);
        } catch (Exception e) {
            progressMonitor.message(
                Msg.msg("cannotExecuteCommand", command, ThrowableUtil.reason(e)),
                Console.MessageType.WARNING);
        }
    }

    /**
     * Expands % escapes in s. %% gives a percent sign and %S the file separator. %V or %~mV give
     * the file or URL value of variable V with modifier m. For example, "%~nO" with output
     * /out/doc.pdf becomes "doc.pdf". A variable whose argument is null, or an unknown sequence,
     * is copied literally.
     */
    public static String substituteVars(String s, URL inputURL, URL xsltStyleSheet,
                        File workDir, File xslFile, File outputFile) {
        // A string with no '%' is returned as is, without copying.
        if (s.indexOf('%') < 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder();

        char ch;
        int i;
        int len = s.length();

        for (i = 0; i < len; ++i) {
            ch = s.charAt(i);

            if (ch == '%') {
                // charAt returns 0 past the end, so a trailing '%' falls through to parseVar, gets
                // 0, and is copied literally.
                char next = charAt(s, len, i + 1);
                switch (next) {
                case '%':
                    sb.append('%');
                    ++i;
                    continue;

                case 'S':
                    sb.append(File.separatorChar); 
                    ++i;
                    continue;
                }

                // parseVar reads from the character after '%' without moving i. The branches below
                // move i past the characters consumed.
                int v = parseVar(s, len, i + 1);

                // Each variable bit is tested together with its argument. A variable whose
                // argument is null reaches the final else, which keeps "%T" as "%T" when no
                // transformed file exists.
                if ((v & IN_FILE) != 0 && inputURL != null) {
                    {
                        sb.append(varValue(null, inputURL, v));
                    }
                    if (hasModifier(v)) {
                        // For "%~nO", i points at '%'. Adding 3 moves it to 'O', and the loop's
                        // ++i then moves past the sequence.
                        i += 3; // %~mV
                    } else {
                        ++i; // %V
                    }
                } else if ((v & XSLT_FILE) != 0 && xsltStyleSheet != null) {
                    {
                        sb.append(varValue(null, xsltStyleSheet, v));
                    }
                    if (hasModifier(v)) {
                        i += 3;
                    } else {
                        ++i;
                    }
                } else if ((v & WORK_DIR) != 0 && workDir != null) {
                    {
                        sb.append(varValue(workDir, null, v));
                    }
                    if (hasModifier(v)) {
                        i += 3;
                    } else {
                        ++i;
                    }
                } else if ((v & TRANSFORMED_FILE) != 0 && xslFile != null) {
                    {
                        sb.append(varValue(xslFile, null, v));
                    }
                    if (hasModifier(v)) {
                        i += 3;
                    } else {
                        ++i;
                    }
                } else if ((v & OUT_FILE) != 0 && outputFile != null) {
                    {
                        sb.append(varValue(outputFile, null, v));
                    }
                    if (hasModifier(v)) {
                        i += 3;
                    } else {
                        ++i;
                    }
                } else {
                    // Only the '%' is appended here. The following characters are copied one by
                    // one on later iterations.
                    sb.append(ch);
                }
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Returns the character at i, or 0 when i is at or beyond len, so lookahead never needs its
     * own bounds check.
     */
    protected static char charAt(String s, int len, int i) {
        if (i < len) {
            return s.charAt(i);

        } else {
            return 0; // Past the end of the string.
        }
    }

    /**
     * Decodes the variable that starts at i. A lowercase letter adds URL_FORM, and an uppercase
     * letter gives the file path. A '~' must be followed by one of p, n, r or e, then a variable
     * letter. Anything else yields 0, which substituteVars copies literally.
     */
    protected static int parseVar(String s, int len, int i) {
        char next = charAt(s, len, i);
        switch (next) {
        case 'i':
            return IN_FILE | URL_FORM;
        case 'I':
            return IN_FILE;

        case 'x':
            return XSLT_FILE | URL_FORM;                
        case 'X':
            return XSLT_FILE;

        case 'w':
            return WORK_DIR | URL_FORM;                    
        case 'W':
            return WORK_DIR;                

        case 't':
            return TRANSFORMED_FILE | URL_FORM;                    
        case 'T':
            return TRANSFORMED_FILE;                

        case 'o':
            return OUT_FILE | URL_FORM;
        case 'O':
            return OUT_FILE;

        case '~':
            int m;

            next = charAt(s, len, i + 1);
            switch (next) {
            case 'p':
                m = MOD_PARENT;
                break;
            case 'n':
                m = MOD_NAME;
                break;
            case 'r':
                m = MOD_ROOT_NAME;
                break;
            case 'e':
                m = MOD_EXTENSION;
                break;
            default:
                // An unknown modifier letter makes the whole sequence unrecognized, for example
                // "%~zO" is copied literally.
                return 0;
            }

            next = charAt(s, len, i + 2);
            switch (next) {
            case 'i':
                return IN_FILE|URL_FORM|m;                    
            case 'I':
                return IN_FILE|m;                    

            case 'x':
                return XSLT_FILE|URL_FORM|m;                    
            case 'X':
                return XSLT_FILE|m;                    

            case 'w':
                return WORK_DIR|URL_FORM|m;                        
            case 'W':
                return WORK_DIR|m;                     

            case 't':
                return TRANSFORMED_FILE|URL_FORM|m;                        
            case 'T':
                return TRANSFORMED_FILE|m;                        

            case 'o':
                return OUT_FILE|URL_FORM|m;                    
            case 'O':
                return OUT_FILE|m;                    
            }
            // A valid modifier followed by an unknown variable letter is also unrecognized.
            return 0;
        }
        return 0;
    }

    /**
     * Computes the value of a variable from exactly one of file and url, converting to the other
     * form when needed. If that conversion fails, it returns an empty string. A modifier selects
     * the parent, the name, the name without extension or the extension.
     */
    protected static String varValue(File file, URL url, int v) {
        String s = null;

        // The URL form uses raw, still-encoded URL components. The file form below uses plain file
        // names.
        if ((v & URL_FORM) != 0) {
            if (url == null) {
                assert(file != null);
                url = FileUtil.fileToURL(file);
                if (url == null) {
                    return "";
                }
            }

            // Modifiers are tested in a fixed order, so only one applies even when several bits
            // are set.
            if ((v & MOD_PARENT) != 0) {
                url = URLUtil.getParent(url);
                if (url != null) {
                    s = url.toExternalForm();
                }

            } else if ((v & MOD_NAME) != 0) {
                s = URLUtil.getRawBaseName(url);

            } else if ((v & MOD_ROOT_NAME) != 0) {
                // For example, the URL name "my%20doc.xml" gives "my%20doc" after its extension is
                // removed.
                s = URLUtil.getRawBaseName(url);
                if (s != null) {
                    s = URIComponent.setRawExtension(s, null);
                }

            } else if ((v & MOD_EXTENSION) != 0) {
                s = URLUtil.getRawExtension(url);

            } else {
                s = url.toExternalForm();
            }

        } else {
            // A URL that does not map to a local file yields an empty string, for example an http
            // input used with %I.
            if (file == null) {
                assert(url != null);
                file = URLUtil.urlToFile(url);
                if (file == null) {
                    return "";
                }
            }

            if ((v & MOD_PARENT) != 0) {
                s = file.getParent();

            } else if ((v & MOD_NAME) != 0) {
                s = file.getName();

            } else if ((v & MOD_ROOT_NAME) != 0) {
                s = FileUtil.setExtension(file.getName(), null);

            } else if ((v & MOD_EXTENSION) != 0) {
                s = FileUtil.getExtension(file.getName());

            } else {
                s = file.getPath();
            }
        }

        // A missing parent, name or extension becomes an empty string rather than the text "null".
        if (s == null) {
            s = "";
        }

        return s;
    }

    /**
     * substituteVars uses this to tell a four-character %~mV sequence from a two-character %V.
     */
    protected static boolean hasModifier(int v) {
        return (v & (MOD_PARENT|MOD_NAME|MOD_ROOT_NAME|MOD_EXTENSION)) != 0;
    }

    //---

    private static <T extends Throwable> RuntimeException rethrow(
            Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original Throwable, checked or not, is
        // thrown unchanged. The declared RuntimeException return type lets callers write throw
        // rethrow(t), though the method never returns.
        throw (T) thrown;
    }
}
