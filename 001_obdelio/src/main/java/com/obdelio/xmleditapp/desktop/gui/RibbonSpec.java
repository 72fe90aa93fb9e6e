/*
 * Parses a "ribbon" element into a list of frames and of references to ribbonItems specs,
 * registers it in the spec's ribbon set under its name, then builds a Ribbon from it. During
 * loading, startElement and endElement are called for the ribbon element and each descendant. The
 * field frame is set between the start and end tags of a frame, so action, tool, separator and
 * columnBreak go into that frame, and frame and ribbonItems are accepted only outside one.
 * createRibbon walks items in document order, building a RibbonFrame for each frame through
 * createFrame and letting each referenced ribbonItems spec add its own content. Frame entries
 * reuse StatusBarSpec.Item; separators and column breaks are both typed SEPARATOR and told apart
 * by their name.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Ribbon;
import com.obdelio.guiutil.RibbonFrame;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.xml.sax.Attributes;

/*-[
specification:
ribbon
	| @name
	  [@helpId]
	  [@rows]
	  (frame | ribbonItems)*
frame
	| [@label]
	  (action | tool | separator | columnBreak)*
]-*/
final class RibbonSpec extends GUIItemSpec {
    public String name;
    public String helpId;
    /**
     * The number of small buttons stacked in a column of a frame.
     */
    public int rows;
    /**
     * Each entry is a Frame or the name (a String) of a ribbonItems spec.
     */
    public Object[] items;

    /**
     * The frame being loaded, non-null only between the start and end tags of a frame element;
     * every child-element branch below tests it.
     */
    private Frame frame;

    public static final class Frame {
	public String label;
	public StatusBarSpec.Item[] items = new StatusBarSpec.Item[0];
    }

    public void startElement(String elementName, Attributes atts,
			     GUISpec spec) {
	if ("ribbon".equals(elementName)) {
	    // With systemId already set, this tag is not the element being loaded but a nested ribbon,
	    // which is reported as an unknown child.
	    if (systemId == null) {
		recordLocation(spec);

		name = getNMTOKEN(atts, "name", null);
		if (name == null) {
		    missingOrInvalidAttribute("name", spec);
		}
		helpId = getNMTOKEN(atts, "helpId", null);
		rows = getInt(atts, "rows", 1, 100, 3);
		// items starts empty rather than null, so appends and the length test in createRibbon need
		// no null check.
		items = new Object[0];
	    } else {
		unknownChildElement(elementName, spec);
	    }
	} else if (frame == null && "frame".equals(elementName)) {
	    frame = new Frame();
	    frame.label = getNonEmptyToken(atts, "label", null);
	    // The frame is appended at its start tag, so its position among items follows document
	    // order even though its children arrive later through the same object.
	    items = ArrayUtil.append(items, frame);
	} else if (frame == null && "ribbonItems".equals(elementName)) {
	    String itemsName = getNMTOKEN(atts, "name", null);
	    if (itemsName == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		// A reference is kept as its bare name and resolved only in createRibbon; without a valid
		// name it is reported and dropped.
		items = ArrayUtil.append(items, itemsName);
	    }
	} else if (frame != null && ("separator".equals(elementName) ||
				     "columnBreak".equals(elementName))) {
	    // A separator is drawn as a line; a column break only starts a new column.
	    frame.items = ArrayUtil.append(frame.items,
		new StatusBarSpec.Item(StatusBarSpec.ItemType.SEPARATOR,
				       elementName, 0.0));
	} else if (frame != null && ("action".equals(elementName) ||
				     "tool".equals(elementName))) {
	    String itemName = getNMTOKEN(atts, "name", null);
	    if (itemName == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		// The 0.0 argument is not read anywhere in this class.
		frame.items = ArrayUtil.append(frame.items,
		    new StatusBarSpec.Item("action".equals(elementName) ?
					   StatusBarSpec.ItemType.ACTION :
					   StatusBarSpec.ItemType.TOOL,
					   itemName, 0.0));
	    }
	} else {
	    unknownChildElement(elementName, spec);
	}
    }

    public void endElement(String elementName, char[] chars, int length,
			   GUISpec spec) {
	if ("frame".equals(elementName)) {
	    // Clearing frame lets the next frame or ribbonItems element be accepted.
	    frame = null;
	} else if ("ribbon".equals(elementName)) {
	    spec.popLoader();

	    if (name == null) {
		invalidElement("ribbon", spec);
	    } else {
		// A later definition replaces an earlier one of the same name.
		spec.ribbonSet.put(name, this);
	    }
	}
    }

    public void translate(Map<String,String> map) {
	// Only frame labels are translated; a label absent from map is left as is.
	for (Object item : items) {
	    if (item instanceof Frame) {
		Frame f = (Frame) item;
		String translation = (f.label == null) ? null : map.get(f.label);
		if (translation != null) {
		    f.label = translation;
		}
	    }
	}
    }

    public void list(PrintWriter w) {
	w.print("ribbon ");
	w.print(name);
	if (helpId != null) {
	    w.print(" helpId=");
	    w.print(helpId);
	}
	w.print(" rows=");
	w.println(rows);

	for (Object item : items) {
	    if (item instanceof Frame) {
		Frame f = (Frame) item;
		w.print("* frame");
		if (f.label != null) {
		    w.print(" label=");
		    w.print(f.label);
		}
		w.println();
		for (StatusBarSpec.Item i : f.items) {
		    w.print("  * ");
		    // A separator entry prints its element name, "separator" or "columnBreak"; others
		    // print the type then the name, such as "ACTION save".
		    w.println(i.type == StatusBarSpec.ItemType.SEPARATOR ?
			      i.name : i.type + " " + i.name);
		}
	    } else {
		w.print("* ribbonItems ");
		w.println(item);
	    }
	}
    }

    /**
     * Returns null when the ribbon has no items.
     */
    public Ribbon createRibbon(GUISpec spec, App app) {
	// A ribbon declared with no frame and no ribbonItems yields no component at all.
	if (items.length == 0) {
	    return null;
	}

	Ribbon ribbon = new Ribbon();
	ribbon.setFocusable(false);
	// The rows value reaches the frames through this client property of the ribbon.
	ribbon.putClientProperty("RibbonFrame.maxSmallButtonsPerColumn",
				 Integer.valueOf(rows));

	for (Object item : items) {
	    if (item instanceof Frame) {
		RibbonFrame rf = createFrame((Frame) item, spec, app);
		// A frame left with no components, for instance when all its actions are undefined, is not
		// shown.
		if (rf.getComponentCount() > 0) {
		    ribbon.add(rf);
		}
	    } else {
		String itemsName = (String) item;
		RibbonItemsSpec ris = (RibbonItemsSpec)
		    spec.ribbonItemsSet.get(itemsName);
		if (ris == null) {
		    componentNotDefined("ribbonItems", itemsName, spec);
		} else {
		    // The result is not needed here; createRibbonItems reports its own failures.
		    ris.createRibbonItems(ribbon, spec, app);
		}
	    }
	}

	if (helpId != null) {
	    app.setHelpId(ribbon, helpId);
	}

	return ribbon;
    }

    private RibbonFrame createFrame(Frame f, GUISpec spec, App app) {
	RibbonFrame rf = new RibbonFrame();
	rf.setMaxHeight(rf.computeMaxHeight(rows, 16));
	if (f.label != null) {
	    rf.setCaption(f.label);
	}

	for (StatusBarSpec.Item item : f.items) {
	    switch (item.type) {
	    case SEPARATOR:
		// The name, kept from the element, is what distinguishes a drawn separator from a column
		// break.
		if ("separator".equals(item.name)) {
		    rf.addSeparator();
		} else {
		    rf.addColumnBreak();
		}
		break;
	    case ACTION:
		{
		    ActionSpec as = (ActionSpec) spec.actionSet.get(item.name);
		    if (as == null) {
			componentNotDefined("action", item.name, spec);
		    } else {
			AppAction action = as.createAction(spec, app);
			if (action != null) {
			    JButton button = new JButton(action);
			    RibbonFrame.configureButton(button);
			    action.setDisabledIcons(button);
			    rf.add(button);
			}
		    }
		}
		break;
	    case TOOL:
		{
		    ToolSpec ts = (ToolSpec) spec.toolSet.get(item.name);
		    if (ts == null) {
			componentNotDefined("tool", item.name, spec);
		    } else {
			AppTool tool = ts.createTool(spec, app);
			if (tool != null) {
			    // A button gets the ribbon's button look; any other tool is only made unfocusable,
			    // like the ribbon itself.
			    Component c = (Component) tool;
			    if (c instanceof AbstractButton) {
				RibbonFrame.configureButton((AbstractButton) c);
			    } else {
				AWTUtil.setFocusable(c, false);
			    }
			    rf.add(c);
			}
		    }
		}
		break;
	    default:
		break;
	    }
	}

	return rf;
    }
}
