/*
 * Toolbar combo control that applies a text style with one toggle button and offers the other
 * styles in the popup of a TextStyleMenuImpl, which also handles the toggle's clicks. initTool
 * builds the items, decides whether a menu exists and sets the toggle to show item current.
 * editingContextChanged is the refresh path: it looks up the selection for every style, then sets
 * the toggle's selected and enabled states. Depending on toggleShowsActiveTextStyle, it either
 * moves current to the style under the selection or marks the menu button instead.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Icon;

public final class TextStyleToggle
    extends ComboToggle
    implements TextStyleTool
{
    private TextStyleMenuImpl impl = new TextStyleMenuImpl(this);
    private boolean toggleShowsActiveTextStyle;
    private boolean toggleShowsLabel;

    private Icon defaultIcon;
    /**
     * Index into impl.items of the style the toggle button applies; it is also the toggle's action
     * command.
     */
    public int current;

    // Sorted if more than one item.
    private ToggleTextStyle.TextStyle[] textStyles;

    // ----------------------------------------------------------------------

    private String helpId;

    private String id;

    // ----------------------------------------------------------------------

    public TextStyleToggle()
    {
	super();
	// The popup opens right-aligned to the menu button.
	impl.popupAtLeft = true;
    }

    @Override
    public TextStyleToggle copyTool()
    {
	// Copies only the three settings; app, id, help id and items are not carried over.
	TextStyleToggle tool = new TextStyleToggle();
	tool.setToggleShowsActiveTextStyle(getToggleShowsActiveTextStyle());
	tool.setToggleShowsLabel(getToggleShowsLabel());
	tool.setCustomizationId(getCustomizationId());

	return tool;
    }

    // ----------------------------------------------------------------------

    public void setToggleShowsActiveTextStyle(boolean toggleShowsActiveTextStyle)
    {
	this.toggleShowsActiveTextStyle = toggleShowsActiveTextStyle;
    }

    public boolean getToggleShowsActiveTextStyle()
    {
	return toggleShowsActiveTextStyle;
    }

    public void setToggleShowsLabel(boolean toggleShowsLabel)
    {
	this.toggleShowsLabel = toggleShowsLabel;
    }

    public boolean getToggleShowsLabel()
    {
	return toggleShowsLabel;
    }

    public void setCustomizationId(String customizationId)
    {
	this.impl.customizationId = customizationId;
    }

    public String getCustomizationId()
    {
	return impl.customizationId;
    }

    // ----------------------------------------------------------------------

    @Override
    public void initTool(ToolBarInfo.ButtonSpec buttonSpec,
			 Configuration config,
			 ToolPosition position,
			 CommandEnv env)
    {
	// bs may be a customized copy of buttonSpec and is the one the menu must be built from.
	ToolBarInfo.ButtonSpec bs = impl.initItems(buttonSpec, config, env);
	textStyles = createTextStyles(impl.items);

	// A customizable tool keeps its menu even with one item, so Customize stays reachable.
	boolean hasMenu = impl.items.length > 1 || 
	    impl.customizationId != null;

	initMenuButton(hasMenu, position);

	if (hasMenu) {
	    impl.initMenu(bs, menuButton);

	    if (toggleShowsLabel) {
		adjustToggleButtonSize();
	    }
	} else {
	    // With a single fixed style there is nothing to switch, so both display options are forced
	    // off.
	    toggleShowsActiveTextStyle = false;
	    toggleShowsLabel = false;
	}

	if (!toggleShowsLabel) {
	    defaultIcon = bs.icon;
	    DialogUtil.setIconic(toggleButton);
	}

	// Clicks go to impl.actionPerformed, which reads the index from the action command set in
	// reconfigureToggleButton.
	toggleButton.addActionListener(impl);

 	current = 0;
	reconfigureToggleButton();
    }

    private static ToggleTextStyle.TextStyle[] createTextStyles(TextStyleItem[] items)
    {
	int n = items.length;
	ToggleTextStyle.TextStyle[] textStyles = 
	    new ToggleTextStyle.TextStyle[n];

	for (int i = 0; i < n; ++i) {
	    textStyles[i] = items[i].textStyle;
	}

	if (items.length > 1) {
	    Arrays.sort(textStyles);
	}

	return textStyles;
    }

    // ----------------------------------------------------------------------

    private void adjustToggleButtonSize()
    {
	Dimension prefSize = new Dimension();
	toggleButton.setPreferredSize(null);

	for (TextStyleItem item : impl.items) {
	    if (item.icon != null) {
		toggleButton.setIcon(item.icon);
	    }

	    toggleButton.setText(item.label);

	    Dimension d = toggleButton.getPreferredSize();

	    if (d.width > prefSize.width) {
		prefSize.width = d.width;
	    }

	    if (d.height > prefSize.height) {
		prefSize.height = d.height;
	    }
	}

	if (prefSize.width > 0 && prefSize.height > 0) {
	    toggleButton.setPreferredSize(prefSize);
	}
    }

    /**
     * Shows items[current]. In icon mode a missing item icon falls back to the button spec's icon;
     * in label mode a missing icon or label keeps what the button showed before.
     */
    private void reconfigureToggleButton()
    {
	TextStyleItem item = impl.items[current];

	if (!toggleShowsLabel) {
	    Icon icon = item.icon;
	    if (icon == null) {
		icon = defaultIcon;
	    }

	    toggleButton.setIcon(icon);
	} else {
	    if (item.icon != null) {
		toggleButton.setIcon(item.icon);
	    }

	    if (item.label != null) {
		toggleButton.setText(item.label);
	    }
	}

	toggleButton.setToolTipText(item.toolTip);

	toggleButton.setActionCommand(Integer.toString(current));
    }

    // ----------------------------------------------------------------------

    @Override
    public void toggleActionFailed(ActionEvent ev)
    {
	// Only the toggle button is resynced; failures from popup items are ignored here.
	if (ev.getSource() == toggleButton) {
	    editingContextChanged();  // Will reset toggleButton.
	}
    }

    @Override
    public void menuCustomized()
    {
	// Styles and size come first, then current is reset to 0 because old indices may no longer
	// match, then a full refresh follows.
	textStyles = createTextStyles(impl.items);

	if (toggleShowsLabel) {
	    adjustToggleButtonSize();
	    revalidate();
	}

	current = 0;
	reconfigureToggleButton();

	editingContextChanged();  // Will reset toggleButton.
    }

    // ----------------------------------------------------------------------

    @Override
    public void setHelpId(String helpId)
    {
	this.helpId = helpId;
    }

    @Override
    public String getHelpId()
    {
	return helpId;
    }

    @Override
    public void initApp(App app, String toolId)
    {
	impl.app = app;
	id = toolId;
    }

    @Override
    public App getApp()
    {
	return impl.app;
    }

    @Override
    public String getId()
    {
	return id;
    }

    // ----------------------------------------------------------------------

    @Override
    public void applyPreferences()
    {
	// nothing
    }

    @Override
    public void flushPreferences()
    {
	// nothing
    }

    @Override
    public void editingContextChanged()
    {
	boolean selected = false;
	boolean enabled = false;
	boolean menuSelected = false;
	String menuToolTip = null;

	// Active-style mode: current moves to the first item whose style is the looked-up target
	// (compared by identity), or stays 0 if none matches, and the toggle is selected whenever a
	// target style exists.
	if (toggleShowsActiveTextStyle) {
	    int prevCurrent = current;
	    current = 0;

	    DocumentView view = impl.updateSelectionInfo(textStyles);

	    if (view != null) {
		ToggleTextStyle.TextStyle textStyle = impl.selectionInfo.targetStyle;

		if (textStyle != null) {
		    selected = true;

		    TextStyleItem[] items = impl.items;
		    int n = items.length;

		    if (n > 1) {
			for (int i = 0; i < n; ++i) {
			    if (items[i].textStyle == textStyle) {
				current = i;
				break;
			    }
			}
		    }
		}

		// The enabled state comes from a dry run of the now current style.
		enabled = CommandResult.isDone(ToggleTextStyle.execute(
		    true, view, impl.items[current].textStyle, impl.selectionInfo));
	    }

	    // The toggle is reconfigured only when the shown item changed.
	    if (current != prevCurrent) {
		reconfigureToggleButton();
	    }
	} else {
	    DocumentView view = impl.updateSelectionInfo(textStyles);

	    if (view != null) {
		int menuIndex = -1;
		ToggleTextStyle.TextStyle textStyle = impl.selectionInfo.targetStyle;

		if (textStyle != null) {
		    TextStyleItem[] items = impl.items;
		    int n = items.length;

		    for (int i = 0; i < n; ++i) {
			if (items[i].textStyle == textStyle) {
			    menuIndex = i;
			    break;
			}
		    }
		}

		// Fixed mode: the toggle always applies item 0 and is selected only when that item
		// matches. A match further down selects the menu button and puts that item's tooltip on
		// it, e.g. a target at index 2 gives menuSelected true with items[2].toolTip.
		if (menuIndex == 0) {
		    selected = true;
		} else if (menuIndex > 0) {
		    menuSelected = true;
		    menuToolTip = impl.items[menuIndex].toolTip;
		}

		enabled = CommandResult.isDone(ToggleTextStyle.execute(
		    true, view, impl.items[0].textStyle, impl.selectionInfo));
	    }
	}

	toggleButton.setSelected(selected);
	toggleButton.setEnabled(enabled);

	// Checked for null before use; selection and tooltip are cleared whenever no item past index 0
	// matches.
	if (menuButton != null) {
	    menuButton.setSelected(menuSelected);
	    menuButton.setToolTipText(menuToolTip);
	}
    }

    @Override
    public boolean isEditingContextSensitive()
    {
	return true;
    }

    @Override
    public void saveStateChanged()
    {
	// nothing
    }

    @Override
    public void undoStateChanged()
    {
	// nothing
    }

    @Override
    public void validityStateChanged()
    {
	// nothing
    }

    @Override
    public void activeEditorChanged()
    {
	// nothing
    }

    @Override
    public void namespacePrefixesChanged()
    {
	// nothing
    }

    @Override
    public void destroyApp()
    {
	// nothing
    }
}
