/*
 * Builds the Edit menu from a fixed list of command items, optionally framed by undo and redo
 * items at the top and split and join items at the bottom. The constructor fixes the item layout.
 * compileMenu gives the Copy item a two-command action when both copy commands are registered.
 * prepareMenu relabels the undo, redo and repeat items from the undo manager and the command
 * history each time the menu is prepared. Both overrides find items by fixed index, so their index
 * arithmetic must follow any change to the item list.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandItemSpec;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandMenuSpec;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Dynamic list of items for the Edit menu.
 * Adds the following features:
 * - the "Undo" and "Redo" items contain a description of the action to be undone or redone
 * - the "Repeat" item contains a description of the last repeatable action.
 */
public final class EditMenuItems extends ShowMenu {
    /**
     * Read again by compileMenu and prepareMenu: when true, every base item sits two places
     * further down the list.
     */
    public final boolean hasUndoItems;
    public final boolean hasSplitItems;

    /**
     * Creates a new <tt>Edit</tt> menu.
     */
    public EditMenuItems() {
        this(true, true);
    }

    /**
     * Creates a new <tt>Edit</tt> menu and optionally adds menu items for
     * <tt>undo</tt>, <tt>redo</tt>, <tt>split</tt> and <tt>join</tt>.
     *
     * @param hasUndoItems true if items for undo and redo are needed
     * @param hasSplitItems true if items for split and join are needed
     */
    public EditMenuItems(boolean hasUndoItems, boolean hasSplitItems) {
        // The base layout is repeat at 0, separator at 1, cut at 2, copy at 3, then the paste,
        // delete, replace, insert, convert and wrap items. For delete, "[implicitElement]" removes
        // the parent element of the dot's text node when nothing is selected.
        super(new CommandMenuSpec(null, new CommandItemSpec[] {
                new CommandItemSpec(Msg.msg("EM.repeat"), "repeat", null),

                new CommandItemSpec(), // Separator

                new CommandItemSpec(Msg.msg("D.cut"), "cut", "[implicitElement]"),
                new CommandItemSpec(Msg.msg("EM.copy"),
                                    null,
                                    Msg.msg("EM.copyToolTip"),
                                    "copy", "[implicitElement]"),
                new CommandItemSpec(Msg.msg("P.before"), "paste", "before[implicitElement]"),
                new CommandItemSpec(Msg.msg("P.to"), "paste", "toOrInto"),
                new CommandItemSpec(Msg.msg("P.after"), "paste", "after[implicitElement]"),
                new CommandItemSpec(Msg.msg("D.delete"), "delete", "[implicitElement]"),

                new CommandItemSpec(), // Separator

                new CommandItemSpec(Msg.msg("R.replace") + "...", "replace", "[implicitElement]"),
                new CommandItemSpec(Msg.msg("I.before") + "...", "insert", "before[implicitElement]"),
                new CommandItemSpec(Msg.msg("I.into") + "...", "insert", "into"),
                new CommandItemSpec(Msg.msg("I.after") + "...", "insert", "after[implicitElement]"),
                new CommandItemSpec(Msg.msg("C.convert") + "...", "convert", "[implicitElement]"),
                new CommandItemSpec(Msg.msg("C.wrap") + "...", "wrap", "[implicitElement]") }));

        this.hasUndoItems = hasUndoItems;
        this.hasSplitItems = hasSplitItems;

        // Prepending shifts the base items by two, so with undo items present, undo is 0, redo 1,
        // repeat 2 and copy 5.
        if (hasUndoItems) {
            int n = spec.items.length;
            CommandItemSpec[] items = new CommandItemSpec[2 + n];

            items[0] = new CommandItemSpec(Msg.msg("EM.undo"), "undo", null);
            items[1] = new CommandItemSpec(Msg.msg("EM.redo"), "redo", null);
            System.arraycopy(spec.items, 0, items, 2, n);

            spec.items = items;
        }

        // Split and join are appended after everything else, so they never move the indexes used
        // by compileMenu and prepareMenu.
        if (hasSplitItems) {
            int n = spec.items.length;
            CommandItemSpec[] items = new CommandItemSpec[n + 3];

            System.arraycopy(spec.items, 0, items, 0, n);

            items[n] = new CommandItemSpec(); // Separator
            items[n + 1] = new CommandItemSpec(Msg.msg("S.split"), "split", null);
            items[n + 2] = new CommandItemSpec(Msg.msg("J.join"), "join", null);

            spec.items = items;
        }
    }

    @Override
    protected CommandMenu compileMenu(CommandMenuSpec spec,
                                      DocumentView view) {
        CommandMenu result = super.compileMenu(spec, view);
        if (result != null) {
            // The "Copy" item copies as XML, or as text ("copyChars") as
            // its alternate command.

            CommandRegistry cmdReg = view.getCommandRegistry();
            Command copyAsXML = cmdReg.getCommand("copy");
            Command copyAsText = cmdReg.getCommand("copyChars");

            // If either command is missing from the registry, the Copy item keeps the plain "copy"
            // command from the spec.
            if (copyAsXML != null && copyAsText != null) {
                CommandMenu.Action2 alt = new CommandMenu.Action2(
                    copyAsXML, 1,
                    copyAsText, "[implicitElement][separateParagraphs]");
                // Copy is item 3 in the base list and item 5 once undo and redo are prepended;
                // this must match the constructor's layout.
                result.items[hasUndoItems? 5 : 3].command = alt;
            }
        }

        return result;
    }

    @Override
    protected CommandMenu prepareMenu(DocumentView view,
                                      String buttonParam,
                                      int x, int y) {
        CommandMenu result = super.prepareMenu(view, buttonParam, x, y);
        if (result != null) {
            // Labels are recomputed on each preparation, so they reflect the undo and redo state
            // at that moment.
            if (hasUndoItems) {
                UndoManager undoMgr = view.getUndoManager();

                // Without an undo manager, the undo and redo items keep whatever labels they
                // already had.
                if (undoMgr != null) {
                    String action = null;

                    UndoManager.Action doAction = undoMgr.getTopUndoAction();

                    // An action without its own description falls back to its default description.
                    // With no action at all, the plain Undo label is restored, overwriting any
                    // earlier action label.
                    if (doAction != null) {
                        action = doAction.getDescription();
                        if (action == null) {
                            action = doAction.getDefaultDescription();
                        }
                    }

                    CommandItem item = result.items[0];
                    if (action != null) {
                        item.label = Msg.msg("EM.undoAction", action);
                    } else {
                        item.label = Msg.msg("EM.undo");
                    }

                    // Reset so that the undo description found above cannot end up in the redo
                    // label when there is nothing to redo.
                    action = null;
                    doAction = undoMgr.getTopRedoAction();

                    if (doAction != null) {
                        action = doAction.getDescription();
                        if (action == null) {
                            action = doAction.getDefaultDescription();
                        }
                    }

                    item = result.items[1];
                    if (action != null) {
                        item.label = Msg.msg("EM.redoAction", action);
                    } else {
                        item.label = Msg.msg("EM.redo");
                    }
                }
            }

            CommandHistory cmdHist = view.getCommandHistory();
            if (cmdHist != null) {
                String action = null;

                // The last history entry is the most recent command. With an empty history, n is
                // -1, action stays null and the plain Repeat label is used.
                int n = cmdHist.getEntryCount() - 1;
                if (n >= 0) {
                    action = cmdHist.getEntry(n).description;
                }

                // Repeat is item 0 in the base list and item 2 after undo and redo are prepended.
                CommandItem item = result.items[hasUndoItems? 2 : 0];
                if (action != null) {
                    item.label = Msg.msg("EM.repeatAction", action);
                } else {
                    item.label = Msg.msg("EM.repeat");
                }
            }
        }

        return result;
    }
}
