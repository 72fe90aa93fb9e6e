/*
 * Compiles binding specs into a JSON array of triples for the client, or null when no spec yields
 * one. A key binding becomes [key strings, command name, command parameter]. Each key string is
 * either the typed character or a text such as "Mod+Shift-A", built from the modifier flags plus
 * the name getKeyText returns. An app-event binding is kept only for three named events and
 * becomes ["appEvent:" + name, command name, command parameter]. If any input in a key sequence
 * cannot be expressed, the whole spec is dropped rather than sent with a gap.
 */
package com.obdelio.xmleditsrv.server;

import java.awt.event.KeyEvent;
import com.grack.nanojson.JsonArray;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.UserInput;

/**
 * Being a JsonArray, the compiled result is itself the JSON value. The private constructor means
 * instances come only from compile.
 */
final class Bindings extends JsonArray
{
    private Bindings() {}

    /**
     * Returns null instead of an empty array when nothing survives, so callers must test for null.
     * specs itself must not be null.
     */
    public static Bindings compile(BindingSpec[] specs)
    {
        Bindings bindings = new Bindings();
        // A single builder is reused for every key string and is cleared before each one is built.
        StringBuilder sb = new StringBuilder();

    // The label lets the checks inside the inner loop abandon the whole spec, not just the current
    // key. Every path either fills keys[i] or leaves via this label, so an added entry never has a
    // null slot.
    mainLoop:
        for (BindingSpec spec: specs) {
            if (spec.isKeyBinding()) {
                UserInput[] userInputs = spec.getUserInputs();
                int N = userInputs.length;
                // Holds one string per input, in sequence order, so a two-stroke binding yields a
                // two-element array.
                String[] keys = new String[N];

                for (int i = 0; i < N; ++i) {
                    UserInput userInput = userInputs[i];

                    char c = userInput.getKeyChar();
                    // A defined typed character is used as is, with no modifier prefix; 'a' gives
                    // "a" even if Shift was held.
                    if (c != KeyEvent.CHAR_UNDEFINED) {
                        keys[i] = Character.toString(c);
                        continue;
                    }

                    int keyCode = userInput.getKeyCode();
                    // An input with neither a character nor a key code cannot be described, so the
                    // spec is skipped.
                    if (keyCode == KeyEvent.VK_UNDEFINED) {
                        continue mainLoop;
                    }

                    // Key codes missing from getKeyText's table give null and drop the spec.
                    String keyStr = getKeyText(keyCode);
                    if (keyStr == null) {
                        continue mainLoop;
                    }

                    int modifiers = userInput.getModifiers();
                    // Any combination that includes AltGraph is skipped, not translated.
                    if ((modifiers & KeyEvent.ALT_GRAPH_MASK) != 0) {
                        // A 3rd level key?
                        continue mainLoop;
                    }

                    // Clears whatever the previous key left in the builder.
                    sb.setLength(0);
                    // Modifiers are written in a fixed order: Control, Meta, Alt, Shift, joined by
                    // '+'. Off macOS, Control is written as "Mod" and Meta as "Meta". On macOS,
                    // Meta becomes "Mod" and Control stays "Control".
                    if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
                        sb.append(SystemUtil.IS_MAC_OS?  "Control": "Mod");
                    }
                    if ((modifiers & KeyEvent.META_MASK) != 0) {
                        if (sb.length() > 0) {
                            sb.append('+');
                        }
                        sb.append(SystemUtil.IS_MAC_OS?  "Mod": "Meta");
                    }
                    if ((modifiers & KeyEvent.ALT_MASK) != 0) {
                        if (sb.length() > 0) {
                            sb.append('+');
                        }
                        sb.append("Alt");
                    }
                    if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
                        if (sb.length() > 0) {
                            sb.append('+');
                        }
                        sb.append("Shift");
                    }

                    // The '-' is always appended, even with no modifiers. Ctrl+Shift+A off macOS
                    // gives "Mod+Shift-A", and a plain F5 gives "-F5".
                    sb.append('-');
                    sb.append(keyStr);

                    keys[i] = sb.toString();
                }

                // Entry layout is [keys, command name, command parameter]; a null parameter is
                // kept as is.
                bindings.add(new Object[] {
                    keys,
                    spec.getCommandName(),
                    spec.getCommandParameter()
                });
            } else {
                // Specs that are not key bindings are looked up by their app event name.
                String eventName = spec.getAppEventName();

                // Only these three events are forwarded; any other event, or a null name, is
                // dropped silently.
                if (eventName != null &&
                    ("resize-image".equals(eventName) ||
                     "rescale-image".equals(eventName) ||
                     "resize-table-column".equals(eventName))) {
                    bindings.add(new Object[] {
                        "appEvent:" + eventName,
                        spec.getCommandName(),
                        spec.getCommandParameter()
                    });
                }
            }
        }

        // An empty result is turned into null, matching the contract stated above.
        if (bindings.size() == 0) {
            bindings = null;
        }

        return bindings;
    }

    /**
     * Maps a virtual key code to the key name sent to the client, or null when the code has no
     * entry. VK_0 to VK_9 and VK_A to VK_Z equal the ASCII codes of '0' to '9' and 'A' to 'Z', so
     * the cast gives the character directly; VK_A (65) gives "A". Letters therefore always come
     * out uppercase.
     */
    private static String getKeyText(int keyCode)
    {
        if ((keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) ||
            (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)) {
            return Character.toString((char) keyCode);
        } else {
            // Several codes share one text. Keypad operators map to the same strings as the main
            // keys: VK_ADD and VK_PLUS both give "+", and VK_DECIMAL and VK_PERIOD both give ".".
            // The client cannot tell them apart.
            switch (keyCode) {
                case KeyEvent.VK_SPACE:
                    return " ";
                case KeyEvent.VK_SHIFT:
                    return "Shift";
                case KeyEvent.VK_CONTROL:
                    return "Control";
                case KeyEvent.VK_ALT:
                    return "Alt";
                case KeyEvent.VK_META:
                    return "Meta";
                case KeyEvent.VK_COMMA:
                    return ",";
                case KeyEvent.VK_PERIOD:
                    return ".";
                case KeyEvent.VK_SLASH:
                    return "/";
                case KeyEvent.VK_SEMICOLON:
                    return ";";
                case KeyEvent.VK_EQUALS:
                    return "=";
                case KeyEvent.VK_OPEN_BRACKET:
                    return "[";
                case KeyEvent.VK_BACK_SLASH:
                    return "\\";
                case KeyEvent.VK_CLOSE_BRACKET:
                    return "]";
                case KeyEvent.VK_MULTIPLY:
                    return "*";
                case KeyEvent.VK_ADD:
                    return "+";
                // The keypad separator is sent as a comma, the same as VK_COMMA.
                case KeyEvent.VK_SEPARATER:
                    return ",";
                case KeyEvent.VK_SUBTRACT:
                    return "-";
                case KeyEvent.VK_DECIMAL:
                    return ".";
                case KeyEvent.VK_DIVIDE:
                    return "/";
                case KeyEvent.VK_F1:
                    return "F1";
                case KeyEvent.VK_F2:
                    return "F2";
                case KeyEvent.VK_F3:
                    return "F3";
                case KeyEvent.VK_F4:
                    return "F4";
                case KeyEvent.VK_F5:
                    return "F5";
                case KeyEvent.VK_F6:
                    return "F6";
                case KeyEvent.VK_F7:
                    return "F7";
                case KeyEvent.VK_F8:
                    return "F8";
                case KeyEvent.VK_F9:
                    return "F9";
                case KeyEvent.VK_F10:
                    return "F10";
                case KeyEvent.VK_F11:
                    return "F11";
                case KeyEvent.VK_F12:
                    return "F12";
                case KeyEvent.VK_ENTER:
                    return "Enter";
                case KeyEvent.VK_BACK_SPACE:
                    return "Backspace";
                case KeyEvent.VK_TAB:
                    return "Tab";
                case KeyEvent.VK_CAPS_LOCK:
                    return "CapsLock";
                case KeyEvent.VK_ESCAPE:
                    return "Escape";
                case KeyEvent.VK_PAGE_UP:
                    return "PageUp";
                case KeyEvent.VK_PAGE_DOWN:
                    return "PageDown";
                case KeyEvent.VK_END:
                    return "End";
                case KeyEvent.VK_HOME:
                    return "Home";
                case KeyEvent.VK_INSERT:
                    return "Insert";
                case KeyEvent.VK_DELETE:
                    return "Delete";
                case KeyEvent.VK_PAUSE:
                    return "Pause";
                case KeyEvent.VK_PRINTSCREEN:
                    return "PrintScreen";
                case KeyEvent.VK_NUM_LOCK:
                    return "NumLock";
                case KeyEvent.VK_SCROLL_LOCK:
                    return "ScrollLock";
                case KeyEvent.VK_UP:
                    return "ArrowUp";
                case KeyEvent.VK_DOWN:
                    return "ArrowDown";
                case KeyEvent.VK_LEFT:
                    return "ArrowLeft";
                case KeyEvent.VK_RIGHT:
                    return "ArrowRight";
                case KeyEvent.VK_EXCLAMATION_MARK:
                    return "!";
                case KeyEvent.VK_INVERTED_EXCLAMATION_MARK:
                    return "¡";
                case KeyEvent.VK_QUOTEDBL:
                    return "\"";
                case KeyEvent.VK_NUMBER_SIGN:
                    return "#";
                case KeyEvent.VK_DOLLAR:
                    return "$";
                case KeyEvent.VK_AMPERSAND:
                    return "&";
                case KeyEvent.VK_QUOTE:
                    return "'";
                case KeyEvent.VK_LEFT_PARENTHESIS:
                    return "(";
                case KeyEvent.VK_RIGHT_PARENTHESIS:
                    return ")";
                case KeyEvent.VK_ASTERISK:
                    return "*";
                case KeyEvent.VK_PLUS:
                    return "+";
                case KeyEvent.VK_MINUS:
                    return "-";
                case KeyEvent.VK_UNDERSCORE:
                    return "_";
                case KeyEvent.VK_COLON:
                    return ":";
                case KeyEvent.VK_LESS:
                    return "<";
                case KeyEvent.VK_GREATER:
                    return ">";
                case KeyEvent.VK_BRACELEFT:
                    return "{";
                case KeyEvent.VK_BRACERIGHT:
                    return "}";
                case KeyEvent.VK_CIRCUMFLEX:
                    return "^";
                case KeyEvent.VK_AT:
                    return "@";
                case KeyEvent.VK_BACK_QUOTE:
                    return "`";
                case KeyEvent.VK_EURO_SIGN:
                    return "€";
                case KeyEvent.VK_CONTEXT_MENU:
                    return "ContextMenu";
                case KeyEvent.VK_AGAIN:
                    return "Again";
                case KeyEvent.VK_PROPS:
                    return "Props";
                case KeyEvent.VK_UNDO:
                    return "Undo";
                case KeyEvent.VK_COPY:
                    return "Copy";
                case KeyEvent.VK_PASTE:
                    return "Paste";
                case KeyEvent.VK_FIND:
                    return "Find";
                case KeyEvent.VK_CUT:
                    return "Cut";
                case KeyEvent.VK_ALT_GRAPH:
                    return "AltGraph";
                case KeyEvent.VK_ALPHANUMERIC:
                    return "Alphanumeric";
                case KeyEvent.VK_ALL_CANDIDATES:
                    return "AllCandidates";
                case KeyEvent.VK_PREVIOUS_CANDIDATE:
                    return "PreviousCandidate";
                case KeyEvent.VK_FINAL:
                    return "FinalMode";
                case KeyEvent.VK_MODECHANGE:
                    return "ModeChange";
                case KeyEvent.VK_CONVERT:
                    return "Convert";
                case KeyEvent.VK_NONCONVERT:
                    return "NonConvert";
                case KeyEvent.VK_CODE_INPUT:
                    return "CodeInput";
                case KeyEvent.VK_COMPOSE:
                    return "Compose";
                case KeyEvent.VK_ACCEPT:
                    return "Accept";
                case KeyEvent.VK_CANCEL:
                    return "Cancel";
                case KeyEvent.VK_CLEAR:
                    return "Clear";
                case KeyEvent.VK_HELP:
                    return "Help";
                // Anything outside the cases above is either a keypad digit or unmapped.
                default: {
                    // VK_NUMPAD0 to VK_NUMPAD9 are consecutive, so the offset from VK_NUMPAD0 is
                    // added to '0'. VK_NUMPAD7 gives '0' + 7, which is "7", the same text as VK_7.
                    if (keyCode >= KeyEvent.VK_NUMPAD0 &&
                        keyCode <= KeyEvent.VK_NUMPAD9) {
                        char c = (char) ('0' +
						  (keyCode - KeyEvent.VK_NUMPAD0));
                        return Character.toString(c);
                    } else {
                        // A null here makes compile drop the whole spec that used this key.
                        return null;
                    }
                }
            }
        }
    }
}
