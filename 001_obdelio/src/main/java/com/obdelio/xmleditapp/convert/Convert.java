/*
 * Runs a process command from the command line to convert one XML document, with no GUI.
 * processCommandLine drops the leading advanced options, and parseArgs fills the option fields
 * from the rest. It then calls either showHelp, when only one word follows the options, or
 * convert. convert reads those fields: it loads the document, looks up the named ProcessCommand,
 * and patches its transform item with the -t and -p values. It then exports -r resources as system
 * properties and executes the command. Every path ends in System.exit, and the class doubles as
 * the Console that prints messages filtered by verbosity.
 */
package com.obdelio.xmleditapp.convert;

import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.base.AppBase;
import com.obdelio.xmleditapp.base.AppLoadDocument;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;

import java.awt.Component;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Acts as the Console for the whole run, so messages from commands and from the command
 * environment end up on standard output or standard error.
 */
public final class Convert extends AppBase implements Console
{
    /**
     * Headless command environment: there is no dialog owner, status text goes to the console, and
     * preferences are the application's own.
     */
    protected class ConvertCommandEnv extends CommandEnv
    {
        public ConvertCommandEnv()
        {
            // The inherited fields are cleared because the getters below are overridden to return
            // the application's preferences and the application itself.
            userPreferences = null;
            console = null;
            // Stores this Convert instance under a property key so that code holding only the
            // CommandEnv can reach the application.
            putProperty("com.obdelio.xmleditapp.base.AppBase.app", Convert.this);
        }

        public Preferences getUserPreferences()
        {
            return Convert.this.preferences;
        }

        public Component getDialogParent(Component nullForOwnerlessDialog)
        {
            // Always null, since there is no window to own a dialog.
            return null;
        }

        public void showStatus(Component generator, String text, boolean autoHide)
        {
            // Null or empty status text is dropped; any other text is shown as INFO, so it appears
            // only at verbosity 1 or more.
            if (text != null && text.length() > 0){
                getConsole().showMessage(text, Console.MessageType.INFO);
            }
        }

        public Console getConsole()
        {
            return Convert.this;
        }
    };

    private ConvertCommandEnv commandEnv;

    /**
     * Flat list of -p/-pu name/value pairs, with the name at each even index and its value right
     * after it.
     */
    private ArrayList<String> parameters;
    private URL styleSheetURL;
    /**
     * Flat list of -r/-ru resource name/value pairs, in the same even/odd layout as parameters.
     */
    private ArrayList<String> processResources;
    private URL profilingURL;
    private boolean debug;
    private boolean useFOP;
    /**
     * 0 when no -v option is given, otherwise 1 to 3 depending on the number of Vs.
     */
    private int verbosity;
    private String commandName;
    private URL docURL;
    /**
     * Process command arguments from -s/-u, in command-line order.
     */
    private String[] arguments;

    /**
     * Sentinel compared by identity in convert, where it means "-profile -" (suppress profiling).
     * If building the URL fails it stays null, and "-profile -" then leaves profilingURL null.
     */
    static private URL NOT_A_PROFILING_URL = null;

    static {
        try {
            NOT_A_PROFILING_URL = URLUtil.newURL("file:/");
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Registers the headless environment as the shared CommandEnv as soon as the application
     * object exists.
     */
    public Convert(Map<String, Object> appSpecs)
    {
        super(appSpecs);

        commandEnv = new ConvertCommandEnv();
        CommandEnv.setSharedInstance(commandEnv);
    }

    public CommandEnv getCommandEnv()
    {
        return commandEnv;
    }

    /**
     * A help request exits with status 1 at once. Otherwise the result of skipAdvancedOptions is
     * used as the index where the convert arguments begin, and a negative result prints usage.
     */
    protected void processCommandLine(boolean helpRequested)
    {
        if (helpRequested){
            System.exit( 1 );
            return;
        }
        
        String[] commandLine = (String[])
             appSpecs.get("commandLineArguments");

        // Stays -1 only when there is no command line, and that case is handled separately below.
        int advancedOptionCount = -1;

        if (commandLine != null && commandLine.length > 0){
            advancedOptionCount = skipAdvancedOptions(commandLine);

            if (advancedOptionCount < 0){
                usage(null);
                return;        
            }
        }

        String[] args;

        // With a count of 3 and 5 arguments, elements 3 and 4 are copied, giving a 2-element args
        // array. If the advanced options consume everything, args is empty.
        if (commandLine == null || commandLine.length == 0)
            args = new String[0];
        else if (advancedOptionCount < commandLine.length){
            args = new String[commandLine.length - advancedOptionCount];
            System.arraycopy(commandLine, advancedOptionCount, args, 0, args.length);
        } else
            args = new String[0];

        // One-element out parameter: parseArgs puts a lone word here when a command name comes
        // without a document. That word is then treated as a help request.
        String[] syntaxError = new String[1];

        parseArgs(args, syntaxError);

        if (syntaxError[0] != null)
            showHelp(syntaxError[0]);
        else
            convert();

        // Reached after a successful conversion, because showHelp and every failing path exit
        // earlier.
        System.exit( 0 );
    }

    // Parsing the command line

    private void parseArgs(String[] args, String[] syntaxError)
    {
        // The first loop reads options up to the first word that does not start with '-'. That
        // word is the command name, the next one is the document, and the rest must be -s/-u
        // pairs.
        int n = args.length;
        int i = 0; // cursor

        // Every field is reset so that convert only sees values from this parse.
        syntaxError[0] = null;
        parameters = new ArrayList<String>();
        styleSheetURL = null;
        processResources = new ArrayList<String>();
        profilingURL = null;
        debug = false;
        useFOP = false;
        verbosity = 0;
        commandName = null;
        docURL = null;
        arguments = null;

        for (; i < n; i++){
            String arg = args[i];

            if ("-p".equals(arg) || "-pu".equals(arg)){
                // usage never returns (it calls System.exit), so the indexing below runs only when
                // enough arguments remain.
                if (i+2 >= n)
                    usage("too few arguments");

                String name = args[i+1];
                String value = args[i+2];

                if ("-pu".equals(arg)){
                    URL valueURL = parseURL(value, true, false);
                    if (valueURL == null)
                        usage("'" + value + "' not an URL or a file");
                    value = valueURL.toExternalForm();
                }

                // A name of the form group/param goes to ParameterGroups: "html/foo" gives group
                // "html" and parameter "foo". "/foo" and "html/" have no usable split and stay
                // plain parameters.
                int iSlash = name.indexOf('/');
                if (iSlash > 0 && (iSlash+1) < name.length()){
                    String groupName = name.substring(0, iSlash);
                    String paramName = name.substring(iSlash+1);                   
                    ParameterGroups.add(groupName, paramName, value);
                } else {
                    parameters.add(name);
                    parameters.add(value);
                }
                
                // Skips the name and the value; the loop's i++ then moves past them.
                i += 2;
            } else if ("-t".equals(arg)){
                if (i+1 >= n)
                    usage("too few arguments");
                styleSheetURL = parseURL(args[i+1], true, false);
                if (styleSheetURL == null)
                    usage("'" + args[i+1] + "' not an URL or a file");
                i += 1;
            } else if ("-r".equals(arg) || "-ru".equals(arg)){
                if (i+2 >= n)
                    usage("too few arguments");

                String name = args[i+1];
                // A resource name must be an XML NMTOKEN, since it becomes part of a system
                // property name in useCustomProcessResources.
                if (!XMLText.isNmtoken(name))
                    usage("'" + name + "' not a resource name");
                
                String value = args[i+2].trim();
                if (value.length() == 0)
                    usage("resource value cannot be empty");

                if ("-ru".equals(arg)){
                    URL valueURL = parseURL(value, true, false);
                    if (valueURL == null)
                        usage("'" + value + "' not an URL or a file");
                    value = valueURL.toExternalForm();
                }

                processResources.add(name);
                processResources.add(value);
                i += 2;
            } else if ("-profile".equals(arg)){
                if (i+1 >= n)
                    usage("too few arguments");

                // The pre-increment consumes the value, so the loop's i++ moves on to the next
                // option.
                String value = args[++i];                
                if ("-".equals(value)){
                    // "-" selects the sentinel instead of a file, which convert stores as a null
                    // profile.
                    profilingURL = NOT_A_PROFILING_URL;
                } else {
                    // Fragment and query are split off here, so "p.profiles#my_profile" resolves
                    // as the file "p.profiles" with "#my_profile" appended.
                    profilingURL = parseURL(value, true, true);
                    // A .ditaval URL with no query gets the default media: "a.ditaval" becomes
                    // ".../a.ditaval?media=screen".
                    if (profilingURL != null && "ditaval".equalsIgnoreCase(
                                    URLUtil.getExtension(profilingURL)) &&
                            profilingURL.getQuery() == null){
                        // Default media.

                        try {
                            profilingURL = URLUtil.newURL(
                                    profilingURL.toExternalForm() + "?media=screen");
                        } catch (MalformedURLException e) {
                            profilingURL = null;
                        }
                    }

                    if (profilingURL == null)
                        usage("'" + value + "' not an URL or a file");
                }
            } else if ("-d".equals(arg))
                debug = true;
            else if ("-fop".equals(arg))
                useFOP = true;
            else if ("-v".equals(arg) || "-vv".equals(arg) || "-vvv".equals(arg))
                verbosity = arg.length() - 1; 
            else if (arg.startsWith("-"))
                usage("'" + arg + "', unknown option");
            else
                break;
        }

        if (i == n){
            // No command name.
            usage(null);
            return;
        }

        // A single remaining word is not treated as an error: it is reported back and
        // processCommandLine shows help for that name.
        if (i+1 == n){
            // Warn caller that he or she is not on the right track!
            syntaxError[0] = args[i];
            return;
        }

        commandName = args[i];

        i++;
        String sourceName = args[i];

        i++;
        if (n > i){
            // Estimated value.
            arguments = new String[ (n-i)/2 ];
            int nargs = 0;

            for (; i < n; i++){
                String arg = args[i];
                
                if ("-s".equals(arg) || "-u".equals(arg)){
                    if (i+1 >= n)
                        usage("too few arguments");

                    String argValue;

                    if ("-u".equals(arg)){
                        // Unlike the other options, existence is not required, so a directory name
                        // or a file not yet created still becomes a file URL.
                        URL valueURL = parseURL(args[i+1], false, false);
                        if (valueURL == null)
                            usage("'" + args[i+1] + "' not an URL or a file");                            
                        argValue = valueURL.toExternalForm();
                    } else
                        argValue = args[i+1];

                    arguments[nargs++] = argValue;
                    i++;
                } else {
                    usage("\"" + arg + "\", unknown option");
                    // Never reached.
                }
            }
        } else
            arguments = new String[0];

        // The document is resolved last, so errors in the command arguments are reported before
        // errors in the document name.
        docURL = parseURL(sourceName, true, false);

        if (docURL == null)
            usage("'" + sourceName + "' not an URL or a file");
    }

    /**
     * First tries to resolve s through the XML catalogs and build a URL from the result, or from s
     * itself. If that fails, s is treated as a file name. In that case a trailing #fragment and
     * then a ?query are optionally split off and added back after the file URL. When
     * resolveURIonly is true, the fallback requires an existing regular file, otherwise the result
     * is null. Null means the string could not be used.
     */
    private static final URL parseURL(String s,
            boolean resolveURIonly, boolean parseFragmentAndQuery)
    {
        URL url = null;

        try {
            String uri = XMLCatalogs.resolveURI(s);
            if (uri != null)
                url = URLUtil.createURL(uri);
            else
                url = URLUtil.createURL(s);
        } catch (MalformedURLException e) {
        }

        if (url == null){
            // Second chance!

            String fragment = null;
            String query = null;
            String fileName = s;

            if (parseFragmentAndQuery){
                // #fragment
                int iFragment = fileName.lastIndexOf('#');
                // A '#' at position 0, or one with nothing after it, is not split off. The
                // fragment is split before the query because it comes after it in the text.
                if (iFragment > 0 && (iFragment+1) < fileName.length()){
                    fragment = fileName.substring(iFragment+1).trim();
                    if (fragment.length() == 0)
                        fragment = null;

                    fileName = fileName.substring(0, iFragment);
                }

                // ?query
                int iQuery = fileName.lastIndexOf('?');
                if (iQuery > 0 && (iQuery+1) < fileName.length()){
                    query = fileName.substring(iQuery+1).trim();
                    if (query.length() == 0)
                        query = null;

                    fileName = fileName.substring(0, iQuery);
                }
            }

            File f = new File(fileName);

            if (resolveURIonly && !f.isFile())
                url = null;
            else {
                url = FileUtil.fileToURL(f);

                // For "p.ditaval?media=print", the query is appended to the file URL again, giving
                // ".../p.ditaval?media=print".
                if (url != null && (fragment != null || query != null)){
                    StringBuilder buf = new StringBuilder();

                    buf.append(url.toExternalForm());

                    if (query != null){
                        buf.append('?');
                        buf.append(query);
                    }

                    if (fragment != null){
                        buf.append('#');
                        buf.append(fragment);
                    }
                    
                    try {
                        url = URLUtil.newURL(buf.toString());
                    } catch (MalformedURLException e) {
                        url = null;
                    }
                }
            }
        }

        return url;
    }

    /**
     * Prints the optional error, then the synopsis, and exits with status 1. Callers in parseArgs
     * rely on it never returning.
     */
    private static void usage(String errorMessage)
    {
        if (errorMessage != null)
            error(errorMessage);

        System.err.println("usage: xxeconvert [Advanced option]* [Special option]*\n" +
               "   [-t XSLT_stylesheet_file_or_URL]?\n" +
               "   [-r|-ru resource_name resource_value]*\n" +
               "   [-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value]*\n" + 
               "   process_command_name doc_file_or_URL\n" +
               "   [-s|-u process_command_arg]*\n" +
               "\n" +
               "Converts XML document doc_file_or_URL using process command\n" +
               "called process_command_name, found in any of the XXE\n" +
               "configuration files scanned during the startup of xxeconvert." +
               "\n" +
               "----------------\n" +
               "Advanced options\n" +
               "----------------\n" +
               "-putprefs property_file\n" +
               "-putpref key value\n" +
               "-delpref key\n" +
               "-auth credentials\n" +
               "---------------\n" +
               "Special options\n" +
               "---------------\n" +
               "-profile -|file_or_URL\n" +
               "    Use this conditional processing (profiling) file.\n" +
               "    This file may be a \".ditaval\" file optionally ending with\n" +
               "    \"?media=screen\" (default media) or \"?media=print\"\n" +
               "    OR a \".profiles\" file ending with a fragment (e.g.\n" +
               "    \"#my_profile\") specifying the ID of the selected profile.\n" +
               "    Specify \"-\" to suppress profiling.\n" +
               "-fop\n" +
               "    Make sure to use Apache FOP to generate PDF\n" +
               "    (just for this document conversion; sometimes useful\n" +
               "    because Apache FOP has MathML support).\n" +
               "-d\n" +
               "    Debug process command. That is, do not delete\n" +
               "    the temporary xxeNNNN directory created by the process\n" +
               "    command when processing is finished.\n" +
               "-v|-vv|-vvv\n" +
               "    Turn verbosity on. The more Vs, the more verbose.\n" +    
               "--------------\n" +
               "Common options\n" +
               "--------------\n" +
               "-t XSLT_stylesheet_file_or_URL\n" +
               "    Use this alternate XSLT style sheet instead of the one\n" +
               "    specified in the first the first <transform>\n" +
               "    child element of the process command.\n" +
               "-r|-ru resource_name resource_value\n" +
               "    Copy specified resource rather than the one specified\n" +
               "    in the <copyProcessResources name=\"resource_name\"> child\n" +
               "    element of the process command.\n" +
               "    -ru is useful when the resource value is a relative filename\n" +
               "    that needs to be converted to an absolute \"file:\" URL.\n" +
               "-p|-pu XSLT_stylesheet_param_name XSLT_stylesheet_param_value\n" +
               "    Add/replace corresponding XSLT style sheet parameter in\n" +
               "    the first <transform> child element of the process command.\n" +
               "    -pu is useful when the parameter value is a relative filename\n" +
               "    that needs to be converted to an absolute \"file:\" URL.\n" +
               "-s|-u process_command_arg ... -s|-u process_command_arg\n" +
               "    Pass these arguments to the process command as the values of\n" +
               "    process variables %0, %1, ..., %9.\n" +
               "    If -s (String) is specified, the argument is passed as is.\n" +
               "    If -u (URL) is specified, the argument, a file or directory\n" +
               "    name, is first converted to an URL.");

        System.exit( 1 );
    }

    // Help

    private void showHelp(String commandName)
    {
        // Commands from the configurations are registered here because help runs without loading a
        // document.
        CommandRegistry registry = commandEnv.getCommandRegistry();

        // Register configuration file commands.

        ArrayList<String> errors = new ArrayList<String>();
        Configuration[] configurations = getConfigurations();

        for (Configuration c : configurations){
            // Takes the "command" entry out of each configuration while registering it, so the
            // same configuration is not registered again.
            CommandInfo cmdInfo = (CommandInfo) c.remove("command");
            if (cmdInfo != null){
                errors.clear();
                cmdInfo.registerCommands(registry, errors);

                for (String msg : errors)
                    error(msg);
            }
        }

        // A name of one character or less is not a command name.

        if (commandName != null && commandName.length() <= 1)
            commandName = null;

        // Collect all documented process commands.

        ArrayList<String> names = new ArrayList<String>();
        String helpText = null;

        for (String name : registry.getAllNames()){
            Command command = registry.getCommand(name);
            if (command instanceof ProcessCommand){
                ProcessCommand.Info info = ((ProcessCommand)command).getInfo();
                // Only process commands with usage text count as documented; commands without it
                // are neither listed nor matched.
                if (info != null && info.usage != null){
                    if (commandName != null && commandName.equals(name))
                        helpText = info.usage;
                    names.add(name);
                }
            }
        }

        // What to print?

        int exitValue = 0;
        PrintStream out = System.out;

        // An unknown name prints an error, switches the command list to standard error, and sets
        // exit status 2.
        if (commandName != null){
            // A particular process command.

            if (helpText == null){
                error("'" + commandName + "', not a documented process command.");

                exitValue = 2;
                out = System.err;
            } else {
                System.out.println(helpText);
            }
        }

        // The list is printed when no name was asked for or the name was unknown. When the help
        // text is found, only that text is printed.
        if (helpText == null){
            // An alphabetical list of all documented process commands.

            if (names.size() > 1)
                Collections.sort(names);

            out.println("Documented process commands are:");

            for (String name : names)
                out.println(name);
        }

        System.exit( exitValue );
    }
    
    // Convert

    private void convert()
    {
        Preferences prefs = getPreferences();

        // -fop affects only this run, through a preference and the FO processor system properties.
        if (useFOP){
            prefs.putBoolean("prefer.fop", true);
            FOProcessors.setSystemProperties(true);
        }

        // The profile choice is stored in the preferences under the document URL, with null for
        // "-profile -". It is then read back so the message reports what was actually stored,
        // shown only at verbosity 3.
        if (profilingURL != null){
            prefs.putURLEntry("selectedProfiles", docURL, 
                    (profilingURL == NOT_A_PROFILING_URL ?
                     null : profilingURL), 100);

            URL url = prefs.getURLEntry("selectedProfiles", docURL, null);

            info("Applying profile \"" +
                    (url == null ? "???" : url) + "\" to \"" +
                    URLUtil.toLabel(docURL) + "\".", 3);
        }

        // loadDocument exits on failure, so doc is not null here.
        Document doc = loadDocument(docURL);
        CommandRegistry registry = commandEnv.getCommandRegistry();

        Command cmd = registry.getCommand(commandName);
        // The error names the document's configuration when there is one, to show where the
        // command was looked up. fatalError exits, so cmd is not null after this block.
        if (cmd == null){
            String s = "did not find command '" + commandName + "'";
            String confName = (String) doc.getProperty(
                    Constants.CONFIGURATION_NAME_PROPERTY);

            if (confName != null)
                s += " in configuration '" + confName + "'";

            fatalError(s);
        }

        if (!(cmd instanceof ProcessCommand))
            fatalError("command '" + commandName + "' is not a process command");

        ProcessCommand procCmd = (ProcessCommand) cmd;

        if (debug)
            procCmd.setDebug(true);

        // Resources are exported as system properties before the command executes below.
        useCustomProcessResources(commandName);

        int n = parameters.size();

        // Only plain -p/-pu names end up in parameters; group/param names went to ParameterGroups
        // during parsing.
        if (n > 0 || styleSheetURL != null){
            TransformItem xformItem = TransformItem.findTransformItem(
                  registry, procCmd);

            if (xformItem == null)
                fatalError("cannot apply -t and/or -p options: process command '" + 
                        commandName + "'" + 
                        " (and, recursively, all its <subProcess> children)" +
                        " has no <transform> child element");
            
            if (styleSheetURL != null)
                xformItem.setStyleSheet(styleSheetURL.toExternalForm());

            if (n > 0){
                String[] params = xformItem.getParameters();
                String[] newParams;
                
                // Existing parameters come first and command-line ones are appended. For example,
                // existing [a,1] plus command-line [b,2] gives [a,1,b,2].
                if (params == null || params.length <= 0){
                    newParams = new String[n];
                    parameters.toArray(newParams);
                } else {
                    newParams = new String[params.length + n];
                    int cursor = 0;

                    // Add the existing parameters.

                    for (int i=0; i < params.length; i+=2){
                        newParams[cursor++] = params[i];
                        newParams[cursor++] = params[i+1];
                    }

                    // And now those on the command line!
                    
                    for (int i=0; i < n; i+=2){
                        newParams[cursor++] = parameters.get(i);
                        newParams[cursor++] = parameters.get(i+1);
                    }
                }

                xformItem.setParameters(newParams);
            }
        }

        // The command's own console prints all message types, but only at verbosity 2 or more,
        // each line prefixed with the command name.
        CommandResult result = procCmd.doExecute(doc, arguments, null, null,
                new Console(){
                    public void showMessage(String text, MessageType type)
                    {
                        if (verbosity >= 2){
                            System.out.print(commandName);
                            System.out.print(": ");
                            System.out.print(type);
                            System.out.print(": ");
                            System.out.println(text);
                        }
                    }
                });
        
        String value = (result.value == null ? "null" : result.value.toString());

        // On success the result is shown as VERBOSE; otherwise its text becomes the fatal error
        // and the run exits with 2.
        if (CommandResult.isDone(result)){
            showMessage("process command '" + commandName + "' " +
                    "successfully executed; its result is:\n" +
                    value, Console.MessageType.VERBOSE);
        } else
            fatalError(value);
    }

    private Document loadDocument(URL docSource)
    {
        // One-element out parameter that AppLoadDocument.load fills with the document's
        // configuration, which is then passed to configure and to the profiling helper.
        Configuration[] conf = new Configuration[1];

        Document doc = AppLoadDocument.load(docSource, commandEnv, conf);
        if (doc == null){
            fatalError("cannot load '" + docSource + "'");
            return null;
        }

        AppLoadDocument.configure(doc, docSource, conf[0], commandEnv);
        
        // The profiling helper is looked up by reflection, and any Exception is swallowed. When
        // the class or method is not found, loading simply goes on without profiling properties.
        try {
            Class clazz = Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");
            Method m = clazz.getMethod("setProfilingProperty", new Class[] {
                        Document.class, URL.class, Configuration.class, Preferences.class
                    });
            m.invoke(null, new Object[] {
                        doc, docSource, conf[0], commandEnv.getUserPreferences()
                    });
        } catch (Exception e){
        }
        
        return doc;
    }

    /**
     * Each resource becomes a system property named command + ".resource." + name. For command
     * "toPDF" and "-r css my.css", the property "toPDF.resource.css" is set to "my.css".
     */
    private void useCustomProcessResources(String commandName)
    {
        int n = processResources.size();
        
        for (int i=0; i < n; i+=2){
            String name  = processResources.get(i);
            String value = processResources.get(i+1);

            StringBuilder buf = new StringBuilder(commandName);
            buf.append(".resource.");
            buf.append(name);

            System.setProperty(buf.toString(), value);
        }
    }

    // Console

    public void showMessage(String text, MessageType type)
    {
        boolean visible = false;

        // ERROR and WARNING are always shown; INFO, VERBOSE and DEBUG need verbosity 1, 2 and 3.
        switch (type){
        case DEBUG:
            visible = (verbosity >= 3);
            break;
            
        case VERBOSE:
            visible = (verbosity >= 2);
            break;

        case INFO:
            visible = (verbosity >= 1);
            break;
            
        case ERROR:
        case WARNING:
            visible = true;
            break;
        }

        if (visible){
            PrintStream out;

            // The stream is chosen by enum ordinal: types declared at or after INFO go to standard
            // output, earlier ones to standard error. Reordering MessageType would change this.
            if (type.ordinal() >= Console.MessageType.INFO.ordinal())
                out = System.out;
            else
                out = System.err;

            out.print("xxeconvert: ");
            out.print(type);
            out.print(": ");
            out.println(text);
        }
    }

    /**
     * Prints the text only when the verbosity is at least the given level, for example level 3
     * needs -vvv.
     */
    private void info(String text, int level)
    {
        if (level <= verbosity)
            System.out.println("xxetool: " + text);
    }

    private static void error(String text)
    {
        System.err.println("xxeconvert: *** ERROR *** " + text);
    }

    /**
     * Exits with status 2 and never returns, so callers can treat the code after it as unreachable
     * on failure.
     */
    private static void fatalError(String text)
    {
        error(text);
        System.exit( 2 );
    }
}
