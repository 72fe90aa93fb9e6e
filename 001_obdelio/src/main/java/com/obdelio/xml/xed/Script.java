/*
 * A loaded script is a tree of statements run against a context node. Each statement gets a Run
 * holding the script whose URL and prefixes apply, the expression context, the console and one
 * shared map of renamed elements. Call evaluates its arguments, then tries the built-in edit
 * commands, then looks up a command in this script or its includes. A Block runs in the script
 * that owns it; a String names a Java Command class that is created once and cached for every
 * script. Built-in edits reset the cached state of an ExprContextImpl.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A loaded <code>.xed</code> script (see {@link ScriptLoader} for its language). Running it
 * edits a document in place.
 */
public final class Script
{
    /**
     * Used to label error messages and as the base for resolving run-script locations.
     */
    private final URL url;
    /*package*/ final PrefixPreferences prefixes;
    /*package*/ final Block body = new Block();
    /*package*/ final HashMap<String, Object> commands = new HashMap<String, Object>();
    /*package*/ final ArrayList<Script> includes = new ArrayList<Script>();

    /*package*/ Script(URL url, PrefixPreferences prefixes)
    {
        this.url = url;
        this.prefixes = prefixes;
    }

    /**
     * The URL the script was loaded from; may be null.
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * Runs the script on document, with a new {@link ScriptExprContext}.
     */
    public void run(Document document, Console console)
        throws Exception
    {
        // The caller keeps no reference to the new context, so variables the script sets cannot be
        // read afterwards; the ScriptExprContext overload allows that.
        run(document, new ScriptExprContext(document), console);
    }

    /**
     * Runs the script on the document of context, whose global variables it reads and sets.
     */
    public void run(ScriptExprContext context, Console console)
        throws Exception
    {
        run(context.getDocument(), context, console);
    }

    /**
     * Runs the script with node as the context node of its top-level statements.
     */
    public void run(XNode node, ExprContext context, Console console)
        throws Exception
    {
        // Each run builds a fresh Run, so its rename map starts empty and renames from earlier
        // runs are not followed.
        body.exec(node, new Run(this, context, console));
    }

    /**
     * Returns the script, this one or one it includes (the last first), which defines command
     * name; null if none.
     */
    /*package*/ Script findCommandOwner(String name)
    {
        // The script's own commands win over those of its includes.
        if (commands.containsKey(name)) {
            return this;
        }
        // The search goes from the last include to the first and descends into each include before
        // trying the one before it. With includes [A, B] both defining x, B's x is used.
        for (int i = includes.size()-1; i >= 0; --i) {
            Script owner = includes.get(i).findCommandOwner(name);
            if (owner != null) {
                return owner;
            }
        }
        // A null result makes Call report unknownCommand, unless the name is built in.
        return null;
    }

    // -------------------------------------------------------------------------

    /*package*/ static final class Run
    {
        /**
         * The script whose commands, prefixes and URL are in force; in() changes it.
         */
        public final Script script;
        public final ExprContext context;
        public final Console console;

        /** The elements renamed so far, and their replacements. */
        public final IdentityHashMap<XNode, XNode> replaced;

        /**
         * The top-level run starts an empty rename map that every derived Run shares.
         */
        public Run(Script script, ExprContext context, Console console)
        {
            this(script, context, console, new IdentityHashMap<XNode, XNode>());
        }

        private Run(Script script, ExprContext context, Console console,
                    IdentityHashMap<XNode, XNode> replaced)
        {
            this.script = script;
            this.context = context;
            this.console = console;
            this.replaced = replaced;
        }

        /**
         * The context, console and rename map are shared, so a rename made inside an included
         * script or script command is followed by the caller's later statements. The same script
         * reuses this Run.
         */
        public Run in(Script other)
        {
            return (other == script) ? this : new Run(other, context, console, replaced);
        }

        /** Returns node, or what replaces it if it has been renamed. */
        public XNode current(XNode node)
        {
            XNode replacement;
            // Follows chains of renames: if A was replaced by B and then B by C, current(A)
            // returns C.
            while ((replacement = replaced.get(node)) != null) {
                node = replacement;
            }
            return node;
        }

        /** Forgets what the expression context cached about the document once it is edited. */
        public void edited()
        {
            // Only an ExprContextImpl is reset; any other context keeps whatever it cached.
            if (context instanceof ExprContextImpl) {
                ((ExprContextImpl) context).reset();
            }
        }
    }

    /*package*/ static abstract class Statement
    {
        /**
         * The source line printed by error(); it stays 0 unless set.
         */
        public int line;

        public abstract void exec(XNode node, Run run)
            throws Exception;

        protected Exception error(Run run, String message)
        {
            // Builds an EvalException of the form label:line: message and returns it, so callers
            // write throw error(...).
            return new EvalException(URLUtil.toLabel(run.script.url) + ":" + line + ": " +
                                     message);
        }
    }

    /*package*/ static final class Block extends Statement
    {
        public final List<Statement> statements = new ArrayList<Statement>();

        public void exec(XNode node, Run run)
            throws Exception
        {
            for (Statement statement : statements) {
                // Each statement gets run.current(node), so after one statement renames the
                // context element, the following ones act on the attached copy rather than the
                // detached original.
                statement.exec(run.current(node), run);
            }
        }
    }

    /*package*/ static final class ForEach extends Statement
    {
        public final NodeSetExpr nodes;
        public final Block block;

        public ForEach(NodeSetExpr nodes, Block block)
        {
            this.nodes = nodes;
            this.block = block;
        }

        public void exec(XNode node, Run run)
            throws Exception
        {
            // The nodes are all selected before the first one is edited.
            ArrayList<XNode> list = new ArrayList<XNode>();
            // Collecting the whole set first keeps edits made by the block from disturbing the
            // iterator.
            NodeIterator iter = nodes.eval(node, run.context);
            XNode next;
            while ((next = iter.next()) != null) {
                list.add(next);
            }
            for (XNode item : list) {
                // An item renamed by an earlier iteration is looked up, so the block runs on its
                // replacement.
                block.exec(run.current(item), run);
            }
        }
    }

    /*package*/ static final class If extends Statement
    {
        public final VariantExpr test;
        public final Block block;
        /**
         * Set after construction; null means there is no else branch.
         */
        public Statement otherwise;

        public If(VariantExpr test, Block block)
        {
            this.test = test;
            this.block = block;
        }

        public void exec(XNode node, Run run)
            throws Exception
        {
            // The test is evaluated on the node and converted to boolean by convertToBoolean.
            if (test.eval(node, run.context).convertToBoolean()) {
                block.exec(node, run);
            } else if (otherwise != null) {
                otherwise.exec(node, run);
            }
        }
    }

    /*package*/ static final class SetVariable extends Statement
    {
        public final Name name;
        public final VariantExpr value;
        public final boolean defaultOnly;

        public SetVariable(Name name, VariantExpr value, boolean defaultOnly)
        {
            this.name = name;
            this.value = value;
            this.defaultOnly = defaultOnly;
        }

        public void exec(XNode node, Run run)
            throws Exception
        {
            // Variables need a context implementing ScriptingSupport, such as ScriptExprContext;
            // any other context makes every assignment fail.
            if (!(run.context instanceof ScriptingSupport)) {
                throw error(run, Msg.msg("noVariables"));
            }
            ScriptingSupport support = (ScriptingSupport) run.context;
            // With defaultOnly, a variable that already has a value, for example one the caller
            // set before the run, is left unchanged.
            if (defaultOnly && support.getGlobalVariable(name, node) != null) {
                return;
            }
            support.setGlobalVariable(name, value.eval(node, run.context));
        }
    }

    /**
     * A call of a built-in command, of a command defined by a script or of a Java command.
     */
    /*package*/ static final class Call extends Statement
    {
        public final String name;
        public final VariantExpr[] args;

        public Call(String name, VariantExpr[] args)
        {
            this.name = name;
            this.args = args;
        }

        public void exec(XNode node, Run run)
            throws Exception
        {
            // Arguments are evaluated once, on the node the call runs on, before any dispatch.
            Variant[] values = new Variant[args.length];
            for (int i = 0; i < args.length; ++i) {
                values[i] = args[i].eval(node, run.context);
            }

            // Built-in names take precedence over script and Java commands of the same name.
            if (execBuiltIn(node, values, run)) {
                return;
            }

            Script owner = run.script.findCommandOwner(name);
            // A commands value is a Block for a script command or a String class name for a Java
            // command. Any other value, or no owner, ends in unknownCommand.
            Object command = (owner == null) ? null : owner.commands.get(name);
            if (command instanceof Block) {
                // A script command runs in the script which defines it.
                ((Block) command).exec(node, run.in(owner));
            } else if (command instanceof String) {
                // The Java command receives the calling script, run.script, not the owner found
                // above.
                getJavaCommand((String) command).executeCommand(values, node,
                    run.context, run.script, run.console);
            } else {
                throw error(run, Msg.msg("unknownCommand", name));
            }
        }

        private Command getJavaCommand(String className)
            throws Exception
        {
            // Locking the shared map makes concurrent runs create one instance per class name.
            // That instance serves every later call, across scripts and runs.
            synchronized (JAVA_COMMANDS) {
                Command command = JAVA_COMMANDS.get(className);
                if (command == null) {
                    Class<?> cls;
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    try {
                        // The thread's context class loader is tried first; only a
                        // ClassNotFoundException falls back to Class.forName(className).
                        cls = Class.forName(className, true, loader);
                    } catch (ClassNotFoundException e) {
                        cls = Class.forName(className);
                    }
                    java.lang.reflect.Constructor<?> constructor = cls.getDeclaredConstructor();
                    // setAccessible lets a non-public no-argument constructor be used. A class
                    // that is not a Command fails at the cast, and any exception propagates out of
                    // exec.
                    constructor.setAccessible(true);
                    command = (Command) constructor.newInstance();
                    JAVA_COMMANDS.put(className, command);
                }
                return command;
            }
        }

        private boolean execBuiltIn(XNode node, Variant[] values, Run run)
            throws Exception
        {
            if ("message".equals(name) || "error".equals(name)) {
                // With no argument the text is empty; extra arguments are ignored.
                String text = (values.length > 0) ? values[0].convertToString() : "";
                if ("error".equals(name)) {
                    // error stops the run with an EvalException carrying this statement's
                    // location.
                    throw error(run, text);
                }
                // Without a console, the message is dropped.
                if (run.console != null) {
                    run.console.showMessage(text, Console.MessageType.INFO);
                }
                return true;
            }

            if ("run-script".equals(name)) {
                checkArgs(run, values, 1);
                // A blank location does nothing. Otherwise it is resolved against this script's
                // URL, loaded through ScriptCache once per URL, and the included body runs on the
                // current node in a Run switched to that script.
                String location = values[0].convertToString().trim();
                if (location.length() > 0) {
                    URL url = URLUtil.createURL(run.script.url, location);
                    Script included = ScriptCache.load(url, run.console);
                    included.body.exec(node, run.in(included));
                }
                return true;
            }

            // Names not listed here return false so the call falls through to defined commands.
            // Argument counts are checked only for these edit commands.
            int argCount;
            if ("delete".equals(name) || "unwrap".equals(name)) {
                argCount = 0;
            } else if ("set-element-name".equals(name) || "remove-attribute".equals(name) ||
                       "set-text".equals(name)) {
                argCount = 1;
            } else if ("set-attribute".equals(name) || "insert-element".equals(name)) {
                argCount = 2;
            } else {
                return false;
            }
            checkArgs(run, values, argCount);

            if ("delete".equals(name)) {
                // A node without a parent is left unchanged by NodeUtil.delete.
                NodeUtil.delete((Node) node);
            } else if ("set-text".equals(name)) {
                // set-text accepts any Tree. It removes all children, then adds a single Text, so
                // set-text("") leaves the tree empty.
                Tree tree = tree(node, run);
                tree.removeAllChildren();
                String text = values[0].convertToString();
                if (text.length() > 0) {
                    tree.appendChild(new Text(text));
                }
            } else {
                Element element = element(node, run);
                if ("unwrap".equals(name)) {
                    // Each child is inserted before the element in order, and then the element is
                    // removed, so its children take its place. An element without a parent is left
                    // unchanged.
                    Tree parent = element.getParent();
                    if (parent != null) {
                        for (Node child : element.getChildren()) {
                            parent.insertChild(element, child);
                        }
                        parent.removeChild(element);
                    }
                } else if ("set-element-name".equals(name)) {
                    // Element names are parsed with the attribute flag false, attribute names with
                    // it true.
                    rename(element, parseName(run, values[0], false), run);
                } else if ("remove-attribute".equals(name)) {
                    element.removeAttribute(parseName(run, values[0], true));
                } else if ("set-attribute".equals(name)) {
                    element.putAttribute(parseName(run, values[0], true),
                                         values[1].convertToString());
                } else {
                    insertElement(element, parseName(run, values[0], false),
                                  values[1].convertToString(), run);
                }
            }
            // Reached by every edit command; message, error and run-script return earlier without
            // a reset.
            run.edited();
            return true;
        }

        /**
         * An attached element cannot be renamed: it is replaced by a copy having the new name,
         * which the following statements get as their context node.
         */
        private static void rename(Element element, Name name, Run run)
        {
            Tree parent = element.getParent();
            // A detached element can be renamed in place; no replacement is recorded.
            if (parent == null) {
                element.setName(name);
                return;
            }

            // The copy gets the element's properties and attributes, and its children are appended
            // to it in order.
            Element renamed = new Element(name);
            for (Name property : element.getPropertyNames()) {
                renamed.putProperty(property, element.getProperty(property));
            }
            for (Attribute attribute : element.getAllAttributes()) {
                renamed.putAttribute(attribute.name, attribute.value);
            }
            for (Node child : element.getChildren()) {
                renamed.appendChild(child);
            }
            parent.replaceChild(element, renamed);
            // Recording the pair lets Run.current hand the copy to the remaining statements of
            // enclosing blocks and to later ForEach items.
            run.replaced.put(element, renamed);
        }

        /**
         * where: "before" or "after" element, "into" it as its last child.
         */
        private void insertElement(Element element, Name name, String where, Run run)
            throws Exception
        {
            Element inserted = new Element(name);
            // where is compared case-sensitively and untrimmed. into appends the new element as
            // the last child; before and after need a parent.
            if ("into".equals(where)) {
                element.appendChild(inserted);
            } else if ("before".equals(where) || "after".equals(where)) {
                Tree parent = element.getParent();
                if (parent == null) {
                    throw error(run, Msg.msg("noParent", name));
                }
                parent.insertChild("before".equals(where) ? element :
                                   element.getNextSibling(), inserted);
            } else {
                throw error(run, Msg.msg("badPosition", where));
            }
        }

        private void checkArgs(Run run, Variant[] values, int count)
            throws Exception
        {
            // The count must match exactly; too few and too many both fail.
            if (values.length != count) {
                throw error(run, Msg.msg("argumentCount", name, count));
            }
        }

        private Name parseName(Run run, Variant value, boolean attribute)
            throws Exception
        {
            // The trimmed name is resolved with the script's PrefixPreferences. A null result is
            // reported as badName.
            String qName = value.convertToString().trim();
            Name parsed = Name.parse(qName, attribute, run.script.prefixes);
            if (parsed == null) {
                throw error(run, Msg.msg("badName", qName));
            }
            return parsed;
        }

        private Element element(XNode node, Run run)
            throws Exception
        {
            if (!(node instanceof Element)) {
                throw error(run, Msg.msg("notAnElement", name));
            }
            return (Element) node;
        }

        private Tree tree(XNode node, Run run)
            throws Exception
        {
            // A Document is accepted here, but the rejection message is the same notAnElement text
            // used by element().
            if (!(node instanceof Tree)) {
                throw error(run, Msg.msg("notAnElement", name));
            }
            return (Tree) node;
        }
    }

    /**
     * The cache is keyed by class name and shared by all scripts and threads; entries are never
     * removed.
     */
    private static final HashMap<String, Command> JAVA_COMMANDS = new HashMap<String, Command>();
}
