/*
 * Turns configuration command elements into Command objects and keeps them in an ordered list with
 * one entry per name. It then registers them in a CommandRegistry and can write them back. load
 * reads the name, skips an optional documentation element, then dispatches on the next child to a
 * class instance, parseMacro or parseProcess. Errors deep inside macro or process items travel up
 * as InvalidException and become one LoadError on the offending element. Each loaded entry keeps a
 * copy of its source element, and save prefers that copy, rebuilding XML only for class commands
 * and code-built macros.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xed.Script;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;
import com.obdelio.xmleditapp.cmd.process.ConvertImageItem;
import com.obdelio.xmleditapp.cmd.process.CopyDocumentItem;
import com.obdelio.xmleditapp.cmd.process.CopyItem;
import com.obdelio.xmleditapp.cmd.process.CopyProcessResourcesItem;
import com.obdelio.xmleditapp.cmd.process.DeleteItem;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.JarItem;
import com.obdelio.xmleditapp.cmd.process.MkdirItem;
import com.obdelio.xmleditapp.cmd.process.PostItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.ProcessFOItem;
import com.obdelio.xmleditapp.cmd.process.ReadItem;
import com.obdelio.xmleditapp.cmd.process.RmdirItem;
import com.obdelio.xmleditapp.cmd.process.ShellItem;
import com.obdelio.xmleditapp.cmd.process.SubProcessItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.cmd.process.UploadItem;
import com.obdelio.xmleditapp.cmd.process.ZipItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * LoadSave for &lt;configuration:command name="N"&gt;: the commands a configuration adds.
 * The single child element of command is one of:
 * <ul>
 * <li>&lt;class&gt;, naming a Command class, optionally followed by &lt;property&gt;
 * elements;
 * <li>&lt;macro repeatable undoable label&gt;, containing sequence, choice, command (name,
 * parameter), pass, fail, match (context, pattern), test and get (context, expression), set
 * (variable, context, expression, plainString) and script (context, location or text) items;
 * a macro having several items is a sequence;
 * <li>&lt;process showProgress debug&gt;, containing mkdir and rmdir (dir, quiet), delete
 * (files, recurse, quiet), copy (files, to, recurse, quiet), shell (command, platform),
 * transform (stylesheet, version, cacheStylesheet, file, to, label and parameter children),
 * copyDocument (to, selection, preserveInclusions, filterDuplicateIDs,
 * saveCharsAsEntityRefs, indent, encoding), copyProcessResources (resource, to, name),
 * processFO (processor, file, to and parameter children), read (file, encoding), subProcess
 * (name, parameter), invoke (method and argument children), convertImage (from, skip, to,
 * format, lenient and parameter children), zip and jar (archive; add children: files, baseDir,
 * store; jar also manifest, or manifestAttribute children: name, value), post (url, encoding,
 * readResponse; value children: name and text, file children: name, file, contentType) and
 * upload (base; copyFile children: file, to; copyFiles children: files, to) items.
 * </ul>
 * A documentation element before that child gives the usage of a process command.
 * "$c" in a command name stands for the name of the configuration.
 */
public final class CommandInfo extends Info
{
    /**
     * Pairs a registry name with its command. Every field except source is fixed at construction.
     */
    public static final class Entry
    {
        public final String commandName;
        public final Command command;
        /**
         * The command if it is a process command, null otherwise.
         */
        public final ProcessCommand processCommand;
        /**
         * A copy of the element the command was loaded from, null if it was not loaded.
         */
        Element source;

        public Entry(String commandName, Command command)
        {
            this.commandName = commandName;
            this.command = command;
            // Computed once here so callers can test for a process command without a cast. save
            // relies on it to skip process commands that have no source.
            this.processCommand =
                (command instanceof ProcessCommand) ? (ProcessCommand) command : null;
        }
    }

    /**
     * Passed to toArray in getEntries. When the list is empty this shared array itself is
     * returned; otherwise a new array of the list's size is returned.
     */
    public static final Entry[] NO_ENTRIES = new Entry[0];

    private static final Namespace NS = Namespace.CONFIGURATION;
    /**
     * Element names in the configuration namespace. load and save compare child names against them
     * by reference.
     */
    public static final Name
        COMMAND_ELEMENT = Name.get(NS, "command"),
        MACRO_ELEMENT = Name.get(NS, "macro"),
        PROCESS_ELEMENT = Name.get(NS, "process"),
        SEQUENCE_ELEMENT = Name.get(NS, "sequence"),
        CHOICE_ELEMENT = Name.get(NS, "choice"),
        PASS_ELEMENT = Name.get(NS, "pass"),
        FAIL_ELEMENT = Name.get(NS, "fail"),
        DOCUMENTATION_ELEMENT = Name.get(NS, "documentation"),
        ARGUMENT_ELEMENT = Name.get(NS, "argument");

    /**
     * A later command having the same name replaces the earlier one.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public CommandInfo()
    {
        this(null);
    }

    /**
     * Entries go through put, so if the array holds two entries with the same name only the later
     * one survives, placed after the others. A null array gives an empty Info.
     */
    public CommandInfo(Entry[] entries)
    {
        if (entries != null) {
            for (Entry entry : entries) {
                put(entry);
            }
        }
    }

    @Override
    public CommandInfo copy()
    {
        // The new Info holds the same Entry objects, and so the same Command instances and source
        // elements. Only the list is separate.
        return new CommandInfo(getEntries());
    }

    public Entry[] getEntries()
    {
        // Returns a fresh array unless the list is empty, so a caller may keep it without seeing
        // later loads.
        return entries.toArray(NO_ENTRIES);
    }

    /**
     * Every insertion goes through here, so at most one entry ever matches, which is why the loop
     * stops at the first match. A replaced command moves to the end: with entries a, b, c, putting
     * a new b gives a, c, b. That is also the order registerCommands and save use.
     */
    private void put(Entry entry)
    {
        for (int i = 0, n = entries.size(); i < n; ++i) {
            if (entries.get(i).commandName.equals(entry.commandName)) {
                entries.remove(i);
                break;
            }
        }
        entries.add(entry);
    }

    /**
     * Registers the commands in registry. Errors are added to errors.
     */
    public void registerCommands(CommandRegistry registry, List<String> errors)
    {
        // Same as the three-argument form with customRegistry false, so the registry receives the
        // very Command objects this Info holds.
        registerCommands(false, registry, errors);
    }

    /**
     * Registers the commands in registry. A custom registry, one other than the shared one, gets
     * copies of the commands, so that it does not share their state.
     */
    public void registerCommands(boolean customRegistry, CommandRegistry registry,
                                 List<String> errors)
    {
        // Registers in list order. A failed copy only skips that command, adding a message naming
        // it, and the rest are still registered.
        for (Entry entry : entries) {
            Command command = entry.command;

            if (customRegistry) {
                command = command.copy();
                if (command == null) {
                    errors.add(Msg.msg("cannotCopyCommand", entry.commandName));
                    continue;
                }
            }

            registry.register(entry.commandName, command);
        }
    }

    // Load --------------------------------------------------------------

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        // Command names are expanded through context, so the name stored, registered and written
        // back is the expanded one.
        String name = InfoUtil.getExpandedName(element, NAME_ATTRIBUTE, context);
        if (name == null) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
            return false;
        }

        Element child = element.getChildElement(0);
        Element documentation = null;
        // documentation is optional and counts only as the first child; when present, the command
        // itself is the second child element. Only parseProcess uses it, so with a class or macro
        // child it is read but ignored.
        if (child != null && child.getName() == DOCUMENTATION_ELEMENT) {
            documentation = child;
            child = element.getChildElement(1);
        }
        // A missing child or an unrecognised child name leaves command null, which is reported
        // below as one invalidElement error on the command element.
        Name childName = (child == null) ? null : child.getName();
        Command command = null;

        try {
            if (childName == CLASS_ELEMENT) {
                command = InfoUtil.parseInstance(child, true, false, null,
                                                 Command.class, errors);
                // No error is added here, because parseInstance was given errors itself.
                if (command == null) {
                    return false;
                }
            } else if (childName == MACRO_ELEMENT) {
                command = parseMacro(child, context);
            } else if (childName == PROCESS_ELEMENT) {
                command = parseProcess(child, documentation);
            }
        } catch (InvalidException e) {
            // The error is reported on the innermost element found wrong, not on the command
            // element, with the exception's reason as its message.
            LoadError.add(errors, e.element, "invalidElement2",
                          e.element.getLocalName(), e.getMessage());
            return false;
        }

        if (command == null) {
            LoadError.add(errors, element, "invalidElement", "command");
            return false;
        }

        Entry entry = new Entry(name, command);
        // The source copy is given the expanded name, so saving it writes the expanded name rather
        // than the form containing $c.
        entry.source = InfoUtil.copyTemplateElement(element);
        entry.source.putAttribute(NAME_ATTRIBUTE, name);
        put(entry);
        return true;
    }

    /**
     * An error found in the element of a macro or process item.
     */
    private static final class InvalidException extends Exception
    {
        final Element element;

        InvalidException(Element element, String message)
        {
            super(message);
            this.element = element;
        }
    }

    /**
     * Collects only element children, in document order, skipping text, comments and any other
     * node type. As a result, text between items never counts as an item.
     */
    private static ArrayList<Element> childElements(Element parent)
    {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                list.add((Element) node);
            }
        }
        return list;
    }

    // Macro -------------------------------------------------------------

    private static MacroCommand parseMacro(Element macro, LoadContext context)
        throws InvalidException
    {
        ArrayList<Element> children = childElements(macro);
        MacroCommand.Item root = null;

        if (children.size() == 1) {
            root = parseMacroItem(children.get(0), context);
        }
        // Only a lone child that parses to a group item, such as a sequence or choice, becomes the
        // root itself. For anything else, all children are parsed into a new sequence, so a lone
        // item of another kind, such as a single command, is parsed twice. No children at all
        // fails in parseMacroItems with noItems.
        if (!(root instanceof MacroCommand.GroupItem)) {
            root = new MacroCommand.Sequence(parseMacroItems(macro, context));
        }

        // repeatable and undoable default to false and label to null. The source URL recorded is
        // the macro element's own.
        return new MacroCommand((MacroCommand.GroupItem) root, macro.getSourceURL(),
                                macro.getBooleanAttribute(Name.get("repeatable"), false),
                                macro.getBooleanAttribute(Name.get("undoable"), false),
                                macro.getTokenAttribute(Name.get("label"), null));
    }

    private static MacroCommand.Item[] parseMacroItems(Element parent, LoadContext context)
        throws InvalidException
    {
        ArrayList<MacroCommand.Item> items = new ArrayList<MacroCommand.Item>();
        for (Element child : childElements(parent)) {
            items.add(parseMacroItem(child, context));
        }
        // Applies alike to macro, sequence, choice, pass and fail: each needs at least one item,
        // and the error names the empty element.
        if (items.isEmpty()) {
            throw new InvalidException(parent, Msg.msg("noItems"));
        }
        return items.toArray(new MacroCommand.Item[items.size()]);
    }

    private static MacroCommand.Item parseMacroItem(Element e, LoadContext context)
        throws InvalidException
    {
        // Items are chosen by local name alone. The captured prefixes and the context attribute
        // are read for every kind, though the group and command kinds do not use them.
        String kind = e.getLocalName();
        PrefixToNamespace prefixes = CapturedPrefixes.capture(e);
        String contextXPath = attribute(e, "context", false);

        try {
            switch (kind) {
            case "sequence":
                return new MacroCommand.Sequence(parseMacroItems(e, context));
            case "choice":
                return new MacroCommand.Choice(parseMacroItems(e, context));
            case "pass":
                return new MacroCommand.Pass(parseMacroItems(e, context));
            case "fail":
                return new MacroCommand.Fail(parseMacroItems(e, context));
            case "command":
                // Invoked command names are expanded through context, like the command's own name.
                // parameter is optional and passed on as written.
                String name = InfoUtil.getExpandedName(e, NAME_ATTRIBUTE, context);
                if (name == null) {
                    throw new InvalidException(e, Msg.msg("missingAttribute", "name"));
                }
                return new MacroCommand.Invocation(name, e.getAttribute(Name.get("parameter")));
            case "match":
                return new MacroCommand.Match(contextXPath, attribute(e, "pattern", true),
                                              false, prefixes);
            case "test":
                return new MacroCommand.Test(contextXPath, attribute(e, "expression", true),
                                             prefixes);
            case "get":
                return new MacroCommand.Get(contextXPath, attribute(e, "expression", true),
                                            prefixes);
            case "set":
                // The variable name is resolved with the prefix mappings in scope on this item
                // element.
                Name variable = InfoUtil.getNameAttribute(e, Name.get("variable"), prefixes);
                if (variable == null) {
                    throw new InvalidException(e, Msg.msg("missingAttribute", "variable"));
                }
                return new MacroCommand.Set(variable, contextXPath,
                                            attribute(e, "expression", true),
                                            e.getBooleanAttribute(Name.get("plainString"), false),
                                            prefixes);
            case "script":
                return new MacroCommand.RunScript(parseScript(e), contextXPath, null, prefixes);
            default:
                throw new InvalidException(e, Msg.msg("unknownElement", kind));
            }
        } catch (InvalidException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidException(e, ThrowableUtil.reason(ex));
        }
    }

    private static Script parseScript(Element e)
        throws Exception
    {
        // location wins: when it is present, the text content is never looked at. Its value is
        // resolved against the element's base URL through Location.
        String location = attribute(e, "location", false);
        if (location != null) {
            return MacroCommand.RunScript.loadScript(new Location(location, e.getBaseURL()).url);
        }

        String source = e.getText();
        // With neither a location nor non-blank text, the error names location, the attribute that
        // was expected.
        if (source == null || source.trim().length() == 0) {
            throw new InvalidException(e, Msg.msg("missingAttribute", "location"));
        }
        // Inline text is loaded with the element's source URL and the prefix mappings in scope on
        // it.
        return MacroCommand.RunScript.loadScript(source, e.getSourceURL(),
                                                 CapturedPrefixes.capture(e).getPrefixEntries());
    }

    /**
     * Returns the value of attribute name, or null if absent (an error if required).
     */
    private static String attribute(Element e, String name, boolean required)
        throws InvalidException
    {
        // An empty value is not null, so it counts as present even when the attribute is required.
        String value = e.getAttribute(Name.get(name));
        if (value == null && required) {
            throw new InvalidException(e, Msg.msg("missingAttribute", name));
        }
        return value;
    }

    // Process -----------------------------------------------------------

    private static ProcessCommand parseProcess(Element process, Element documentation)
        throws InvalidException
    {
        // Each child must be a known process item, and the first bad one aborts the whole command.
        ArrayList<ProcessCommandItem> items = new ArrayList<ProcessCommandItem>();
        for (Element child : childElements(process)) {
            items.add(parseProcessItem(child));
        }
        if (items.isEmpty()) {
            throw new InvalidException(process, Msg.msg("noItems"));
        }

        ProcessCommand.Info info = null;
        // Without documentation, info stays null. With it, the usage is the documentation
        // element's text.
        if (documentation != null) {
            info = new ProcessCommand.Info();
            info.usage = documentation.getText();
        }

        URL configURL = process.getSourceURL();
        // showProgress defaults to true and debug to false.
        return new ProcessCommand(items.toArray(new ProcessCommandItem[items.size()]),
                                  process.getBooleanAttribute(Name.get("showProgress"), true),
                                  configURL,
                                  process.getBooleanAttribute(Name.get("debug"), false),
                                  info);
    }

    private static ProcessCommandItem parseProcessItem(Element e)
        throws InvalidException
    {
        String kind = e.getLocalName();
        // quiet is read for every kind, but only mkdir, rmdir, delete and copy pass it on. Absent
        // flags read as false.
        boolean quiet = flag(e, "quiet");

        switch (kind) {
        case "mkdir":
            return new MkdirItem(attribute(e, "dir", true), quiet);
        case "rmdir":
            return new RmdirItem(attribute(e, "dir", true), quiet);
        case "delete":
            return new DeleteItem(attribute(e, "files", true), flag(e, "recurse"), quiet);
        case "copy":
            return new CopyItem(attribute(e, "files", true), attribute(e, "to", true),
                                flag(e, "recurse"), quiet);
        case "shell":
            return new ShellItem(attribute(e, "command", true),
                                 attribute(e, "platform", false));
        case "transform": {
            TransformItem.Info info = new TransformItem.Info();
            info.label = attribute(e, "label", false);
            // A files attribute takes the place of file, in which case file is neither required
            // nor read. The boolean after it tells TransformItem which one was given: with files
            // set it passes that value and true, and with only file set it passes file's value and
            // false. version defaults to 1.0 and cacheStylesheet to true.
            String files = attribute(e, "files", false);
            String version = attribute(e, "version", false);
            return new TransformItem(attribute(e, "stylesheet", true),
                                     (version != null) ? version : "1.0",
                                     e.getBooleanAttribute(Name.get("cacheStylesheet"), true),
                                     (files != null) ? files : attribute(e, "file", true),
                                     files != null, attribute(e, "to", true),
                                     parameters(e), info);
        }
        case "copyDocument":
            // The five options are flags defaulting to false; of the attributes, only to is
            // required.
            return new CopyDocumentItem(flag(e, "selection"), flag(e, "preserveInclusions"),
                                        flag(e, "filterDuplicateIDs"),
                                        flag(e, "saveCharsAsEntityRefs"), flag(e, "indent"),
                                        attribute(e, "encoding", false),
                                        attribute(e, "to", true), null, null);
        case "copyProcessResources":
            return new CopyProcessResourcesItem(attribute(e, "resource", true),
                                                attribute(e, "to", true),
                                                attribute(e, "name", false),
                                                new CopyProcessResourcesItem.Info());
        case "processFO":
            return new ProcessFOItem(attribute(e, "processor", true),
                                     attribute(e, "file", true), attribute(e, "to", true),
                                     parameters(e), null);
        case "read":
            return new ReadItem(attribute(e, "file", true), attribute(e, "encoding", false));
        case "subProcess":
            return new SubProcessItem(attribute(e, "name", true),
                                      attribute(e, "parameter", false));
        case "invoke": {
            ArrayList<String> arguments = new ArrayList<String>();
            // Every child must be an argument element, matched by its full name. An empty argument
            // becomes the empty string, so the argument count equals the number of argument
            // elements.
            for (Element child : childElements(e)) {
                if (child.getName() != ARGUMENT_ELEMENT) {
                    throw new InvalidException(child, Msg.msg("unknownElement",
                                                              child.getLocalName()));
                }
                String text = child.getText();
                arguments.add((text == null) ? "" : text);
            }
            try {
                return new InvokeItem(attribute(e, "method", true),
                                      arguments.toArray(new String[arguments.size()]));
            } catch (NoSuchMethodException ex) {
                throw new InvalidException(e, ThrowableUtil.reason(ex));
            }
        }
        case "convertImage": {
            String skip = attribute(e, "skip", false);
            String format = attribute(e, "format", false);
            // skip and format are split into lists when given and passed as null when absent.
            return new ConvertImageItem(attribute(e, "from", true),
                                        (skip != null) ? StringUtil.split(skip) : null,
                                        attribute(e, "to", true),
                                        (format != null) ? StringUtil.split(format) : null,
                                        parameters(e), flag(e, "lenient"));
        }
        case "zip":
        case "jar": {
            ArrayList<ZipItem.FileSet> fileSets = new ArrayList<ZipItem.FileSet>();
            ArrayList<JarItem.ManifestAttribute> manifest =
                new ArrayList<JarItem.ManifestAttribute>();
            // add children are accepted for both kinds, but manifestAttribute only inside jar, so
            // in a zip it is an unknown element. Children are checked before the archive
            // attribute, so a bad child is reported even when archive is also missing.
            for (Element child : childElements(e)) {
                if (child.getLocalName().equals("add")) {
                    // baseDir defaults to a single dot, and store defaults to false.
                    String baseDir = attribute(child, "baseDir", false);
                    fileSets.add(new ZipItem.FileSet(attribute(child, "files", true),
                                                     (baseDir != null) ? baseDir : ".",
                                                     flag(child, "store")));
                } else if (kind.equals("jar")
                           && child.getLocalName().equals("manifestAttribute")) {
                    manifest.add(new JarItem.ManifestAttribute(attribute(child, "name", true),
                                                               attribute(child, "value", true)));
                } else {
                    throw new InvalidException(child, Msg.msg("unknownElement",
                                                              child.getLocalName()));
                }
            }
            String archive = attribute(e, "archive", true);
            ZipItem.FileSet[] sets = fileSets.toArray(new ZipItem.FileSet[fileSets.size()]);
            if (kind.equals("zip")) {
                return new ZipItem(archive, sets);
            }
            // manifestAttribute children take precedence over the manifest attribute, which is
            // read, as optional, only when there are none.
            if (!manifest.isEmpty()) {
                return new JarItem(archive, sets, manifest.toArray(
                                       new JarItem.ManifestAttribute[manifest.size()]));
            }
            return new JarItem(archive, sets, attribute(e, "manifest", false));
        }
        case "post": {
            ArrayList<PostItem.Field> fields = new ArrayList<PostItem.Field>();
            for (Element child : childElements(e)) {
                // name is required on every child and is checked before the child's kind. An
                // unknown child without a name is therefore reported as a missing name rather than
                // as an unknown element.
                String name = attribute(child, "name", true);
                if (child.getLocalName().equals("value")) {
                    String text = child.getText();
                    // An empty value element sends the empty string rather than being dropped.
                    fields.add(new PostItem.ValueField(name, (text == null) ? "" : text));
                } else if (child.getLocalName().equals("file")) {
                    fields.add(new PostItem.FileField(name, attribute(child, "file", true),
                                                      attribute(child, "contentType", false)));
                } else {
                    throw new InvalidException(child, Msg.msg("unknownElement",
                                                              child.getLocalName()));
                }
            }
            return new PostItem(attribute(e, "url", true),
                                fields.toArray(new PostItem.Field[fields.size()]),
                                attribute(e, "encoding", false), flag(e, "readResponse"));
        }
        case "upload": {
            ArrayList<UploadItem.CopyAction> actions = new ArrayList<UploadItem.CopyAction>();
            for (Element child : childElements(e)) {
                // copyFile takes a file attribute and copyFiles a files attribute; the flag
                // records which one it was, and any other child is rejected.
                boolean singleFile = child.getLocalName().equals("copyFile");
                if (!singleFile && !child.getLocalName().equals("copyFiles")) {
                    throw new InvalidException(child, Msg.msg("unknownElement",
                                                              child.getLocalName()));
                }
                actions.add(new UploadItem.CopyAction(
                                attribute(child, singleFile ? "file" : "files", true),
                                attribute(child, "to", true), singleFile));
            }
            return new UploadItem(attribute(e, "base", true),
                                  actions.toArray(new UploadItem.CopyAction[actions.size()]));
        }
        default:
            throw new InvalidException(e, Msg.msg("unknownElement", kind));
        }
    }

    private static boolean flag(Element e, String name)
    {
        // Absent boolean attributes read as false.
        return e.getBooleanAttribute(Name.get(name), false);
    }

    private static String[] parameters(Element e)
        throws InvalidException
    {
        // A null result is reported as invalidParameters on the item element, which aborts the
        // item.
        String[] parameters = InfoUtil.parseParameters(e);
        if (parameters == null) {
            throw new InvalidException(e, Msg.msg("invalidParameters"));
        }
        return parameters;
    }

    // Save --------------------------------------------------------------

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        boolean saved = false;

        for (Entry entry : entries) {
            Element e;

            if (entry.source != null) {
                // The stored source is copied rather than appended, so it stays detached and can
                // be saved again.
                e = (Element) entry.source.copy();
            } else {
                e = new Element(COMMAND_ELEMENT);
                e.putAttribute(NAME_ATTRIBUTE, entry.commandName);

                // An entry has no source when it was built by code rather than loaded, and only
                // macros and class commands are then rebuilt.
                if (entry.command instanceof MacroCommand) {
                    Element macro = new Element(MACRO_ELEMENT);
                    // If any item in the macro tree cannot be written, the whole command is left
                    // out, including the partly built macro element.
                    if (!saveMacroItem(((MacroCommand) entry.command).getGroup(), macro)) {
                        continue; // Item kinds not written back.
                    }
                    e.appendChild(macro);
                } else if (entry.processCommand == null) {
                    InfoUtil.saveInstance(entry.command, e);
                } else {
                    // A process command that has no source is not written at all.
                    continue;
                }
            }

            parent.appendChild(e);
            saved = true;
        }
        // True only if at least one command element was appended.
        return saved;
    }

    /**
     * Saves the invocations, sequences, choices, passes and fails of a macro built by code.
     * Returns false for other kinds of items.
     */
    private static boolean saveMacroItem(MacroCommand.Item item, Element parent)
    {
        Element e;
        MacroCommand.Item[] children = null;

        // Each item is appended to parent before its children are saved, depth first, so the XML
        // keeps the item order of the macro.
        if (item instanceof MacroCommand.Invocation) {
            MacroCommand.Invocation invocation = (MacroCommand.Invocation) item;
            e = new Element(COMMAND_ELEMENT);
            e.putAttribute(NAME_ATTRIBUTE, invocation.getCommandName());
            if (invocation.getParameter() != null) {
                e.putAttribute(Name.get("parameter"), invocation.getParameter());
            }
        } else if (item instanceof MacroCommand.GroupItem) {
            // A GroupItem that is not a Choice is written as a sequence, and a TestItem that is
            // not a Pass as a fail.
            e = new Element((item instanceof MacroCommand.Choice) ? CHOICE_ELEMENT
                            : SEQUENCE_ELEMENT);
            children = ((MacroCommand.GroupItem) item).getItems();
        } else if (item instanceof MacroCommand.TestItem) {
            e = new Element((item instanceof MacroCommand.Pass) ? PASS_ELEMENT : FAIL_ELEMENT);
            children = ((MacroCommand.TestItem) item).getItems();
        } else {
            return false;
        }

        parent.appendChild(e);
        if (children != null) {
            for (MacroCommand.Item child : children) {
                // One unsupported item anywhere below makes every enclosing call return false, so
                // the caller drops the whole command.
                if (!saveMacroItem(child, e)) {
                    return false;
                }
            }
        }
        return true;
    }
}
