package com.obdelio.xmledit.control;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps names of the form "{namespace}local-name" to commands. Names without a namespace live in
 * localNameToEntry, and the others live in one map per namespace. commandToEntry lets getName find
 * a name from a created command by identity. nameParts is shared scratch, so concurrent use of one
 * registry from several threads can mix names.
 */
public final class CommandRegistry
{
    /**
     * An entry is either lazy (className set, command created on first lookup) or eager (className
     * null, command given at registration).
     */
    private static final class Entry implements Comparable<Entry>
    {
        public final String namespace; // null or non-empty
        public final String localName;
        public String className;
        public Command command;

        public Entry(
            String namespace, String localName, String className, 
            Command command)
        {
            this.namespace = namespace;
            this.localName = localName;
            this.className = className;
            this.command = command;
        }

        /**
         * A lazy entry is copied with a null command, even one already instantiated, so the copy
         * creates its own instance on first lookup.
         */
        public Entry copy()
        {
            // className != null and command == null => copy lazy
            // className == null and command != null => copy eager

            Command cmd = null;

            if (className == null && command != null) {
                cmd = command.copy();

                if (cmd == null) {
                    // Command cannot be copied.
                    return null;
                }
            }

            return new Entry(namespace, localName, className, cmd);
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            toString(sb);
            return sb.toString();
        }

        public void toString(StringBuilder sb)
        {
            if (namespace != null && namespace.length() > 0) {
                sb.append('{');
                sb.append(namespace);
                sb.append('}');
            }
            sb.append(localName);
            sb.append(" = ");

            if (command == null) {
                if (className != null) {
                    sb.append("new ");
                    sb.append(className);
                }
            } else {
                sb.append(ObjectUtil.instanceString(command));
            }
        }

        // CommandRegistry.getAllCommands() returns a sorted array.

        public int compareTo(Entry e)
        {
            // A null namespace sorts as "", so entries without a namespace come first. splitName
            // never keeps "" as a namespace, so this cannot collide with a real one.
            String ns1 = (namespace == null) ? "" : namespace;
            String ns2 = (e.namespace == null) ? "" : e.namespace;
            int x = ns1.compareTo(ns2);

            if (x == 0) {
                x = localName.compareTo(e.localName);
            }

            return x;
        }
    }

    // Map local name to entry.
    private HashMap<String,Entry> localNameToEntry;

    // Map namespace URI to namespace's map of local name to entry.
    private HashMap<String,HashMap<String,Entry>> namespaceToEntryMap;

    // Map command to entry.
    private IdentityHashMap<Command,Entry> commandToEntry;

    private String[] nameParts;

    public CommandRegistry()
    {
        localNameToEntry = new HashMap<String,Entry>();
        namespaceToEntryMap = new HashMap<String,HashMap<String,Entry>>();
        commandToEntry = new IdentityHashMap<Command,Entry>();
        nameParts = new String[2];
    }

    /**
     * Returns a copy of this command registry.
     *
     * <p>For each lazy-registered command, returns a copy having the same name
     * and className attributes. For each eagerly-registered command, returns a
     * copy obtained by invoking the {@link Command#copy} method on this 
     * command. If this command's <code>copy</code> method returns null, this
     * commmand is ignored, i.e. not registered in the copy returned by this
     * method.
     *
     * @param console if the copy() method of a command returns null, a message
     *   describing this problem is shown using
     *    {@link Console#showMessage}. If console is null, aforementioned
     *    message is written to the standard error.
     */
    public CommandRegistry copy(Console console)
    {
        CommandRegistry using = new CommandRegistry();

        // Entries whose command cannot be copied are reported and left out. All other entries keep
        // their names.
        copyEntries(null, localNameToEntry, using, console);

        for (Map.Entry<String,HashMap<String,Entry>> e :
                 namespaceToEntryMap.entrySet())
        {
            final String namespace = e.getKey();
            final HashMap<String,Entry> map = e.getValue();
            
            copyEntries(namespace, map, using, console);
        }

        return using;
    }

    private static void copyEntries(
        String namespace, HashMap<String,Entry> map1, 
        CommandRegistry using, Console console)
    {
        HashMap<String,Entry> map2 = using.getEntryMap(namespace);
        IdentityHashMap<Command,Entry> cmdToEntry = using.commandToEntry;

        for (Map.Entry<String,Entry> e : map1.entrySet()) {
            final String localName = e.getKey();
            final Entry entry = e.getValue();

            final Entry entry2 = entry.copy();

            if (entry2 == null) {
                String s = "INTERNAL ERROR: cannot copy the command registry entry of command \"" + joinName(entry.namespace, entry.localName) + "\""; //NOI18N

                if (console != null) {
                    console.showMessage(s, Console.MessageType.ERROR);
                } else {
                    System.err.println(s);
                }
            } else {
                map2.put(localName, entry2);

                // Only entries that already hold a command get a reverse mapping now. Lazy ones
                // get theirs when checkCommand creates the command.
                if (entry2.command != null) {
                    cmdToEntry.put(entry2.command, entry2);
                }
            }
        }
    }

    /**
     * For debugging purposes.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ObjectUtil.instanceString(this));
        sb.append("[\n");
            
        ArrayList<Entry> entries = new ArrayList<Entry>();
        entries.addAll(localNameToEntry.values());

        for (HashMap<String,Entry> map : namespaceToEntryMap.values()) {
            entries.addAll(map.values());
        }

        // Sorted because HashMap iteration order is unspecified; this keeps the output stable.
        Entry[] array = entries.toArray(new Entry[entries.size()]);
        Arrays.sort(array);

        for (Entry e : array) {
            sb.append('\t');
            e.toString(sb);
            sb.append('\n');
        }
        sb.append(']');

        return sb.toString();
    }

    // ------------------------------------------------------------------------
    // register/unregister/isRegistered
    // ------------------------------------------------------------------------

    /**
     * Registers a command using its name.
     *
     * @param name either a local name or something like "{namespace}local-name".
     *
     * @param className the command gets created lazily, i.e. not before getCommand()
     *   is invoked for this command.
     */
    public void register(String name, String className)
    {
        register(name, className, null);
    }

    /**
     * Registers a command using its name.
     *
     * @param name either a local name or something like "{namespace}local-name".
     */
    public void register(String name, Command command)
    {
        register(name, null, command);
    }

    /**
     * Registers a command using its name.
     *
     * @param name either a local name or something like "{namespace}local-name".
     *
     * @param className if null, the command has already been created and is
     *   fully described by the command argument. Otherwise, the class with the
     *   specified className gets instantiated lazily, i.e. not before getCommand()
     *   is invoked for this command.
     *
     * @param command if className is null, command should be a non-null Command.
     */
    public void register(String name, String className, Command command)
    {
        // Registering under an existing name replaces that entry. If the replaced command is also
        // registered under another name, its reverse mapping is still removed, and getName then
        // returns null for it.
        splitName(name, nameParts);
        final String namespace = nameParts[0];
        final String localName = nameParts[1];

        Entry entry = new Entry(namespace, localName, className, command);

        HashMap<String,Entry> map = getEntryMap(namespace);
        Entry oldEntry = map.put(localName, entry);

        if (oldEntry != null && oldEntry.command != null) {
            commandToEntry.remove(oldEntry.command);
        }

        if (entry.command != null) {
            commandToEntry.put(entry.command, entry);
        }
    }

    /**
     * Splits a command name into namespace and local name.
     *
     * @param name either a local name or something like "{namespace}local-name".
     *
     * @return array having 2 cells: the 1st one is the namespace or null, the
     *   2nd one is the local name.
     */
    public static String[] splitName(String name)
    {
        // A null or empty name yields {null, null} without calling the private splitName, which
        // would fail on charAt(0).
        String[] nameParts = new String[2];

        if (name != null && name.length() > 0) {
            splitName(name, nameParts);
        }

        return nameParts;
    }

    /**
     * Requires a non-empty name. "{ns}cmd" gives ("ns", "cmd"), "{}cmd" gives (null, "cmd"), and
     * "{ns}" or "{nscmd", which have no local part or no closing brace, are kept whole as the
     * local name.
     */
    private static void splitName(String name, String[] nameParts)
    {
        int closeBrace = -1;

        if (name.charAt(0) == '{' &&
                (closeBrace = name.indexOf('}', 1)) >= 1 &&
                closeBrace != name.length()-1)
        {
            nameParts[0] = name.substring(1, closeBrace);

            if (nameParts[0].length() == 0) {
                nameParts[0] = null;
            }

            nameParts[1] = name.substring(closeBrace+1);
        } else {
            nameParts[0] = null;
            nameParts[1] = name;
        }
    }

    /**
     * Combines a command namespace and local name into a "{namespace}local-name"
     * string.
     *
     * @param namespace namespace URI or null (or "").
     *
     * @param localName local command name.
     */
    public static String joinName(String namespace, String localName)
    {
        if (namespace == null || namespace.length() == 0) {
            return localName;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            sb.append(namespace);
            sb.append('}');
            sb.append(localName);

            return sb.toString();
        }
    }

    /**
     * An unknown namespace gets a new empty map that stays in namespaceToEntryMap. Lookups and
     * unregister calls with new namespaces therefore add entries.
     */
    private HashMap<String,Entry> getEntryMap(String namespace)
    {
        HashMap<String,Entry> map;

        if (namespace == null) {
            map = localNameToEntry;
        } else {
            map = namespaceToEntryMap.get(namespace);

            if (map == null) {
                map = new HashMap<String,Entry>();
                namespaceToEntryMap.put(namespace, map);
            }
        }         

        return map;
    }

    /**
     * Unregisters a command.
     *
     * @param name either a local name or something like "{namespace}local-name".
     *
     * @return true if and only if name was previously registered.
     */
    public boolean unregister(String name)
    {
        splitName(name, nameParts);
        final String namespace = nameParts[0];
        final String localName = nameParts[1];

        HashMap<String,Entry> map = getEntryMap(namespace);
        Entry oldEntry = map.remove(localName);

        if (oldEntry == null) {
            return false;
        }

        if (oldEntry.command != null) {
            commandToEntry.remove(oldEntry.command);
        }

        return true;
    }

    /**
     * Gets a command.
     *
     * @param name either a local name or something like "{namespace}local-name".
     *
     * @return the command with the specified name or null if no command with
     *   name is registered.
     */
    public Command getCommand(String name)
    {
        splitName(name, nameParts);
        final String namespace = nameParts[0];
        final String localName = nameParts[1];

        HashMap<String,Entry> map = getEntryMap(namespace);
        Entry entry = map.get(localName);

        if (entry == null) {
            return null;
        }

        return checkCommand(map, entry);
    }

    /**
     * Creates a lazy command through its no-arg constructor. On any failure, including a class
     * that is not a Command, the entry is removed and null is returned, so later lookups see the
     * name as unregistered.
     */
    private Command checkCommand(HashMap<String,Entry> map, Entry entry)
    {
        if (entry.command == null) {
            try {
                Class<?> cls = Class.forName(entry.className);

                Constructor<?> ctor = cls.getDeclaredConstructor();

                entry.command = (Command) ctor.newInstance();
                // className is retained as is.

                commandToEntry.put(entry.command, entry);
            } catch (Throwable thr) {
                // ClassNotFoundException
                // LinkageError
                // NoSuchMethodException
                // SecurityException
                // reflective InvocationTargetException

                // The command cannot be created: unregister it.
                map.remove(entry.localName);
            }
        }

        return entry.command;
    }

    /**
     * @param name either a local name or something like "{namespace}local-name".
     */
    public boolean isRegistered(String name)
    {
        splitName(name, nameParts);
        final String namespace = nameParts[0];
        final String localName = nameParts[1];

        HashMap<String, Entry> map = getEntryMap(namespace);
        return map.containsKey(localName);
    }

    /**
     * Finds the name of a command.
     *
     * <p>If the same command is registered under multiple names, only one of
     * its name is returned: the name returned it unspecified.
     *
     * @return a name of the form "{namespace}local-name" or a local name (the
     *   latter form is used only if the command hasn't been registered in any
     *   namespace).
     */
    public String getName(Command command)
    {
        // Lookup is by identity, so an equal but distinct command object, or a lazy command not
        // yet created, has no name here.
        Entry entry = commandToEntry.get(command);
        return (entry == null) ? null : joinName(entry.namespace, entry.localName);
    }

    /**
     * Get a command's label.
     *
     * <p>If a command is registered, its label is its name (i.e. its namespace
     * and local name). Otherwise, the label is its fully qualified class name.
     */
    public String getLabel(Command command)
    {
        // Falls back to a created, registered command of the same class or a superclass. Entries
        // without a namespace are searched first, then each namespace in HashMap order, and the
        // first match wins.
        String label = getName(command);

        if (label == null) {
            label = getLabel(localNameToEntry, command);

            if (label == null) {
                for (HashMap<String,Entry> m : namespaceToEntryMap.values()) {
                    label = getLabel(m, command);

                    if (label != null) {
                        break;
                    }
                }

                if (label == null) {
                    label = command.getClass().getName();
                }
            }
        }

        return label;
    }

    // Return null or name of a registered Command whose class is the class
    // of command or a superclass of it.
    private static String getLabel(HashMap<String,Entry> m, Command command)
    {
        String label = null;

        for (Entry e : m.values()) {
            // If e is lazy-registered, its command has not been created yet
            // and is not created here.

            if (e.command != null &&
                e.command.getClass().isInstance(command))
            {
                label = joinName(e.namespace, e.localName);
                break;
            }
        }

        return label;
    }

    /**
     * @return sorted array of the local names registered without a namespace.
     */
    public String[] getAllNames()
    {
        return getAllLocalNames(null);
    }

    /**
     * @param namespace maybe null.
     *
     * @return array of local names.
     */
    public String[] getAllLocalNames(String namespace)
    {
        HashMap<String,Entry> map = getEntryMap(namespace);

        String[] names = new String[map.size()];
        Set<String> keys = map.keySet();
        keys.toArray(names);
        Arrays.sort(names);

        return names;
    }

    /**
     * @param namespace maybe null.
     *
     * @return array of all non-null commands.
     */
    public Command[] getAllCommands(String namespace)
    {
        HashMap<String,Entry> map = getEntryMap(namespace);
        final int n = map.size();

        if (n == 0) {
            return new Command[0];
        }

        Entry[] array = new Entry[n];
        // The entries are copied to an array first because checkCommand may remove entries from
        // the map during the loop.
        map.values().toArray(array);

        // The sort order is entry.namespace then entry.localName.
        Arrays.sort(array);

        Command[] commands = new Command[n];
        int j = 0;

        for (Entry entry : array) {
            Command command = checkCommand(map, entry);

            if (command != null) {
                commands[j++] = command;
            }
        }

        // Lazy entries that failed to instantiate were dropped, so the result is shorter than the
        // map.
        if (j != n) {
            commands = ArrayUtil.trimToSize(commands, j);
        }

        return commands;
    }

    /**
     * For displaying input event bindings.
     *
     * @return "trigger command parameter" triplets.
     */
    public String[][] getDescriptions(Binding[] bindings)
    {
        // Orders by trigger text only. Mouse bindings come first, then key bindings, then
        // application event bindings, each group sorted on its own.
        Comparator<String[]> comparator =
            new Comparator<String[]>() {
                public int compare(String[] s1, String[] s2) {
                    return s1[0].compareTo(s2[0]);
                }
            };

        String[][] descriptions = new String[bindings.length][];

        int n = 0; // no. of binding descriptions actually created

        for (Binding b : bindings) {
            if (b.isMouseBinding()) {
                descriptions[n++] = getDescription(b);
            }
        }
        // Only the range just filled is sorted, so the groups keep their order.
        if (n > 1) {
            Arrays.sort(descriptions, 0, n, comparator);
        }
        int m = n;

        for (Binding b : bindings) {
            if (b.isKeyBinding()) {
                descriptions[n++] = getDescription(b);
            }
        }
        if (n-m > 1) {
            Arrays.sort(descriptions, m, n, comparator);
        }
        m = n;

        for (Binding b : bindings) {
            if (b.isAppEventBinding()) {
                descriptions[n++] = getDescription(b);
            }
        }
        if (n-m > 1) {
            Arrays.sort(descriptions, m, n, comparator);
        }

        return descriptions;
    }

    /**
     * @return [0]: "trigger to string", [1]: registered command name or "menu",
     *   [2]: command parameter.
     */
    public String[] getDescription(Binding binding)
    {
        String[] description = new String[3];

        description[0] = binding.triggerToString();

        final Command command = binding.getCommand();

        // A binding with no command opens a menu.
        if (command != null) {
            description[1] = getName(command);

            if (description[1] == null) {
                description[1] = Msg.msg("CR.unknown");
            }
        } else {
            description[1] = Msg.msg("CR.menu");
        }

        final String parameter = binding.getParameter();
        description[2] = (parameter == null) ? "" : parameter;

        return description;
    }

    // ------------------------------------------------------------------------
    // Shared instance
    // ------------------------------------------------------------------------

    private static final CommandRegistry[] sharedInstance =
        new CommandRegistry[1];

    public final static void setSharedInstance(CommandRegistry instance)
    {
        synchronized (sharedInstance) {
            sharedInstance[0] = instance;
        }
    }

    /**
     * The one-element array is the lock, because its cell changes. The instance is created lazily
     * under that lock, so concurrent first callers get the same registry. After
     * setSharedInstance(null), the next call creates a fresh one.
     */
    public final static CommandRegistry getSharedInstance()
    {
        synchronized (sharedInstance) {
            if (sharedInstance[0] == null) {
                sharedInstance[0] = new CommandRegistry();
            }

            return sharedInstance[0];
        }
    }
}
