/*
 * Turns a gadget's bindings into three lookup tables (mouse, keyboard, application events) and
 * then routes incoming AWT and application events to the bound command or menu. The constructor
 * builds all the tables once. Key sequences become a state machine whose current state persists
 * between handleKeyEvent calls. A mouse event is handled only after grabsMouseButton has chosen
 * the active mouse binding. Each command execution records its trigger, command and parameter for
 * the getLast* accessors.
 */
package com.obdelio.xmledit.control;

import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;

/**
   Compiles the mouse, keyboard and application event bindings of a
   Gadget and dispatches the corresponding events to the bound
   commands or menus.
*/
public final class Bindings
{
    /**
       Gadget to which command bindings belong.
    */
    public Gadget getGadget() {
	return gadget;
    }

    /**
       Returns all the bindings.
    */
    public Binding[] getAll() {
	return bindings;
    }

// Constructor and friends.......................................................

    private Gadget gadget;
    /**
     * Kept as passed in and returned by getAll; the compiled tables below are derived from it only
     * once, in the constructor.
     */
    private Binding[] bindings;
    private MouseBindingInfo[] mouseBindings;
    private HashMap<KeyBindingInfo,KeyBindingInfo> keyBindings;
    private AppEventBindingInfo[] appEventBindings;

    /**
       Creates a Bindings object holding the specified bindings.
    */
    public Bindings(Gadget gadget, Binding[] bindings) {
	this.gadget = gadget;
	this.bindings = bindings;	

	// Each compile step reads the same array on its own. A binding whose first input has mouse
	// event id 508 goes to the keyboard table, any other binding with inputs goes to the mouse
	// table, and any binding with an app event name also goes to the app event table.
	compileMouseBindings(bindings);
	compileKeyboardBindings(bindings);
	compileAppEventBindings(bindings);
    }

// Mouse and keyboard handling...................................................

    private void compileMouseBindings(Binding[] bindings) {
	// Keys and values are the same MouseBindingInfo objects, whose equality depends only on
	// button|modifiers, so all bindings on one button combination are merged into a single entry.
	HashMap map = new HashMap();
	// Also used as a hash-map search key.
	MouseBindingInfo key = new MouseBindingInfo();

	for (Binding b : bindings) {
	    UserInput[] inputs = b.getUserInputs();

	    if (inputs != null) {
		// Assumes a non-null inputs array has at least one element.
		UserInput firstInput = inputs[0];

		// Only the first UserInput of a mouse binding is
		// considered.

		if (firstInput.getMouseEventId() == 508) {
		    // Ignore. Not a mouse binding.
		}
		else {
		    // The reused key is only a probe; a fresh MouseBindingInfo is stored on a miss, so
		    // mutating key later does not corrupt the map.
		    key.mouseButtonWithModifiers =
			firstInput.getMouseButton() |
			firstInput.getModifiers();

		    MouseBindingInfo value = (MouseBindingInfo)map.get(key);

		    if (value == null) {
			value = new MouseBindingInfo(b);
			map.put(value, value);
		    }
		    else {
			// Adds the binding as a further action of the same button combination, unless an
			// action with the same event id and click count is already there, in which case the
			// earlier one wins.
			value.addAction(b);
		    }
		}
	    }
	}

	// HashMap value order is unspecified, so the order of mouseBindings, and thus which entry
	// grabsMouseButton meets first, is not the binding order.
	mouseBindings = new MouseBindingInfo[map.size()];
	map.values().toArray(mouseBindings);
    }

    private void compileKeyboardBindings(Binding[] bindings) {
	keyBindings = new HashMap<KeyBindingInfo,KeyBindingInfo>();
	// Accepting actions are executed only after all the keys of
	// their key sequence have been typed.
	HashMap<StateInfoKey,StateInfo> deterministicAutomaton =
	    new HashMap<StateInfoKey,StateInfo>();
	// Hash-map search key.
	StateInfoKey key = new StateInfoKey();
	// Root state is -1.
	int state, nextState = 0, previousState;

	// Sort bindings so that longer key sequences are compiled first.

	// Create the automaton representing all key accelerators.

	Binding[] sortedBindings = bindings.clone();
	// Sorting a copy leaves the public bindings array untouched; BINDING_COMPARE puts longer input
	// sequences first, so their intermediate states exist before shorter sequences are walked.
	Arrays.sort(sortedBindings, BINDING_COMPARE);

	for (Binding b : sortedBindings) {
	    UserInput[] inputs = b.getUserInputs();

	    if (inputs != null &&
		inputs[0].getMouseEventId()==508) {
		previousState = -1; // root
		state = -1;

		int n = inputs.length;

		for (int i = 0; i < n; i++) {
		    UserInput input = inputs[i];

		    // A transition is identified by its source state plus the exact UserInput; the root
		    // state is -1.
		    key.state = previousState;
		    key.userInput = input;
		    StateInfo value =
			deterministicAutomaton.get(key);

		    if (value == null) {
			// States are numbered 0, 1, 2... in creation order; only newly created transitions get
			// a number.
			state = nextState++;

			// A transition can be done via a 'press' event
			// or via a 'typed' event depending on its
			// keyChar.

			boolean keyTyped = (input.getKeyChar() !=
			    KeyEvent.CHAR_UNDEFINED);

			StateInfo neu = new StateInfo();
			neu.state = previousState;
			neu.nextState = state;

			// Only the last input of a sequence carries the command, and it fires on KEY_TYPED
			// when that input has a defined key char, otherwise on KEY_PRESSED.
			if (i == n-1) { // final state?
			    neu.isAccepting = true;
			    neu.onKeyTyped = keyTyped;
			    neu.command = b.getCommand();
			    neu.parameter = b.getParameter();
			}

			// A new StateInfoKey is stored because key is reused as the probe on the next
			// iteration.
			deterministicAutomaton.put(
			    new StateInfoKey(previousState, input), neu);

			// Typed keys are indexed by char alone in the top 16 bits, e.g. 'a' (97) gives
			// 97L<<48, so modifiers are ignored; pressed keys use keyCode<<32 | modifiers.
			if (keyTyped) {
			    probe.keyCharOrCode = (long)input.getKeyChar() << 48;
			}
			else {
			    probe.keyCharOrCode =
				(long)input.getKeyCode() << 32 | input.getModifiers();
			}

			// Several states may leave on the same key, so each KeyBindingInfo keeps every
			// StateInfo for that key and handleKeyEvent picks one by source state.
			KeyBindingInfo kbi =
			    keyBindings.get(probe);

			if (kbi == null) {
			    kbi = new KeyBindingInfo(probe.keyCharOrCode, neu);
			    keyBindings.put(kbi, kbi);
			}
			else {
			    kbi.addState(neu);
			}
		    }
		    else {
			// An existing transition is reused as is, so only the first sorted binding to create a
			// given (state, input) transition sets its accepting data.
			state = value.nextState;
		    }

		    previousState = state;
		}
	    }
	}
    }

    private void compileAppEventBindings(Binding[] bindings) {
	HashMap map = new HashMap();

	for (Binding b : bindings) {
	    String appEventName = b.getAppEventName();

            if (appEventName != null) {
		// Bindings are keyed by name, so a later binding for the same app event name replaces an
		// earlier one.
		map.put(appEventName, new AppEventBindingInfo(b));
	    }
        }

        appEventBindings = new AppEventBindingInfo[map.size()];
        map.values().toArray(appEventBindings);
    }

// ----------------------------------------------------------------------------

    private MouseBindingInfo activeMouseBinding = null;

    /**
       Returns true if this Bindings object grabs the mouse button
       (with its modifiers) of the specified event, in which case the
       matching mouse binding becomes the currently active one, used
       by {@link Bindings#handleMouseEvent}.
    */
    public boolean grabsMouseButton(MouseEvent e) {
	// Compared directly with the stored button|modifiers, so an event matches only when its
	// modifier mask is exactly that combination.
	int mods = e.getModifiers();

	// Cleared first so a failed grab never leaves a stale binding for handleMouseEvent.
	activeMouseBinding = null;

	for (MouseBindingInfo mbi : mouseBindings) {
	    if (mbi.mouseButtonWithModifiers == mods) {
		activeMouseBinding = mbi;
		return true;
	    }
	}

	return false;
    }

    public void handleMouseEvent(MouseEvent e) {
	MouseActionInfo action = null;

	if (activeMouseBinding != null) {
	    MouseActionInfo[] actions = activeMouseBinding.actions;
	    int eventId = e.getID();
	    int clickCount = e.getClickCount();

	    for (MouseActionInfo a : actions) {
		if (a.mouseEventId == eventId) {
		    // Any non-click event with click count 1 matches on event id alone; otherwise the
		    // click count must be equal, e.g. a MOUSE_CLICKED with count 2 selects only the action
		    // whose mouseClickCount is 2.
		    if (eventId != MouseEvent.MOUSE_CLICKED &&
			clickCount == 1) {
			action = a;
			break;
		    }

		    if (a.mouseClickCount == clickCount) {
			action = a;
			break;
		    }
		}
	    }
	}

	if (action == null)
	    // Cannot handle this mouse event.
	    return;

	int x = e.getX();
	int y = e.getY();

	// A binding with a menu shows it at the event position instead of running a command.
	if (action.menu == null) {
	    Command cmd = CommandMenu.commandOrGadget(action.command, gadget);

	    executeCommand(e, cmd, action.parameter, x, y);
	}
	else {
	    CommandMenu.showMenu(action.menu, gadget, x, y);
	}
    }

    // Last execution information.

    private EventObject lastTrigger;
    private Command lastTriggeredCommand;
    private String lastTriggeredCommandParameter;

    private Object executeCommand(EventObject trigger,
				  Command cmd, String parameter,
				  int x, int y)
    {
	// Recorded before prepareCommand, so the getLast* accessors reflect this attempt even when the
	// command declines or throws.
	lastTrigger = trigger;
	lastTriggeredCommand = cmd;
	lastTriggeredCommandParameter = parameter;

	CommandResult result = null;

	try {
	    // The command runs only when prepareCommand returns true; an exception from either call is
	    // reported and the result stays null.
	    if (cmd.prepareCommand(gadget, parameter, x, y)) {
		result = cmd.executeCommand(gadget, parameter, x, y);
	    }
	}
	catch (Exception ex) {
	    reportCommandError(ex, cmd, parameter);
	}

	return result;
    }

    /**
       Returns the event which triggered the last command executed
       by this Bindings object.
    */
    public EventObject getLastTrigger() {
	return lastTrigger;
    }

    /**
       Returns the last command executed by this Bindings object.
    */
    public Command getLastTriggeredCommand() {
	return lastTriggeredCommand;
    }

    /**
       Returns the parameter of the last command executed by this
       Bindings object.
    */
    public String getLastTriggeredCommandParameter() {
	return lastTriggeredCommandParameter;
    }

    /**
     * Prints the command class, parameter and exception with its stack trace to standard error;
     * nothing is rethrown.
     */
    public static final void reportCommandError(Exception e,
	Command cmd, String parameter)
    {
	String arg = (parameter == null) ?
	    "no parameter" : "parameter \'" + parameter + "'";
	System.err.println("Execution of command " +
	    cmd.getClass().getName() +
	    "\nwith " + arg +
	    "\nhas thrown a " + e.getClass().getName() +
	    " exception.");
	System.err.println("----------------------------------------");
	e.printStackTrace();
	System.err.println("----------------------------------------");
    }

    /**
     * Current key automaton state, -1 at root; it advances on each matched intermediate key and
     * returns to root on acceptance or on a key that matches nothing.
     */
    private int state = -1; // root

    /**
     * Counts consumed presses, so the same number of following KEY_RELEASED events are consumed as
     * well.
     */
    private int consumeKeyReleased = 0;

    private boolean consumeKeyTyped = false;
    // If true => consume next keyTyped event.

    private StateInfo pendingAcceptingStateInfo = null;

    /**
       Returns true if the specified key event has been consumed by
       this Bindings object.
    */
    public boolean handleKeyEvent(KeyEvent ke) {
	// Modifier keys return early, leaving the state unchanged, so holding Shift or Ctrl between
	// the keys of a sequence does not reset it.
	int keyCode = ke.getKeyCode();

	switch (keyCode) {
	// Ignore modifier keys.
	case KeyEvent.VK_SHIFT:
	case KeyEvent.VK_CONTROL:
	case KeyEvent.VK_ALT:
	case KeyEvent.VK_META:
	case KeyEvent.VK_ALT_GRAPH:
	    return false;
	}

	boolean consume = false;

	switch (ke.getID()) {
	case KeyEvent.KEY_PRESSED:
	    {
		StateInfo stateInfo = null;
		// The lookup is tried first by key code plus modifiers, then by key char; each found
		// KeyBindingInfo is scanned for the StateInfo leaving the current state.
		probe.keyCharOrCode =
		    (long)keyCode << 32 | (long)ke.getModifiers();

		KeyBindingInfo kbi = keyBindings.get(probe);

		if (kbi != null) {
		    // Linear search. Likely ok.
		    int s = state;

		    for (StateInfo sti : kbi.states) {
			if (sti.state == s) {
			    stateInfo = sti;
			    break;
			}
		    }
		}

		if (stateInfo == null) {
		    char keyChar = ke.getKeyChar();
		    kbi = null;

		    if (keyChar != KeyEvent.CHAR_UNDEFINED) {
			probe.keyCharOrCode = (long)keyChar << 48;
			kbi = keyBindings.get(probe);
		    }

		    if (kbi != null) {
			// Linear search. Likely ok.
			int s = state;

			for (StateInfo sti : kbi.states) {
			    if (sti.state == s) {
				stateInfo = sti;
				break;
			    }
			}
		    }
		}

		// An unmatched press resets the automaton and drops any pending typed command and pending
		// consumption.
		if (stateInfo == null) {
		    state = -1; // root
		    consumeKeyReleased = 0;
		    consumeKeyTyped = false;
		    pendingAcceptingStateInfo = null;
		}
		else {
		    // An accepting press fires at once, or defers to the next KEY_TYPED when the binding
		    // was compiled for a key char.
		    if (stateInfo.isAccepting) {
			state = -1; // root
			if (stateInfo.onKeyTyped) {
			    pendingAcceptingStateInfo = stateInfo;
			}
			else {
			    executeCommand(ke, stateInfo);
			}
		    }
		    else {
			state = stateInfo.nextState;
		    }

		    // Any matched press, intermediate or accepting, is consumed along with its release
		    // and, when it has a char, its KEY_TYPED.
		    consumeKeyReleased++;

		    if (ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
			consumeKeyTyped = true;
		    }

		    consume = true;
		}
	    }
	    break;
	// The deferred command runs on the KEY_TYPED that follows its press, and only if that press
	// set consumeKeyTyped.
	case KeyEvent.KEY_TYPED:
	    {
		if (consumeKeyTyped) {
		    consumeKeyTyped = false;
		    consume = true;

		    if (pendingAcceptingStateInfo != null) {
			StateInfo si = pendingAcceptingStateInfo;
			pendingAcceptingStateInfo = null;

			executeCommand(ke, si);
		    }
		}
	    }
	    break;
	case KeyEvent.KEY_RELEASED:
	    {
		if (consumeKeyReleased > 0) {
		    consumeKeyReleased--;
		    consume = true;
		}
	    }
	    break;
	}

	return consume;
    }

    /**
     * Key-triggered commands get -1 as both coordinates, since key events carry no position.
     */
    private Object executeCommand(EventObject trigger,
	StateInfo stateInfo)
    {
	Command cmd = CommandMenu.commandOrGadget(stateInfo.command, gadget);
	String parameter = stateInfo.parameter;

	return executeCommand(trigger, cmd, parameter, -1, -1);
    }

    /**
     * Matches by name only; true here means handleAppEvent will find the same entry.
     */
    public boolean isAppEventHandler(AppEvent appEvent) {
	String appEventName = appEvent.getName();

	// Linear search. Likely ok.

	AppEventBindingInfo[] appEventBindings = this.appEventBindings;

	for (AppEventBindingInfo aebi : appEventBindings) {
	    if (aebi.appEventName.equals(appEventName)) {
		return true;
	    }
	}

	return false;
    }

    public Object handleAppEvent(AppEvent appEvent) {
	AppEventBindingInfo aebi = null;

	// Linear search. Likely ok.

	String appEventName = appEvent.getName();

	for (AppEventBindingInfo i : appEventBindings) {
	    if (i.appEventName.equals(appEventName)) {
		aebi = i;
		break;
	    }
	}

	if (aebi == null)
	    return null;

	int x = appEvent.getX();
	int y = appEvent.getY();

	if (aebi.menu == null) {
	    Command cmd = CommandMenu.commandOrGadget(aebi.command, gadget);
	    String parameter = aebi.parameter;

	    if (parameter != null) {
		// Variables in the bound parameter are replaced via the event before execution; a null
		// parameter is passed through unchanged.
		parameter = appEvent.substituteVariables(parameter);
	    }

	    return executeCommand(appEvent, cmd, parameter, x, y);
	}
	else {
	    CommandMenu.showMenu(aebi.menu, gadget, x, y);
	    return null;
	}
    }

// ****************************************************************************

    private static final class MouseActionInfo
    {
	/**
	 * Fields copied from the first UserInput of a mouse binding; handleMouseEvent matches on event
	 * id and click count, then runs command or shows menu.
	 */
	public int mouseEventId;
	public int mouseClickCount;

	public Command command;
	public String parameter;
	public CommandMenu menu;

	public MouseActionInfo(Binding b) {
	    // Only the first UserInput is used.
	    UserInput input = b.getUserInputs()[0];
	    mouseEventId = input.getMouseEventId();
	    mouseClickCount = input.getMouseClickCount();

	    command = b.getCommand();
	    parameter = b.getParameter();
	    menu = b.getMenu();
	}
    }

// ............................................................................

    // Mouse bindings sharing the same mouse button and modifiers.

    private static final class MouseBindingInfo
    {
	public int mouseButtonWithModifiers;
	public MouseActionInfo[] actions;

  	/**
  	 * Leaves actions null; only the button combination is set before the instance is used as a
  	 * lookup key.
  	 */
  	public MouseBindingInfo() {
	    // Empty. Also used as a hash-map search key.
	}

	public MouseBindingInfo(Binding b) {
	    // Only the first UserInput is used.
	    UserInput input = b.getUserInputs()[0];
	    mouseButtonWithModifiers =
		input.getMouseButton() | input.getModifiers();

	    actions = new MouseActionInfo[] {
		new MouseActionInfo(b)
	    };
	}

	public void addAction(Binding b) {
	    // Only the first UserInput is used.
	    UserInput input = b.getUserInputs()[0];
	    int eventId = input.getMouseEventId();
	    int clickCount = input.getMouseClickCount();
	    boolean present = false;

	    // Linear search. Likely ok.

	    int n = actions.length;	

	    for (int i = 0; i < n; i++) {
		MouseActionInfo action = actions[i];

		if (action.mouseEventId == eventId &&
		    action.mouseClickCount == clickCount) {
		    present = true;
		    break;
		}
	    }

	    // The actions array grows by one element per new distinct (event id, click count) pair,
	    // keeping insertion order, which is the order handleMouseEvent searches.
	    if (present == false) {
		MouseActionInfo[] newActions = new MouseActionInfo[n + 1];
		System.arraycopy(actions, 0, newActions, 0, n);
		newActions[n] = new MouseActionInfo(b);
		actions = newActions;
	    }
	}

	/**
	 * Hash and equality use only the button combination, matching how compileMouseBindings merges
	 * bindings.
	 */
	public int hashCode() {
	    return mouseButtonWithModifiers;
	}

	public boolean equals(Object o) {
	    if (o != null && o instanceof MouseBindingInfo) {
		return (mouseButtonWithModifiers ==
		    ((MouseBindingInfo)o).mouseButtonWithModifiers);
	    }
	    else {
		return false;
	    }
	}
    }

// ---------------------------------------------------------------------------

    private static final class KeyBindingInfo
    {
	/**
	 * Either char<<48 for a typed key or keyCode<<32|modifiers for a pressed key, as built in
	 * compileKeyboardBindings and handleKeyEvent.
	 */
	public long keyCharOrCode;
	public StateInfo[] states;

	public KeyBindingInfo() {
	    // Empty. Also used as a hash-map search key.
	}

	public KeyBindingInfo(long keyCharOrCode, StateInfo state) {
	    this.keyCharOrCode = keyCharOrCode;
	    states = new StateInfo[] { state };
	}

	public void addState(StateInfo state) {
	    StateInfo[] newStates = new StateInfo[states.length + 1];
	    System.arraycopy(states, 0, newStates, 0, states.length);
	    newStates[states.length] = state;
	    states = newStates;
	}

	/**
	 * Truncation to int keeps only the low 32 bits; equality still compares the full long.
	 */
	public int hashCode() {
	    return (int)keyCharOrCode;
	}

	public boolean equals(Object o) {
	    if (o != null && o instanceof KeyBindingInfo) {
		return (keyCharOrCode ==
		    ((KeyBindingInfo)o).keyCharOrCode);
	    }
	    else {
		return false;
	    }
	}
    }

    private static final class StateInfo
    {
	/**
	 * state is the source state of the transition, nextState its target; command and parameter are
	 * set only when isAccepting is true.
	 */
	public int state;
	public int nextState;
	public boolean isAccepting;

	public boolean onKeyTyped;
	public Command command;
	public String parameter;
    }

    private static final class StateInfoKey
    {
	public int state;
	public UserInput userInput;

	public StateInfoKey() {
	    // Empty. Search key.
	}

	public StateInfoKey(int state, UserInput userInput) {
	    this.state = state;
	    this.userInput = userInput;
	}

	/**
	 * The userInput must be non-null for hashing and equality; both compare the source state and
	 * the UserInput's own equality.
	 */
	public int hashCode() {
	    return state ^ userInput.hashCode();
	}

	public boolean equals(Object o) {
	    if (o != null && o instanceof StateInfoKey) {
		StateInfoKey ski = (StateInfoKey)o;
		return (state == ski.state &&
		    userInput.equals(ski.userInput));
	    }
	    else {
		return false;
	    }
	}
    }

    /**
     * Orders by descending input count, e.g. lengths 3 and 1 give res = 2 and return -2, putting
     * the 3-input binding first; a null inputs array counts as length 0.
     */
    private static class BindingCompare implements Comparator<Binding> {
	public int compare(Binding b1, Binding b2) {
	    UserInput[] inputs1 = b1.getUserInputs();
	    UserInput[] inputs2 = b2.getUserInputs();
	    int res;

	    if (inputs1 == null) {
		res = 0;
	    }
	    else {
		res = inputs1.length;
	    }

	    if (inputs2 == null) {
		res -= 0;
	    }
	    else {
		res -= inputs2.length;
	    }

	    return -res;
	}
    }

    private static final BindingCompare BINDING_COMPARE =
	new BindingCompare();

    private static final class AppEventBindingInfo
    {
	public String appEventName;

	public Command command;
	public String parameter;
	public CommandMenu menu;

	public AppEventBindingInfo(Binding b) {
	    appEventName = b.getAppEventName();

	    command = b.getCommand();
	    parameter = b.getParameter();
	    menu = b.getMenu();
	}
    }

    /**
     * Shared probe key overwritten by every keyboard lookup; field initializers run before the
     * constructor body, so it exists when compileKeyboardBindings uses it.
     */
    private KeyBindingInfo probe = new KeyBindingInfo();
}
