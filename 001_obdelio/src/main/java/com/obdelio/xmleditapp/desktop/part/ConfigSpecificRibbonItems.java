/*
 * Adds ribbon frames, built from the active document's configuration toolbar specification, after
 * the ribbon's fixed frames. initRibbon records where the fixed frames end and copies frame sizing
 * from the last fixed RibbonFrame, or takes a row count from a ribbon client property.
 * activeEditorChanged swaps the installed frames when the document's Configuration changes, then
 * calls editingContextChanged and relayouts. installConfigSpecificItems turns each top-level DIV
 * spec into a frame through createRibbonFrame, populateGroup and createItem. These hand actions,
 * tools and drop-down menus to ConfigSpecificToolBarItems helpers and collect the created actions
 * and tools so editingContextChanged can update them.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.MenuIcon;
import com.obdelio.guiutil.Ribbon;
import com.obdelio.guiutil.RibbonFrame;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppRibbonItems;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.toolbar.GroupedButtonBorder;
import com.obdelio.xmleditapp.desktop.toolbar.ToolBarTool;
import com.obdelio.xmleditapp.desktop.toolbar.ToolPosition;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Config. specific ribbon items (Actions and/or ToolBarTools).
 * Inserted into a ribbon when the open document has a toolbar
 * specification matching that of this part.
 */
public class ConfigSpecificRibbonItems extends AppRibbonItems
{
    public ConfigSpecificRibbonItems()
    {}

    // AppPart
    //--------------------------------------------------------------------------

    protected int firstConfigSpecificFrame;
    /**
     * A value of -1 or less means each new frame computes its own maximum height from frameRows.
     */
    protected int frameMaxHeight;
    protected int frameHgap;
    protected int frameVgap;
    /**
     * Number of small button rows used to compute frame height; 3 unless the ribbon client
     * property gives a positive value.
     */
    protected int frameRows;
    protected Configuration installedConfig;
    protected AppAction [] configSpecificActions;
    protected ToolBarTool [] configSpecificTools;

    public void initRibbon(Ribbon ribbon, CommandEnv env)
    {
        super.initRibbon(ribbon, env);

        // The component count after super.initRibbon is the index where config-specific frames
        // start; uninstall removes from there to the end.
        firstConfigSpecificFrame = ribbon.getComponentCount();

        // Compute default settings for frameMaxHeight, frameHgap, and
        // frameVgap.

        frameMaxHeight = -1;
        frameVgap = 0;
        frameHgap = 0;

        // New frames copy their size and gaps from the last fixed frame when it is a RibbonFrame,
        // so they line up with it.
        if (firstConfigSpecificFrame > 0) {
            Component c = ribbon.getComponent(firstConfigSpecificFrame-1);

            if (c instanceof RibbonFrame) {
                RibbonFrame f = (RibbonFrame)c;

                frameMaxHeight = f.getMaxHeight();
                frameHgap = f.getHgap();
                frameVgap = f.getVgap();
            }
        }

        frameRows = -1;

        if (frameMaxHeight <= 0) {
            // Use the value of ribbon's client property
            // RibbonFrame.maxSmallButtonsPerColumn to compute
            // frameMaxHeight when frames are created.
            Object p =
                ribbon.getClientProperty("RibbonFrame.maxSmallButtonsPerColumn");
            if (p != null && (p instanceof Integer)) {
                frameRows = ((Integer)p).intValue();
            }
        }

        // Falls back to 3 rows when the client property is absent, not an Integer, or not
        // positive.
        if (frameRows <= 0) {
            frameRows = 3;
        }
    }

    // api
    //--------------------------------------------------------------------------

    protected String specName;

    /**
     * Sets the specification this ribbon is rendering when active editor
     * changes.
     */
    public void setSpecificationName(String name)
    {
        specName = name;
    }

    /**
     * Returns the specification this ribbon is rendering when active editor
     * changes.
     * 
     * @return null if no specification name has been set.
     */
    public String getSpecificationName()
    {
        return specName;
    }

    /**
     * Called automatically every time the active editor changes.
     * 
     * @see com.obdelio.xmleditapp.desktop.OpenedDocument
     */
    public void activeEditorChanged()
    {
        // Lookup specification map.

        OpenedDocument openedDoc = app.getActiveOpenedDocument();

        if (openedDoc == null) {
            if (installedConfig != null) {
                // configSpecificActions is non-null only after installConfigSpecificItems added
                // frames, so a configuration without a toolbar spec has nothing to remove.
                if (configSpecificActions != null) {
                    uninstallConfigSpecificFrames();
                }
                installedConfig = null; // collectable
            }
        } else {
            Configuration config = openedDoc.getConfiguration();
            if (config != installedConfig) {
                if (installedConfig != null) {
                    if (configSpecificActions != null) {
                        uninstallConfigSpecificFrames();
                    }
                    installedConfig = null; // collectable
                }

                if (config != null) {
                    // Recorded even when the configuration has no matching toolbar spec, so later
                    // calls with the same Configuration skip the lookup.
                    installedConfig = config;
                    installConfigSpecificFrames(config);
                }
            }
        }

        // In any case, call editingContextChanged.
        editingContextChanged();

        // Relayout and repaint so the added or removed frames show.
        ribbon.revalidate();
        ribbon.repaint();
    }

    protected void uninstallConfigSpecificFrames()
    {
        // Removes from the end so lower indices stay valid while frames are removed.
        for (int i = (ribbon.getComponentCount()-1);
             i >= firstConfigSpecificFrame; --i) {
            ribbon.remove(i);
        }

        configSpecificActions = null;
        configSpecificTools = null;
    }

    protected void installConfigSpecificFrames(Configuration config)
    {
        ToolBarInfo info = (ToolBarInfo)config.get("toolBar");
        if (info == null) {
            return;
        }

        ToolBarInfo.ToolBarSpec spec = info.getToolBarSpec(specName);
        if (spec == null) {
            return;
        }

        installConfigSpecificItems(spec.getItems(), config);
    }

    /*
     * Convert ItemSpec objects to Swing components.
     */
    protected void installConfigSpecificItems(ToolBarInfo.ItemSpec [] specs,
                                              Configuration config)
    {
        // An empty spec leaves both arrays null, which activeEditorChanged reads as nothing
        // installed.
        if (specs.length == 0) {
            return;
        }

        // Reuses the menu part's name cleanup, so ribbon ids share the same prefix rule.
        String idPrefix = ConfigSpecificMenuItems.configId(config);

        ArrayList<AppAction> actions = new ArrayList<AppAction>();
        ArrayList<ToolBarTool> tools = new ArrayList<ToolBarTool>();

        CommandRegistry registry =
            app.getCommandEnv().getCommandRegistry();

        // One shared counter keeps action ids unique across all frames and groups built in this
        // call.
        int [] nextId = new int[1];
        nextId[0] = 0;

        for (int i = 0, n = specs.length; i < n; ++i) {
            ToolBarInfo.ItemSpec spec = specs[i];
            // At top level only DIV specs become frames; any other type is ignored.
            if (spec.type != ToolBarInfo.ItemSpecType.DIV) {
                // skip junk
                continue;
            }

            RibbonFrame frame =
                createRibbonFrame((ToolBarInfo.DivSpec)spec,
                                  config, idPrefix, registry,
                                  actions, tools, nextId);

            // If only one frame and this frame has no caption then add
            // a caption to indicate which configuration these items belong
            // to.
            if (i == 0 && n == 1) {
                if (frame.getCaption() == null) {
                    frame.setCaption(config.getLocalizedName());
                }
            }

            ribbon.add(frame);
        }

        // Arrays are set even when empty; a non-null configSpecificActions marks frames as
        // installed.
        configSpecificActions = new AppAction[actions.size()];
        actions.toArray(configSpecificActions);

        configSpecificTools = new ToolBarTool[tools.size()];
        tools.toArray(configSpecificTools);
    }

    protected RibbonFrame createRibbonFrame(ToolBarInfo.DivSpec div,
                                            Configuration config,
                                            String idPrefix,
                                            CommandRegistry registry,
                                            List<AppAction> actions,
                                            List<ToolBarTool> tools,
                                            int [] nextId)
    {
        RibbonFrame frame = new RibbonFrame();

        // Set maxHeight, hgap, and vgap.

        frame.setHgap(frameHgap);
        frame.setVgap(frameVgap);

        // Uses the height copied in initRibbon when positive, otherwise
        // frame.computeMaxHeight(frameRows, 16).
        frame.setMaxHeight((frameMaxHeight > 0 ?
                            frameMaxHeight : // from initRibbon()
                            frame.computeMaxHeight(frameRows, 16)));

        // Set caption.

        if (div.label != null) {
            frame.setCaption(div.label);
        }

        // Init the components.

        ToolBarInfo.ItemSpec [] items = div.items;
        for (int i = 0, n = items.length; i < n; ++i) {
            ToolBarInfo.ItemSpec spec = items[i];

            // A line separator draws a separator and any other separator starts a new column. A
            // spacer adds a placeholder, a button adds one component, and a span adds a group
            // filled by populateGroup. Nested DIV specs match no case and are dropped.
            switch (spec.type) {
            case SEPARATOR:
                if (((ToolBarInfo.SeparatorSpec)spec).line) {
                    frame.addSeparator();
                } else {
                    frame.addColumnBreak();
                }
                break;
            case SPACER:
                frame.addPlaceholder();
                break;
            case BUTTON:
                {
                    ToolBarInfo.ButtonSpec button =
                        (ToolBarInfo.ButtonSpec)spec;

                    ToolPosition pos = null;
                    if (button.group != null) {
                        // The position within the named group is computed from the neighbouring
                        // items in this frame, and the button border uses it.
                        pos = ConfigSpecificToolBarItems.toolPosition(items, n, i,
                                                                      button.group);
                    }

                    Component component =
                        createItem(button, pos,
                                   config, idPrefix, registry,
                                   actions, tools, nextId);

                    // A null component, from a failed tool init or a button with no tool, command
                    // or menu, adds nothing.
                    if (component != null) {
                        configureItem(component, button.group != null);
                        frame.add(component);
                    }
                }
                break;
            case SPAN:
                {
                    Container group = frame.addGroup();
                    populateGroup((ToolBarInfo.SpanSpec)spec,
                                  frame, group, config, idPrefix, registry,
                                  actions, tools, nextId);
                }
                break;
            }
        }

        return frame;
    }

    /**
     * Picks the first of tool, command and menu set on the button spec and returns null when none
     * is set. Created tools and actions are appended to the shared lists.
     */
    protected Component createItem(ToolBarInfo.ButtonSpec button,
                                   ToolPosition pos,
                                   Configuration config,
                                   String idPrefix,
                                   CommandRegistry registry,
                                   List<AppAction> actions,
                                   List<ToolBarTool> tools,
                                   int [] nextId)
    {
        Component component = null;

        if (button.tool != null) {
            ToolBarTool tool =
                ConfigSpecificToolBarItems.initTool(this, button, pos,
                                                    config, idPrefix, registry,
                                                    nextId);
            if (tool != null) {
                tools.add(tool);
                // Tools returned by initTool are used directly as Swing components.
                component = (Component)tool;
            }
        } else if (button.commandName != null) {
            AppAction action =
                ConfigSpecificToolBarItems.createAction(this, button, true,
                                                        config, idPrefix, registry,
                                                        nextId);
            actions.add(action);

            JButton ab = new JButton(action);

            if (pos != null) {
                ab.setBorder(new GroupedButtonBorder(pos));
            }

            // The Action sets the disabled icons of the button.
            action.setDisabledIcons(ab);

            component = ab;
        } else if (button.menu != null) {
            // Use MenuIcon as the button icon.

            JButton jb = new JButton(button.label,
                                     new MenuIcon((button.largeIcon != null ?
                                                   button.largeIcon :
                                                   button.icon)));
            // The same icon is used when the button is disabled.
            jb.setDisabledIcon(jb.getIcon());

            if (button.toolTip != null) {
                jb.setToolTipText(button.toolTip);
            }

            if (pos != null) {
                jb.setBorder(new GroupedButtonBorder(pos));
            }

            // Attaches the button's drop-down menu, whose actions draw ids from the same counter.
            ConfigSpecificToolBarItems.addMenu(this, jb, button.menu,
                                               idPrefix, registry, nextId);
            component = jb;
        }

        return component;
    }

    /**
     * Makes the component non-focusable. A grouped button paints its content area only while
     * selected, and an ItemListener keeps this in step with later selection changes. Ungrouped
     * buttons get RibbonFrame's standard button styling.
     */
    static protected void configureItem(Component component,
                                        boolean inGroup)
    {
        if (component instanceof AbstractButton) {
            final AbstractButton ab = (AbstractButton)component;
            ab.setFocusable(false);

            if (inGroup) {
                // Show the content area only while the button is selected.
                ab.setContentAreaFilled(ab.isSelected());
                ab.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent ev) {
                            ab.setContentAreaFilled(ab.isSelected());
                        }
                    });
            } else {
                RibbonFrame.configureButton(ab);
            }
        } else {
            AWTUtil.setFocusable(component, false);
        }
	}

    /**
     * Fills a group the way createRibbonFrame fills a frame, except that a non-line separator adds
     * a gap instead of a column break; nested spans and DIVs are ignored.
     */
    protected void populateGroup(ToolBarInfo.SpanSpec span, RibbonFrame frame,
                                 Container group,
                                 Configuration config,
                                 String idPrefix,
                                 CommandRegistry registry,
                                 List<AppAction> actions,
                                 List<ToolBarTool> tools,
                                 int [] nextId)
    {
        ToolBarInfo.ItemSpec [] items = span.items;
        for (int i = 0, n = items.length; i < n; ++i) {
            ToolBarInfo.ItemSpec spec = items[i];
            switch (spec.type) {
            case SEPARATOR:
                if (((ToolBarInfo.SeparatorSpec)spec).line) {
                    frame.addSeparator(group);
                } else {
                    frame.addGap(group);
                }
                break;
            case SPACER:
                frame.addPlaceholder(group);
                break;
            case BUTTON:
                {
                    ToolBarInfo.ButtonSpec button =
                        (ToolBarInfo.ButtonSpec)spec;

                    ToolPosition pos = null;
                    if (button.group != null) {
                        // Group positions are computed within the span's own items, not the
                        // enclosing frame's.
                        pos = ConfigSpecificToolBarItems.toolPosition(items, n, i,
                                                                      button.group);
                    }

                    Component component =
                        createItem(button, pos,
                                   config, idPrefix, registry,
                                   actions, tools, nextId);

                    if (component != null) {
                        configureItem(component, button.group != null);
                        frame.add(group, component);
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets context-sensitive state for each action.
     * Calls editingContextChanged() for each specific command tool.
     */
    public void editingContextChanged()
    {
        // Either array may be null when nothing is installed, so each is checked separately.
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

    public boolean isEditingContextSensitive()
    {
        return true;
    }
}
