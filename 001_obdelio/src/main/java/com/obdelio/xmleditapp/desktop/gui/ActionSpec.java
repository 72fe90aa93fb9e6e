/*
 * Collects an action definition from a GUI spec document and later turns it into a live AppAction.
 * The spec's loader stack feeds startElement and endElement for the action element and its class,
 * command and property children. Property children go to a pushed BeanProperty loader, which hands
 * itself back through addBeanProperty. At the closing action tag the definition is checked and, if
 * valid, put in the spec's actionSet under its name. translate may then replace display strings,
 * and createAction builds, configures and caches the action until resetAction clears it.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.EditAction;
import com.obdelio.xmleditapp.desktop.EditToggleAction;

import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

final class ActionSpec extends GUIItemSpec implements BeanPropertyList {
    public String name;
    public String className;

    public String commandName;
    public String commandParameter;
    public String selectedParameter;
    /**
     * Defaults to "true" when the command element gives no selectedValue, so a toggle on a boolean
     * parameter needs no explicit value.
     */
    public String selectedValue;
    public boolean commandIsEditingContextSensitive;

    public String label;
    public URL icon;
    public URL selectedIcon;
    public String toolTip;
    public String modifiersToolTip;
    public String accelerator;
    public String acceleratorOnMac;
    public BeanProperty[] beanProperties;

    /**
     * Together with action, this forms a one-shot cache for createAction; a failed build is cached
     * as null as well.
     */
    private boolean created;
    private AppAction action;

    public void startElement(String localName, Attributes atts, GUISpec spec) {
	if ("action".equals(localName)) {
	    // A null systemId marks the first action element; an action element met after that is
	    // reported as an unknown child.
	    if (systemId == null) {
		recordLocation(spec);

		name = getNMTOKEN(atts, "name", null);
		if (name == null)
		    missingOrInvalidAttribute("name", spec);

		label = getNonEmptyToken(atts, "label", null);

		// Relative icon URIs are resolved against the location of
		// the document in which they occur.
		URL base = spec.getLocatorURL();

		icon = getURL(atts, "icon", base, null);
		selectedIcon = getURL(atts, "selectedIcon", base, null);

		toolTip = getNonEmptyToken(atts, "toolTip", null);
		modifiersToolTip = getNonEmptyToken(
		    atts, "modifiersToolTip", null);

		accelerator = getNonEmptyToken(atts, "accelerator", null);

		// This value is kept even when empty after whitespace collapsing, because in createAction
		// an empty value means no accelerator on the Mac.
		acceleratorOnMac = atts.getValue("acceleratorOnMac");
		if (acceleratorOnMac != null) {
		    acceleratorOnMac = XMLText.collapseWhiteSpace(
			acceleratorOnMac);
		}

		// Don't validate "accelerator" here: what makes sense on 
		// Windows/Unix is not suitable on Macintosh and vice-versa.
	    } else {
		unknownChildElement(localName, spec);
	    }
	} else if ("class".equals(localName)) {
	    // ignore
	} else if ("command".equals(localName)) {
	    commandName = getNMTOKEN(atts, "name", null);
	    if (commandName == null)
		missingOrInvalidAttribute("name", spec);

	    commandParameter = atts.getValue("parameter");
	    selectedParameter = atts.getValue("selectedParameter");
	    selectedValue = atts.getValue("selectedValue");
	    if (selectedValue == null)
		selectedValue = "true";

	    // Editing context sensitivity is on unless the attribute says otherwise.
	    commandIsEditingContextSensitive = getBoolean(
		atts, "editingContextSensitive", true);
	} else if ("property".equals(localName)) {
	    BeanProperty prop = new BeanProperty();
	    // The property loader is pushed before it sees its start tag, so its own end tag reaches
	    // it; it then pops itself and passes itself back to this object.
	    spec.pushLoader(prop);
	    prop.startElement(localName, atts, spec);
	} else {
	    unknownChildElement(localName, spec);
	}
    }

    public void endElement(String localName, char[] cdata, int length, GUISpec spec)
    {
	if ("class".equals(localName)) {
	    className = getClassName(cdata, length);
	} else if ("command".equals(localName)) {
            // ignore
	} else if ("action".equals(localName)) {
	    spec.popLoader();

	    if (label == null && icon == null) {
		invalidElement2("action", 
		    Msg.msg("missingOrInvalidLabelAndIcon"), spec);
		// Clearing name is what keeps an invalid action out of actionSet below.
		name = null;
	    }

	    // Exactly one of class and command is required.
	    int n = 0;
	    if (className != null) ++n;
	    if (commandName != null) ++n;

	    // n is 0 when neither class nor command was given and 2 when both were, and both cases are
	    // rejected.
	    if (n != 1) {
		invalidElement("action", spec);
		name = null;
	    }

	    if (name != null)
		spec.actionSet.put(name, this);
	}
    }

    // ---

    public void translate(Map<String,String> c) {
	// The current text is the lookup key; without a matching entry the text is kept as is.
	if (label != null) {
	    String s = c.get(label);
	    if (s != null) 
		label = s;
	}

	if (toolTip != null) {
	    String s = c.get(toolTip);
	    if (s != null)
		toolTip = s;
	}

	if (modifiersToolTip != null) {
	    String s = c.get(modifiersToolTip);
	    if (s != null)
		modifiersToolTip = s;
	}
    }
    
    // ---

    public void addBeanProperty(BeanProperty prop) {
	// Grows the array by one per call and keeps document order, which is the order in which
	// createAction applies the properties.
	if (beanProperties == null) {
	    beanProperties = new BeanProperty[1];
	    beanProperties[0] = prop;
	} else {
	    int nn = beanProperties.length;
	    BeanProperty[] bb = new BeanProperty[nn + 1];
	    System.arraycopy(beanProperties, 0, bb, 0, nn);
	    bb[nn++] = prop;
	    beanProperties = bb;
	}
    }

    // ---

    public void list(PrintWriter out) {
	// Prints one line for the action and its attributes, then one "* " line each for the class,
	// the command and every bean property.
	out.print("action");
	out.print(' ');
	out.print(name);
	if (label != null) {
	    out.print(' ');
	    out.print("label");
	    out.print('=');
	    out.print(label);
	}
	if (icon != null) {
	    out.print(' ');
	    out.print("icon");
	    out.print('=');
	    out.print(icon);
	}
	if (selectedIcon != null) {
	    out.print(' ');
	    out.print("selectedIcon");
	    out.print('=');
	    out.print(selectedIcon);
	}
	if (toolTip != null) {
	    out.print(' ');
	    out.print("toolTip");
	    out.print('=');
	    out.print(toolTip);
	}
	if (modifiersToolTip != null) {
	    out.print(' ');
	    out.print("modifiersToolTip");
	    out.print('=');
	    out.print(modifiersToolTip);
	}
	if (accelerator != null) {
	    out.print(' ');
	    out.print("accelerator");
	    out.print('=');
	    out.print(accelerator);
	}
	if (acceleratorOnMac != null) {
	    out.print(' ');
	    out.print("acceleratorOnMac");
	    out.print('=');
	    out.print(acceleratorOnMac);
	}
	out.println();

	if (className != null) {
	    out.print("* ");
	    out.print("class");
	    out.print(' ');
	    out.print(className);
	    out.println();
	}

	if (commandName != null) {
	    out.print("* ");
	    out.print("command");
	    out.print(' ');
	    out.print(commandName);
	    if (commandParameter != null) {
		out.print(' ');
		out.print("parameter");
		out.print('=');
		out.print(commandParameter);
	    }
	    if (selectedParameter != null) {
		out.print(' ');
		out.print("selectedParameter");
		out.print('=');
		out.print(selectedParameter);
		out.print(' ');
		out.print("selectedValue");
		out.print('=');
		// selectedValue is printed only together with selectedParameter, since only a toggle uses
		// it.
		out.print(selectedValue);
	    }
	    if (!commandIsEditingContextSensitive) {
		out.print(' ');
		out.print("editingContextSensitive");
		out.print('=');
		out.print("false");
	    }
	    out.println();
	}

	if (beanProperties != null) {
	    for (int i = 0; i < beanProperties.length; ++i) {
		out.print("* ");
		beanProperties[i].list(out);
	    }
	}
    }

    // ---

    public void resetAction() {
	created = false;
	action = null;
    }

    public AppAction createAction(GUISpec spec, App app) 
    {
	// Runs only once until resetAction, so a failure is not retried and later calls return the
	// cached action or null.
	if (!created) {
	    created = true;
	    action = null;

	    if (className != null) {
		try {
		    Class clazz = Class.forName(className);
		    // Needs a no-argument constructor; any failure, including a class that is not an
		    // AppAction, is reported through cannotInstantiate and leaves action null.
		    action = (AppAction) clazz.getDeclaredConstructor().newInstance();
		} catch (Throwable x) {
		    cannotInstantiate(className, x, spec);
		}
	    } else if (commandName != null) {
		if (selectedParameter != null) {
		    action = new EditToggleAction(
			commandName, commandParameter, 
			selectedParameter, selectedValue,
			commandIsEditingContextSensitive);
		} else {
		    action = new EditAction(
			commandName, commandParameter, 
			commandIsEditingContextSensitive);
		}
	    }

	    if (action != null) {
		if (beanProperties != null) {
		    // Bean properties go first, so the label, icons, accelerator and tooltip set below
		    // overwrite anything a property set on the same attributes.
		    for (BeanProperty prop : beanProperties)
			prop.apply(action, spec);
		}

		if (label != null) {
		    action.setLabel(DialogUtil.buttonLabel(label));

		    // The label text may carry a mnemonic marker for DialogUtil; the visible text, the
		    // mnemonic character and its index come out separately, and '\0' means there is none.
		    char m = DialogUtil.buttonMnemonic(label);
		    if (m != '\0') {
			action.setMnemonic(m);
			action.setMnemonicIndex(
			    DialogUtil.buttonMnemonicIndex(label));
		    }
		}

		if (icon != null) {
		    IconResource ii = new IconResource(icon);

		    // A null image means the icon could not be loaded; this is reported, and the action is
		    // still built without that icon.
		    if (ii.image == null) {
			spec.errorList.add(
			    GUISpec.newError(this, Msg.msg("badIcon", icon)));
		    } else {
			action.setIcon(ii);
		    }
		}
		if (selectedIcon != null) {
		    IconResource ii = new IconResource(selectedIcon);

		    if (ii.image == null) {
			spec.errorList.add(
			    GUISpec.newError(
				this, Msg.msg("badIcon", selectedIcon)));
		    } else {
			action.setSelectedIcon(ii);
			// This must follow the icon step so the unselected icon is the normal icon; if that
			// icon was missing or bad, it gets whatever getIcon returns.
			action.setUnselectedIcon(action.getIcon());
		    }
		}

		KeyStroke keyStroke = null;
						
		// This overwrites the accelerator field, so the Mac choice holds for later use of this
		// spec; an empty value means no accelerator.
		if (SystemUtil.IS_MAC_OS && acceleratorOnMac != null) {
		    accelerator = acceleratorOnMac;
		    if (accelerator.length() == 0)
			accelerator = null; // no accelerator on the Mac
		}

		if (accelerator != null) {
		    if (accelerator.indexOf("mod") >= 0) {
			// Replace "mod" in for example 
			// "mod+F" with "ctrl" or "meta".

			String platformModifier = SystemUtil.IS_MAC_OS ? 
			    "meta" : "ctrl";

			// Every occurrence is replaced; for example "mod O" becomes "meta O" on the Mac and
			// "ctrl O" elsewhere.
			accelerator = StringUtil.replaceAll(
			    accelerator, "mod", platformModifier);
		    }

		    keyStroke = KeyStroke.getKeyStroke(accelerator);
		    // A null result means the text is not valid KeyStroke syntax; this is reported and
		    // keyStroke stays null.
		    if (keyStroke == null) {
			spec.errorList.add(
			    GUISpec.newError(this, 
			    Msg.msg("badAccelerator", accelerator))
			);
		    }
		}

		// The app has the final say, and its result, not the parsed keystroke, is what gets
		// installed and shown in the tooltip.
		KeyStroke keyStroke2 = app.getAccelerator(action, keyStroke);
		if (keyStroke2 != null)
		    action.setAccelerator(keyStroke2);

		// ---

		// Generate default ToolTip.

		String s1 = toolTip;
		if (s1 == null && label != null) {
		    // Uses the processed label without its mnemonic marker and drops a trailing ellipsis,
		    // so "Save As..." gives the tooltip "Save As".
		    s1 = action.getLabel();

		    if (s1.endsWith("..."))
			s1 = s1.substring(0, s1.length() - 3);
		}

		if (s1 != null) {
		    // Show the accelerator if any, otherwise the key
		    // binding of the edit action.

		    if (keyStroke2 != null) {
			int key = keyStroke2.getKeyCode();

			// Keystrokes for typed characters have VK_UNDEFINED and get no suffix; with ctrl O a
			// label "Open" yields "Open [Ctrl-O]" on typical locales.
			if (key != KeyEvent.VK_UNDEFINED) {
			    StringBuilder buf = new StringBuilder(s1);
			    buf.append(" [");

			    int modifiers = keyStroke2.getModifiers();
			    if (modifiers != 0) {
				buf.append(
				    KeyEvent.getKeyModifiersText(modifiers));
				buf.append('-');
			    }

			    buf.append(KeyEvent.getKeyText(key));
			    buf.append(']');

			    s1 = buf.toString();
			}
		    } else if (action instanceof EditAction) {
			// With no accelerator, an edit action shows its key binding from the app instead,
			// written by triggerToString.
			Binding b = app.getBinding((EditAction) action);

			if (b != null && b.isKeyBinding()) {
			    StringBuilder buf = new StringBuilder(s1);
			    buf.append(" [");
			    buf.append(b.triggerToString());
			    buf.append(']');
			    s1 = buf.toString();
			}
		    }

		    action.setToolTip(s1);
		}

		if (modifiersToolTip != null) {
		    action.setModifiersToolTip(modifiersToolTip);

		    // The modifiers text is stored on its own and also appended after a blank line, and
		    // the result is converted to HTML so it shows as several lines.
		    if (s1 != null) {
			StringBuilder buf = new StringBuilder(s1);
			buf.append("\n\n");
			buf.append(modifiersToolTip);

			s1 = 
			    DialogUtil.multiLineToHTML(buf.toString());

			action.setToolTip(s1);
		    }
		}

		// When addPart refuses the action, the cache holds null.
		if (!addPart(action, name, spec, app))
		    action = null;
	    }
	}

	return action;
    }
}
