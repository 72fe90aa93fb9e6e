/*
 * Parses a status-bar element and its separator, action, tool and insert children into an ordered
 * Item array. It then either registers the finished spec under its name or merges it into an
 * earlier one, and later builds a Swing panel from it. startElement runs for the root tag and for
 * each child. The root tag resets items and reads name, helpId and merge attributes. endElement on
 * the root tag pops the loader and stores or merges the spec. createStatusBar walks items in
 * order, resolves actions and tools by name in the GUISpec sets, and lays them out in a single
 * GridBagLayout row.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Separator;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeList;
import com.obdelio.xmleditapp.config.MergeSpec;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.xml.sax.Attributes;

class StatusBarSpec extends GUIItemSpec implements MergeList {
    // Attributes.

    public String name;
    /**
     * Optional; replaces the parent's value on merge only when set, and becomes the created
     * panel's help id.
     */
    public String helpId;

    /**
     * Reset to an empty array by the root start tag; each accepted child appends one entry, so
     * order follows the document.
     */
    public Item[] items;
	
    /**
     * Root element name this loader answers to: "statusBar" by default, or the name a subclass
     * passes in.
     */
    protected String elementLocalName;

    public StatusBarSpec() {
	this("statusBar");
    }

    protected StatusBarSpec(String elementLocalName) {
	this.elementLocalName = elementLocalName;
    }

    // Overridden by subclasses which register their specs elsewhere.
    protected Map<String,GUIItemSpec> getStatusBarSet(GUISpec spec) {
	return spec.statusBarSet;
    }

    public void startElement(String elementName, Attributes atts,
			     GUISpec spec) {
	if (elementLocalName.equals(elementName)) { // "Start tag".
	    // Only a root tag seen while no location is recorded initializes the spec; a repeated root
	    // tag is reported as an unknown child.
	    if (systemId == null) {
		recordLocation(spec);

		name = getNMTOKEN(atts, "name", null);
		// A missing name is reported but parsing goes on; endElement then reports the element
		// invalid and does not register it.
		if (name == null) {
		    missingOrInvalidAttribute("name", spec);
		}
		helpId = getNMTOKEN(atts, "helpId", null);

		mergeSpec = MergeSpec.fromAttributes(atts);
		items = new Item[0];
	    } else {
		unknownChildElement(elementName, spec);
	    }
	} else if ("insert".equals(elementName)) {
	    // A merge spec may come from the root attributes or from an earlier insert; a second one
	    // is an error, but the new one still replaces it.
	    if (mergeSpec != null) {
		multipleMergeSpecs(spec);
	    }
	 
	    // Captures how many items precede the marker, e.g. after two actions the merge spec is
	    // built with 2.
	    mergeSpec = new MergeSpec(items.length);
	} else if ("separator".equals(elementName)) {
	    // Separators carry no name and zero stretch.
	    items = ArrayUtil.append(items, new Item(ItemType.SEPARATOR, null,
						     0.0));
	} else if ("action".equals(elementName)) {
	    // Local variable shadowing the field: this is the item's name, not the bar's.
	    String name = getNMTOKEN(atts, "name", null);
	    if (name == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		items = ArrayUtil.append(items,
					 new Item(ItemType.ACTION, name, 0.0));
	    }
	} else if ("tool".equals(elementName)) {
	    String name = getNMTOKEN(atts, "name", null);
	    if (name == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		// Accepted range is 0 to 1000, default 0; a positive value later makes the tool fill
		// horizontally with that weight.
		double stretch = getDouble(atts, "stretch", 0, 1000, 0.0);
		items = ArrayUtil.append(items,
					 new Item(ItemType.TOOL, name, stretch));
	    }
	} else {
	    unknownChildElement(elementName, spec);
	}
    }

    public void endElement(String elementName, char[] chars, int length,
			   GUISpec spec) {
	if (elementLocalName.equals(elementName)) { // "End tag".
	    // Popped first so the enclosing loader is back on top whichever branch follows.
	    spec.popLoader();

	    if (name == null) {
		invalidElement(elementLocalName, spec);
	    } else {
		Map statusBarSet = getStatusBarSet(spec);

		// Without a merge spec this is a full definition and replaces any earlier entry of the
		// same name.
		if (mergeSpec == null) {
		    statusBarSet.put(name, this);
		} else {
		    StatusBarSpec parent = (StatusBarSpec)
						statusBarSet.get(name);
		    // With nothing to merge into, the error is recorded and the spec is still registered,
		    // so later lookups find it.
		    if (parent == null) {
			previousDefinitionNotFound(elementName, name, spec);
			statusBarSet.put(name, this);
		    } else {
			parent.merge(this, spec);
		    }
		}
	    }
	}
    }

    private MergeSpec mergeSpec;

    /**
     * Runs on the previously registered spec with the newer one as child; the child's MergeSpec
     * edits this spec's items through the MergeList methods.
     */
    private void merge(StatusBarSpec child, GUISpec spec) {
	if (child.helpId != null) {
	    this.helpId = child.helpId;
	}

	String error = child.mergeSpec.merge(false, this, child.items);
	if (error != null) {
	    // A non-null string from the merge is turned into an error entry attributed to the child
	    // spec.
	    spec.errorList.add(GUISpec.newError(child, error));
	}
    }

    // MergeList

    public MergeItem[] getMergeItems() {
	return items;
    }

    public String setMergeItems(MergeItem[] items) {
	// Cast back to Item[]; the returned null signals no error.
	this.items = (Item[]) items;
	return null;
    }

    /**
     * Immutable entry; its name is the key the merge uses to identify items.
     */
    public static final class Item implements MergeItem {
	public final ItemType type;
	public final String name;
	public final double stretch;

	public Item(ItemType type, String name, double stretch) {
	    this.type = type;
	    this.name = name;
	    this.stretch = stretch;
	}

	// --- GUI merge

	public String getMergeItemName() {
	    return name;
	}
    }

    /**
     * toString gives the element name shown by list; TOOL_BAR_ITEMS and MENU entries are added by
     * ToolBarSpec.
     */
    public static enum ItemType {
	SEPARATOR, ACTION, TOOL, TOOL_BAR_ITEMS, MENU;

	public String toString() {
	    switch (this) {
	    case SEPARATOR: 	return "separator";
	    case ACTION: 	return "action";
	    case TOOL: 	return "tool";

	    case TOOL_BAR_ITEMS: return "toolBarItems";
	    case MENU:	return "menu";
	    }
	    // Needed because the compiler does not treat the enum switch as covering every case.
	    return "???";
	}
    }

    // list

    public void list(PrintWriter w) {
	// Prints a header line and then one line per item, e.g. "* tool zoom stretch=2.0"; stretch is
	// shown only when positive.
	w.print(elementLocalName);
	w.print(' ');
	w.print(name);
	if (helpId != null) {
	    w.print(" helpId=");
	    w.print(helpId);
	}
	w.println();

	for (Item item : items) {
	    w.print("* ");
	    w.print(item.type);

	    if (item.name != null) {
		w.print(' ');
		w.print(item.name);
	    }
	    if (item.stretch > 0) {
		w.print(" stretch=");
		w.print(item.stretch);
	    }
	    w.println();
	}
    }

    // create

    public JPanel createStatusBar(boolean vertical, GUISpec spec, App app) {
	// An empty bar yields null rather than an empty panel, so callers must handle null.
	if (items.length == 0) {
	    return null;
	}

	JPanel statusBar = new JPanel(new GridBagLayout());

	// All status bar components are non focusable.
	statusBar.setFocusable(false);

	// One constraints object is reused for every add, so each case sets fill and weights before
	// adding; gridy stays 0, keeping all components in one row.
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 1;
	c.insets.bottom = 1;
	c.insets.left = 1;
	c.insets.right = 1;
	c.anchor = GridBagConstraints.WEST;

	c.gridx = 0;
	c.gridy = 0;

	boolean stretch = false;
	for (Item item : items) {
	    switch (item.type) {
	    case SEPARATOR:
		{
		    Separator sep =
			new Separator(
				false, AWTUtil.px(4), true, 0);
		    c.fill = GridBagConstraints.VERTICAL;
		    c.weightx = 0.0;
		    c.weighty = 1.0;
		    // Separators get taller insets; they are restored to 1 right after the add so later
		    // components are unaffected.
		    c.insets.top = 3;
		    c.insets.bottom = 3;
		    statusBar.add(sep, DialogUtil.px(c));
		    ++c.gridx;
		    c.insets.top = 1;
		    c.insets.bottom = 1;
		}
		break;
	    case ACTION:
		{
		    ActionSpec action = (ActionSpec)
			    spec.actionSet.get(item.name);
		    // Undefined actions are reported and skipped without advancing gridx, so no empty cell
		    // is left.
		    if (action == null) {
			componentNotDefined("action", item.name, spec);
		    } else {
			AppAction appAction = action.createAction(spec, app);
			if (appAction != null) {
			    JButton button = new JButton(appAction);
			    configureStatusButton(button);
			    appAction.setDisabledIcons(button);
			    c.fill = GridBagConstraints.NONE;
			    c.weightx = 0.0;
			    c.weighty = 0.0;
			    statusBar.add(button, DialogUtil.px(c));
			    ++c.gridx;
			}
		    }
		}
		break;
	    case TOOL:
		{
		    ToolSpec tool = (ToolSpec) spec.toolSet.get(item.name);
		    if (tool == null) {
			componentNotDefined("tool", item.name, spec);
		    } else {
			AppTool appTool = tool.createTool(spec, app);
			if (appTool != null) {
			    Component component = (Component) appTool;
			    // Buttons get the shared status-button setup; any other component is only made
			    // non-focusable.
			    if (appTool instanceof AbstractButton) {
				configureStatusButton((AbstractButton)
								appTool);
			    } else {
				AWTUtil.setFocusable(component, false);
			    }

			    // Positive stretches share the spare width by weight, e.g. tools with stretch 1
			    // and 3 get a quarter and three quarters.
			    if (item.stretch > 0) {
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = item.stretch;
				stretch = true;
			    } else {
				c.fill = GridBagConstraints.NONE;
				c.weightx = 0.0;
			    }
			    c.weighty = 0.0;
			    statusBar.add(component, DialogUtil.px(c));
			    ++c.gridx;
			}
		    }
		}
		break;
	    }
	}

	// When no tool stretches, a trailing filler of weight 1 takes all spare width, so the items
	// stay packed at the left.
	if (!stretch) {
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 1.0;
	    c.weighty = 0.0;

	    Dimension min = DialogUtil.pxDimension(1, 1);
	    Dimension max = DialogUtil.pxDimension(
			    Integer.MAX_VALUE, Integer.MAX_VALUE);

	    statusBar.add(new Box.Filler(min, min, max), DialogUtil.px(c));
	}

	if (helpId != null) {
	    app.setHelpId(statusBar, helpId);
	}

	return statusBar;
    }

    private static void configureStatusButton(AbstractButton button) {
	// All status bar components are non focusable.
	button.setFocusable(false);

	// Buttons with an icon lose their text and mnemonic, so only the icon is shown.
	if (button.getIcon() != null) {
	    button.setText(null);
	    button.setMnemonic(KeyEvent.VK_UNDEFINED);
	}
	DialogUtil.setIconic(button);
	DialogUtil.setRollover(button);
    }
}
