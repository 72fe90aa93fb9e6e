/*
 * Parses a toolBarItems element, with a name and an optional count, via PartSpec and registers it
 * in toolBarItemsSet. At build time it instantiates the named class reflectively as an
 * AppToolBarItems, lets it add its entries to a given toolbar, and applies bean properties.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppToolBarItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JToolBar;

import org.xml.sax.Attributes;

/*-[
specification:
toolBarItems
	| @name
	  [@count]
]-*/
final class ToolBarItemsSpec extends PartSpec {
    /**
     * -1 means no count was given; ToolBarSpec then accepts the entry only as the last toolbar
     * item.
     */
    public int count = -1;

    public ToolBarItemsSpec() {
	super("toolBarItems");
    }

    protected Map<String,GUIItemSpec> getPartSet(GUISpec spec) {
	return spec.toolBarItemsSet;
    }

    public void startElement(String elementName, Attributes atts,
			     GUISpec spec) {
	// Evaluated before calling super, which handles the root tag, so the test sees systemId as it
	// was on entry.
	boolean atRoot = "toolBarItems".equals(elementName) &&
			 systemId == null;

	super.startElement(elementName, atts, spec);

	if (atRoot) {
	    // Only 1 or more is accepted; the default -1 marks an absent count.
	    count = getInt(atts, "count", 1, Integer.MAX_VALUE, -1);
	}
    }

    // list

    protected void doListAttributes(PrintWriter w) {
	if (count > 0) {
	    w.print(" count=");
	    w.print(count);
	}
    }

    public AppToolBarItems createToolBarItems(JToolBar bar, GUISpec spec,
					      App app) {
	AppToolBarItems tbi = null;
	try {
	    tbi = (AppToolBarItems) 
			Class.forName(className).
			    getDeclaredConstructor().
			    newInstance();
	    tbi.initToolBar(bar, app.getCommandEnv());
	} catch (Throwable x) {
	    cannotInstantiate(className, x, spec);
	    return null;
	}
	setBeanProperties(tbi, spec);

	if (!addPart(tbi, name, spec, app)) {
	    return null;
	}

	return tbi;
    }
}
