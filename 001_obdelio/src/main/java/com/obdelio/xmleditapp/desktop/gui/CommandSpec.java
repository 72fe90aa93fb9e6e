/*
 * Reads a command element with its name attribute and class child. A valid one is put in the
 * spec's commandSet, and createCommand later registers the name and class name with the app's
 * command registry.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.desktop.App;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class CommandSpec extends GUIItemSpec {
    public String name;
    public String className;

    public void startElement(String localName, Attributes atts, GUISpec spec) {
	if ("command".equals(localName)) {
            // A command element met after the first is reported as an unknown child.
            if (systemId == null) {
                recordLocation(spec);

		name = getNMTOKEN(atts, "name", null);
		if (name == null)
		    missingOrInvalidAttribute("name", spec);
            } else {
		unknownChildElement(localName, spec);
	    }
	} else if ("class".equals(localName)) {
	    // ignore
	} else {
	    unknownChildElement(localName, spec);
	}
    }

    public void endElement(String localName, char[] cdata, int length, GUISpec spec)
    {
	if ("class".equals(localName)) {
	    className = getClassName(cdata, length);
	} else if ("command".equals(localName)) {
	    spec.popLoader();

	    // A missing class is reported; a missing name was already reported at the start tag, so
	    // the command is simply not registered.
	    if (className == null)
		invalidElement("command", spec);
	    else if (name != null)
		spec.commandSet.put(name, this);
	}
    }

    // ---

    public void list(PrintWriter out) {
	out.print("command");
	out.print(' ');
	out.print(name);
	out.print(' ');
	out.print("class");
	out.print('=');
	out.println(className);
    }

    // ---

    public void createCommand(GUISpec spec, App app) {
	app.getCommandEnv().getCommandRegistry().register(name, className);
    }
}
