/*
 * Shows a popup menu built from a `CommandMenuSpec`. The spec is compiled to a `CommandMenu` on
 * first use and cached in `menu`. When a parameter is given, a copy of the menu has its '%'
 * variables substituted. While a captured-menu list is stored in the command env through
 * `setCapturedContextualMenus`, each menu is added to that list instead of being shown. Otherwise
 * the menu pops up at the given point, or at a point derived from the dot, the selected node or
 * the visible area.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandMenuSpec;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.control.UserInput;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.util.List;

/**
   Shows the popup menu built from a menu specification.
*/
public class ShowMenu extends CommandBase {
    /**
     * The spec is shared by copies, while `menu` caches the compiled result for this instance
     * only.
     */
    public final CommandMenuSpec spec;
    protected CommandMenu menu;

    public ShowMenu(CommandMenuSpec spec) {
        super(false, false);

        this.spec = spec;
    }

    // The copy shares this.spec.
    public ShowMenu copy() {
        // The copy starts with a null `menu`, so it compiles its own on first use.
        return new ShowMenu(spec);
    }

    public boolean prepare(DocumentView view, String param, int x, int y) {
        return view.getDocument() != null;
    }

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y) {
        // With no dialog parent and no capture list, there is nowhere to put the menu, so the
        // command stops before compiling anything.
        if (view.getDialogParent() == null &&
            getCapturedContextualMenus(view) == null) {
            return CommandResult.STOPPED;
        }

        CommandMenu menu = prepareMenu(view, param, x, y);
        if (menu == null)
            return CommandResult.FAILED;

        return showMenu(menu, view, x, y);
    }

    protected CommandMenu prepareMenu(DocumentView view, String param, 
                                      int x, int y) {
        // The menu is compiled only once; a null spec, or a compile that yields null, leaves the
        // menu null, and `doExecute` then fails.
        if (menu == null && spec != null)
            menu = compileMenu(spec, view);

        CommandMenu ret = menu;
        // Substitution works on a copy, so the cached menu is left unchanged.
        if (ret != null && param != null)
            ret = parameterizeMenu(ret, param);

        return ret;
    }

    protected CommandMenu compileMenu(CommandMenuSpec spec, DocumentView view) {
        return toMenu(spec, view);
    }

    protected static final CommandMenu toMenu(CommandMenuSpec spec, 
                                              DocumentView view) {
        UserInput input = UserInput.get(4, 0, 501);

        Binding binding =
            (new BindingSpec(input, spec)).toBinding(view.getCommandRegistry());

        // A spec that yields no binding gives a null menu.
        return (binding == null) ? null : binding.getMenu();
    }

    // Returns a copy of menu in which the % variables found in labels,
    // shortcuts and parameters are substituted using parameter.
    //
    protected static final CommandMenu parameterizeMenu(CommandMenu menu,
                                                        String parameter) {
        CommandMenu ret = menu.copy();
        // `StringUtil.splitArguments` turns the parameter into positional arguments; the whole
        // parameter is passed along as well.
        parameterizeMenu(ret, StringUtil.splitArguments(parameter), parameter);
        return ret;
    }

    private static final void parameterizeMenu(CommandMenu menu, 
                                               String[] args, String param) {
        // Labels are substituted for every item. Submenus are walked recursively, and only leaf
        // items have their shortcut and parameter substituted. Only strings containing '%' are
        // passed to `substituteVars`.
        for (CommandItem item : menu.items) {
            if (item.label != null && item.label.indexOf('%') >= 0)
                item.label = StringUtil.substituteVars(item.label, 
                                                       null, null, 
                                                       args, param, false);

            if (item instanceof CommandMenu) {
                parameterizeMenu((CommandMenu) item, args, param);
            } else {
                if (item.shortcut != null && item.shortcut.indexOf('%') >= 0)
                    item.shortcut = StringUtil.substituteVars(item.shortcut,
                                                              null, null, 
                                                              args, param, false);

                if (item.parameter != null && item.parameter.indexOf('%') >= 0)
                    item.parameter = StringUtil.substituteVars(item.parameter,
                                                               null, null, 
                                                               args, param, false);
            }
        }
    }

    protected CommandResult showMenu(CommandMenu menu, DocumentView view, 
                                     int x, int y) {
        List<CommandMenu> capturedMenus = getCapturedContextualMenus(view);
        // Capture takes precedence over showing, even when a dialog parent exists.
        if (capturedMenus != null) {
            // If captured, the context menu is NOT shown immediately.
            capturedMenus.add(menu);
            return CommandResult.DONE;
        }

        if (view.getDialogParent() == null)
            return CommandResult.STOPPED;

        MarkManager marks = view.getMarkManager();

        // Negative coordinates mean no position was given. The fallbacks are the dot, then the
        // selected node, then the visible area. For the dot, a caret rectangle at x=100, y=40, 2
        // wide and 16 high gives the point (101, 55), just below the caret's center.
        if (x < 0 || y < 0) {
            // Show menu relative to the dot (or lacking such, relative
            // to selection or view's center).

            TextLocation dot = marks.getDot();

            if (dot != null) {
                Rectangle r = view.modelToView(dot.getTextNode(), dot.getOffset());
                if (r != null) {
                    x = r.x + (r.width / 2);
                    y = r.y + r.height - 1;
                }
            }
        }

        // Reached when there is no dot, or when `modelToView` gave no rectangle for it.
        if (x < 0 || y < 0) {
            // No usable dot: show menu relative to the selected node.

            NodeMark nmark = marks.getSelected();

            if (nmark != null) {
                Rectangle r = view.modelToView(nmark.getNode());
                if (r != null) {
                    x = r.x + (r.width / 2);
                    y = r.y + (r.height / 2);
                }
            }
        }
        
        // Last resort: the center of the visible rectangle.
        if (x < 0 || y < 0) {
            Rectangle r = view.getVisibleRectangle();

            x = r.x + (r.width / 2);
            y = r.y + (r.height / 2);
        }

        CommandMenu.showMenu(menu, view, x, y);

        return CommandResult.DONE;
    }

    // ---------------------------------------------------------------------
    // Captured contextual menus, stored as a property of the command env.
    // ---------------------------------------------------------------------

    private static final String CAPTURED_CONTEXTUAL_MENUS_PROP =
        "com.obdelio.xmledit.cmd.edit.ShowMenu.capturedContextualMenus";

    private static List<CommandMenu> getCapturedContextualMenus(DocumentView view) {
        // Returns null when no capture list is installed, which the callers take to mean show the
        // menu directly.
        return ((List<CommandMenu>) 
                view.getCommandEnv().getProperty(CAPTURED_CONTEXTUAL_MENUS_PROP));
    }

    public static void setCapturedContextualMenus(DocumentView view,
                                                  List<CommandMenu> capturedMenus) {
        CommandEnv env = view.getCommandEnv();

        // Passing null removes the property, so later menus are shown again instead of captured.
        if (capturedMenus == null)
            env.removeProperty(CAPTURED_CONTEXTUAL_MENUS_PROP);
        else
            env.putProperty(CAPTURED_CONTEXTUAL_MENUS_PROP, capturedMenus);
    }
}
