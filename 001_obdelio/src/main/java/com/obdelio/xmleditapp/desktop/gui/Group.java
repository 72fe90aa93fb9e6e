package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JPanel;

import org.xml.sax.Attributes;

/*-[
specification:
group
	| @name
	  [@stretch]
	  (toolBar | ribbon | tool | statusBar | group)*
]-*/
/**
 * A named group of tool bars, ribbons, tools and status bars laid out side by side: in a row in a
 * horizontal tier, in a column in a vertical one.
 */
final class Group extends ToolBarRef implements ToolBarList {
    // non-null except during parsing.
    public ToolBarRef[] toolBars;
    private ArrayList<ToolBarRef> toolBarList;

    public Group() {
	super("group");
    }

    public void startElement(String elementName, Attributes atts,
			     GUISpec spec) {
	if ("group".equals(elementName) && systemId == null) {
	    super.startElement(elementName, atts, spec);
	    toolBarList = new ArrayList<ToolBarRef>();
	} else if ("toolBar".equals(elementName) ||
		   "ribbon".equals(elementName) ||
		   "tool".equals(elementName) ||
		   "statusBar".equals(elementName) ||
		   "group".equals(elementName)) {
	    ToolBarRef ref = "group".equals(elementName) ?
		new Group() : new ToolBarRef(elementName);
	    spec.pushLoader(ref);
	    ref.startElement(elementName, atts, spec);
	} else {
	    unknownChildElement(elementName, spec);
	}
    }

    public void endElement(String elementName, char[] chars, int length,
			   GUISpec spec) {
	toolBars = new ToolBarRef[toolBarList.size()];
	toolBarList.toArray(toolBars);
	toolBarList = null;

	// Pops this group and hands it to the enclosing list.
	super.endElement(elementName, chars, length, spec);
    }

    /**
     * True when every member may be laid out vertically: tool bars, and groups holding only
     * those.
     */
    public boolean checkVertical() {
	for (ToolBarRef ref : toolBars) {
	    if (ref instanceof Group) {
		if (!((Group) ref).checkVertical()) {
		    return false;
		}
	    } else if (ref.type != Type.TOOL_BAR) {
		return false;
	    }
	}
	return true;
    }

    // ToolBarList

    public void addToolBar(ToolBarRef toolBar) {
	if (!toolBarList.contains(toolBar)) {
	    toolBarList.add(toolBar);
	}
    }

    public MergeItem[] getMergeItems() {
	return toolBars;
    }

    public String setMergeItems(MergeItem[] items) {
	toolBars = (ToolBarRef[]) items;
	return null;
    }

    // list

    public void list(PrintWriter w) {
	super.list(w);
	for (ToolBarRef ref : toolBars) {
	    w.print('\t');
	    ref.list(w);
	}
    }

    // create

    /**
     * Returns null when no member produces a component, and the single component itself when
     * exactly one does.
     */
    public Component createToolBar(boolean vertical, GUISpec spec, App app) {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.anchor = vertical ? GridBagConstraints.NORTH : GridBagConstraints.WEST;
	c.gridx = 0;
	c.gridy = 0;

	Component last = null;
	int count = 0;
	boolean stretch = false;

	for (ToolBarRef ref : toolBars) {
	    Component bar = ref.createToolBar(vertical, spec, app);
	    if (bar == null) {
		continue;
	    }

	    // Stretch becomes the weight along the group's axis.
	    double weight = ref.stretch;
	    if (weight > 0) {
		stretch = true;
	    }
	    if (vertical) {
		c.fill = (weight > 0) ? GridBagConstraints.BOTH :
		    GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = weight;
	    } else {
		c.fill = (weight > 0) ? GridBagConstraints.BOTH :
		    GridBagConstraints.VERTICAL;
		c.weightx = weight;
		c.weighty = 1.0;
	    }
	    panel.add(bar, DialogUtil.px(c));
	    if (vertical) {
		++c.gridy;
	    } else {
		++c.gridx;
	    }

	    last = bar;
	    ++count;
	}

	switch (count) {
	case 0:
	    return null;
	case 1:
	    if (!stretch) {
		return last;
	    }
	    break;
	}

	// Without a stretching member, a trailing filler keeps the members packed at the start.
	if (!stretch) {
	    c.fill = GridBagConstraints.BOTH;
	    c.weightx = vertical ? 0.0 : 1.0;
	    c.weighty = vertical ? 1.0 : 0.0;
	    panel.add(vertical ? Box.createVerticalGlue() :
		      Box.createHorizontalGlue(), DialogUtil.px(c));
	}

	return panel;
    }
}
