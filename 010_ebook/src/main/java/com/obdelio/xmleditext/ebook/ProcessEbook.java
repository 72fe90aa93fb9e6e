/*
 * Command entry point that runs the ebook processor on an ebook document, writing its output to a
 * directory. process builds a command environment tied to the console, applies profiling
 * attributes when available, turns the string options into processor settings and runs the
 * processor. Bad options or a processing error both end in ProcessCommandItemException after a
 * console message. On success it can store the first page's name in a Java system property.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;

import java.io.File;
import java.net.URL;

public final class ProcessEbook {

    private ProcessEbook() {}

    public static void process(String[] args, File dirFile, Console console,
        Document ebook) throws ProcessCommandItemException 
    {
        CommandEnv env = DocumentView.getCommandEnv(ebook, true);
        env = new ConsoleCommandEnv(env, console);
        AppProcessor processor = new AppProcessor(env);
        processor.setProfile(getProfile(ebook));

        URL ebookURL = ebook.getSourceURL();
        org.w3c.dom.Document xml = null;

        // One-element array used as an out parameter that parseArgs fills when -firstpagenameprop
        // is given.
        String[] firstPageNameProp = new String[1];
        // With invalid options the processor never runs, xml stays null and the exception below is
        // thrown.
        if (parseArgs(args, console, processor, firstPageNameProp)) {
            try {
                xml = processor.process(ebookURL, dirFile);
            } catch (Exception e) {
                console.showMessage(
                    Msg.msg("cannotProcess",
                        URLUtil.toLabel(ebookURL), 
                        dirFile, 
                        ThrowableUtil.reason(e)),
                        Console.MessageType.ERROR);
            }
        }

        if (xml == null) {
            throw new ProcessCommandItemException(
                Msg.msg("processingFailure",
                    URLUtil.toLabel(ebookURL)));
        }

        if (firstPageNameProp[0] != null) {
            String firstPageName = AppProcessor.getFirstPageName(xml);
            env.setSystemProperty(firstPageNameProp[0], firstPageName);
        }
    }

    /**
     * Looks up the profiling helper by reflection; any failure, including the class being absent,
     * yields null.
     */
    static String[] getProfile(Document ebook) {
        // Returns null if the profiling extension cannot be used.
        String[] profile = null;

        try {
            Class klass = 
                Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");
            profile = (String[])
                klass.getMethod("getProfilingAttributes", Document.class).
                      invoke(null, ebook);
        } catch (Exception e) {}
            
        return profile;
    }

    private static boolean parseArgs(String[] args, Console console,
        AppProcessor processor, String[] firstPageNameProp) 
    {
        boolean ok = true;
        // Options come in pairs: ["-debug", "true", "-firstpagenameprop", "p"] calls
        // setOption("debug", "true") and stores "p". Parsing stops at the first error, but options
        // already set stay set; a value is taken verbatim even if it starts with "-", and a word
        // without a leading "-" is an error.
        final int n = args.length;

        for (int i = 0; i < n; ++i) {
            String arg = args[i];

            if ("-firstpagenameprop".equals(arg)) {
                if (i + 1 >= n) {
                    usage(console, null);
                    ok = false;
                    break;
                }
                ++i;

                // The property name is trimmed, and a blank name is rejected.
                firstPageNameProp[0] = args[i].trim();
                if (firstPageNameProp[0].length() == 0) {
                    usage(console, null);
                    ok = false;
                    break;
                }
            } else if (arg.startsWith("-")) {
                // Processor option specified as -keyword value,
                // for example: -debug true
            
                if (i + 1 >= n) {
                    usage(console, null);
                    ok = false;
                    break;
                }

                String key = arg.substring(1);
                ++i;
                String value = args[i];

                try {
                    processor.setOption(key, value);
                } catch (Exception e) {
                    usage(console, ThrowableUtil.reason(e));
                    ok = false;
                    break;
                }
            } else { // error
                usage(console, null);
                ok = false;
                break;
            }
        }

        return ok;
    }

    private static void usage(Console console, String reason) {
        String usage =
            "Usage: invoke com.obdelio.xmleditext.ebook.ProcessEbook.process [Options]\n" +
            "Options are:\n" +
            "  Any option of the ebook processor, for example: -debug true\n" +
            "  -firstpagenameprop prop_name Specifies the name of\n" +
            "      the Java System property into which the name of\n" +
            "      the first page of the book is to be stored.";

        if (reason != null) {
            // A reason, when given, is shown above the usage text.
            usage = reason + "\n" + usage;
        }

        console.showMessage(usage, Console.MessageType.ERROR);
    }
}
