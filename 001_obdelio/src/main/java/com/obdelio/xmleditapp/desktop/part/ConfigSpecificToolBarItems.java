/*
 * Fills the tail of a tool bar with buttons taken from the active document's configuration, using
 * the "toolBar" spec named by specName. initToolBar records how many base items precede this area.
 * activeEditorChanged removes everything from that index onward and rebuilds it whenever the
 * active configuration object changes. createItems walks nested spans and divs in order, appending
 * separators, tools, command buttons and menu buttons straight onto the bar. A shared int[]
 * counter hands each created action or tool a distinct id. When the base part adds nothing, a
 * Placeholder keeps the empty bar at button size.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.MenuIcon;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.xmledit.control.BindingBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppToolBarItems;
import com.obdelio.xmleditapp.desktop.EditAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.toolbar.GroupedButtonBorder;
import com.obdelio.xmleditapp.desktop.toolbar.ToolBarTool;
import com.obdelio.xmleditapp.desktop.toolbar.ToolPosition;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A tool bar built around buttons specific to the active configuration.
 * The active configuration is retrieved using {@link
 * App#getActiveOpenedDocument()}. The name of the {@linkplain
 * ToolBarInfo.ToolBarSpec tool bar specification} is specified via {@link
 * #setSpecificationName(String)}.
 *
 * <p>A tool bar button may be the visual representation of an {@link
 * AppAction} associated with a command or it may be the visual
 * representation of a {@link ToolBarTool}.
 */
public class ConfigSpecificToolBarItems extends AppToolBarItems
{
    /**
     * Constructor.
     */
    public ConfigSpecificToolBarItems()
    {
    }

    /**
     * Records the number of base items so that uninstall removes only the components added after
     * them; a bar with no base items gets a three-stripe placeholder instead.
     */
    @Override
    public void initToolBar(final JToolBar bar, final CommandEnv env)
    {
	super.initToolBar(bar, env);

	firstConfigSpecificButton = bar.getComponentCount();
	if (firstConfigSpecificButton == 0) {
	    // We want to maintain preferred toolBar size regardless of the
	    // current orientation of toolBar.
	    bar.add(new Placeholder(bar.getOrientation() == SwingConstants.VERTICAL, 3));
	}
    }

    /**
     * Sets the name of the {@linkplain ToolBarInfo.ToolBarSpec tool bar
     * specification} representing the tool bar items to be displayed when a
     * given configuration is active.
     *
     * @param specName the tool bar specification name; may be <code>null</code>
     */
    public void setSpecificationName(String specName)
    {
	// The name is read only in installConfigSpecificButtons, so a change takes effect the next
	// time the active configuration changes.
	this.specName = specName;
    }

    /**
     * Returns the name of the {@linkplain ToolBarInfo.ToolBarSpec tool bar
     * specification} representing the tool bar items to be displayed when a
     * given configuration is active.
     *
     * @return the tool bar specification name; <code>null</code> if none
     */
    public String getSpecificationName()
    {
	return specName;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void activeEditorChanged()
    {
	// With no active document, any installed buttons are removed; configSpecificActions is null
	// when the install produced nothing, and then there is nothing past the base items to remove.
	OpenedDocument opened = app.getActiveOpenedDocument();
	if (opened == null) {
	    if (installedConfig != null) {
		if (configSpecificActions != null) {
		    uninstallConfigSpecificButtons();
		}

		installedConfig = null;
	    }
	} else {
	    Configuration config = opened.getConfiguration();
	    // Configurations are compared by identity, so switching between documents that share one
	    // Configuration object keeps the installed buttons.
	    if (config != installedConfig) {
		if (installedConfig != null) {
		    if (configSpecificActions != null) {
			uninstallConfigSpecificButtons();
		    }

		    installedConfig = null;
		}

		if (config != null) {
		    installedConfig = config;
		    installConfigSpecificButtons(config);
		}
	    }
	}

	// Runs even when the configuration did not change, because the active document did and the
	// enabled states depend on it.
	editingContextChanged();

	toolBar.revalidate();
	toolBar.repaint();
    }

    /**
     * Removes from the last index backward so the remaining indexes stay valid; this also drops
     * the leading separator or items that replaced the placeholder, which is why the placeholder
     * is re-added when there are no base items.
     */
    protected void uninstallConfigSpecificButtons()
    {
	for (int i = toolBar.getComponentCount() - 1;
	     i >= firstConfigSpecificButton;
	     --i) {
	    toolBar.remove(i);
	}

	configSpecificActions = null;
	configSpecificTools = null;

	if (firstConfigSpecificButton == 0) {
	    // We want to maintain preferred toolBar size regardless of the
	    // current orientation of toolBar.
	    toolBar.add(new Placeholder(toolBar.getOrientation() == SwingConstants.VERTICAL, 3));
	}
    }

    protected void installConfigSpecificButtons(Configuration config)
    {
	// A missing "toolBar" entry or an unknown spec name leaves the bar untouched and the arrays
	// null.
	ToolBarInfo info = (ToolBarInfo)config.get("toolBar");
	if (info != null) {
	    ToolBarInfo.ToolBarSpec spec = info.getToolBarSpec(specName);
	    if (spec != null) {
		installConfigSpecificItems(spec.getItems(), config);
	    }
	}
    }

    protected void installConfigSpecificItems(ToolBarInfo.ItemSpec[] specs,
					      Configuration config)
    {
	// An empty item list returns before the placeholder is removed, so the bar keeps its size and
	// the arrays stay null.
	if (specs.length == 0) {
	    return;
	}

	// Either the placeholder at index 0 gives way to real items, or a separator at index
	// firstConfigSpecificButton divides base items from configuration items; both are undone by
	// uninstallConfigSpecificButtons.
	if (firstConfigSpecificButton == 0) {
	    toolBar.remove(0); // Remove placeholder.
	} else {
	    toolBar.addSeparator();
	}

	String configId = ConfigSpecificMenuItems.configId(config);
	List<AppAction> actionList = new ArrayList<>();
	List<ToolBarTool> toolList = new ArrayList<>();
	// A fresh one-element counter starting at 0 is shared by reference through every recursive
	// call, so ids are numbered in creation order within one install.
	createItems(specs, config, configId, 
		    app.getCommandEnv().getCommandRegistry(),
		    actionList, toolList, new int[1]);

	// These arrays double as the marker that something is installed and as the list refreshed by
	// editingContextChanged.
	configSpecificActions = new AppAction[actionList.size()];
	actionList.toArray(configSpecificActions);

	configSpecificTools = new ToolBarTool[toolList.size()];
	toolList.toArray(configSpecificTools);
    }

    /**
     * SPAN children are inlined as if they were siblings; a DIV gets a separator before it unless
     * it is first in its own list, then its children are inlined.
     */
    protected void createItems(ToolBarInfo.ItemSpec[] specs,
			       Configuration config,
			       String configId,
			       CommandRegistry registry, 
			       List<AppAction> actionList,
			       List<ToolBarTool> toolList,
			       int[] actionIndex)
    {
	for (int i = 0, imax = specs.length; i < imax; ++i) {
	    ToolBarInfo.ItemSpec spec = specs[i];

	    switch (spec.type) {
	    case SPAN:
		createItems(((ToolBarInfo.SpanSpec)spec).items, 
			    config, configId, registry, 
			    actionList, toolList, actionIndex);
		break;
	    case DIV:
		if (i > 0) {
		    toolBar.addSeparator();
		}

		createItems(((ToolBarInfo.DivSpec)spec).items, 
			    config, configId, registry, 
			    actionList, toolList, actionIndex);
		break;
	    case SEPARATOR:
		{
		    // Separators without a line add nothing to the bar.
		    if (! isLineSeparator(spec)) {
			break;
		    }

		    // Compress a sequence of separator lines into a wider
		    // separator line.

		    int count = 1;
		    // Consumes the following line separators by advancing i; e.g. three in a row give
		    // count 3 and, on a horizontal bar, one separator of pxDimension(32, 1), while a
		    // single one uses the default separator.
		    while (i + 1 < imax && isLineSeparator(specs[i + 1])) {
			++count;
			++i;
		    }

		    if (count >= 2) {
			Dimension size;
			if (toolBar.getOrientation() == SwingConstants.VERTICAL) {
			    size = DialogUtil.pxDimension(1, 16 * (count - 1));
			} else {
			    size = DialogUtil.pxDimension(16 * (count - 1), 1);
			}

			toolBar.addSeparator(size);
		    } else {
			toolBar.addSeparator();
		    }
		}
		break;
	    case BUTTON:
		{
		    ToolBarInfo.ButtonSpec button_spec = (ToolBarInfo.ButtonSpec)spec;

		    // The group position looks only at neighbours in this same array, so a group never
		    // continues across a span or div boundary.
		    ToolPosition position = null;
		    if (button_spec.group != null) {
			position = toolPosition(specs, imax, i, button_spec.group);
		    }

		    createButton(button_spec, position, config, configId, registry,
				 actionList, toolList, actionIndex);
		}
		break;
	    }
	}
    }

    protected static boolean isLineSeparator(ToolBarInfo.ItemSpec spec)
    {
	return (spec.type == ToolBarInfo.ItemSpecType.SEPARATOR &&
		((ToolBarInfo.SeparatorSpec)spec).line);
    }

    /**
     * A neighbour outside the group, including any non-button whose group is null, ends the run;
     * e.g. three adjacent buttons in group g get START, MIDDLE, END, and a button alone in its
     * group gets OTHER.
     */
    static ToolPosition toolPosition(ToolBarInfo.ItemSpec[] specs, 
				     int count, int index, String group)
    {
	assert group != null;

	boolean first = (index == 0) ? 
	    true : !group.equals(getButtonGroup(specs[index - 1]));
	boolean last = (index + 1 == count) ?
	    true : !group.equals(getButtonGroup(specs[index + 1]));

	if (first) {
	    if (last) {
		return ToolPosition.OTHER;
	    } else {
		return ToolPosition.START;
	    }
	} else {
	    if (last) {
		return ToolPosition.END;
	    } else {
		return ToolPosition.MIDDLE;
	    }
	}
    }

    protected static String getButtonGroup(ToolBarInfo.ItemSpec spec)
    {
	if (spec.type == ToolBarInfo.ItemSpecType.BUTTON) {
	    ToolBarInfo.ButtonSpec button_spec = (ToolBarInfo.ButtonSpec)spec;
	    return button_spec.group;
	} else {
	    return null;
	}
    }

    /**
     * The spec's kinds are tried in order: tool, then command, then menu; a spec with none of them
     * adds nothing.
     */
    protected void createButton(ToolBarInfo.ButtonSpec spec,
				ToolPosition position,
				Configuration config,
				String configId,
				CommandRegistry registry,
				List<AppAction> actionList,
				List<ToolBarTool> toolList,
				int[] actionIndex)
    {
	if (spec.tool != null) {
	    ToolBarTool tool = initTool(this, spec, position, config, configId, 
					registry, actionIndex);
	    // A null result adds nothing; non-button tool components are made non-focusable.
	    if (tool != null) {
		toolList.add(tool);
		Component component = (Component)tool;
		toolBar.add(component);
		if (component instanceof AbstractButton) {
		    DialogUtil.configureToolBarButton((AbstractButton)component);
		} else {
		    AWTUtil.setFocusable(component, false);
		}
	    }
	} else if (spec.commandName != null) {
	    AppAction action = createAction(this, spec, false, config, configId, 
					    registry, actionIndex);
	    actionList.add(action);

	    // The JButton is created by the tool bar from the action; the grouped border is set before
	    // configureToolBarButton and disabled icons are derived afterwards.
	    JButton button = toolBar.add(action);
	    if (position != null) {
		button.setBorder(new GroupedButtonBorder(position));
	    }
	    DialogUtil.configureToolBarButton(button);
	    action.setDisabledIcons(button);
	} else if (spec.menu != null) {
	    // The menu button is not put in actionList, so editingContextChanged does not refresh it;
	    // its menu actions are refreshed on each mouse press in addMenu.
	    MenuIcon menuIcon = new MenuIcon(spec.icon);
	    JButton button = new JButton(menuIcon);
	    button.setDisabledIcon(menuIcon);
	    if (spec.toolTip != null) {
		button.setToolTipText(spec.toolTip);
	    }

	    if (position != null) {
		button.setBorder(new GroupedButtonBorder(position));
	    }
	    DialogUtil.configureToolBarButton(button);

	    toolBar.add(button);
	    addMenu(this, button, spec.menu, configId, registry, actionIndex);
	}
    }

    /**
     * spec.tool is used as a prototype: each install takes copyTool() and initializes that with
     * the app, a new id, the spec, config and group position. A counter value is consumed only
     * when the prototype is both a ToolBarTool and a Component.
     */
    static ToolBarTool initTool(AppPart part, ToolBarInfo.ButtonSpec spec,
				ToolPosition position, 
				Configuration config, String configId,
				CommandRegistry registry,
				int[] actionIndex)
    {
	Object obj = spec.tool;

	if (obj instanceof ToolBarTool && obj instanceof Component) {
	    ToolBarTool tool = ((ToolBarTool)obj).copyTool();

	    App app = part.getApp();
	    tool.initApp(app, actionId(part, configId, actionIndex));
	    tool.initTool(spec, config, position, app.getCommandEnv());

	    return tool;
	}

	return null;
    }

    /**
     * null != configId.
     */
    protected static String actionId(AppPart part, String configId, 
				     int[] actionIndex)
    {
	// Builds part id, config id and counter, dot-separated, then post-increments; e.g. part "tb",
	// config "x", counter 0 gives "tb.x.0" and leaves the counter at 1.
	StringBuilder buf = new StringBuilder(part.getId());
	buf.append('.');
	buf.append(configId);
	buf.append('.');
	buf.append(Integer.toString(actionIndex[0]++));

	return buf.toString();
    }

    /**
     * null != configId.
     */
    static AppAction createAction(AppPart part, ToolBarInfo.ButtonSpec spec,
				  boolean large,
				  Configuration config, String configId,
				  CommandRegistry registry,
				  int[] actionIndex)
    {
	// A registered AppAction replaces this EditAction with the result of copyAction; either way
	// one counter value is consumed. The icon is the large icon only when requested and present,
	// otherwise the command's own icon, falling back to spec.icon.
	AppAction action = new EditAction(spec.commandName, 
					  spec.commandParameter,
					  true);

	Icon icon = null;
	Command cmd = registry.getCommand(spec.commandName);
	if (cmd instanceof AppAction) {
	    // Warning: copyAction().
	    action = ConfigSpecificMenuItems.copyAction((AppAction)cmd);
	    action.initApp(part.getApp(), actionId(part, configId, actionIndex));

	    if (large && spec.largeIcon != null) {
		icon = spec.largeIcon;
	    } else {
		icon = action.getIcon();
		if (icon == null) {
		    icon = spec.icon;
		}
	    }
	} else {
	    action.initApp(part.getApp(), actionId(part, configId, actionIndex));

	    if (large && spec.largeIcon != null) {
		icon = spec.largeIcon;
	    } else {
		icon = spec.icon;
	    }
	}

	if (icon != null) {
	    action.putValue(Action.SMALL_ICON, icon);
	}
	if (spec.label != null) {
	    action.putValue(Action.NAME, spec.label);
	}
	// The binding comes from the configuration's "binding" info first, then from the app; only a
	// key binding is appended, as "tip [trigger]".
	if (spec.toolTip != null) {
	    String toolTip = spec.toolTip;

	    BindingBase binding = null;
	    BindingInfo info = 
		(BindingInfo)config.get("binding");
	    if (info != null) {
		binding = info.getBindingSpec(spec.commandName, 
						   spec.commandParameter);
	    }
	    if (binding == null) {
		binding = part.getApp().getBinding(spec.commandName, 
							spec.commandParameter);
	    }
	    if (binding != null && binding.isKeyBinding()) {
		StringBuilder buf = new StringBuilder(toolTip);
		buf.append(" [");
		buf.append(binding.triggerToString());
		buf.append(']');
		toolTip = buf.toString();
	    }

	    action.putValue(Action.SHORT_DESCRIPTION, toolTip);
	}

	return action;
    }

    /**
     * null != configId.
     */
    static void addMenu(AppPart part, JButton menuButton, 
			ToolBarInfo.MenuItemSpec[] specs, String configId,
			CommandRegistry registry, 
			int[] actionIndex)
    {
	// menuActions parallels specs, with null at separator positions; each mouse press refreshes
	// every action's enabled state before the popup opens just below the button.
	final int count = specs.length;

	final AppAction[] menuActions = new AppAction[count];

	final JPopupMenu popupMenu = new JPopupMenu();
	for (int i = 0; i < count; ++i) {
	    ToolBarInfo.MenuItemSpec spec = specs[i];

	    if (spec.isSeparator()) {
		menuActions[i] = null;
		popupMenu.addSeparator();
	    } else {
		AppAction action = createAction(part, spec, configId, 
						registry, actionIndex);
		menuActions[i] = action;

		JMenuItem menuItem = popupMenu.add(action);
		action.setDisabledIcons(menuItem);
	    }
	}

	menuButton.addMouseListener(new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent ev)
		{
		    for (AppAction action : menuActions) {
			if (action != null) action.updateEnabled();
		    }

		    popupMenu.show(menuButton, 0, menuButton.getHeight());
		}
	    });
    }

    /**
     * null != configId.
     */
    protected static AppAction createAction(AppPart part, 
					    ToolBarInfo.MenuItemSpec spec,
					    String configId,
					    CommandRegistry registry,
					    int[] actionIndex)
    {
	// Unlike the button variant, a registered AppAction is used as is, and the NAME and icon set
	// below are written onto that registered object. It receives an id only when it has no App
	// yet, so in that case no counter value is consumed. NAME is set even when spec.label is null.
	AppAction action = new EditAction(spec.commandName, 
					  spec.commandParameter,
					  true);

	Icon icon = null;
	Command cmd = registry.getCommand(spec.commandName);
	if (cmd instanceof AppAction) {
	    // Warning: not copyAction().
	    action = (AppAction)cmd;
	    if (action.getApp() == null) {
		// Not associated with an App.
		action.initApp(part.getApp(), 
			       actionId(part, configId, actionIndex));
	    }

	    icon = action.getIcon();
	    if (icon == null) {
		icon = spec.icon;
	    }
	} else {
	    action.initApp(part.getApp(), actionId(part, configId, actionIndex));
	    icon = spec.icon;
	}

	action.putValue(Action.NAME, spec.label);
	if (icon != null) {
	    action.putValue(Action.SMALL_ICON, icon);
	}

	return action;
    }

    @Override
    public void editingContextChanged()
    {
	// Both arrays are null while nothing is installed, and then nothing is refreshed.
	if (configSpecificActions != null) {
	    for (AppAction action : configSpecificActions) {
		action.updateEnabled();
	    }
	}

	if (configSpecificTools != null) {
	    for (ToolBarTool tool : configSpecificTools) {
		tool.editingContextChanged();
	    }
	}
    }

    @Override
    public boolean isEditingContextSensitive()
    {
	return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    
    protected int firstConfigSpecificButton;

    protected String specName;
    /**
     * The configuration whose buttons are currently on the bar, or null when none are.
     */
    protected Configuration installedConfig;

    protected AppAction[] configSpecificActions;
    protected ToolBarTool[] configSpecificTools;

    ///////////////////////////////////////////////////////////////////////////

    protected static final class Placeholder extends Component
    {
	/**
	 * barCount is raised to at least 1; the shared static sizes are scaled once, on the first
	 * construction, while MARGIN is still 0.
	 */
	public Placeholder(boolean vertical, int barCount)
	{
	    this.vertical = vertical;
	    if (barCount < 1) barCount = 1;
	    this.barCount = barCount;

	    if (MARGIN == 0) {
		MARGIN = AWTUtil.px(1);
		GAP = AWTUtil.px(1);
		MAJOR_SIZE = AWTUtil.px(5);
		MINOR_SIZE = AWTUtil.px(3);
	    }
	}

	@Override
	public boolean isFocusable()
	{
	    return false;
	}

	@Override
	public Dimension getMinimumSize()
	{
	    return getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize()
	{
	    // Computed once from the size of a real tool bar button holding the small placeholder
	    // icon, then the along-bar side is set to the stripe span; e.g. horizontal with three
	    // stripes and one pixel per unit: 2*1 + 3*3 + 2*1 = 13 wide.
	    if (preferredSize == null) {
		Action action =
		    new AbstractAction(null, PlaceholderIcon.getSmallInstance()) {
			@Override
			public void actionPerformed(ActionEvent ev) {}
		    };

		JToolBar toolBar = new JToolBar();
		JButton button = toolBar.add(action);
		DialogUtil.configureToolBarButton(button);

		preferredSize = button.getPreferredSize();
		if (vertical) {
		    preferredSize.width =
			Math.max(preferredSize.width,
				 2 * MARGIN + barCount * MAJOR_SIZE + (barCount - 1) * GAP);
		    preferredSize.height = 
			2 * MARGIN + barCount * MINOR_SIZE + (barCount - 1) * GAP;
		} else {
		    preferredSize.width =
			2 * MARGIN + barCount * MINOR_SIZE + (barCount - 1) * GAP;
		    preferredSize.height = 
			Math.max(preferredSize.height, 
				 2 * MARGIN + barCount * MAJOR_SIZE + (barCount - 1) * GAP);
		}
	    }

	    return preferredSize;
	}

	/**
	 * Draws barCount raised rectangles in the background colour, stacked along the bar from MARGIN
	 * and centred across it.
	 */
	@Override
	public void paint(Graphics g)
	{
	    int width  = getWidth();
	    int height = getHeight();

	    g.setColor(getBackground());

	    if (vertical) {
		int x = (width - MAJOR_SIZE) / 2;
		int y = MARGIN;

		for (int i = 0; i < barCount; ++i) {
		    g.fill3DRect(x, y, MAJOR_SIZE, MINOR_SIZE, true);
		    y += MINOR_SIZE + GAP;
		}
	    } else {
		int x = MARGIN;
		int y = (height - MAJOR_SIZE) / 2;

		for (int i = 0; i < barCount; ++i) {
		    g.fill3DRect(x, y, MINOR_SIZE, MAJOR_SIZE, true);
		    x += MINOR_SIZE + GAP;
		}
	    }
	}

	///////////////////////////////////////////////////////////////////

	private final boolean vertical;
	private final int barCount;

	private Dimension preferredSize;

	/**
	 * Scaled sizes shared by all placeholders; zero until the first one is constructed.
	 */
	private static int MARGIN;
	private static int GAP;
	private static int MAJOR_SIZE;
	private static int MINOR_SIZE;
    }
}
// local variables:
// mode: java
// end:
