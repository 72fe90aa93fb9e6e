/*
 * Runs the editor command that collapses, expands, toggles or reports the state of a collapsible
 * gadget, or sets every collapsible gadget in the view to show a chosen nesting depth. prepare
 * must run before doExecute: it resolves the target from the current selection into the fields
 * collapsibleElement, collapsibleGadget, op and showLevel, and doExecute consumes them. To find
 * the gadget, the command walks from the selected element up through its ancestors. At each one it
 * asks the element's view to feed its gadgets into this object through the GadgetList callbacks.
 * The first collapsible gadget that belongs to that view wins.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeViewPart;

public final class ToggleCollapsed
    extends CommandBase implements GadgetList
{
    public ToggleCollapsed()
    {
        // Delegates to CommandBase; the meaning of the two flags is defined there.
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView docView, String param, int xhint, int yhint)
    {
        // Clears everything left over from an earlier prepare, so a failed prepare never leaves a
        // stale target for doExecute.
        collapsibleElement = null;
        collapsibleGadget = null;
        showLevel = -1;
        op = null;

        MarkManager markManager = docView.getMarkManager();

        if (markManager == null) {
            return false;
        }

        // A parameter beginning with "showLevel" selects depth mode; anything else, including
        // null, selects the single-gadget mode.
        if (param == null || !param.startsWith("showLevel")) {
            Element element = getSelectedElement(markManager);
            if (element == null) {
                return false;
            }

            findCollapsibleGadget(docView, element);

            if (collapsibleGadget == null) {
                return false;
            }

            // The cast holds because appendGadget only ever stores instances of CollapsibleGadget.
            CollapsibleGadget g = (CollapsibleGadget) collapsibleGadget;

            if (!g.isCollapsible()) {
                collapsibleElement = null;
                collapsibleGadget = null;
                return false;
            }

            // A null parameter is treated the same as "toggle". Unknown words make prepare fail
            // and clear the target.
            if (param == null) {
                op = Op.TOGGLE;
            } else if ("collapseAll".equals(param)) {
                op = Op.COLLAPSE_ALL;
            } else if ("collapse".equals(param)) {
                op = Op.COLLAPSE;
            } else if ("expandAll".equals(param)) {
                op = Op.EXPAND_ALL;
            } else if ("expand".equals(param)) {
                op = Op.EXPAND;
            } else if ("toggle".equals(param)) {
                op = Op.TOGGLE;
            } else if ("state".equals(param)) {
                op = Op.STATE;
            } else {
                collapsibleElement = null;
                collapsibleGadget = null;
                return false;
            }
        } else {
            try {
                // Skips the nine characters of "showLevel", so "showLevel 2" gives 2. A missing or
                // non-numeric level becomes -1, and zero or a negative level makes prepare fail.
                showLevel = Integer.parseInt(param.substring(9).trim());
            } catch (NumberFormatException e) {
                showLevel = -1;
            }

            if (showLevel <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the element the selection refers to, or null when there is none or when a text range
     * spanning different positions is selected.
     */
    private static Element getSelectedElement(MarkManager markManager)
    {
        Element element;

        NodeMark selected = markManager.getSelected();

        if (selected != null) {
            Node selectedNode = selected.getNode();
            Node node = selectedNode;

            // When a second selection mark sits on a different node, the selection covers more
            // than one node, so their shared scope is taken as the first node's parent.
            NodeMark selected2 = markManager.getSelected2();
            if (selected2 != null) {
                if (selected2.getNode() != node) {
                    node = node.getParentElement();
                }
            }

            if (node instanceof Element) {
                element = (Element) node;
            } else {
                element = node.getParentElement();
            }
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return null;
            }

            TextLocation mark = markManager.getMark();
            if (mark != null) {
                // A caret with a non-empty text range is not a usable target; only a collapsed
                // caret, where mark equals dot, gives the enclosing element.
                if (mark.getTextNode() != dot.getTextNode() ||
                    mark.getOffset() != dot.getOffset()) {
                    return null;
                }
            }

            element = dot.getTextNode().getParentElement();
        }

        return element;
    }

    private void findCollapsibleGadget(DocumentView docView, Element element)
    {
        // The index identifies this view's per-node listener data, which is where each element
        // keeps its ElementView.
        int index = docView.getDocument().indexOfDocumentListener(docView, true);

        while (element != null) {
            // elementView must be set before getGadgets, because the
            // findCollapsibleGadget(GadgetContainer) callback compares gadget owners against it.
            // It is cleared right after.
            elementView = (ElementView) element.getDocumentListenerData(index);

            if (elementView != null) {
                elementView.getGadgets(this, index);
                elementView = null;

                if (collapsibleGadget != null) {
                    collapsibleElement = element;
                    break;
                }
            }

            element = element.getParentElement();
        }
    }

    @Override
    public CommandResult doExecute(DocumentView docView, String param, int xhint, int yhint)
    {
        if (docView.getDialogParent() == null) {
            return CommandResult.STOPPED;
        }

        CommandResult result = CommandResult.DONE;

        // showLevel is greater than zero only when prepare accepted a "showLevel" parameter; op is
        // null in that case. The view itself serves as both the top container and the root gadget.
        if (showLevel >= 1) {
            showLevel(docView, showLevel, docView, 1);
            docView.refresh();
        } else {
            CollapsibleGadget g = (CollapsibleGadget) collapsibleGadget;
            String value;
            boolean refresh = true;

            switch (op) {
            case STATE:
                value = g.isCollapsed() ? "collapsed" : "expanded";
                refresh = false;
                break;

            case TOGGLE:
                // The returned value is the new state, so toggling a collapsed gadget reports
                // "expanded".
                value = g.isCollapsed() ? "expanded" : "collapsed";
                g.setCollapsed(!g.isCollapsed());
                break;

            case COLLAPSE_ALL:
                // For a gadget that is not a container, collapse-all falls through and acts as a
                // plain collapse; expand-all below does the same with expand.
                if (collapsibleGadget instanceof GadgetContainer) {
                    value = "collapsed";
                    collapseAll((GadgetContainer) collapsibleGadget, true);
                    break;
                }
                /*FALLTHROUGH*/

            case COLLAPSE:
                value = "collapsed";
                g.setCollapsed(true);
                break;

            case EXPAND_ALL:
                if (collapsibleGadget instanceof GadgetContainer) {
                    value = "expanded";
                    collapseAll((GadgetContainer) collapsibleGadget, false);
                    break;
                }
                /*FALLTHROUGH*/

            default: // EXPAND
                value = "expanded";
                g.setCollapsed(false);
                break;
            }

            // STATE changes nothing, so it skips the refresh. Otherwise the gadget is redrawn and
            // the selection is reset to exactly the collapsed or expanded element, with the caret
            // moved inside it, all in one beginMark/endMark batch.
            if (refresh) {
                MarkManager markManager = docView.getMarkManager();
                markManager.beginMark();

                collapsibleGadget.refresh();

                markManager.remove("MARK");
                markManager.remove("SELECTED2");
                markManager.set("SELECTED", collapsibleElement);
                docView.moveDotInto(collapsibleElement);
                markManager.endMark();
            }

            collapsibleElement = null;
            collapsibleGadget = null;

            result = CommandResult.done(value);
        }

        return result;
    }

    //
    // GadgetList
    //

    @Override
    public void appendGadget(Gadget gadget)
    {
        // Keeps only the first collapsible gadget found. A container is searched only for nested
        // parts owned by the element view currently being examined.
        if (collapsibleGadget == null) {
            if (gadget instanceof CollapsibleGadget) {
                collapsibleGadget = gadget;
            } else if (gadget instanceof GadgetContainer) {
                gadget = findCollapsibleGadget((GadgetContainer)gadget);
                if (gadget != null) {
                    collapsibleGadget = gadget;
                }
            }
        }
    }

    /**
     * Depth-first search through nested containers for the first collapsible part whose view is
     * elementView; parts owned by other views are not descended into.
     */
    private Gadget findCollapsibleGadget(GadgetContainer parent)
    {
        Gadget child;

        Gadget[] children = parent.getChildren();
        for (int i = 0; i < children.length; ++i) {
            child = children[i];

            if (child instanceof NodeViewPart) {
                if (((NodeViewPart) child).getView() == elementView) {
                    if (child instanceof CollapsibleGadget) {
                        return child;
                    }

                    if (child instanceof GadgetContainer) {
                        Gadget g = findCollapsibleGadget((GadgetContainer)child);
                        if (g != null) {
                            return g;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void appendGadgets(Gadget[] gadgets, int begin, int count)
    {
        for (int i = begin, n = begin+count; i < n; ++i) {
            appendGadget(gadgets[i]);
        }
    }

    //
    // Implementation
    //

    public static final void collapseAll(GadgetContainer parent,
                                         boolean collapsed)
    {
        // Children are handled before the parent, so the whole subtree ends in the requested
        // state. Gadgets that report isCollapsible false are left unchanged.
        for (Gadget child : parent.getChildren()) {
            if (child instanceof GadgetContainer) {
                collapseAll((GadgetContainer) child, collapsed);
            }
        }

        if (parent instanceof CollapsibleGadget) {
            CollapsibleGadget g = (CollapsibleGadget) parent;
            if (g.isCollapsible()) {
                g.setCollapsed(collapsed);
            }
        }
    }

    /**
     * The level grows by one only at collapsible gadgets and at the root. A collapsible gadget is
     * expanded when its own level is at most the target. Example with level 2: the root sits at
     * level 1; collapsibles directly under it are at level 2 and expanded; collapsibles nested
     * inside those are at level 3 and collapsed.
     */
    public static final void showLevel(GadgetContainer parent,
                                       int level,
                                       RootGadget rootGadget,
                                       int currentLevel)
    {
        int childLevel = currentLevel;
        boolean isCollapsible = parent instanceof CollapsibleGadget;
        if (isCollapsible || parent == rootGadget) {
            ++childLevel;
        }

        for (Gadget child : parent.getChildren()) {
            if (child instanceof GadgetContainer) {
                showLevel((GadgetContainer) child,
                          level, rootGadget, childLevel);
            }
        }

        if (isCollapsible) {
            CollapsibleGadget g = (CollapsibleGadget) parent;
            if (g.isCollapsible()) {
                g.setCollapsed(currentLevel > level);
            }
        }
    }

    private int showLevel;

    private Op op;

    private Element collapsibleElement;
    private Gadget collapsibleGadget;

    private ElementView elementView;

    private enum Op { TOGGLE, COLLAPSE, EXPAND, COLLAPSE_ALL, EXPAND_ALL, STATE }
}
