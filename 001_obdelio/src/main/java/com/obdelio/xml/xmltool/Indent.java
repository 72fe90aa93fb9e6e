/*
 * Implements the xmltool "indent" command. It uses the validation inherited from Validate to load
 * the given files, optionally runs .xed scripts on each loaded document, then saves each one with
 * the formatting chosen on the command line. parseOptions fills saveOptions, prefixPreferences,
 * outFileOrDir, noInvalid and scriptList, and doRun reads them afterwards, so options must be
 * parsed before doRun runs. Without -o, each original file is renamed to a backup name and the
 * document is saved under the original name.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xed.ScriptCache;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

class Indent extends Validate
{
    /**
     * Collects every formatting choice from the command line and is passed unchanged to
     * SaveDocument.save for each document.
     */
    private SaveOptions saveOptions = new SaveOptions();
    /**
     * Filled by -prefix and read at the moment -cdatasections is parsed, which is why every
     * -prefix must appear before it.
     */
    private PrefixPreferences prefixPreferences = new PrefixPreferences();
    /**
     * Null means no -o was given; each file is then backed up and overwritten in place.
     */
    private File outFileOrDir = null;
    private boolean noInvalid = false;
    /**
     * Script URLs in command-line order; every document runs all of them in this order before it
     * is saved.
     */
    private ArrayList<URL> scriptList = new ArrayList<URL>();
    
    public Indent()
    {}
    
    // ------------------------------------------------------------------------
    
    protected String[] parseOptions(String[] options)
    {
        // The superclass consumes the validate and common options first and returns the remaining
        // arguments, which the loop below scans.
        options = super.parseOptions(options);
        
        // Carries the inherited duplicate-ID filtering choice over to saving, so the same
        // filtering also applies when the document is written.
        if (filterDuplicateIDErrors) {
            saveOptions.filterDuplicateIDs = true;
        }
        
        // Cleared so that parsing again on the same instance does not add the same scripts twice.
        scriptList.clear();

        String option;

        int i;
        // Scanning stops at the first argument that does not start with "-"; that argument and
        // every one after it are files. Each option that takes a value first checks the array
        // bound, then moves i past the value with ++i.
        for (i = 0; i < options.length; ++i) {
            option = options[i];

            if ("-o".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                outFileOrDir = new File(options[++i]);

            } else if ("-flat".equals(option)) {
                saveOptions.preserveInclusions = false;

            } else if ("-indent".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                // The whole int range is accepted because the sign selects the mode described in
                // printOptions; for example -4 means indent by -2 - (-4) = 2 spaces, but only when
                // the document has a document type.
                saveOptions.indent = parseInt(options[++i],
                    Integer.MIN_VALUE, Integer.MAX_VALUE);

            } else if ("-maxlinelength".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                // The lower bound of 1 sends zero or negative line lengths to usage().
                saveOptions.maxLineLength = parseInt(options[++i],
                    1, Integer.MAX_VALUE);

            } else if ("-noopenlines".equals(option)) {
                saveOptions.addOpenLines = false;

            } else if ("-xhtml".equals(option)) {
                saveOptions.favorInteroperability = true;

            } else if ("-nocharentities".equals(option)) {
                saveOptions.saveCharsAsEntityRefs = false;

            } else if ("-specialchars".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                // A null result from parseRanges marks a list it could not read.
                saveOptions.charsSavedAsEntityRefs = 
                    CharRange.parseRanges(options[++i]);
                if (saveOptions.charsSavedAsEntityRefs == null) {
                    usage();
                }

            } else if ("-prefix".equals(option)) {
                // Takes two values, prefix first and namespace URI second; the bound check needs
                // i+2, and i += 2 then skips both.
                if (i+2 >= options.length) {
                    usage();
                }

                prefixPreferences.add(Namespace.get(options[i+2]),
                    options[i+1]);
                i += 2;

            } else if ("-cdatasections".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                // The XPaths are compiled immediately against the prefixes gathered so far.
                saveOptions.cdataSectionElements =
                    parseCDATASections(options[++i]);

            } else if ("-nooriginalprefixes".equals(option)) {
                saveOptions.useOriginalPrefixes = false;

            } else if ("-nodefaultnamespace".equals(option)) {
                saveOptions.useDefaultNamespace = false;

            } else if ("-xmlversion".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                saveOptions.xmlVersion = parseXMLVersion(options[++i]);

            } else if ("-encoding".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                saveOptions.encoding = parseEncoding(options[++i]);

            } else if ("-standalone".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                saveOptions.standalone = parseStandalone(options[++i]);
                
            } else if ("-noinvalid".equals(option)) {
                noInvalid = true;

            } else if ("-script".equals(option)) {
                if (i+1 >= options.length) {
                    usage();
                }

                String str = options[++i];
                URL url = URLUtil.urlOrFile(str);
                if (url == null) {
                    usage("'" + str + "', not an URL or a filename");
                }

                scriptList.add(url);

            } else if (option.startsWith("-")) {
                // An unknown option calls usage(), and the break stops the scan.
                usage();
                break;

            } else {
                break;
            }
        }

        // If all options have been processed, it means that there is no
        // filenames for the command to process.
        if (i == options.length) {
            usage();
        }

        // For example, options ["-flat", "a.xml", "b.xml"] stop the scan at i = 1, so ["a.xml",
        // "b.xml"] is returned.
        String[] files = new String[options.length - i];
        System.arraycopy(options, i, files, 0, files.length);
        return files;
    }
    
    // -------------------------------------------------------------------------
    
    private int parseInt(String str, int min, int max)
    {
        // Text that Integer.parseInt rejects, or a value outside [min, max], calls usage();
        // otherwise the parsed value is returned.
        int n = 0;

        try {
            n = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            usage();
        }

        if (n < min || n > max) {
            usage();
        }

        return n;
    }

    private String parseXMLVersion(String str)
    {
        // "original" maps to a marker string rather than a version number; the help text says it
        // means reusing the document's own XML version.
        if ("1.0".equals(str)) {
            return "1.0";
        } else if ("1.1".equals(str)) {
            return "1.1";
        } else if ("original".equals(str)) {
            return "ORIGINAL_VERSION";
        } else {
            usage();
            return null;
        }
    }

    private String parseEncoding(String str)
    {
        // As for the XML version, "original" becomes a marker string instead of a charset name.
        if ("original".equals(str)) {
            return "ORIGINAL_ENCODING";
        } else {
            // The match ignores case because both sides are lowercased, yet the user's spelling is
            // returned: "UTF-8" matches "utf-8" and "UTF-8" is kept. availableCharsets is keyed by
            // canonical names only, so an alias that differs from every canonical name is
            // rejected.
            String[] encodings = availableEncodings();
            if (StringList.contains(encodings, str.toLowerCase())) {
                return str; // not encodings[i]!
            } else {
                // The error lists every accepted name before usage() is called.
                reportError(0,
                    "\"{0}\", unknown encoding: should be one of {1}.",
                    str, StringUtil.join(", ", encodings));
                usage();
                return null;
            }
        }
    }

    private static final String[] availableEncodings()
    {
        // availableCharsets returns a sorted map, so the names appear in its key order, each
        // lowercased for case-insensitive lookup.
        java.util.Map<String, java.nio.charset.Charset> map =
            java.nio.charset.Charset.availableCharsets();
        String[] encodings = new String[map.size()];
        int i = 0;
        for (String name : map.keySet()) {
            encodings[i++] = name.toLowerCase();
        }
        return encodings;
    }

    private String parseStandalone(String str)
    {
        // Any value other than yes, no or original calls usage().
        if ("yes".equals(str)) {
            return "yes";
        } else if ("no".equals(str)) {
            return "no";
        } else if ("original".equals(str)) {
            return "ORIGINAL_STANDALONE";
        } else {
            usage();
            return null;
        }
    }

    private XPath[] parseCDATASections(String xpaths)
    {
        // An empty list gives null, meaning no element is saved as CDATA. Any path that
        // XPath.fromString cannot compile calls usage().
        String[] paths = StringUtil.split(xpaths);
        if (paths.length == 0) {
            return null;
        }

        XPath[] expressions = new XPath[paths.length];

        for (int i = 0; i < paths.length; ++i) {
            expressions[i] =
                XPath.fromString(paths[i], prefixPreferences);
            if (expressions[i] == null) {
                usage();
                return null;
            }
        }

        return expressions;
    }

    // -------------------------------------------------------------------------

    protected void printUsage()
    {
        err.println(
"usage: xmltool indent indent_options validate_options common_options [ xml_file ]*\n" +
"Save, possibly indenting and/or flattening, specified XML files.");
    }

    protected void printOptions()
    {
        // Prints the indent-specific options first; super.printOptions then adds the validate and
        // common ones.
        err.println(
"Indent options are:\n" +
"  -o  save_file_or_dir Specifies where to save all specified\n" +
"      documents.\n" +
"      If a single document is to be saved, save_file_or_dir may\n" +
"      specify a file or an existing directory.\n" +
"      If multiple documents are to be saved, save_file_or_dir\n" +
"      must specify a directory. Such directory is automatically\n" +
"      created if it does not already exist.\n" +
"      Default: reuse the original filename of each specified\n" +
"      document after renaming this document using\n" +
"      a '.BAK' filename.\n" +
"  -flat Do not preserve inclusions. Instead ``flatten''\n" +
"      a document.\n" +
"      Default: preserve inclusions.\n" +
"  -indent integer Specifies the number of space characters\n" +
"      used to indent a child element relatively to\n" +
"      its parent element.\n" +
"      - A positive or null value means: indent always.\n" +
"      - Value '-1' means: never indent.\n" +
"      - Any other negative value means indent, but only\n" +
"        if the document to be saved has an actual document type.\n" +
"        In such case, the number of space characters is:\n" +
"        (-2 - integer).\n" +
"      Default: -4.\n" +
"  -maxlinelength positive_integer Specifies the maximum line\n" +
"      length for elements containing text interspersed with\n" +
"      child elements.\n" +
"      Default: 78.\n" +
"  -noopenlines Do not add open lines between the child elements\n" +
"      of elements having an ``element-only'' content model.\n" +
"      Default: add open lines.\n" +
"  -xhtml XHTML mode. Favor the interoperability with HTML\n" +
"      as recommended by the XHTML spec.\n" +
"      Default: do not favor the interoperability with HTML.\n" +
"  -nocharentities Do not save characters not supported by\n" +
"      the encoding as entity references. Instead, save them as\n" +
"      numeric references.\n" +
"      Default: when possible and when needed to, save characters\n" +
"      as entity references.\n" +
"  -specialchars list_of_chars_or_char_ranges Always save\n" +
"      specified characters as entity references.\n" +
"      Example: -specialchars \"reg 174 0x00ae 0256 pound:yen\n" +
"      163:165 0xA3:0xA5 0243:0245\".\n" +
"      No default.\n" +
"  -cdatasections list_of_simple_XPaths Save the textual contents\n" +
"      of specified elements as CDATA sections.\n" +
"      XHTML example: -cdatasections \"htm:script htm:style\".\n" +
"      No default.\n" +
"  -prefix prefix namespace Associates a prefix to a namespace.\n" +
"      Multiple '-prefix' options are allowed.\n" +
"      This may be needed to allow parsing the XPaths argument\n" +
"      of the above '-cdatasections' option.\n" +
"      Options '-prefix' must precede the '-cdatasections' option.\n" +
"      XHTML example: -prefix htm http://www.w3.org/1999/xhtml.\n" +
"      No default.\n" +
"  -nooriginalprefixes Do not use the namespace prefixes\n" +
"      originally specified in the document. Instead,\n" +
"      generate prefixes.\n" +
"      Default: Reuse the original prefixes as much as possible.\n" +
"  -nodefaultnamespace Do not use the default namespace\n" +
"      originally specified in the document.\n" +
"      Default: Reuse the default namespace if any.\n" +
"  -xmlversion 1.0|1.1|original Specifies the 'version'\n" +
"      pseudo-attribute of the XML declaration. \"original\"\n" +
"      means: reuse the XML version originally specified\n" +
"      in the document.\n" +
"      Default: original.\n" +
"  -encoding java_supported_encoding|original Specifies which\n" +
"      encoding to use when saving a document. \"original\"\n" +
"      means: reuse the encoding originally specified in\n" +
"      the 'encoding' pseudo-attribute of the XML declaration\n" +
"      of the document.\n" +
"      Default: original.\n" +
"  -standalone yes|no|original Specifies the 'standalone'\n" +
"      pseudo-attribute of the XML declaration. \"original\"\n" +
"      means: reuse the 'standalone' pseudo-attribute originally\n" +
"      specified in the document.\n" +
"      No default: do not add a 'standalone' pseudo-attribute to\n" +
"      the XML declaration.\n" +
"  -noinvalid Do not save specified documents if any of them\n" +
"      is found to have validity errors (even harmless\n" +
"      cross-reference errors).\n" +
"      Default: save documents even if some of them are found\n" +
"      to be invalid.\n" +
"  -script URL_or_filename Run specified '.xed' script\n" +
"      in order to modify the document before saving it to disk.\n" +
"      It's possible to specify the '-script' option several times.");

        super.printOptions();
    }
    
    // -------------------------------------------------------------------------
    
    protected void doRun(String[] files)
    {
        try {
            java.util.ArrayList<Document> documentList =
                new java.util.ArrayList<Document>();
            // validate loads each file into documentList and returns a status. A nonzero status
            // ends the command with exit code 20, except INVALID.
            int ret = validate(files, documentList);
            if (ret != 0 && (ret != INVALID || noInvalid)) {
                // Invalid documents (12) are still saved unless
                // -noinvalid has been specified.
                System.exit(20);
            }
            
            int n = documentList.size();
            // A document count that differs from the file count means some files were not loaded;
            // stopping here keeps documentList.get(i) paired with files[i] in the loop below.
            if (n != files.length) {
                System.exit(21);
            }
            
            // Only with several files must -o name a directory: an existing plain file is reported
            // as error 22, and a path that does not exist yet is created.
            if (n > 1 && outFileOrDir != null) {
                if (outFileOrDir.exists()) {
                    if (outFileOrDir.isFile()) {
                        reportError(22, "\"{0}\", not a directory. When saving multiple files, options \"-o\" must be used to specify a directory.",
                            outFileOrDir);
                    }
                } else {
                    reportInfo("Creating output directory \"{0}\"...",
                        outFileOrDir);
                    FileUtil.checkedMkdirs(outFileOrDir);
                }
            }
            
            for (int i = 0; i < n; ++i) {
                Document document = documentList.get(i);
                
                if (commonDocumentType != null) {
                    // Determine how the document should be indented.
                    document.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, commonDocumentType);
                }
                
                // Scripts run before the target is chosen and before saving, so their changes are
                // what gets written.
                runScripts(document);
                
                // Determine the target filename.
                File inFile = new File(files[i]);
                File outFile;
                
                // With -o out and a single a.xml, an existing directory out gives out/a.xml, and
                // any other path is used as the target itself. With several files, each one goes
                // to out/<its own name>.
                if (outFileOrDir != null) {
                    if (n > 1) {
                        outFile = new File(outFileOrDir, inFile.getName());
                    } else {
                        if (outFileOrDir.isDirectory()) {
                            outFile = new File(outFileOrDir, inFile.getName());
                        } else {
                            outFile = outFileOrDir;
                        }
                    }
                } else {
                    // The document is already in memory, so the source can be renamed before
                    // saving: a.xml becomes a.xml.BAK and the document is written to a.xml.
                    // Swapping the two variables makes the next message report the backup as
                    // source and the original name as target.
                    File inFile2 = backupFile(inFile);
                    reportInfo("Renaming document \"{0}\" to \"{1}\"...",
                        inFile, inFile2);
                    outFile = inFile;
                    inFile = inFile2;
                }
                
                reportInfo("Saving document \"{0}\" to \"{1}\"...",
                    inFile, outFile);
                if (!saveOptions.preserveInclusions) {
                    DocumentWriter.addXMLBase(document, false);
                }
                SaveDocument.save(document, outFile, saveOptions);
            }
        } catch (IOException e) {
            // An IOException from validating, creating the directory, renaming or saving ends the
            // loop, so later documents are not saved.
            reportError(29, 
                "Cannot validate specified schemas and/or documents: {0}",
                ThrowableUtil.reason(e));
        }
    }
    
    private static final File backupFile(File file)
        throws IOException
    {        
        File backupFile = null;

        // Tries ".BAK", then ".BAK2" through ".BAK10" (i = 1 gives suffix 2), stopping at the
        // first name that does not exist. If all ten names exist, backupFile stays at ".BAK10",
        // which is deleted below and reused.
        for (int i = 0; i <= 9; ++i) {
            String suffix = (i > 0) ? Integer.toString( 1 + i ) : "";
            backupFile = new File(file.getPath() + ".BAK" + suffix);
            if (!backupFile.exists()) {
                break;
            }
        }
        
        if (backupFile.exists()) {
            FileUtil.checkedDelete(backupFile);
        }                
        FileUtil.checkedRename(file, backupFile);
        
        return backupFile;
    }
    
    // -------------------------------------------------------------------------
    
    private void runScripts(Document document)
    {
        // Each script is loaded through ScriptCache again for every document, passing this command
        // as the second argument.
        for (URL url : scriptList) {
            Script script = null;
            
            try {
                script = ScriptCache.load(url, this);
            } catch (Exception e) {
                reportError(30,
                    "Cannot load script \"{0}\": {1}",
                    URLUtil.toLabel(url),
                    ThrowableUtil.reason(e));
            }
            
            // INFO messages go straight to this command's err stream; every other message type
            // goes to the inherited showMessage.
            Console console = new Console() {
                public void showMessage(String msg, MessageType type)
                {
                    switch (type) {
                    case INFO:
                        Indent.this.err.println(msg);
                        break;
                    default:
                        Indent.this.showMessage(msg, type);
                        break;
                    }
                }
            };
            
            try {
                script.run(document, console);
            } catch (Exception e) {
                // The error names both the script and the document's source URL, so a failing pair
                // can be identified when several scripts and files are given.
                reportError(31,
                    "Cannot run script \"{0}\" on \"{1}\": {2}",
                    URLUtil.toLabel(url),
                    URLUtil.toLabel(document.getSourceURL()),
                    ThrowableUtil.reason(e));                
            }
        }
    }
}
