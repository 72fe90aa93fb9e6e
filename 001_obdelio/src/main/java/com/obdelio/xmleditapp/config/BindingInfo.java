/*
 * Holds a set of key and mouse bindings, each mapped to a command or a popup menu, and reads and
 * writes them as XML configuration. Each call to load parses one binding element: up to three
 * user-input triggers, or one application event, plus a command or menu. When the element names
 * neither a command nor a menu, the matching spec is removed instead of added. The spec array and
 * the command lookup map are lazy caches derived from specs, and a successful load resets both.
 * Save writes the specs back sorted by trigger text.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.CommandMenuSpec;
import com.obdelio.xmledit.control.UserInput;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BindingInfo extends Info {
    /**
     * Orders specs by the text of their triggers, so save writes bindings in a stable order
     * instead of HashMap order.
     */
    public static final class CompareBindingByTrigger
        implements Comparator<BindingSpec>
    {
        @Override
        public int compare(BindingSpec a, BindingSpec b) {
            String aTrigger = a.triggerToString();
            String bTrigger = b.triggerToString();
            return aTrigger.compareTo(bTrigger);
        }
    }

    public static final CompareBindingByTrigger compareBindingByTrigger =
        new CompareBindingByTrigger();

    // ---

    private HashMap<BindingSpec,BindingSpec> specs;
    /**
     * Lazily built by getBindingSpecs and reset to null by each successful load, so it always
     * reflects specs after a change.
     */
    private BindingSpec[] specList;
    /**
     * Lazily built by getBindingSpec from the current specs, keyed by commandKey, and reset by
     * load the same way as specList.
     */
    private HashMap<String,BindingSpec> commandToSpec;

    public BindingInfo() {
        // The cast selects the array constructor; null yields an empty set.
        this((BindingSpec[]) null);
    }

    public BindingInfo(BindingSpec[] specs) {
        this.specs = new HashMap<BindingSpec,BindingSpec>();

        if(specs != null) {
            for(BindingSpec s : specs) {
                // Each spec maps to itself, so equal specs collapse to one entry, and the value
                // kept is the last one in the array.
                this.specs.put(s, s);
            }
        }
    }

    @Override
    public BindingInfo copy() {
        // The new instance fills its own HashMap, so adding or removing specs in the copy leaves
        // this set unchanged, though the BindingSpec objects themselves are shared.
        return new BindingInfo(getBindingSpecs());
    }

    public BindingSpec[] getBindingSpecs() {
        if(specList == null) {
            // Element order follows HashMap iteration; save sorts this cached array in place, so
            // later callers see the sorted order.
            specList = specs.values().toArray(BindingSpec.EMPTY_LIST);
        }

        return specList;
    }

    /**
     * On first use, indexes every spec that has a command name; when two specs have the same name
     * and parameter, the one later in the array wins.
     */
    public BindingSpec getBindingSpec(String commandName,
                                      String commandParameter) {
        if(commandToSpec == null) {
            commandToSpec = new HashMap<String,BindingSpec>();

            for(BindingSpec spec : getBindingSpecs()) {
                String name = spec.getCommandName();

                if(name != null) {
                    String parameter = spec.getCommandParameter();
                    commandToSpec.put(commandKey(name, parameter), spec);
                }
            }
        }

        return commandToSpec.get(commandKey(commandName, commandParameter));
    }

    /**
     * Joins the name and the parameter with one space, e.g. ("paste", "text") gives "paste text";
     * a null parameter gives just "paste".
     */
    private final static String commandKey(String commandName,
                                           String commandParameter) {
        String key;

        if(commandParameter == null) {
            key = commandName;
        } else {
            StringBuilder b = new StringBuilder(commandName);
            b.append(' ');
            b.append(commandParameter);
            key = b.toString();
        }

        return key;
    }

    // Button 3, no modifiers, mouse pressed.
    private static final UserInput popupTrigger =
        UserInput.get(InputEvent.BUTTON3_MASK, 0 /*modifiers*/, MouseEvent.MOUSE_PRESSED);

    /**
     * Every failure returns false before specs is touched, so a rejected element leaves the set
     * and the caches as they were.
     */
    @Override
    public boolean load(Element element, LoadContext context,
                        List<LoadError> errors) {
        // Room for at most three triggers; a fourth trigger element is reported as an invalid
        // binding.
        UserInput[] userInputs = new UserInput[3];
        int i = 0;
        String appEventName = null;
        String commandName = null;
        String commandParameter = null;
        CommandMenuSpec menuSpec = null;

        for(Node child = element.getFirstChild();
            child != null;
            child = child.getNextSibling()) {
            if(child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) child;
            Name eName = e.getName();
            // True for trigger elements, which must parse to a UserInput; appEvent, command and
            // menu elements clear it.
            boolean nextRequired = true;
            UserInput input = null;

            if(eName == MOUSE_PRESSED_ELEMENT) {
                input = parseMouseInput(e, MouseEvent.MOUSE_PRESSED, 0);
            } else if(eName == MOUSE_DRAGGED_ELEMENT) {
                input = parseMouseInput(e, MouseEvent.MOUSE_DRAGGED, 0);
            } else if(eName == MOUSE_RELEASED_ELEMENT) {
                input = parseMouseInput(e, MouseEvent.MOUSE_RELEASED, 0);
            } else if(eName == MOUSE_CLICKED_ELEMENT) {
                // Plain mouseClicked means one click, while the numbered variants ask for 2 or 3;
                // the other mouse events pass count 0.
                input = parseMouseInput(e, MouseEvent.MOUSE_CLICKED, 1);
            } else if(eName == MOUSE_CLICKED2_ELEMENT) {
                input = parseMouseInput(e, MouseEvent.MOUSE_CLICKED, 2);
            } else if(eName == MOUSE_CLICKED3_ELEMENT) {
                input = parseMouseInput(e, MouseEvent.MOUSE_CLICKED, 3);
            } else if(eName == KEY_PRESSED_ELEMENT) {
                input = parseKeyInput(e);
            } else if(eName == CHAR_TYPED_ELEMENT) {
                input = parseCharInput(e);
            } else if(eName == APP_EVENT_ELEMENT) {
                nextRequired = false;

                appEventName = e.getTokenAttribute(NAME_ATTRIBUTE, null);

                // A missing or empty name attribute makes the whole binding invalid.
                if(appEventName == null || appEventName.length() == 0) {
                    LoadError.add(errors, e, "invalidElement", /*param*/"appEvent");
                    return false;
                }
            } else if(eName == COMMAND_ELEMENT) {
                nextRequired = false;

                // The result holds the expanded command name and the parameter, which may be null.
                String[] names = parseCommand(e, context);
                if(names == null) {
                    LoadError.add(errors, e, "invalidElement", /*param*/"command");
                    return false;
                }

                commandName = names[0];
                commandParameter = names[1];
            } else if(eName == MENU_ELEMENT || eName == INCLUDE_ELEMENT) {
                nextRequired = false;

                if(eName == INCLUDE_ELEMENT) {
                    menuSpec = InfoUtil.includeMenu(e, context, errors);
                } else {
                    menuSpec = InfoUtil.parseMenu(e, context, errors);
                }

                if(menuSpec == null) {
                    LoadError.add(errors, e,
                                  "invalidElement", /*param*/eName.localPart);
                    return false;
                }
            } else {
                LoadError.add(errors, e,
                              "unknownElement", /*param*/eName.localPart);
                return false;
            }

            if(nextRequired) {
                if(input == null) {
                    LoadError.add(errors, e,
                                  "invalidElement", /*param*/eName.localPart);
                    return false;
                }

                // Here i equals 3, so this element would be the fourth trigger.
                if(i == userInputs.length) {
                    LoadError.add(errors, element,
                                  "invalidElement", /*param*/"binding");
                    return false;
                }

                userInputs[i] = input;
                ++i;
            }
        }

        // Rejects a binding with neither triggers nor an app event, or with both, and a menu bound
        // to triggers unless there is exactly one trigger; e.g. two keyPressed elements plus a
        // menu fail here.
        if((i == 0 && appEventName == null) ||
           (i != 0 && appEventName != null) ||
           (menuSpec != null && appEventName == null && i != 1)) {
            LoadError.add(errors, element,
                          "invalidElement", /*param*/"binding");
            return false;
        }

        // Trims to the used count, e.g. i = 2 gives an array of length 2; when i is 0 the binding
        // is an app event and the array is not used.
        if(i > 0 && i != userInputs.length) {
            UserInput[] tmp = new UserInput[i];
            System.arraycopy(userInputs, 0, tmp, 0, i);
            userInputs = tmp;
        }

        boolean remove = false;

        // No command and no menu means this binding cancels an existing one; the empty name lets a
        // spec still be built, and it is used only as a key for specs.remove.
        if(commandName == null && menuSpec == null) {
            remove = true;
            commandName = "";
        }

        BindingSpec primarySpec = null;
        BindingSpec mirrorSpec = null;

        // BindingSpec constructors may reject the combination with IllegalArgumentException, whose
        // message is reported as the second parameter.
        try {
            if(appEventName != null) {
                if(menuSpec != null) {
                    primarySpec = new BindingSpec(appEventName, menuSpec);
                } else {
                    primarySpec = new BindingSpec(appEventName,
                                                  commandName, commandParameter);
                }
            } else {
                UserInput mirrorUserInput = null;

                // On Mac OS, a lone popupTrigger is also bound to button 1 pressed with ctrl. The
                // identity test works because parseMouseInput returns the single
                // popupTrigger instance.
                if(SystemUtil.IS_MAC_OS && userInputs.length == 1 &&
                   userInputs[0] == popupTrigger) {
                    mirrorUserInput = UserInput.get(InputEvent.BUTTON1_MASK, InputEvent.CTRL_MASK,
                                                   MouseEvent.MOUSE_PRESSED);
                }

                if(menuSpec != null) {
                    // The check above guarantees exactly one trigger for a menu binding, so index
                    // 0 is the only input.
                    primarySpec = new BindingSpec(userInputs[0], menuSpec);

                    if(mirrorUserInput != null) {
                        mirrorSpec = new BindingSpec(mirrorUserInput, menuSpec);
                    }
                } else {
                    primarySpec = new BindingSpec(userInputs,
                                                  commandName, commandParameter);

                    if(mirrorUserInput != null) {
                        mirrorSpec = new BindingSpec(mirrorUserInput,
                                                     commandName, commandParameter);
                    }
                }
            }
        } catch(IllegalArgumentException ex) {
            LoadError.add(errors, element, "invalidElement2",
                          /*param*/"binding", /*param*/ex.getMessage());
            return false;
        }

        // A mirror spec, when built, is removed or added together with the primary spec, so the
        // two stay in step.
        if(remove) {
            specs.remove(primarySpec);

            if(mirrorSpec != null) {
                specs.remove(mirrorSpec);
            }
        } else {
            specs.put(primarySpec, primarySpec);

            if(mirrorSpec != null) {
                specs.put(mirrorSpec, mirrorSpec);
            }
        }

        // Both caches are derived from specs, so they are dropped to be rebuilt on next use.
        specList = null;
        commandToSpec = null;

        return true;
    }

    /**
     * Child element names of a binding, all in the configuration namespace.
     */
    public static final Name
        APP_EVENT_ELEMENT = Name.get(Namespace.CONFIGURATION, "appEvent"),
        CHAR_TYPED_ELEMENT = Name.get(Namespace.CONFIGURATION, "charTyped"),
        COMMAND_ELEMENT = Name.get(Namespace.CONFIGURATION, "command"),
        KEY_PRESSED_ELEMENT = Name.get(Namespace.CONFIGURATION, "keyPressed"),
        MENU_ELEMENT = Name.get(Namespace.CONFIGURATION, "menu"),
        MOUSE_CLICKED2_ELEMENT = Name.get(Namespace.CONFIGURATION, "mouseClicked2"),
        MOUSE_CLICKED3_ELEMENT = Name.get(Namespace.CONFIGURATION, "mouseClicked3"),
        MOUSE_CLICKED_ELEMENT = Name.get(Namespace.CONFIGURATION, "mouseClicked"),
        MOUSE_DRAGGED_ELEMENT = Name.get(Namespace.CONFIGURATION, "mouseDragged"),
        MOUSE_PRESSED_ELEMENT = Name.get(Namespace.CONFIGURATION, "mousePressed"),
        MOUSE_RELEASED_ELEMENT = Name.get(Namespace.CONFIGURATION, "mouseReleased");
    /**
     * Attribute names, which have no namespace.
     */
    public static final Name
        BUTTON_ATTRIBUTE = Name.get(Namespace.NONE, "button"),
        CHAR_ATTRIBUTE = Name.get(Namespace.NONE, "char"),
        CODE_ATTRIBUTE = Name.get(Namespace.NONE, "code"),
        MODIFIERS_ATTRIBUTE = Name.get(Namespace.NONE, "modifiers"),
        PARAMETER_ATTRIBUTE = Name.get(Namespace.NONE, "parameter");

    /**
     * Maps the button attribute values 1, 2 and 3 to masks, e.g. button="2" gives BUTTON2_MASK;
     * any other value falls through to the popupTrigger check, and otherwise to button 1.
     */
    private final static UserInput parseMouseInput(Element e, int id, int count) {
        int button;

        switch(e.getIntAttribute(BUTTON_ATTRIBUTE, 1, 3, 0 /*dflt*/)) {
        case 1:
            button = InputEvent.BUTTON1_MASK;
            break;
        case 2:
            button = InputEvent.BUTTON2_MASK;
            break;
        case 3:
            button = InputEvent.BUTTON3_MASK;
            break;
        default:
            button = 0;
            break;
        }

        if(button == 0) {
            // popupTrigger returns the shared instance whatever the event type, click count or
            // modifiers of the element.
            if("popupTrigger".equals(e.getNmtokenAttribute(BUTTON_ATTRIBUTE, null))) {
                // Return predefined single instance.
                return popupTrigger;
            }

            button = InputEvent.BUTTON1_MASK;
        }

        int modifiers = parseModifiers(e, true /*mouse*/);
        if(modifiers == -1) {
            return null;
        }

        return UserInput.get(button, modifiers, id, count);
    }

    // Return -1 if invalid.
    private final static int parseModifiers(Element e, boolean mouse) {
        // An absent modifiers attribute means no modifiers; otherwise InfoUtil parses the text and
        // its -1 marks it invalid.
        String s = e.getAttribute(MODIFIERS_ATTRIBUTE);
        if(s == null) {
            return 0;
        }

        return InfoUtil.parseModifiers(s, mouse);
    }

    /**
     * Needs a code attribute that KeyCode can map to a key code; an unknown name gives a negative
     * code and thus null.
     */
    private final static UserInput parseKeyInput(Element e) {
        String s = e.getTokenAttribute(CODE_ATTRIBUTE, null);
        if(s == null) {
            return null;
        }

        int code = KeyCode.keyNameToCode(s);
        if(code < 0) {
            return null;
        }

        int modifiers = parseModifiers(e, false /*mouse*/);
        if(modifiers == -1) {
            return null;
        }

        return UserInput.get(code, modifiers);
    }

    /**
     * The char attribute must be exactly one character long; anything else makes the trigger
     * invalid.
     */
    private final static UserInput parseCharInput(Element e) {
        String s = e.getAttribute(CHAR_ATTRIBUTE);
        if(s == null || s.length() != 1) {
            return null;
        }

        return UserInput.get(s.charAt(0));
    }

    // Return { expandedCommandName, commandParameter }.
    private final static String[] parseCommand(Element e, LoadContext context) {
        // The command name is expanded through the load context; without a valid name the whole
        // command element is invalid.
        String expandedName = InfoUtil.getExpandedName(e, NAME_ATTRIBUTE, context);
        if(expandedName == null) {
            return null;
        }

        String parameter = e.getAttribute(PARAMETER_ATTRIBUTE);

        return new String[] {expandedName, parameter };
    }

    /**
     * Only menu bindings carry text to translate; command and app-event bindings are left as they
     * are.
     */
    @Override
    public void translate(Map<String,String> translation) {
        if(specs.size() == 0) {
            // Do nothing.
        } else {
            for(BindingSpec s : specs.values()) {
                CommandMenuSpec menuSpec = s.getMenuSpec();

                if(menuSpec != null) {
                    InfoUtil.translate(menuSpec, translation);
                }
            }
        }
    }

    /**
     * Returns false when there is nothing to write; otherwise appends one binding element per spec
     * to parent.
     */
    @Override
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent) {
        if(specs.size() == 0) {
            return false;
        }

        BindingSpec[] bindingSpecs = getBindingSpecs();
        if(bindingSpecs.length > 1) {
            Arrays.sort(bindingSpecs, compareBindingByTrigger);
        }

        for(int i = 0; i < bindingSpecs.length; ++i) {
            BindingSpec s = bindingSpecs[i];
            Element e = new Element(Name.get(Namespace.CONFIGURATION, "binding"));
            parent.appendChild(e);

            UserInput[] userInputs = s.getUserInputs();
            // Specs without user inputs are app-event bindings, written as a single appEvent
            // child.
            if(userInputs != null) {
                for(int j = 0; j < userInputs.length; ++j) {
                    saveUserInput(userInputs[j], e);
                }
            } else {
                Element aElm = new Element(APP_EVENT_ELEMENT);
                e.appendChild(aElm);

                aElm.putAttribute(NAME_ATTRIBUTE, s.getAppEventName());
            }

            CommandMenuSpec menuSpec = s.getMenuSpec();

            if(menuSpec != null) {
                InfoUtil.saveMenu(menuSpec, e);
            } else {
                InfoUtil.saveCommand(s.getCommandName(), s.getCommandParameter(),
                                     e);
            }
        }

        return true;
    }

    /**
     * Writes one trigger element in the format load reads: a mouse event id selects the mouse
     * element, e.g. a click count of 2 gives mouseClicked2; otherwise a defined key char gives
     * charTyped, and anything else keyPressed.
     */
    private final static void saveUserInput(UserInput input, Element parent) {
        int eventId = input.getMouseEventId();
        char ch = input.getKeyChar();

        Element e;

        if(eventId != UserInput.NOT_A_MOUSE_EVENT) {
            Name name;

            switch(eventId) {
            case MouseEvent.MOUSE_CLICKED:
                switch(input.getMouseClickCount()) {
                case 2: name = MOUSE_CLICKED2_ELEMENT; break;
                case 3: name = MOUSE_CLICKED3_ELEMENT; break;
                default: name = MOUSE_CLICKED_ELEMENT; break;
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                name = MOUSE_RELEASED_ELEMENT;
                break;
            case MouseEvent.MOUSE_DRAGGED:
                name = MOUSE_DRAGGED_ELEMENT;
                break;
            default:
                name = MOUSE_PRESSED_ELEMENT;
                break;
            }

            e = new Element(name);

            int button;

            switch(input.getMouseButton()) {
            case InputEvent.BUTTON3_MASK: button = 3; break;
            case InputEvent.BUTTON2_MASK: button = 2; break;
            // BUTTON1_MASK and any unknown mask are saved as button 1.
            default: button = 1; break;
            }

            e.putAttribute(BUTTON_ATTRIBUTE, Integer.toString(button));
        } else if(ch != KeyEvent.CHAR_UNDEFINED) {
            e = new Element(CHAR_TYPED_ELEMENT);
            e.putAttribute(CHAR_ATTRIBUTE, Character.toString(ch));
        } else {
            // The key code is turned back into the name that parseKeyInput accepts.
            e = new Element(KEY_PRESSED_ELEMENT);
            e.putAttribute(CODE_ATTRIBUTE, KeyCode.keyCodeToName(input.getKeyCode()));
        }

        parent.appendChild(e);

        // Zero modifiers are left out, which load reads back as 0.
        int modifiers = input.getModifiers();
        if(modifiers != 0) {
            e.putAttribute(MODIFIERS_ATTRIBUTE,
                           InfoUtil.formatModifiers(modifiers));
        }
    }
}
