/*
 * Runs the assembly Processor from an editor command with a command-line style argument array.
 * configure lets the base class parse its options, then parses this class's -resourcepath,
 * -imageextensions and -extract options. process loads the document through an AppXLoader that
 * shares this CommandEnv, runs ResourceProcessor when a resource path is set, and saves the
 * result. The static realize entry point builds the environment, configures a processor, and
 * applies the structure id and output format saved for the document's source URL. It then runs
 * process, and any failure is shown on the console and thrown as a ProcessCommandItemException.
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

public final class AppProcessor extends Processor
{
    /**
     * Shared with the AppXLoader, so document loading and console output use the same environment.
     */
    private final CommandEnv commandEnv;
    /**
     * Null means process skips the ResourceProcessor step; a non-null value uses the platform file
     * separator.
     */
    private String resourcePath;
    /**
     * Passed unchanged to ResourceProcessor and left null when -imageextensions is not given.
     */
    private String[] imageExtensions;
    /**
     * Each extract extension is trimmed by its setter; an unset or blank value is stored as null.
     */
    private String extractTeXExtension;
    private String extractMathMLExtension;
    private String extractSVGExtension;

    public
    AppProcessor(CommandEnv commandEnv)
    {
        // The base Processor reports through the same console the command environment uses.
        super(commandEnv.getConsole());

        this.commandEnv = commandEnv;
        
        setResolver(XMLCatalogs.getXMLResolver());
        // Replaces the default loader so input is parsed by the editor's loader and handed over as
        // a W3C DOM.
        setDocumentLoader(new AppXLoader(this.commandEnv));
    }

    public void
    setResourcePath(String directory)
    {
        resourcePath = checkResourcePath(directory);
    }

    /**
     * Normalizes a directory argument; both setResourcePath and realize's output operand go
     * through it.
     */
    private static String
    checkResourcePath(String directory)
    {
        // An empty string counts as unset, so process will not run resource handling for it.
        if (directory != null && directory.length() == 0) {
            directory = null;
        }

        // Only rewrites slashes where the platform separator differs; for example "res/img"
        // becomes "res\img" when the separator is '\'.
        if (directory != null && 
            File.separatorChar != '/' &&
            directory.indexOf('/') >= 0) {
            directory = directory.replace('/', File.separatorChar);
        }

        return directory;
    }

    public String
    getResourcePath()
    {
        return resourcePath;
    }

    public void
    setImageExtensions(String[] imageExtensions)
    {
        this.imageExtensions = imageExtensions;
    }

    public String[]
    getImageExtensions()
    {
        return imageExtensions;
    }

    /**
     * Trims the value, so "  tex " is stored as "tex"; a value that is blank after trimming is
     * stored as null.
     */
    public void
    setExtractTeXExtension(String extension)
    {
        if (extension != null) {
            extension = extension.trim();
            if (extension.length() == 0) {
                extension = null;
            }
        }

        this.extractTeXExtension = extension;
    }

    public String
    getExtractTeXExtension()
    {
        return extractTeXExtension;
    }

    public void
    setExtractMathMLExtension(String extension)
    {
        if (extension != null) {
            extension = extension.trim();
            if (extension.length() == 0) {
                extension = null;
            }
        }

        this.extractMathMLExtension = extension;
    }

    public String
    getExtractMathMLExtension()
    {
        return extractMathMLExtension;
    }

    public void
    setExtractSVGExtension(String extension)
    {
        if (extension != null) {
            extension = extension.trim();
            if (extension.length() == 0) {
                extension = null;
            }
        }

        this.extractSVGExtension = extension;
    }

    public String
    getExtractSVGExtension()
    {
        return extractSVGExtension;
    }

    /**
     * Continues from the index returned by the base configure and stops at the first argument it
     * does not recognize. It returns that index, so the caller can treat the remaining arguments
     * as operands. Each option here takes one value, and a missing value throws
     * IllegalArgumentException.
     */
    public int
    configure(String[] args)
        throws IllegalArgumentException
    {
        int i = super.configure(args);
        
        final int nargs = args.length;
        
        loop:
        while (i < nargs) {
            String arg = args[i];

            if ("-resourcepath".equals(arg)) {
                if (i + 1 >= nargs) {
                    throw new IllegalArgumentException(
                        Msg.msg("tooFewArgs"));
                }

                setResourcePath(args[++i]);
            } else if ("-imageextensions".equals(arg)) {
                if (i + 1 >= nargs) {
                    throw new IllegalArgumentException(
                        Msg.msg("tooFewArgs"));
                }
                
                setImageExtensions(StringUtil.split(args[++i]));
            } else if ("-extract".equals(arg)) {
                if (i + 1 >= nargs) {
                    throw new IllegalArgumentException(
                        Msg.msg("tooFewArgs"));
                }

                String tex = null;
                String mathml = null;
                String svg = null;
                
                // Each spec must look like KEY=ext with a non-empty key and extension. The key is
                // matched case-insensitively by prefix, so "MathML=mml" gives ieq 6 and ext "mml".
                // "=x", "tex=" or an unknown key throws badArg. A later spec of the same kind
                // overwrites an earlier one.
                String[] extractSpecs = StringUtil.split(args[++i]);
                for (String spec : extractSpecs) {
                    boolean ok = false;

                    int ieq = spec.indexOf('=');
                    if (ieq > 0  && ieq + 1 < spec.length()) {
                        String ext = spec.substring(ieq + 1);

                        if (spec.regionMatches(true, 0, "tex", 0, 3)) {
                            ok = true;
                            tex = ext;
                        } else if (spec.regionMatches(true, 0, "math", 0, 4)) {
                            ok = true;
                            mathml = ext;
                        } else if (spec.regionMatches(true, 0, "svg", 0, 3)) {
                            ok = true;
                            svg = ext;
                        }
                    }

                    if (!ok) {
                        throw new IllegalArgumentException(
                            Msg.msg("badArg", spec));
                    }
                }
                
                // Only the kinds named in this -extract value are updated; values set by an
                // earlier -extract for other kinds stay.
                if (tex != null) {
                    setExtractTeXExtension(tex);
                }

                if (mathml != null) {
                    setExtractMathMLExtension(mathml);
                }

                if (svg != null) {
                    setExtractSVGExtension(svg);
                }
            } else {                
                break loop;
            }

            // The option's value was already consumed by the ++i above, so this moves past the
            // option itself.
            ++i;
        }

        return i;
    }
    
    /**
     * Delegates loading and processing to the inherited process with the output file as a URL, and
     * reports a null document as false. Resource processing works on the in-memory document before
     * saveRealizedDoc writes it to outputFile.
     */
    public boolean
    process(URL docURL, File outputFile)
        throws IOException
    {
        Document doc = process(docURL, FileUtil.fileToURL(outputFile));
        if (doc == null) {
            return false;
        }

        if (resourcePath != null) {
            ResourceProcessor resourceProcessor =
                new ResourceProcessor(console);

            resourceProcessor.process(doc, 
                                      resourcePath,
                                      imageExtensions,
                                      extractTeXExtension,
                                      extractMathMLExtension,
                                      extractSVGExtension,
                                      outputFile);
        }
        
        saveRealizedDoc(doc, outputFile);
        return true;
    }

    /**
     * Entry point for a process command. Failures in option parsing, the operands or the
     * document's source URL are thrown as ProcessCommandItemException with usage or error text. A
     * processing failure is also shown on the console before it is thrown.
     */
    public static void
    realize(String[] args,
            File baseDir,
            Console console,
            com.obdelio.xml.doc.Document doc)
        throws ProcessCommandItemException
    {
        // -----------------------------------------------------------------
        // Configure AppProcessor.

        CommandEnv env = DocumentView.getCommandEnv(doc, true);
        // Wraps the document's environment so messages go to the console passed in.
        env = new ConsoleCommandEnv(env, console);

        AppProcessor processor = new AppProcessor(env);

        // The -1 start value is never used afterwards, because usage always throws.
        int i = -1;
        try {
            i = processor.configure(args);
        } catch (IllegalArgumentException e) {
            usage(ThrowableUtil.reason(e));
        }

        final int nargs = args.length;
        
        // An unconsumed argument that starts with '-' is an option that neither the base class nor
        // this class recognized.
        if (i < nargs && args[i].startsWith("-")) {
            usage(Msg.msg("unknownOption", args[i]));
        }

        String outputResource = null;
        // Exactly one non-empty operand must remain. For example, with args ["-resourcepath",
        // "res", "out.html"] configure returns 2, and 2 + 1 == 3, so the operand is "out.html".
        // Zero or two operands both report tooFewArgs.
        if (! (i + 1 == nargs && 
               (outputResource = checkResourcePath(args[i])) != null)) {
            usage(Msg.msg("tooFewArgs"));
        }

        // -----------------------------------------------------------------
        // Output file.

        File outputFile = new File(baseDir, outputResource);

        // -----------------------------------------------------------------
        // Retrieve selected structure_id & output_format.

        URL baseURL = doc.getSourceURL();
        // The saved output selection is keyed by this URL, and the document is also loaded from
        // it.
        if (baseURL == null) {
            throw new ProcessCommandItemException(
                "internal error: document to be processed has no source URL");
        }

        // Element 0 is the structure id and element 1 the output format; both are applied after
        // configure has run.
        String[] selectedOutput = 
            SelectOutput.loadSelectedOutput(env.getUserPreferences(), baseURL);

        processor.setProcessedStructId(selectedOutput[0]);
        processor.setOutputFormat(selectedOutput[1]);

        // -----------------------------------------------------------------
        // Realize document.

        boolean ok = false;
        String errorMessage = null;

        // An IOException gets a short reason; any other exception gets a detailed one.
        try {
            ok = processor.process(baseURL, outputFile);
        } catch (IOException e) {
            errorMessage = ThrowableUtil.reason(e);
        } catch (Exception e) {
            errorMessage = ThrowableUtil.detailedReason(e);
        }

        // Reached when process returned false or threw. Any captured reason is appended after the
        // URL label, and the message is both shown and thrown.
        if (!ok) {
            String message = Msg.msg("cannotProcess", 
                                     URLUtil.toLabel(baseURL));
            if (errorMessage != null) {
                message += ":\n" + errorMessage;
            }

            console.showMessage(message, Console.MessageType.ERROR);
            throw new ProcessCommandItemException(message);
        }
    }

    /**
     * Always throws; a specific error message, when given, is placed before the usage text.
     */
    private static void
    usage(String errorMessage)
        throws ProcessCommandItemException
    {
        String message =
"usage: invoke com.obdelio.xmleditext.assembly.AppProcessor.realize [Options] output_realized_file\n" +
"Options are:\n" +
"  -struct structure_id\n" +
"  -format output_format\n" +
"  -resourcepath dir_pathname\n" + 
"  -imageextensions image_extensions\n" +
"  -extract [ ('TeX='|'MathML='|'SVG=')extracted_file_extension ]+\n" +
"  -check\n" +
"  [ -profile attribute_name attribute_value ]*\n" +
"  -v|-vv|-vvv";

        if (errorMessage != null) {
            message = errorMessage + "\n" + message;
        }

        throw new ProcessCommandItemException(message);
    }
}
