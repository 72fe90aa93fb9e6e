/*
 * Validates XML documents and holds the helpers that Schematron and SchemaDoc reuse. Option -s
 * installs a global document type detector so that every document loaded afterwards uses that one
 * schema; otherwise the loader finds each document's schema. validate() loads each file with
 * load(), which prints load errors and returns a status, then checks each loaded document with
 * DiagnosticUtil and prints the results through printDiagnostics() and print(). doRun exits with
 * the resulting status.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.validate.DocumentType;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * The "validate" command. Loads the given documents, each with the schema it names (or the one
 * given by option -s), and reports their errors as <code>url:line:col:SEVERITY: message</code>.
 * Exit status: 0 all valid, 12 some invalid, 10 some cannot be loaded, 11 a schema cannot be
 * loaded.
 */
class Validate extends Processor
{
    /**
     * Exit statuses, also used by the schematron and schemadoc commands.
     */
    public static final int INVALID = 12;
    public static final int CANNOT_LOAD_DOCUMENT = 10;
    public static final int CANNOT_LOAD_SCHEMA = 11;

    /**
     * Set by -filterduplicateids and passed to DiagnosticUtil.checkDocument.
     */
    protected boolean filterDuplicateIDErrors = false;
    /** The document type imposed by option -s; null if none. */
    protected DocumentType commonDocumentType = null;
    /**
     * Set by -s; when not null, parseOptions has replaced the document type detector.
     */
    private URL schemaURL = null;

    public Validate()
    {}

    // ------------------------------------------------------------------------

    /**
     * Consumes the options of this class and the common ones, wherever they are, so that those of
     * a subclass are returned with the files.
     */
    protected String[] parseOptions(String[] options)
    {
        options = parseCommonOptions(options);

        ArrayList<String> others = new ArrayList<String>();
        for (int i = 0; i < options.length; ++i) {
            String option = options[i];

            // -s consumes the next argument; a missing or unusable location ends in usage(), which
            // exits.
            if ("-s".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                String location = options[++i];
                schemaURL = URLUtil.urlOrFile(location);
                if (schemaURL == null) {
                    usage("'" + location + "', not an URL or a filename");
                }

            } else if ("-filterduplicateids".equals(option)) {
                filterDuplicateIDErrors = true;

            } else {
                // Unknown options stay with the files; doRun rejects any argument starting with
                // '-', so a subclass must consume its own options.
                others.add(option);
            }
        }

        // Set globally on LoadDocument, this detector ignores any DTD or schema a document names;
        // the root element's namespace becomes the target namespace when the schema is W3C XML
        // Schema.
        if (schemaURL != null) {
            // Local copy: the anonymous class needs a final variable, and it keeps this URL even
            // if the field changes later.
            final URL url = schemaURL;
            LoadDocument.setDocumentTypeDetector(new DocumentTypeDetector() {
                public DocumentTypeSpec detectDocumentType(Element root, DTDSpec dtdSpec)
                {
                    return new DocumentTypeSpec(schemaSpec(url, root.getName().namespace));
                }
            });
        }

        return others.toArray(new String[others.size()]);
    }

    /**
     * The schema at url, its kind given by its extension: "dtd", "rng", "rnc" (RELAX NG compact
     * syntax), else W3C XML Schema whose target namespace is namespace.
     */
    static SubDocumentTypeSpec schemaSpec(URL url, Namespace namespace)
    {
        // Example: schema.RNC gives rnc, compact RELAX NG; a URL with no extension gives "" and
        // falls through to W3C XML Schema.
        String extension = URLUtil.getExtension(url);
        extension = (extension == null) ? "" : extension.toLowerCase();

        if ("dtd".equals(extension)) {
            return new SubDocumentTypeSpec((String) null, url);
        } else if ("rng".equals(extension) || "rnc".equals(extension)) {
            return new SubDocumentTypeSpec(url, "rnc".equals(extension), null);
        } else {
            return new SubDocumentTypeSpec(new NamespaceURLPair[] {
                new NamespaceURLPair(namespace, url)
            });
        }
    }

    // -------------------------------------------------------------------------

    protected void printUsage()
    {
        err.println(
"usage: xmltool validate validate_options common_options xml_file+\n" +
"Validate specified XML files against the schema they name.");
    }

    protected void printOptions()
    {
        err.println(
"Validate options are:\n" +
"  -s schema_URL_or_filename Validate all documents against\n" +
"      this schema: a DTD (.dtd), a RELAX NG schema (.rng, or .rnc\n" +
"      for the compact syntax) or a W3C XML Schema (any other\n" +
"      extension).\n" +
"      Default: the schema named by each document.\n" +
"  -filterduplicateids Do not report duplicate ID errors.\n" +
"      Default: report them.\n" +
"Exit status: 0 if all documents are valid, 12 if some are invalid,\n" +
"  10 if some cannot be loaded, 11 if a schema cannot be loaded.");

        super.printOptions();
    }

    // -------------------------------------------------------------------------

    protected void doRun(String[] files)
    {
        // usage() exits, so validation starts only with at least one file and no leftover option.
        if (files.length == 0) {
            usage();
        }
        for (String file : files) {
            if (file.startsWith("-")) {
                usage();
            }
        }

        System.exit(validate(files, new ArrayList<Document>()));
    }

    /**
     * Loads and validates files, adding to documents the documents which could be loaded.
     * Returns 0 if all are valid, {@link #INVALID} if some are invalid, another status if a
     * document or a schema cannot be loaded.
     */
    protected int validate(String[] files, List<Document> documents)
    {
        // A load failure replaces the status, even 12, while 12 is set only when no failure has
        // been seen; a later load failure thus wins over earlier invalid documents.
        int status = 0;

        for (String file : files) {
            int[] loadStatus = new int[1];
            Document document = load(file, this, loadStatus);
            if (document == null) {
                status = loadStatus[0];
                continue;
            }
            // Documents loaded with errors are still added for the caller, but they are not
            // validated.
            documents.add(document);
            if (loadStatus[0] != 0) {
                status = loadStatus[0];
                continue;
            }

            // With -s every document shares one schema, so the type of the first document
            // validated is kept for callers.
            if (schemaURL != null && commonDocumentType == null) {
                commonDocumentType = (DocumentType)
                    document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
            }

            Diagnostic[] diagnostics =
                DiagnosticUtil.checkDocument(document, filterDuplicateIDErrors);
            // Null diagnostics means no schema applies; this only warns and leaves the status
            // unchanged.
            if (diagnostics == null) {
                showMessage("\"" + file + "\" has no schema: checked for well-formedness only.",
                            MessageType.WARNING);
            } else if (printDiagnostics(document, diagnostics) && status == 0) {
                status = INVALID;
            }
        }

        return status;
    }

    /**
     * Loads file. On return, status[0] is 0, or {@link #CANNOT_LOAD_DOCUMENT} (null is then
     * returned when the document is not well-formed), or {@link #CANNOT_LOAD_SCHEMA}.
     */
    static Document load(String file, Console console, int[] status)
    {
        // The status goes back through a one-element array so the document can be returned as
        // well; callers pass a fresh int[1], so it starts at 0.
        URL url = URLUtil.urlOrFile(file);
        if (url == null) {
            console.showMessage("'" + file + "', not an URL or a filename",
                                MessageType.ERROR);
            status[0] = CANNOT_LOAD_DOCUMENT;
            return null;
        }

        console.showMessage("Loading document \"" + file + "\"...", MessageType.VERBOSE);
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        ArrayList<LoadError> warnings = new ArrayList<LoadError>();
        Document document;
        try {
            document = LoadDocument.load(url, LoadDocument.getDefaultOptions(), console,
                                         errors, warnings);
        } catch (SAXParseException e) {
            // Locates the error in the entity where it occurred, which may differ from url; a
            // system ID that is not a valid URL keeps url.
            URL location = url;
            try {
                if (e.getSystemId() != null) {
                    location = URLUtil.createURL(e.getSystemId());
                }
            } catch (java.net.MalformedURLException ignored) {
            }
            print(location, e.getLineNumber(), e.getColumnNumber(), "ERROR", e.getMessage());
            status[0] = CANNOT_LOAD_DOCUMENT;
            return null;
        } catch (Exception e) {
            console.showMessage("Cannot load \"" + file + "\": " + ThrowableUtil.reason(e),
                                MessageType.ERROR);
            status[0] = CANNOT_LOAD_DOCUMENT;
            return null;
        }

        for (LoadError warning : warnings) {
            print(warning.getErrorLocation(), warning.getErrorLineNumber(),
                  warning.getErrorColumnNumber(), "WARNING", warning.getErrorMessage());
        }
        for (LoadError error : errors) {
            print(error.getErrorLocation(), error.getErrorLineNumber(),
                  error.getErrorColumnNumber(), "ERROR", error.getErrorMessage());
            // Once 11 is set it is never replaced: a document-type error followed by a document
            // error leaves 11, and a document error followed by a document-type error also ends at
            // 11.
            int s = (error.getErrorType() == LoadError.Type.DOCUMENT_TYPE) ?
                CANNOT_LOAD_SCHEMA : CANNOT_LOAD_DOCUMENT;
            if (status[0] != CANNOT_LOAD_SCHEMA) {
                status[0] = s;
            }
        }
        // Returned even when errors were found, so callers must check status[0] as well.
        return document;
    }

    /**
     * Prints diagnostics, found in document. Returns true if one of them is an error (not a
     * warning).
     */
    static boolean printDiagnostics(Document document, Diagnostic[] diagnostics)
    {
        boolean invalid = false;
        for (Diagnostic diagnostic : diagnostics) {
            Element element = diagnostic.getDiagnosedElement();
            // Falls back to the document's URL when there is no element or the element has no
            // source URL.
            URL url = (element == null) ? null : element.getSourceURL();
            if (url == null) {
                url = document.getSourceURL();
            }
            // Without a stored line and column both become -1, which print leaves empty.
            int[] lineColumn = (element == null) ? null :
                (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);

            // Only semantic warnings count as warnings; every other severity makes the document
            // invalid.
            boolean warning = (diagnostic.getDiagnosticSeverity() ==
                               Diagnostic.Severity.SEMANTIC_WARNING);
            if (!warning) {
                invalid = true;
            }
            print(url, (lineColumn == null) ? -1 : lineColumn[0],
                  (lineColumn == null) ? -1 : lineColumn[1],
                  warning ? "WARNING" : "ERROR", diagnostic.getDiagnosticMessage());
        }
        return invalid;
    }

    /**
     * Prints <code>url:line:col:SEVERITY: message</code>, leaving empty what is not known.
     */
    static void print(URL url, int line, int column, String severity, String message)
    {
        System.err.println(((url == null) ? "" : URLUtil.toLabel(url)) + ":" +
                           ((line > 0) ? Integer.toString(line) : "") + ":" +
                           ((column > 0) ? Integer.toString(column) : "") + ":" +
                           severity + ": " + message);
    }
}
