package com.obdelio.xmledit.control;

/**
Binds a {@link Command} or a {@link CommandMenu} to a user input sequence or
to an application event.
<a name="about-user-input-sequence"></a>
<p>
A <i>user input sequence</i> may contain one, two or more UserInput's.
</p><p>
If the user input sequence is composed of a single UserInput whose
<a href="UserInput.html#getMouseEventId()">mouse event id</a>
is different from 508, the sequence is triggered whenever the specified
mouse "event" occurs.
</p><p>
Otherwise, the mouse event id of all UserInput's must be 508.
The sequence is then triggered whenever the specified keystrokes are typed.
</p>
*/
public final class Binding extends BindingBase {
    private Command command;
    private String param;

    // Invariant: If command != null, then menu == null.
    private CommandMenu menu;

    /**
    Creates a new binding between the specified Command and the specified
    single UserInput.
    */
    public Binding(UserInput u1, Command command, String param) {
        // The array is built here so that every sequence constructor goes through the validation
        // in the array constructor.
        this(new UserInput[] {u1}, command, param);
    }

    /**
    Creates a new binding between the specified Command and the specified
    two-UserInputs sequence.
    */
    public Binding(UserInput u1, UserInput u2, Command command, String param) {
        this(new UserInput[] {u1, u2}, command, param);
    }

    /**
    Creates a new binding between the specified Command and the specified
    three-UserInputs sequence.
    */
    public Binding(UserInput u1, UserInput u2, UserInput u3,
            Command command, String param) {
        this(new UserInput[] {u1, u2, u3}, command, param);
    }

    /**
    Creates a new binding between the specified Command and the specified
    user input sequence.
    @exception IllegalArgumentException if one of the constraints specified
    in <a href="#about-user-input-sequence">Binding description</a> is not met.
    */
    public Binding(UserInput[] userInputs, Command command, String param) {
        super(userInputs);

        // Fields are set before check() because the override reads menu. Calling check() from the
        // base constructor would see unset fields.
        this.command = command;
        this.param = param;

        check();
    }

    /**
    Creates a new binding between the specified CommandMenu and the specified
    single UserInput.
    */
    public Binding(UserInput u1, CommandMenu menu) {
        // A menu is always bound to a single UserInput, and check() rejects it when that input is
        // a keyboard input.
        super(new UserInput[] {u1});

        this.menu = menu;

        check();
    }

    /**
    Creates a new binding between the specified Command and the specified
    application event.
    @exception IllegalArgumentException if appEventName is null or empty.
    */
    public Binding(String appEventName, Command command, String param) {
        super(appEventName);

        this.command = command;
        this.param = param;

        check();
    }

    /**
    Creates a new binding between the specified CommandMenu and the specified
    application event.
    */
    public Binding(String appEventName, CommandMenu menu) {
        super(appEventName);

        this.menu = menu;

        check();
    }

    protected void check() throws IllegalArgumentException {
        // The base checks run first, so userInputs is non-empty below and userInputs[0] is always
        // in range.
        super.check();

        // Testing only the first input is enough. The base check already refused mixed sequences,
        // so a first id of 508 means every id is 508.
        if (userInputs != null && userInputs[0].getMouseEventId() == 508) {

            if (menu != null)
                throw new IllegalArgumentException(
                        "cannot bind a menu to a keyboard input");
        }
    }

    /**
    Returns this binding's parameter.
    */
    public String getParameter() { return param; }

    /**
    Returns the Command this binding refers to.
    Returns null if a CommandMenu is bound to this binding.
    */
    public Command getCommand() { return command; }

    /**
    Returns the CommandMenu this binding refers to.
    Returns null if a Command is bound to this binding.
    */
    public CommandMenu getMenu() { return menu; }

    // Internal
    //---------------------------------------------------------------------

    public static final Binding[] EMPTY_LIST = new Binding[0];
}
