/*
 * Generates the HTML documentation of a schema into a directory. The schema is loaded through the
 * shared sub-document type cache, and its load warnings and errors are printed in the validate
 * format. A W3C XML Schema is first read as plain XML to find its target namespace. A generator
 * matching the schema kind writes the index and namespaces pages, and element pages are found by
 * following the href links of pages already written, so only elements reachable by links get a
 * page. Any IOException ends the program with status 29.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.DocumentationGeneratorBase.PageInfo;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "schemadoc" command: writes the HTML documentation of a DTD, a W3C XML Schema or a RELAX
 * NG schema into a directory: index.html, namespaces.html and a page per element.
 */
class SchemaDoc extends Processor
{
    /**
     * Captures an href value up to its closing quote or '#': href="a.html#x" gives a.html, while a
     * fragment-only link such as href="#x" does not match at all.
     */
    private static final Pattern HREF = Pattern.compile("href=[\"']([^\"'#]+)");

    public SchemaDoc()
    {}

    protected String[] parseOptions(String[] options)
    {
        options = parseCommonOptions(options);
        // Exactly a schema and an output directory must remain once the common options are
        // removed; usage() exits otherwise.
        if (options.length != 2 || options[0].startsWith("-") || options[1].startsWith("-")) {
            usage();
        }
        return options;
    }

    protected void printUsage()
    {
        err.println(
"usage: xmltool schemadoc common_options schema_file out_dir\n" +
"Generate the HTML documentation of specified DTD (.dtd),\n" +
"RELAX NG schema (.rng, or .rnc for the compact syntax) or W3C XML Schema\n" +
"(any other extension) in directory out_dir, created if needed.\n" +
"The documentation starts at out_dir/index.html.");
    }

    protected void doRun(String[] files)
    {
        URL url = URLUtil.urlOrFile(files[0]);
        if (url == null) {
            usage("'" + files[0] + "', not an URL or a filename");
        }
        File outDir = new File(files[1]);

        try {
            // The kind comes from the file extension alone, so a first spec with no namespace is
            // enough to tell whether the schema is W3C XML Schema, the only kind whose target
            // namespace must then be read from the file.
            SubDocumentTypeSpec spec = Validate.schemaSpec(url, Namespace.NONE);
            if (spec.schemaKind == SchemaKind.WXS) {
                spec = Validate.schemaSpec(url, targetNamespace(url));
            }

            ArrayList<LoadError> errors = new ArrayList<LoadError>();
            ArrayList<LoadError> warnings = new ArrayList<LoadError>();
            reportInfo("Loading schema \"{0}\"...", files[0]);
            SubDocumentType subDocumentType =
                LoadDocument.getSubDocumentTypeCache().getSubDocumentType(spec, errors,
                                                                          warnings);
            for (LoadError warning : warnings) {
                Validate.print(warning.getErrorLocation(), warning.getErrorLineNumber(),
                    warning.getErrorColumnNumber(), "WARNING", warning.getErrorMessage());
            }
            for (LoadError error : errors) {
                Validate.print(error.getErrorLocation(), error.getErrorLineNumber(),
                    error.getErrorColumnNumber(), "ERROR", error.getErrorMessage());
            }
            // reportError exits with status 11 here, so the code below runs only with a loaded
            // schema and no load error; warnings alone do not stop it.
            if (subDocumentType == null || !errors.isEmpty()) {
                reportError(Validate.CANNOT_LOAD_SCHEMA, "Cannot load schema \"{0}\".",
                            files[0]);
            }

            DocumentationGeneratorBase generator;
            if (subDocumentType.getSchemaKind() == SchemaKind.RNG) {
                com.obdelio.xml.rng.validate.DocumentationGenerator rngGenerator =
                    new com.obdelio.xml.rng.validate.DocumentationGenerator();
                rngGenerator.setAnnotated(true);
                generator = rngGenerator;
            } else {
                generator = new com.obdelio.xml.wxs.validate.DocumentationGenerator();
            }
            // A schema declaring no prefixes gets an empty list.
            PrefixEntry[] prefixes = subDocumentType.getSchemaDeclaredPrefixes();
            generator.setPrefixPreferences(new PrefixPreferences(
                (prefixes == null) ? PrefixEntry.EMPTY_LIST : prefixes, false));
            generator.initSubDocumentType(subDocumentType);

            if (!outDir.isDirectory()) {
                reportInfo("Creating output directory \"{0}\"...", outDir);
                FileUtil.checkedMkdirs(outDir);
            }

            // The element pages are those linked from the index, then from the pages found.
            ArrayList<String> pages = new ArrayList<String>();
            // Holds every page name written or queued, so a page linked from several pages is
            // generated once and links back to the index or namespaces page are not followed.
            HashSet<String> seen = new HashSet<String>();
            PageInfo pageInfo = new PageInfo();
            generator.generateIndexPage(pageInfo);
            write(pageInfo, outDir, pages, seen);
            pageInfo = new PageInfo();
            generator.generateNamespacesPage(pageInfo);
            write(pageInfo, outDir, pages, seen);

            // pages grows while write() finds new links, so this loop runs until no page links to
            // an unseen one, a breadth-first walk from the index and namespaces pages.
            for (int i = 0; i < pages.size(); ++i) {
                ElementType type = generator.getElementType(pages.get(i));
                pageInfo = new PageInfo();
                // A link naming no element type, or a page the generator declines to produce, is
                // skipped, and its own links are then never followed.
                if (type != null && generator.generateElementPage(type, pageInfo)) {
                    write(pageInfo, outDir, pages, seen);
                }
            }
        } catch (IOException e) {
            reportError(29, "Cannot document schema \"{0}\": {1}", files[0],
                        ThrowableUtil.reason(e));
        }
    }

    /**
     * Saves the page as UTF-8 under outDir, then queues each href target not yet in seen.
     */
    private void write(PageInfo pageInfo, File outDir, ArrayList<String> pages,
                       HashSet<String> seen)
        throws IOException
    {
        // Added before the scan so a page's links to itself are not queued.
        seen.add(pageInfo.name);
        File file = new File(outDir, pageInfo.name);
        showMessage("Writing \"" + file + "\"...", MessageType.VERBOSE);
        FileUtil.saveString(pageInfo.html, file, "UTF-8");

        Matcher matcher = HREF.matcher(pageInfo.html);
        while (matcher.find()) {
            String href = matcher.group(1);
            if (seen.add(href)) {
                pages.add(href);
            }
        }
    }

    /**
     * The targetNamespace of the W3C XML Schema at url.
     */
    private static Namespace targetNamespace(URL url)
        throws IOException
    {
        Document document;
        try {
            document = new DocumentLoader().load(url);
        } catch (org.xml.sax.SAXParseException e) {
            // Parse errors become IOExceptions so doRun reports them with status 29 like any other
            // read failure.
            throw new IOException(DocumentLoader.format(e), e);
        } catch (org.xml.sax.SAXException e) {
            throw new IOException(ThrowableUtil.reason(e), e);
        }
        // A document without a root element or without a targetNamespace attribute gives
        // Namespace.NONE.
        String uri = (document.getRootElement() == null) ? null :
            document.getRootElement().getAttribute(Name.get("targetNamespace"));
        return (uri == null) ? Namespace.NONE : Namespace.get(uri);
    }
}
