/*
 * Parses one of the four tool bar area elements into an ordered array of ToolBarRef items, and
 * later turns that array into Swing components. During parsing, startElement hands each toolBar,
 * ribbon, tool, statusBar or group child to a newly pushed loader and notes where an <insert>
 * marker falls. endElement then fixes the collected list and may merge it into the tool bars the
 * current layout already has at the same position. It also rejects left or right areas holding
 * items that cannot be vertical, and stores itself on the parent LayoutSpec. createToolBars and
 * list read the fixed array, so they only work after endElement has run.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeSpec;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.xml.sax.Attributes;

// "<topToolBars>", "<bottomToolBars>", "<leftToolBars>", "<rightToolBars>".
// No other element, attribute and text, except possibly exactly one
// <insert> child element for insertion of a "merge item".
//

final class ToolBars extends GUIItemSpec
implements ToolBarList
{
    /**
     * Side of the main area the tool bars go to; LEFT and RIGHT make them vertical in
     * createToolBars and restrict which items endElement accepts.
     */
    public static enum Position {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * Name of the element this instance handles, used to recognise its own start and end tags and
     * printed first by list.
     */
    private String elementLocalName;
    public Position position;
    // Does not include the <insert> element.
    private ArrayList<ToolBarRef> toolBarList;
    // non-null except during parsing.
    public ToolBarRef[] toolBars;
    /**
     * Set either from the element's attributes or by an <insert> child; when non-null after
     * parsing, endElement merges with the existing layout and marks the parent layout as merged.
     */
    private MergeSpec mergeSpec;

    /**
     * The position comes from the name prefix only, so any name not starting with top, bottom or
     * left yields RIGHT.
     */
    public ToolBars(String elementLocalName)
    {
        this.elementLocalName = elementLocalName;

        if (elementLocalName.startsWith("top"))
            this.position = Position.TOP;
        else if (elementLocalName.startsWith("bottom"))
            this.position = Position.BOTTOM;
        else if (elementLocalName.startsWith("left"))
            this.position = Position.LEFT;
        else
            this.position = Position.RIGHT;
    }

    // parse
    //-------------------------------------------------------------------------

    public void startElement(String localName, Attributes attlist,
                             GUISpec guiSpec)
    {
        if (elementLocalName.equals(localName)) {
            // A non-null systemId means this element was already started, so a nested element with
            // the same name is reported as unknown instead of resetting the list.
            if (this.systemId == null) {
                // Keep location info before startElement is propagated to child.
                recordLocation(guiSpec);
                // When the attributes already define a merge spec, a later <insert> child is
                // reported as a second one.
                this.mergeSpec = MergeSpec.fromAttributes(attlist);
                this.toolBarList = new ArrayList<ToolBarRef>();
            } else
                unknownChildElement(localName, guiSpec);
        } else if ("toolBar".equals(localName) ||
                   "ribbon".equals(localName) ||
                   "tool".equals(localName) ||
                   "statusBar".equals(localName)) {
            // In any case it's a ToolBarRef.
            ToolBarRef toolBar;

            // The local name is passed on so the reference knows which of the four kinds of item
            // it stands for.
            toolBar = new ToolBarRef(localName);

            // Pushing before forwarding the start tag lets the new loader handle this tag and the
            // events nested inside the child.
            guiSpec.pushLoader(toolBar);
            toolBar.startElement(localName, attlist, guiSpec);
        } else if ("group".equals(localName)) {
            Group group = new Group();
            guiSpec.pushLoader(group);
            group.startElement(localName, attlist, guiSpec);
        } else if ("insert".equals(localName)) {
            // Parse MergeItem.
            if (this.mergeSpec != null)
                multipleMergeSpecs(guiSpec);

            // The insertion index is the number of items collected so far: with two toolBar
            // children before <insert/>, this creates MergeSpec(2).
            this.mergeSpec = new MergeSpec(this.toolBarList.size());
        } else {
            unknownChildElement(localName, guiSpec);
        }
    }

    public void endElement(String localName, char[] ch, int length,
                           GUISpec guiSpec)
    {
        if (elementLocalName.equals(localName)) {
            // The loader is popped first so that topLoader below yields the parent, which must be
            // a LayoutSpec for the cast to succeed.
            guiSpec.popLoader();

            // From here on toolBars holds the parsed items and toolBarList is gone, so addToolBar
            // must not be called after this point.
            this.toolBars = new ToolBarRef[this.toolBarList.size()];
            this.toolBarList.toArray(this.toolBars);
            this.toolBarList = null;

            ToolBars currentToolBars = null;

            // Picks the tool bars the layout already held by guiSpec has at the same position;
            // without such a layout or such tool bars nothing is merged.
            if (guiSpec.layout != null) {
                switch (position) {
                case TOP:
                    currentToolBars = guiSpec.layout.topToolBars;
                    break;
                case BOTTOM:
                    currentToolBars = guiSpec.layout.bottomToolBars;
                    break;
                case LEFT:
                    currentToolBars = guiSpec.layout.leftToolBars;
                    break;
                default: // RIGHT
                    currentToolBars = guiSpec.layout.rightToolBars;
                    break;
                }
            }

            if (currentToolBars != null && this.mergeSpec != null)
                merge(currentToolBars, guiSpec);

            boolean invalid = false;

            // Check that only vertical-capable toolBars are propagated to a
            // vertical main area.
            switch (position) {
            case LEFT:
            case RIGHT:
                // Any tool, statusBar or ribbon item, or a group failing checkVertical, makes a
                // left or right area invalid; other item types pass.
                for (ToolBarRef toolBar : this.toolBars) {
                    switch (toolBar.type) {
                    case TOOL:
                    case STATUS_BAR:
                    case RIBBON:
                        invalid = true;
                        break;
                    case GROUP:
                        Group group = (Group) toolBar;
                        if (!group.checkVertical()) {
                            invalid = true;
                        }
                        break;
                    }
                }
                break;
            default:
                break;
            }

            // An invalid area is reported and not stored, so the parent layout keeps whatever it
            // had for this position.
            if (invalid) {
                invalidElement(localName, guiSpec);
                return;
            }

            LayoutSpec layout = (LayoutSpec) guiSpec.topLoader();

            // Tells the parent layout that at least one of its areas was built by merging.
            if (this.mergeSpec != null)
                layout.merge = true;

            // Propagate this set of toolBars to parent.
            switch (position) {
            case TOP:
                layout.topToolBars = this;
                break;
            case BOTTOM:
                layout.bottomToolBars = this;
                break;
            case LEFT:
                layout.leftToolBars = this;
                break;
            default: // RIGHT
                layout.rightToolBars = this;
                break;
            }
        }
    }

    /**
     * Replaces toolBars with a copy of the existing tool bars, then passes this object, as a
     * ToolBarList, and its own parsed items to mergeSpec; a returned message is recorded as an
     * error against this element.
     */
    private void merge(ToolBars currentToolBars,
                       GUISpec guiSpec)
    {
        // Keep this list of toolBars.
        ToolBarRef[] thisToolBars = this.toolBars;

        // Copy current toolBars and include all toolBars defined in this.
        this.toolBars = copyToolBarRefs(currentToolBars.toolBars);

        // Working on a copy keeps the existing ToolBars object unchanged by the merge.
        String error = this.mergeSpec.merge(true, this, thisToolBars);
        if (error != null) {
            guiSpec.errorList.add(GUISpec.newError(this, error));
        }
    }

    /**
     * Copies an array of references, duplicating each non-empty Group recursively but sharing all
     * other items and empty groups. For [A, G{B, C}] the result is [A, G2{B, C}], where G2 is new
     * and A, B and C are the same objects.
     */
    private static final ToolBarRef[] copyToolBarRefs(ToolBarRef[] src)
    {
        ToolBarRef[] dst = src.clone();

        for (int i = 0, len = dst.length; i < len; ++i) {
            if (dst[i] instanceof Group) {

                Group group = (Group) dst[i];

                if (group.toolBars != null &&
                    group.toolBars.length > 0) {
                    // Copy the group so that merging does not alter the
                    // original one.
                    Group newGroup = new Group();
                    // Only the name and the nested items are carried over to the new group.
                    newGroup.name = group.name;
                    newGroup.toolBars = copyToolBarRefs(group.toolBars);
                    dst[i] = newGroup;
                }
            }
        }

        return dst;
    }

    // ToolBarList
    //-------------------------------------------------------------------------

    public MergeItem[] getMergeItems()
    {
        // Returns the array itself, so changes to its elements are seen by this object.
        return this.toolBars;
    }

    public String setMergeItems(MergeItem[] items)
    {
        // The cast requires the array's runtime type to be ToolBarRef[] or a subtype; null is
        // always returned.
        this.toolBars = (ToolBarRef[]) items;
        return null;
    }

    public void addToolBar(ToolBarRef toolBar)
    {
        // Items equal to one already collected are skipped; this only works between the start and
        // end tags, while toolBarList exists.
        if (!this.toolBarList.contains(toolBar))
            this.toolBarList.add(toolBar);
    }

    // list (declared by GUIItem)
    //-----------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print(elementLocalName);
        out.println(':');

        // toolBars is null until endElement, so listing requires parsing to be complete.
        for (ToolBarRef toolBar : this.toolBars)
            toolBar.list(out);
    }

    // Component production.
    //-----------------------------------------------------------------------

    public Component createToolBars(GUISpec guiSpec,
                                    App app)
    {
        boolean vertical = 
            (position == Position.RIGHT || position == Position.LEFT);

        int count = this.toolBars.length;
        Component[] components = new Component[count];

        Component component = null;
        int nonEmpty = 0;

        // An item may produce no component; its slot stays null and it is not counted. With three
        // items where the middle one returns null, nonEmpty is 2 and compose gets [c0, null, c2].
        for (int i = 0; i < count; ++i) {
            Component created =
                this.toolBars[i].createToolBar(vertical, guiSpec, app);
            if (created != null) {
                component = created;
                components[i] = created;
                ++nonEmpty;
            }
        }

        switch (nonEmpty) {
        case 0:
            return null;
        // A single component is returned as it is, with no enclosing panel.
        case 1:
            return component;
        default:
            break;
        }

        return compose(vertical, components);
    }

    /**
     * Lays out the non-null components in a GridBagLayout panel with a 1-pixel inset on each side.
     * Vertical tool bars go side by side in one row, each filling the height and anchored at the
     * top. Other tool bars are stacked in one column, each filling the width and anchored at the
     * left.
     */
    private Component compose(boolean vertical,
                              Component[] components)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets.top = 1;
        constraints.insets.bottom = 1;
        constraints.insets.left = 1;
        constraints.insets.right = 1;

        if (vertical) {
            // These toolBars are propagated to a vertical main area. Align
            // them horizontally.
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.weighty = 1.0f;
        } else {
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0f;
        }

        constraints.gridx = 0;
        constraints.gridy = 0;

        // The grid index advances only when a component is added, so null slots leave no gaps.
        if (vertical) {
            for (Component component : components) {
                if (component != null) {
                    panel.add(component, DialogUtil.px(constraints));
                    ++constraints.gridx;
                }
            }

        } else {
            for (Component component : components) {
                if (component != null) {
                    panel.add(component, DialogUtil.px(constraints));
                    ++constraints.gridy;
                }
            }
        }

        return panel;
    }
}
