/*
 * Holds a by-name reference to a toolbar, ribbon, tool, status bar or group, read from one element
 * with no children. When its end tag arrives it hands itself to the enclosing loader, which must
 * be a ToolBarList. Type and name act as its equality, and the name is its merge key.
 * createToolBar resolves the name in the matching GUISpec set and delegates creation to the spec
 * it finds.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Component;
import java.io.PrintWriter;

import org.xml.sax.Attributes;

/*-[
specification:
toolBar | ribbon | tool | statusBar | group
	| @name
	  [@stretch]
]-*/
class ToolBarRef extends GUIItemSpec implements MergeItem {
    // Attributes.

    public Type type;
    public String name;
    public double stretch;

    protected String elementLocalName;

    public enum Type {
	TOOL_BAR, RIBBON, TOOL, STATUS_BAR, GROUP
    }

    /**
     * Any element name other than the four listed becomes GROUP.
     */
    public ToolBarRef(String elementLocalName) {
	this.elementLocalName = elementLocalName;

	if ("toolBar".equals(elementLocalName)) {
	    type = Type.TOOL_BAR;
	} else if ("ribbon".equals(elementLocalName)) {
	    type = Type.RIBBON;
	} else if ("tool".equals(elementLocalName)) {
	    type = Type.TOOL;
	} else if ("statusBar".equals(elementLocalName)) {
	    type = Type.STATUS_BAR;
	} else {
	    type = Type.GROUP;
	}
    }

    // --- GUI merge

    public String getMergeItemName() {
	return name;
    }

    public void startElement(String elementName, Attributes atts,
			     GUISpec spec) {
	if (elementLocalName.equals(elementName)) { // "Start tag".
	    if (systemId == null) {
		recordLocation(spec);

		name = getNMTOKEN(atts, "name", null);
		if (name == null) {
		    missingOrInvalidAttribute("name", spec);
		}

		// Accepted range is 0 to 1000, default 0; list shows it only when positive.
		stretch = getDouble(atts, "stretch", 0.0, 1000.0, 0.0);
	    } else {
		unknownChildElement(elementName, spec);
	    }
	} else {
	    unknownChildElement(elementName, spec);
	}
    }

    public void endElement(String elementName, char[] chars, int length,
			   GUISpec spec) {
	// Popping first makes topLoader return the enclosing list; references without a name are
	// dropped, their error already reported.
	spec.popLoader();

	if (name != null) {
	    ((ToolBarList) spec.topLoader()).addToolBar(this);
	}
    }

    // equals

    public boolean equals(Object object) {
	if (object == null || !(object instanceof ToolBarRef)) {
	    return false;
	}
	ToolBarRef other = (ToolBarRef) object;
	// Stretch is ignored, so refs differing only in stretch are equal.
	return this.type == other.type && this.name.equals(other.name);
    }

    // list

    public void list(PrintWriter w) {
	w.print('\t');
	w.print(elementLocalName);
	w.print(' ');
	w.print(name);
	if (stretch > 0) {
	    w.print(" stretch=");
	    w.print(stretch);
	}
	w.println();
    }

    // create

    public Component createToolBar(boolean vertical, GUISpec spec, App app) {
	Component bar = null;

	// GROUP has no case and yields null, as do undefined names and specs that create nothing.
	switch (type) {
	case TOOL_BAR:
	    {
		ToolBarSpec tb = (ToolBarSpec)
				    spec.toolBarSet.get(name);
		if (tb == null) {
		    componentNotDefined("toolBar", name, spec);
		} else {
		    bar = tb.createToolBar(vertical, spec, app);
		}
	    }
	    break;
	case RIBBON:
	    {
		RibbonSpec rb = (RibbonSpec) spec.ribbonSet.get(name);
		if (rb == null) {
		    componentNotDefined("ribbon", name, spec);
		} else {
		    bar = rb.createRibbon(spec, app);
		}
	    }
	    break;
	case TOOL:
	    {
		ToolSpec tool = (ToolSpec) spec.toolSet.get(name);
		if (tool == null) {
		    componentNotDefined("tool", name, spec);
		} else {
		    bar = (Component) tool.createTool(spec, app);
		}
	    }
	    break;
	case STATUS_BAR:
	    {
		StatusBarSpec sb = (StatusBarSpec)
				    spec.statusBarSet.get(name);
		if (sb == null) {
		    componentNotDefined("statusBar", name, spec);
		} else {
		    bar = sb.createStatusBar(vertical, spec, app);
		}
	    }
	    break;
	}

	return bar;
    }
}
