/*
 * Builds a WebHelp website from the HTML files in a work directory by driving a Compiler. compile
 * first calls initCompiler so the shared template manifest URL is handed to Compiler, then parses
 * its options: -processcommand names the process command whose last TransformItem supplies the wh-
 * parameters and the TOC and index base names. Next it picks a default language from the root
 * element's language attributes, or else from the -lang option of a DITA PreProcess step in that
 * command. Finally it collects the HTML files oldest first, locates the TOC and index files and
 * runs the compiler, turning any failure into ProcessCommandItemException.
 */
package com.obdelio.xmleditext.whc;

import static com.obdelio.xmleditext.whc.Msg.msg;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.whc.Compiler;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Method for compiling Web Help websites.
 *
 */
public final class CompileWebHelp
{
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private CompileWebHelp() {}

// Compiler
//------------------------------------------------------------------------

    private static final URL[] templateManifestURL = new URL[1];

    /**
     * Initializes static resources used for compiling webhelp web
     * sites.
     *
     * <p>Invoked by {@link #compile}.
     */
    public static void initCompiler()
    {
        // The one-element array is both the lock and the lazily filled slot, so concurrent callers
        // resolve the manifest once; while the slot still holds null, each later call tries again.
        synchronized (templateManifestURL) {
            if (templateManifestURL[0] == null) {
                try {
                    // The template manifest is resolved through the XML
                    // catalogs, so its location may be remapped there.
                    String manifest =
                        "xxe-config:common/whc/whc_template/manifest.txt";

                    // Resolution goes through XMLCatalogs, so a catalog entry can redirect the
                    // template location.
                    templateManifestURL[0] =
                        XMLCatalogs.resolveURI(manifest, null);

                    // Compiler receives the manifest URL only here, and only when the slot was
                    // empty before this call.
                    com.obdelio.whc.Compiler.
                        setTemplateManifestURL(templateManifestURL[0]);
                } catch (MalformedURLException e) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Compiles given HTML files into a WebHelp website.
     *
     * @param args command line arguments.
     * @param workDir directory containing the HTML files to be compiled.
     * @param console this method prints verbose messages and error
     * messages onto <code>console</code>.
     * @param document the main HTML document.
     *
     * @throws IOException if an I/O error occurs.
     * @throws ProcessCommandItemException if the command fails.
     */
    public static void compile(String[] args, File workDir, Console console,
                               Document document)
        throws IOException, ProcessCommandItemException
    {
        initCompiler();

        Compiler compiler = new Compiler(console);
        compiler.setVerbose(true);

        // One-element arrays let parseArgs overwrite these defaults by reference when the
        // transform parameters name other base names.
        String[] tocBaseName = new String[] {"whc_toc.xml"};
        String[] indexBaseName = new String[] {"whc_index.xml"};

        // With no arguments parseArgs returns true and the defaults above stand.
        if (!parseArgs(args, console, document, compiler,
                       tocBaseName, indexBaseName)) {
            throw new ProcessCommandItemException(msg("cannotCompile"));
        }

        // Runs after parseArgs because it reads the same process command name from args.
        setDefaultLang(compiler, document, args);

        ArrayList list = new ArrayList();
        String[] subPaths = FileUtil.checkedList(workDir);
        for (String sPath : subPaths) {
            String e = FileUtil.getExtension(sPath);
            // An extension ending in "html" admits both "html" and "xhtml" files; a null extension
            // is skipped.
            if ((e != null) && e.endsWith("html")) {
                File f = new File(workDir, sPath);
                // Only regular files are taken, so a directory whose name ends in html is skipped.
                if (f.isFile()) {
                    list.add(f);
                }
            }
        }

        File[] inputFiles = new File[list.size()];
        list.toArray(inputFiles);
        // Files are ordered by modification time, oldest first; an empty or one-file list needs no
        // sort.
        if (inputFiles.length > 1) {
            Arrays.sort(inputFiles, COMPARE_FILES_BY_DATE);
        }

        File tocFile = new File(workDir, tocBaseName[0]);
        // A missing TOC is reported as an error, yet compilation still goes on with a null TOC.
        if (!tocFile.isFile()) {
            console.showMessage(msg("noTOCFile", tocFile), Console.MessageType.ERROR);
            tocFile = null;
        }

        File indexFile = new File(workDir, indexBaseName[0]);
        if (!indexFile.isFile()) {
            // A missing index is only informational and is passed as null.
            console.showMessage(msg("noIndexFile", indexFile), Console.MessageType.INFO);
            indexFile = null;
        }

        String errorMsg = null;
        try {
            boolean r = compiler.compile(inputFiles, tocFile, indexFile, null);
            // An empty string marks a failure that has no reason text, which selects the generic
            // message below.
            if (!r) errorMsg = "";
        } catch (Exception e) {
            errorMsg = ThrowableUtil.reason(e);
        }

        // Non-empty text comes from the exception and goes into cannotCompile2; otherwise
        // cannotCompile is used.
        if (errorMsg != null) {
            if (errorMsg.length() > 0) {
                throw new ProcessCommandItemException(msg("cannotCompile2", errorMsg));
            } else {
                throw new ProcessCommandItemException(msg("cannotCompile"));
            }
        }
    }

    /**
     * On any bad option it prints usage with the reason and returns false, which compile turns
     * into an exception.
     */
    private static boolean parseArgs(String[] args, Console console, Document document,
                                     Compiler compiler, String[] tocBaseName,
                                     String[] indexBaseName)
    {
        for (int i = 0; i < args.length; ++i) {
            String name = args[i];

            if ("-processcommand".equals(name)) {
                // The name of the process command which invoked
                // compile() is given as an option for the main purpose
                // of getting the last substituted parameters of the
                // TransformItem included in this process command.

                if (i+1 >= args.length) {
                    usage(console, null);
                    return false;
                }

                // Consumes the following argument as the command name, so the loop skips it.
                name = args[++i];

                String[] params = getTransformParams(name, document);
                if (params == null) {
                    usage(console, msg("transformNotFound", name));
                    return false;
                }

                // Prepend default parameters recognized by Compiler.

                int n = params.length;
                // For example, two substituted parameters become a six-entry array with the two
                // compiler defaults first; a later pair with the same name can then override them.
                String[] params2 = new String[4 + n];

                params2[0] = "wh-inherit-font-and-colors";
                params2[1] = "yes";
                params2[2] = "wh---navigation-font-size";
                params2[3] = "0.92em";
                System.arraycopy(params, 0, params2, 4, n);
                params = params2;

                if (!parseTransformParams(params, compiler,
                                          tocBaseName, indexBaseName)) {
                    usage(console, msg("badTransformParams",
                                       StringUtil.join(' ', params), name));
                    return false;
                }
            } else {
                // Any token other than -processcommand is rejected.
                usage(console, msg("unknownOption", name));
                return false;
            }
        }

        return true;
    }

    /**
     * Puts the optional error line above the fixed usage text and shows both as one error message.
     */
    private static void usage(Console console, String errorMessage)
    {
        String msg =
            "Usage: invoke com.obdelio.xmleditext.whc.CompileWebHelp.compile [options]\n"+
            "Options are:\n"+
            "-processcommand name "+
            "Specifies the name of the process command\n"+
            "invoking this method.";
        if (errorMessage != null) {
            msg = errorMessage + "\n" + msg;
        }
        console.showMessage(msg, Console.MessageType.ERROR);
    }

    /**
     * Returns null when the command is unknown, is not a ProcessCommand, or has no TransformItem.
     */
    private static String[] getTransformParams(String commandName,
                                               Document document)
    {
        String[] result = null;

        Command command = DocumentView.getCommandEnv(document, true)
            .getCommandRegistry().getCommand(commandName);

        if ((command != null) && (command instanceof ProcessCommand)) {
            ProcessCommand processCommand = (ProcessCommand) command;
            TransformItem item = null;

            // The loop has no break, so the last TransformItem of the command wins.
            for (ProcessCommandItem pci : processCommand.getItems()) {
                if (pci instanceof TransformItem) {
                    item = (TransformItem) pci;
                }
            }

            if (item != null) {
                result = item.getLastSubstitutedParameters();
            }
        }

        return result;
    }

    /**
     * Example: wh-a=1 and whc-toc-basename=" toc.xml " give whParams [wh-a, 1], trimmed from four
     * slots to two, and a TOC base name of "toc.xml".
     */
    private static boolean parseTransformParams(String[] params,
                                                Compiler compiler,
                                                String[] tocBaseName,
                                                String[] indexBaseName)
    {
        int n = params.length;

        if (n > 0) {
            String[] whParams = new String[n];
            int j = 0;

            // Params are read as name/value pairs, stepping two at a time.
            for (int i = 0; i < n; i += 2) {
                String name = params[i];
                String value = params[i+1];

                if (name.startsWith("wh-")) {
                    whParams[j++] = name;
                    whParams[j++] = value;
                } else {
                    // Non-wh values are trimmed; a blank value keeps the default, and names other
                    // than the two base names are ignored.
                    value = value.trim();
                    if (value.length() > 0) {
                        if ("whc-toc-basename".equals(name)) {
                            tocBaseName[0] = value;
                        } else if ("whc-index-basename".equals(name)) {
                            indexBaseName[0] = value;
                        }
                    }
                }
            }

            // The compiler parses parameters only when some wh- name is present; otherwise the
            // result is true.
            if (j > 0) {
                if (j != n) {
                    whParams = ArrayUtil.trimToSize(whParams, j);
                }

                return compiler.parseParameters(whParams, null);
            }
        }
        return true;
    }

    /**
     * Tries each language attribute on the root element in order; the first non-blank trimmed
     * value wins.
     */
    private static void setDefaultLang(Compiler compiler,
                                       Document document,
                                       String[] args)
    {
        Element root = document.getRootElement();

        Name[] languageAttributes = null;
        SpellCheckOptions sco = (SpellCheckOptions)
            document.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
        if (sco != null) {
            languageAttributes = sco.languageAttributes;
        }
        // With no spell-check settings, xml:lang is the only attribute tried.
        if (languageAttributes == null) {
            languageAttributes = new Name[] {Name.XML_LANG};
        }

        String lang = null;
        for (Name attrName : languageAttributes) {
            String value = root.getAttribute(attrName);
            if ((value != null) && ((value = value.trim()).length() > 0)) {
                lang = value;
                break;
            }
        }

        if (lang == null) {
            // Special case for DITA content ---
            // PreProcess generates an HTML document.
            lang = getDITADefaultLang(document, args);
        }

        // When no language is found, the compiler's default language is left unchanged.
        if (lang != null) {
            compiler.setDefaultLanguage(lang);
        }
    }

    /**
     * Finds the first InvokeItem that calls the DITA PreProcess.process method, expands its
     * arguments with InvokeItem.addOptions, and returns the value following the first -lang; a
     * trailing -lang with no value gives null.
     */
    private static String getDITADefaultLang(Document document, String[] args)
    {
        String lang = null;

        // args is "-processcommand name"; args[1] is the command name.
        if (args.length > 1) {
            Command command = DocumentView.getCommandEnv(document, true)
                .getCommandRegistry().getCommand(args[1]);

            if ((command != null) && (command instanceof ProcessCommand)) {
                ProcessCommand processCommand = (ProcessCommand) command;
                InvokeItem item = null;

                for (ProcessCommandItem pci : processCommand.getItems()) {
                    if ((pci instanceof InvokeItem) &&
                        "com.obdelio.xmleditext.dita.PreProcess.process".equals(((InvokeItem)pci).getMethodName())) {
                        item = (InvokeItem) pci;
                        break;
                    }
                }

                if (item != null) {
                    String[] args2 = item.getArguments();
                    ArrayList options = new ArrayList();
                    InvokeItem.addOptions(args2, document, options);

                    int n = options.size();

                    for (int i = 0; i < n; ++i) {
                        if ("-lang".equals((String)options.get(i))) {
                            if (i+1 < n) {
                                lang = (String) options.get(i+1);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return lang;
    }

    /**
     * Orders files by ascending last-modified time.
     */
    private static final class CompareFilesByDate implements Comparator<File>
    {
        public CompareFilesByDate() {}

        public int compare(File o1, File o2)
        {
            // Only the sign of the difference is used, mapped to -1, 0 or +1.
            long diff = o1.lastModified() - o2.lastModified();

            if (diff < 0) {
                return -1; // o1 comes first
            } else if (diff > 0) {
                return +1; // o2 comes first
            }
            return 0;
        }
    }

    /**
     * One shared instance serves every sort, since the comparator keeps no state.
     */
    private static final CompareFilesByDate COMPARE_FILES_BY_DATE =
        new CompareFilesByDate();
}
