/*
 * Toolbar variant of StatusBarSpec, with the same parsing, merge and registration, but stored in
 * toolBarSet and adding toolBarItems and menu children. createToolBar builds a JToolBar in item
 * order. Actions become Button instances and tools are added directly. toolBarItems entries
 * delegate to their ToolBarItemsSpec, and menus become buttons that pop up the menu.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

final class ToolBarSpec extends StatusBarSpec {
    public ToolBarSpec() {
	super("toolBar");
    }

    protected Map<String,GUIItemSpec> getStatusBarSet(GUISpec spec) {
	return spec.toolBarSet;
    }

    public void startElement(String elementName, Attributes atts,
			     GUISpec spec) {
	// Checked before delegating, so the superclass does not report these as unknown children.
	if ("toolBarItems".equals(elementName)) {
	    String name = getNMTOKEN(atts, "name", null);
	    if (name == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		items = ArrayUtil.append(items,
			new Item(ItemType.TOOL_BAR_ITEMS, name, 0.0));
	    }
	} else if ("menu".equals(elementName)) {
	    String name = getNMTOKEN(atts, "name", null);
	    if (name == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		items = ArrayUtil.append(items,
			new Item(ItemType.MENU, name, 0.0));
	    }
	} else {
	    super.startElement(elementName, atts, spec);
	}
    }

    public JToolBar createToolBar(boolean vertical, GUISpec spec, App app) {
	// The last index is needed for the toolBarItems position rule; an empty item list yields null.
	int last = items.length - 1;
	if (last < 0) {
	    return null;
	}

	JToolBar tb = new JToolBar(vertical ? 
			JToolBar.VERTICAL : JToolBar.HORIZONTAL);

	for (int i = 0; i <= last; ++i) {
	    Item item = items[i];

	    switch (item.type) {
	    case SEPARATOR:
		tb.addSeparator();
		break;
	    case ACTION:
		{
		    ActionSpec action = (ActionSpec)
			    spec.actionSet.get(item.name);
		    if (action == null) {
			componentNotDefined("action", item.name, spec);
		    } else {
			AppAction appAction = action.createAction(spec, app);
			if (appAction != null) {
			    KeyStroke accelerator = appAction.getAccelerator();

			    // The button binds the key itself only when no listener already tracks the
			    // accelerator; this avoids a second binding for one keystroke.
			    if (accelerator != null &&
				appAction.hasListeners(AppAction.ACCELERATOR_KEY)) {
				// No button binding when listeners already
				// track the accelerator.
				accelerator = null;
			    }

			    Button button = new Button(appAction, accelerator);
			    tb.add(button);
			    appAction.setDisabledIcons(button);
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
			    tb.add((Component) appTool);
			}
		    }
		}
		break;
	    case TOOL_BAR_ITEMS:
		{
		    ToolBarItemsSpec tbi = (ToolBarItemsSpec)
			    spec.toolBarItemsSet.get(item.name);
		    if (tbi == null) {
			componentNotDefined("toolBarItems", item.name, spec);
		    } else {
			// An entry with no count must come last, e.g. [action, toolBarItems] is built but
			// [toolBarItems, action] is reported and skipped.
			if (tbi.count > 0 || i == last) {
			    tbi.createToolBarItems(tb, spec, app);
			} else {
			    mustBeLastComponent("toolBarItems", item.name, 
					"toolBar", spec);
			}
		    }
		}
		break;
	    case MENU:
		{
		    MenuSpec menu = (MenuSpec) spec.menuSet.get(item.name);
		    if (menu == null) {
			componentNotDefined("menu", item.name, spec);
		    } else {
			JMenu appMenu = menu.createMenu(spec, app);
			if (appMenu != null) {
			    tb.add(createMenuButton(appMenu));
			}
		    }
		}
		break;
	    }
	}

	// Applied after all components are added.
	DialogUtil.configureToolBar(tb);

	if (helpId != null) {
	    app.setHelpId(tb, helpId);
	}

	return tb;
    }

    /**
     * With an accelerator, puts the action in the action map under its id and maps the keystroke
     * to that id for WHEN_IN_FOCUSED_WINDOW, so the key fires the action while the window has
     * focus.
     */
    private static final class Button extends JButton {
	public Button(AppAction action, KeyStroke accelerator) {
	    super(action);

	    if (accelerator != null) {
		String id = action.getId();

		getActionMap().put(id, action);

		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(accelerator, id);
	    }
	}

	/**
	 * Ignores the event and asks the action each time, so the tooltip follows any change to the
	 * action.
	 */
	public String getToolTipText(MouseEvent event) {
	    return ((AppAction) getAction()).getToolTip();
	}
    }

    /**
     * Falls back to a stock pop-down image tinted with the menu foreground, and uses the same icon
     * when disabled. The tooltip is the menu text, and a click passes the menu's popup and the
     * button to DialogUtil.showMenu.
     */
    private JButton createMenuButton(JMenu menu) {
	Icon icon = menu.getIcon();
	if (icon == null) {
	    icon = new IconResource(StockImage.get("pop-down", 
					menu.getForeground()));
	}

	JButton button = new JButton(icon);
	button.setDisabledIcon(icon);
	button.setToolTipText(menu.getText());

	final JPopupMenu popupMenu = menu.getPopupMenu();
	button.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event)
	    {
		DialogUtil.showMenu(popupMenu, button);
	    }
	});

	return button;
    }
}
