/*
 * Builds two binding tables once, in the static initializer: first the browse bindings for caret
 * moves, selection and copy, then that same list extended with editing keys and a context menu.
 * Each entry pairs a UserInput with a command name and a parameter string. A UserInput is built
 * from a key code and modifiers, or from a mouse button, modifiers, event id and click count.
 * BROWSER is copied out of the list before the editing entries are appended, so it holds only the
 * browse bindings while EDITOR holds all of them, the browse ones first.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.UserInput;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * The default key and mouse bindings of a DocumentView: {@link #EDITOR}
 * when the document may be edited, {@link #BROWSER} when it may only be
 * browsed. The commands are those of the default command registry.
 */
public final class DefaultBindingSpecs
{
    private DefaultBindingSpecs()
    {
    }

    /**
     * Modifier masks handed to UserInput.get; a value of 0 stands for no modifier, and masks are
     * combined with "|".
     */
    private static final int CTRL = InputEvent.CTRL_MASK;
    private static final int SHIFT = InputEvent.SHIFT_MASK;
    private static final int BUTTON1 = InputEvent.BUTTON1_MASK;
    private static final int BUTTON3 = InputEvent.BUTTON3_MASK;

    /**
     * Appends one key binding, such as Ctrl+Z mapped to undo with a null parameter.
     */
    private static void key(ArrayList<BindingSpec> list, int keyCode, int modifiers,
                            String command, String param)
    {
        list.add(new BindingSpec(UserInput.get(keyCode, modifiers), command, param));
    }

    /**
     * Appends one mouse binding; eventId is a MouseEvent id such as MOUSE_PRESSED, and clickCount
     * is passed through as given.
     */
    private static void mouse(ArrayList<BindingSpec> list, int button, int modifiers,
                              int eventId, int clickCount, String command, String param)
    {
        list.add(new BindingSpec(UserInput.get(button, modifiers, eventId, clickCount),
                                 command, param));
    }

    /**
     * Moving the caret, selecting and copying.
     */
    private static ArrayList<BindingSpec> browse()
    {
        ArrayList<BindingSpec> list = new ArrayList<BindingSpec>();
        // Rows line up with codes by index. Column 1 is the step without Ctrl and column 2 the
        // step with Ctrl, so Ctrl+LEFT maps to previousWord. Column 0 only names the row and is
        // never read.
        String[][] moves = {
            { "LEFT", "previousChar", "previousWord" },
            { "RIGHT", "nextChar", "nextWord" },
            { "UP", "previousLine", "previousElement" },
            { "DOWN", "nextLine", "nextElement" },
            { "HOME", "lineBegin", "documentBegin" },
            { "END", "lineEnd", "documentEnd" },
        };
        int[] codes = { KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN,
                        KeyEvent.VK_HOME, KeyEvent.VK_END };
        // Four bindings per key: plain and Ctrl move the caret, while Shift and Ctrl+Shift select
        // with the same steps. That gives 24 entries for the six keys.
        for (int i = 0; i < codes.length; ++i) {
            key(list, codes[i], 0, "moveDotTo", moves[i][1]);
            key(list, codes[i], CTRL, "moveDotTo", moves[i][2]);
            key(list, codes[i], SHIFT, "selectTo", moves[i][1]);
            key(list, codes[i], CTRL | SHIFT, "selectTo", moves[i][2]);
        }
        // The three key bindings shared by both tables; copy does not change the document, so it
        // is part of browsing.
        key(list, KeyEvent.VK_ESCAPE, 0, "cancelSelection", null);
        key(list, KeyEvent.VK_A, CTRL, "selectText", "all");
        key(list, KeyEvent.VK_C, CTRL, "copy", "[implicitElement]");

        // Press, drag and release of button 1 drive one drag selection through the begin, extend
        // and end parameters; these entries pass a click count of 0.
        mouse(list, BUTTON1, 0, MouseEvent.MOUSE_PRESSED, 0, "selectAt", "begin");
        mouse(list, BUTTON1, 0, MouseEvent.MOUSE_DRAGGED, 0, "selectAt", "extend");
        mouse(list, BUTTON1, 0, MouseEvent.MOUSE_RELEASED, 0, "selectAt", "end");
        // Shift+press extends the existing selection and Ctrl+press selects a node, both on press
        // only.
        mouse(list, BUTTON1, SHIFT, MouseEvent.MOUSE_PRESSED, 0, "extendSelectionAt", null);
        mouse(list, BUTTON1, CTRL, MouseEvent.MOUSE_PRESSED, 0, "selectNodeAt", null);
        // A double click selects a word; this is the only entry with a nonzero click count.
        mouse(list, BUTTON1, 0, MouseEvent.MOUSE_CLICKED, 2, "selectText", "word");
        return list;
    }

    /**
     * The bindings of a document which may only be browsed.
     */
    public static final BindingSpec[] BROWSER;

    /**
     * The bindings of a document which may be edited.
     */
    public static final BindingSpec[] EDITOR;

    static {
        ArrayList<BindingSpec> list = browse();
        // Copied now, before the editing bindings are appended to the same list, so BROWSER keeps
        // exactly the 33 browse entries: 27 keys and 6 mouse bindings.
        BROWSER = list.toArray(new BindingSpec[list.size()]);

        // Plain Backspace and Delete delete the selection if there is one, otherwise one
        // character, in the given direction; with Ctrl they delete a word.
        key(list, KeyEvent.VK_BACK_SPACE, 0, "deleteSelectionOrDeleteChar", "backwards");
        key(list, KeyEvent.VK_DELETE, 0, "deleteSelectionOrDeleteChar", "forwards");
        key(list, KeyEvent.VK_BACK_SPACE, CTRL, "deleteWord", "backwards");
        key(list, KeyEvent.VK_DELETE, CTRL, "deleteWord", "forwards");
        key(list, KeyEvent.VK_ENTER, 0, "split", "[implicitElement]");
        // The parameter is a backslash followed by n, as the Java literal reads, not a newline
        // character.
        key(list, KeyEvent.VK_ENTER, SHIFT, "insertControlChar", "\\n");
        key(list, KeyEvent.VK_TAB, CTRL, "insertControlChar", "\\t");
        key(list, KeyEvent.VK_INSERT, 0, "overwriteMode", "toggle");
        key(list, KeyEvent.VK_Z, CTRL, "undo", null);
        key(list, KeyEvent.VK_Y, CTRL, "redo", null);
        key(list, KeyEvent.VK_X, CTRL, "cut", "[implicitElement]");
        key(list, KeyEvent.VK_V, CTRL, "paste", "toOrInto");
        key(list, KeyEvent.VK_J, CTRL, "join", "[implicitElement]");
        // Only the editor gets the button 3 context menu.
        mouse(list, BUTTON3, 0, MouseEvent.MOUSE_PRESSED, 0, "contextualMenu", null);
        // EDITOR holds the 33 browse bindings followed by 14 editing ones, 47 in all.
        EDITOR = list.toArray(new BindingSpec[list.size()]);
    }
}
