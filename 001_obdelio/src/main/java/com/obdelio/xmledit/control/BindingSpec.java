package com.obdelio.xmledit.control;

import java.util.HashMap;

/**
A specification for creating a Binding.
*/
public final class BindingSpec extends BindingBase {
    /**
    Creates a new BindingSpec which binds the specified single user input
    to the specified Command.
    @param command a command name.
    */
    public BindingSpec(UserInput u1, String command, String param) {
        this(new UserInput[] {u1}, command, param);
    }

    /**
    Creates a new BindingSpec which binds the specified two user inputs
    to the specified Command.
    @param command a command name.
    */
    public BindingSpec(UserInput u1, UserInput u2,
            String command, String param) {

        this(new UserInput[] {u1, u2}, command, param);
    }

    /**
    Creates a new BindingSpec which binds the specified three user inputs
    to the specified Command.
    @param command a command name.
    */
    public BindingSpec(UserInput u1, UserInput u2, UserInput u3,
            String command, String param) {

        this(new UserInput[] {u1, u2, u3}, command, param);
    }

    /**
    Creates a new BindingSpec which binds the specified UserInput array
    to the specified Command.
    @param command a command name.
    */
    public BindingSpec(UserInput[] userInputs,
            String command, String param) {

        super(userInputs);

        // Fields are set before check(), which requires at least one of commandName or menuSpec.
        commandName = command;
        commandParameter = param;

        check();
    }

    /**
    Creates a new BindingSpec which binds the specified single user input
    to the specified CommandMenu.
    */
    public BindingSpec(UserInput u1, CommandMenuSpec menuSpec) {
        // The same rule as in Binding applies: a menu uses one input and cannot be bound to a
        // keyboard input.
        super(new UserInput[] {u1});

        this.menuSpec = menuSpec;

        check();
    }

    /**
    Creates a new BindingSpec which binds the specified app. event
    to the specified Command.
    @param command a command name.
    */
    public BindingSpec(String appEventName, String command, String param) {
        super(appEventName);

        commandName = command;
        commandParameter = param;

        check();
    }

    /**
    Creates a new BindingSpec which binds the specified app. event
    to the specified CommandMenu.
    */
    public BindingSpec(String appEventName, CommandMenuSpec menuSpec) {
        super(appEventName);

        this.menuSpec = menuSpec;

        check();
    }

    protected void check() throws IllegalArgumentException {
        super.check();

        if (commandName == null && menuSpec == null) {
            throw new IllegalArgumentException(
                    "one of commandName or menuSpec must be specified");
        }

        if (userInputs != null && userInputs[0].getMouseEventId() == 508) {

            if (menuSpec != null)
                throw new IllegalArgumentException(
                        "cannot bind a menu to a keyboard input");
        }
    }

    // Accessors
    //---------------------------------------------------------------------

    /**
    Returns the name of the Command this BindingSpec refers to.
    Returns null if a CommandMenu is bound to this BindingSpec.
    */
    public String getCommandName() { return commandName; }

    /**
    Returns this binding's parameter.
    */
    public String getCommandParameter() { return commandParameter; }

    /**
    Returns the CommandMenu this BindingSpec refers to.
    Returns null if a Command is bound to this BindingSpec.
    */
    public CommandMenuSpec getMenuSpec() { return menuSpec; }

    // toBinding
    //---------------------------------------------------------------------

    /**
    Creates a Binding from this BindingSpec. Returns null if a referenced
    command is not found in the specified registry.
    */
    public Binding toBinding(CommandRegistry registry) {
        Binding binding;

        // The whole item tree is resolved first. Any command missing from the registry, at any
        // level of the menu, makes the result null.
        if (menuSpec != null) {
            CommandItem[] items = 
                toCommandItems(menuSpec.items, registry);
            if (items == null) {
                return null;
            }

            CommandMenu menu = new CommandMenu(
                    discardMnemonic(menuSpec.label), items);
            
            if (userInputs != null) {
                // Only userInputs[0] is passed because a menu spec is only ever constructed with a
                // single input.
                binding = new Binding(userInputs[0], menu);
            } else {
                binding = new Binding(appEventName, menu);
            }
        } else {
            // The command is looked up only now. A spec may therefore name a command that is
            // registered after the spec is created, as long as it exists when toBinding is called.
            Command command = registry.getCommand(commandName);
            if (command == null) {
                return null;
            }

            if (userInputs != null) {
                binding = new Binding(userInputs, command, commandParameter);
            } else {
                binding = new Binding(appEventName, command, commandParameter);
            }
        }

        return binding;
    }

    private static final CommandItem[] toCommandItems(
            CommandItemSpec[] itemSpecs, CommandRegistry registry) {

        int n = itemSpecs.length;
        CommandItem[] items = new CommandItem[n];

        for (int i = 0; i < n; ++i) {
            CommandItemSpec spec = itemSpecs[i];

            if (spec instanceof CommandMenuSpec) {
                CommandMenuSpec menuSpec = (CommandMenuSpec) spec;

                CommandItem[] subItems = 
                    toCommandItems(menuSpec.items, registry);
                if (subItems == null) {
                    return null;
                }

                items[i] = new CommandMenu(
                        discardMnemonic(menuSpec.label), subItems);
            } else if (spec.label == null) {
                items[i] = new CommandItem();
            } else {
                Command command = registry.getCommand(spec.commandName);
                if (command == null) {
                    return null;
                }

                CommandItem item = new CommandItem(
                        discardMnemonic(spec.label),
                        null, // menuLabel
                        spec.icon, spec.toolTip,
                        command,
                        spec.commandParameter);

                // iconURL is set separately because the CommandItem constructor takes no URL.
                item.iconURL = spec.iconURL;
                items[i] = item;
            }
        }

        return items;
    }

    private static final String discardMnemonic(String label) {
        if (label != null) {
            // Only the first underscore is removed: "Save _As" becomes "Save As" and "a__b"
            // becomes "a_b". A null label is returned unchanged.
            int mnemonicPos = label.indexOf('_');
            if (mnemonicPos >= 0) {
                label = new StringBuilder(label).deleteCharAt(
                        mnemonicPos).toString();
            }
        }

        return label;
    }

    // Merge & toBindings
    //---------------------------------------------------------------------

    public static BindingSpec[] merge(BindingSpec[] preds,
            BindingSpec[] succs) {

        // Keys compare by trigger alone, so a later spec with the same trigger replaces an earlier
        // one, whatever each of them binds.
        HashMap<BindingSpec, BindingSpec> map =
            new HashMap<BindingSpec, BindingSpec>();

        for (BindingSpec spec : preds) {
            map.put(spec, spec);
        }

        for (BindingSpec spec : succs) {
            // This is an identity comparison. Only a spec whose command name is this very constant
            // removes the entry. An equal string built elsewhere is kept as an ordinary command
            // name.
            if (spec.commandName == REMOVE_BINDING_SPEC) {
                map.remove(spec);
            } else {
                // put keeps the existing key object but replaces the value, which is why the
                // values, not the keys, are returned.
                map.put(spec, spec);
            }
        }

        // The output order follows HashMap iteration, not the order of preds or succs.
        BindingSpec[] merged = new BindingSpec[map.size()];
        map.values().toArray(merged);

        return merged;
    }

    public static Binding[] toBindings(BindingSpec[] specs,
            CommandRegistry registry)
            throws IllegalArgumentException {

        int n = specs.length;
        Binding[] bindings = new Binding[n];

        for (int i = 0; i < n; ++i) {
            BindingSpec spec = specs[i];
            bindings[i] = spec.toBinding(registry);
            // The method throws on the first unresolved spec, so no partly filled array is ever
            // returned.
            if (bindings[i] == null) {
                throw new IllegalArgumentException("command triggered by '" + 
                    spec.triggerToString() + "' is unknown");
            }
        }

        return bindings;
    }

    // Internal
    //---------------------------------------------------------------------

    public static final BindingSpec[] EMPTY_LIST = new BindingSpec[0];

    public static final String REMOVE_BINDING_SPEC = "REMOVE_BINDING_SPEC";

    private String commandName;
    private String commandParameter;
    private CommandMenuSpec menuSpec;
}
