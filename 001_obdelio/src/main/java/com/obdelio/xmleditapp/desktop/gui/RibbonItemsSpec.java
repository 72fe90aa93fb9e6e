package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.Ribbon;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppRibbonItems;

import java.util.Map;

/*-[
specification:
ribbonItems
	| @name
]-*/
final class RibbonItemsSpec extends PartSpec {
    public RibbonItemsSpec() {
	super("ribbonItems");
    }

    protected Map<String,GUIItemSpec> getPartSet(GUISpec spec) {
	return spec.ribbonItemsSet;
    }

    /**
     * Instantiates className through its no-arg constructor and lets it add its frames to ribbon.
     * Any failure is reported and yields null.
     */
    public AppRibbonItems createRibbonItems(Ribbon ribbon, GUISpec spec,
					    App app) {
	AppRibbonItems items = null;
	try {
	    items = (AppRibbonItems)
			Class.forName(className).
			    getDeclaredConstructor().
			    newInstance();
	    items.initRibbon(ribbon, app.getCommandEnv());
	} catch (Throwable x) {
	    cannotInstantiate(className, x, spec);
	    return null;
	}
	setBeanProperties(items, spec);

	if (!addPart(items, name, spec, app)) {
	    return null;
	}

	return items;
    }
}
