/*
 * Checks XML documents against a Schematron schema. Options are read up to the first argument not
 * starting with '-', after the common ones are removed. The schema is loaded once, then each
 * document is loaded by Validate.load and checked for the chosen phase, its diagnostics printed as
 * by validate. The exit status is that of the last load or evaluation failure, else 12 if a
 * document is invalid, else 0.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.schematron.SchematronError;
import com.obdelio.xml.schematron.SchematronLoader;
import com.obdelio.xml.validate.Diagnostic;

import java.net.URL;

/**
 * The "schematron" command: checks documents against a Schematron schema. Reports and exit
 * status are those of "validate" (failed assertions make a document invalid), plus 13 when the
 * schema cannot be evaluated.
 */
class Schematron extends Processor
{
    /**
     * Null when -phase is absent; passed as is to the schema's validate.
     */
    private String phase = null;

    public Schematron()
    {}

    protected String[] parseOptions(String[] options)
    {
        options = parseCommonOptions(options);

        int i;
        for (i = 0; i < options.length; ++i) {
            String option = options[i];

            if ("-phase".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }
                phase = options[++i];
            } else if (option.startsWith("-")) {
                usage();
            } else {
                break;
            }
        }

        // A schema and at least one document.
        if (i+2 > options.length) {
            usage();
        }

        // Example: with -phase p s.sch a.xml, i stops at 2 and files is [s.sch, a.xml].
        String[] files = new String[options.length - i];
        System.arraycopy(options, i, files, 0, files.length);
        return files;
    }

    protected void printUsage()
    {
        err.println(
"usage: xmltool schematron schematron_options common_options schematron_file xml_file+\n" +
"Check specified XML files against specified Schematron schema.");
    }

    protected void printOptions()
    {
        err.println(
"Schematron options are:\n" +
"  -phase phase Check only the patterns of this phase.\n" +
"      Default: the default phase of the schema, else all patterns.\n" +
"Exit status: 0 if all documents are valid, 12 if some are invalid,\n" +
"  10 if some cannot be loaded, 11 if the schema cannot be loaded,\n" +
"  13 if it cannot be evaluated.");

        super.printOptions();
    }

    protected void doRun(String[] files)
    {
        URL url = URLUtil.urlOrFile(files[0]);
        if (url == null) {
            usage("'" + files[0] + "', not an URL or a filename");
        }

        SchematronLoader loader = new SchematronLoader();
        com.obdelio.xml.schematron.Schematron schematron = loader.load(url);
        // reportError exits with status 11 after the loader's own messages are printed, so
        // schematron is not null below.
        if (schematron == null) {
            for (SchematronError error : loader.getErrors()) {
                err.println(error.getMessageWithLocation());
            }
            reportError(Validate.CANNOT_LOAD_SCHEMA, "Cannot load Schematron \"{0}\".",
                        files[0]);
        }

        int status = 0;
        for (int i = 1; i < files.length; ++i) {
            int[] loadStatus = new int[1];
            Document document = Validate.load(files[i], this, loadStatus);
            // A document that loaded with errors is still checked; its load status is kept.
            if (loadStatus[0] != 0) {
                status = loadStatus[0];
            }
            if (document == null) {
                continue;
            }

            Diagnostic[] diagnostics = null;
            try {
                diagnostics = schematron.validate(document, phase, null);
            } catch (Exception e) {
                // Status 0 makes reportError return, so the remaining documents are still checked.
                reportError(0, "Cannot check \"{0}\": {1}", files[i], ThrowableUtil.reason(e));
                status = 13;
                continue;
            }
            if (diagnostics != null && Validate.printDiagnostics(document, diagnostics) &&
                status == 0) {
                status = Validate.INVALID;
            }
        }
        System.exit(status);
    }
}
