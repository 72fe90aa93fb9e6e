/*
 * Reads a layout element of the GUI specification and builds the main window parts it names. The
 * element's simple children are handled here. Each tool bar and pane list gets its own loader,
 * pushed on the GUISpec so that it handles its own children. When the layout ends, it becomes
 * gs.layout. If one of its lists was merged, it first inherits every field it leaves unset from
 * the layout it replaces. The create methods look names up in the GUISpec sets. They report a name
 * that is not defined and skip it.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeList;
import com.obdelio.xmleditapp.config.MergeSpec;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;
import com.obdelio.xmleditapp.desktop.GUILayout;

import java.awt.Component;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.JMenuBar;

import org.xml.sax.Attributes;

/*-[
specification:
layout
	| [@label] [@icon] [@width] [@height]
	  [hidden]
	  preferencesSheets*
	  [menuBar]
	  [topToolBars] [bottomToolBars] [leftToolBars] [rightToolBars]
	  [leftPanes] [rightPanes]
hidden
	| (action | tool | part)*
leftPanes | rightPanes
	| [@width] [@topHeight]
	  (pane | insert)*
pane
	| @name [@atBottom] [@selected]
]-*/
/**
 * The layout of the main window: its menu bar, the tool bars on its four sides, the panes on its
 * left and right sides and the parts created without being shown.
 * <p>A layout replaces an earlier one, unless one of its tool bar or pane lists is merged into
 * the earlier one: then the layout also keeps from the earlier one what it does not specify.
 */
final class LayoutSpec extends GUIItemSpec
{
    // Document --------------------------------------------------------

    public String label;
    /**
     * Resolved against the URL of the specification being read.
     */
    public URL icon;
    /**
     * -1 means unspecified; inherit treats any value of 0 or less as unset, and list prints only
     * positive values.
     */
    public int width = -1;
    public int height = -1;

    /**
     * All three hidden arrays stay null until a hidden element is read, and then they become
     * non-null together. Only hiddenActions is tested.
     */
    public String[] hiddenActions;
    public String[] hiddenTools;
    public String[] hiddenParts;
    public String[] preferencesSheets;
    public String menuBar;

    /**
     * Null for a side with no tool bar list.
     */
    public ToolBars topToolBars;
    public ToolBars bottomToolBars;
    public ToolBars leftToolBars;
    public ToolBars rightToolBars;

    public Panes leftPanes;
    public Panes rightPanes;

    /**
     * Set when a tool bar or pane list of this layout is merged into the earlier one.
     */
    public boolean merge;

    /**
     * True between the start and end of hidden. Inside it only action, tool and part are accepted,
     * and every other element is reported as unknown.
     */
    private boolean inHidden;

    // Loading ---------------------------------------------------------

    public void startElement(String name, Attributes atts, GUISpec gs)
    {
	if ("layout".equals(name) && systemId == null)
	{
	    recordLocation(gs);

	    label = getNonEmptyToken(atts, "label", null);
	    icon = getURL(atts, "icon", gs.getLocatorURL(), null);
	    // -1 is the value used when the attribute is absent.
	    width = getInt(atts, "width", 1, Integer.MAX_VALUE, -1);
	    height = getInt(atts, "height", 1, Integer.MAX_VALUE, -1);
	}
	else if ("hidden".equals(name) && !inHidden)
	{
	    inHidden = true;
	    // A second hidden element does not reset the arrays, so the names of every hidden element
	    // add up.
	    if (hiddenActions == null)
	    {
		hiddenActions = new String[0];
		hiddenTools = new String[0];
		hiddenParts = new String[0];
	    }
	}
	else if (inHidden && ("action".equals(name) || "tool".equals(name) ||
			      "part".equals(name)))
	{
	    String partName = getNMTOKEN(atts, "name", null);
	    // A missing or invalid name is reported and the element is skipped.
	    if (partName == null)
		missingOrInvalidAttribute("name", gs);
	    else if ("action".equals(name))
		hiddenActions = ArrayUtil.append(hiddenActions, partName);
	    else if ("tool".equals(name))
		hiddenTools = ArrayUtil.append(hiddenTools, partName);
	    else
		hiddenParts = ArrayUtil.append(hiddenParts, partName);
	}
	else if (!inHidden && "preferencesSheets".equals(name))
	{
	    String sheetsName = getNMTOKEN(atts, "name", null);
	    if (sheetsName == null)
		missingOrInvalidAttribute("name", gs);
	    else
		preferencesSheets = (preferencesSheets == null) ?
		    new String[] { sheetsName } :
		    ArrayUtil.append(preferencesSheets, sheetsName);
	}
	else if (!inHidden && "menuBar".equals(name))
	{
	    // A later menuBar element replaces the name given by an earlier one.
	    menuBar = getNMTOKEN(atts, "name", null);
	    if (menuBar == null)
		missingOrInvalidAttribute("name", gs);
	}
	else if (!inHidden && ("topToolBars".equals(name) ||
			       "bottomToolBars".equals(name) ||
			       "leftToolBars".equals(name) ||
			       "rightToolBars".equals(name)))
	{
	    ToolBars toolBars = new ToolBars(name);
	    // Pushed so that this list, not the layout, handles the elements inside it.
	    gs.pushLoader(toolBars);
	    toolBars.startElement(name, atts, gs);
	}
	else if (!inHidden && ("leftPanes".equals(name) ||
			       "rightPanes".equals(name)))
	{
	    Panes panes = new Panes(name);
	    gs.pushLoader(panes);
	    panes.startElement(name, atts, gs);
	}
	else
	{
	    unknownChildElement(name, gs);
	}
    }

    public void endElement(String name, char[] chars, int numChars, GUISpec gs)
    {
	// End tags of other direct children need nothing, since their start tags did all the work.
	if ("hidden".equals(name))
	{
	    inHidden = false;
	}
	else if ("layout".equals(name))
	{
	    gs.popLoader();

	    // gs.layout still holds the earlier layout here, because it is replaced only on the next
	    // line. merge was set by a pane or tool bar list that merged into it.
	    LayoutSpec previous = gs.layout;
	    if (merge && previous != null)
		inherit(previous);

	    gs.layout = this;
	}
    }

    private void inherit(LayoutSpec previous)
    {
	if (label == null)
	    label = previous.label;
	if (icon == null)
	    icon = previous.icon;
	// A width of -1 (unspecified) takes the earlier layout's width.
	if (width <= 0)
	    width = previous.width;
	if (height <= 0)
	    height = previous.height;
	// The three hidden arrays are taken together to keep them all null or all non-null.
	if (hiddenActions == null)
	{
	    hiddenActions = previous.hiddenActions;
	    hiddenTools = previous.hiddenTools;
	    hiddenParts = previous.hiddenParts;
	}
	if (preferencesSheets == null)
	    preferencesSheets = previous.preferencesSheets;
	if (menuBar == null)
	    menuBar = previous.menuBar;
	if (topToolBars == null)
	    topToolBars = previous.topToolBars;
	if (bottomToolBars == null)
	    bottomToolBars = previous.bottomToolBars;
	if (leftToolBars == null)
	    leftToolBars = previous.leftToolBars;
	if (rightToolBars == null)
	    rightToolBars = previous.rightToolBars;
	if (leftPanes == null)
	    leftPanes = previous.leftPanes;
	if (rightPanes == null)
	    rightPanes = previous.rightPanes;
    }

    // Translation -----------------------------------------------------

    public void translate(Map<String,String> map)
    {
	// The label serves as the key; a label with no translation is kept.
	String translation = (label == null) ? null : map.get(label);
	if (translation != null)
	    label = translation;
    }

    // Listing ---------------------------------------------------------

    public void list(PrintWriter out)
    {
	out.print("layout");
	if (label != null)
	{
	    out.print(" label=");
	    out.print(label);
	}
	if (icon != null)
	{
	    out.print(" icon=");
	    out.print(icon);
	}
	if (width > 0)
	{
	    out.print(" width=");
	    out.print(width);
	}
	if (height > 0)
	{
	    out.print(" height=");
	    out.print(height);
	}
	out.println(':');

	if (hiddenActions != null)
	{
	    listNames("hidden action", hiddenActions, out);
	    listNames("hidden tool", hiddenTools, out);
	    listNames("hidden part", hiddenParts, out);
	}
	if (preferencesSheets != null)
	    listNames("preferencesSheets", preferencesSheets, out);
	if (menuBar != null)
	{
	    out.print("* menuBar ");
	    out.println(menuBar);
	}

	// Sides are listed in a fixed order: top, bottom, left, right.
	ToolBars[] all = { topToolBars, bottomToolBars, leftToolBars, rightToolBars };
	for (ToolBars toolBars : all)
	{
	    if (toolBars != null)
		toolBars.list(out);
	}

	if (leftPanes != null)
	    leftPanes.list(out);
	if (rightPanes != null)
	    rightPanes.list(out);
    }

    private static void listNames(String label, String[] names, PrintWriter out)
    {
	for (String name : names)
	{
	    out.print("* ");
	    out.print(label);
	    out.print(' ');
	    out.println(name);
	}
    }

    // Instantiation ---------------------------------------------------

    /**
     * Registers all the commands, creates all the application properties and opened document
     * hooks, then the parts, actions and tools listed in "hidden".
     */
    public void createHidden(GUISpec gs, App app)
    {
	// Commands, properties and document hooks are created for every definition in the
	// specification, whether or not this layout hides anything.
	for (GUIItemSpec spec : gs.commandSet.values())
	    ((CommandSpec) spec).createCommand(gs, app);

	for (GUIItemSpec spec : gs.propertySet.values())
	    ((PropertySpec) spec).createProperty(gs, app);

	for (GUIItemSpec spec : gs.openedDocumentHookSet.values())
	    ((OpenedDocumentHookSpec) spec).createOpenedDocumentHook(gs, app);

	// The hidden arrays are non-null together, so this check also covers hiddenParts and
	// hiddenTools.
	if (hiddenActions == null)
	    return;

	// Parts are created first, then actions, then tools.
	for (String name : hiddenParts)
	{
	    PartSpec spec = (PartSpec) gs.partSet.get(name);
	    if (spec == null)
		componentNotDefined("part", name, gs);
	    else
		spec.createPart(gs, app);
	}

	for (String name : hiddenActions)
	{
	    ActionSpec spec = (ActionSpec) gs.actionSet.get(name);
	    if (spec == null)
		componentNotDefined("action", name, gs);
	    else
		spec.createAction(gs, app);
	}

	for (String name : hiddenTools)
	{
	    ToolSpec spec = (ToolSpec) gs.toolSet.get(name);
	    if (spec == null)
		componentNotDefined("tool", name, gs);
	    else
		spec.createTool(gs, app);
	}
    }

    public void createPreferencesSheets(GUISpec gs, App app)
    {
	if (preferencesSheets == null)
	    return;

	for (String name : preferencesSheets)
	{
	    PreferencesSheetsSpec spec =
		(PreferencesSheetsSpec) gs.preferencesSheetsSet.get(name);
	    if (spec == null)
		componentNotDefined("preferencesSheets", name, gs);
	    else
		spec.createPreferencesSheets(null, gs, app);
	}
    }

    public JMenuBar createMenuBar(GUISpec gs, App app)
    {
	if (menuBar == null)
	    return null;

	MenuBarSpec spec = (MenuBarSpec) gs.menuBarSet.get(menuBar);
	// An undefined menu bar is reported, and the window gets no menu bar.
	if (spec == null)
	{
	    componentNotDefined("menuBar", menuBar, gs);
	    return null;
	}

	return spec.createMenuBar(gs, app);
    }

    /**
     * Each side gives null when this layout has no list for it.
     */
    public Component createTopToolBars(GUISpec gs, App app)
    {
	return (topToolBars == null) ? null : topToolBars.createToolBars(gs, app);
    }

    public Component createBottomToolBars(GUISpec gs, App app)
    {
	return (bottomToolBars == null) ? null : bottomToolBars.createToolBars(gs, app);
    }

    public Component createLeftToolBars(GUISpec gs, App app)
    {
	return (leftToolBars == null) ? null : leftToolBars.createToolBars(gs, app);
    }

    public Component createRightToolBars(GUISpec gs, App app)
    {
	return (rightToolBars == null) ? null : rightToolBars.createToolBars(gs, app);
    }

    public Component createLeftPanes(GUISpec gs, App app)
    {
	// true builds the left side's pane, false the right one's.
	return (leftPanes == null) ? null : leftPanes.createPanes(true, gs, app);
    }

    public Component createRightPanes(GUISpec gs, App app)
    {
	return (rightPanes == null) ? null : rightPanes.createPanes(false, gs, app);
    }

    // -----------------------------------------------------------------

    /**
     * The panes shown in the tabs of the left or right side of the main window.
     */
    static final class Panes extends GUIItemSpec implements MergeList
    {
	/**
	 * Either "leftPanes" or "rightPanes". It is used to recognise this list's own end tag and to
	 * pick the side.
	 */
	private final String elementLocalName;
	/**
	 * The width of the panes, as a ratio of the width of the work area.
	 */
	public double width;
	/**
	 * The height of the top half of the panes, as a ratio of their height.
	 */
	public double topHeight;
	/**
	 * The panes read so far, in document order; replaced by the merged list at the end tag.
	 */
	public PaneRef[] panes;

	/**
	 * Set from the attributes or from an insert element; when it is not null, this list is merged
	 * into the earlier layout's list.
	 */
	private MergeSpec mergeSpec;

	public Panes(String elementLocalName)
	{
	    this.elementLocalName = elementLocalName;
	}

	public void startElement(String name, Attributes atts, GUISpec gs)
	{
	    if (elementLocalName.equals(name) && systemId == null)
	    {
		recordLocation(gs);

		// Values are kept between 0 and 1, with the GUILayout defaults used when the attribute is
		// absent.
		width = getDouble(atts, "width", 0.0, 1.0,
				  GUILayout.PANES_DEFAULT_WIDTH);
		topHeight = getDouble(atts, "topHeight", 0.0, 1.0,
				      GUILayout.PANES_DEFAULT_TOP_HEIGHT);
		mergeSpec = MergeSpec.fromAttributes(atts);
		panes = new PaneRef[0];
	    }
	    else if ("insert".equals(name))
	    {
		// A second merge point is reported, yet the new one still replaces the earlier one.
		if (mergeSpec != null)
		    multipleMergeSpecs(gs);

		// The insertion point is the number of panes read so far; after two pane elements it is 2.
		mergeSpec = new MergeSpec(panes.length);
	    }
	    else if ("pane".equals(name))
	    {
		String paneName = getNMTOKEN(atts, "name", null);
		if (paneName == null)
		    missingOrInvalidAttribute("name", gs);
		else
		    panes = ArrayUtil.append(panes, new PaneRef(
			paneName, getBoolean(atts, "atBottom", false),
			getBoolean(atts, "selected", false)));
	    }
	    else
	    {
		unknownChildElement(name, gs);
	    }
	}

	public void endElement(String name, char[] chars, int numChars, GUISpec gs)
	{
	    if (!elementLocalName.equals(name))
		return;

	    // Popping first makes topLoader return the enclosing LayoutSpec.
	    gs.popLoader();
	    boolean left = "leftPanes".equals(name);

	    if (mergeSpec != null)
	    {
		// gs.layout is still the earlier layout, because LayoutSpec replaces it only at its own
		// end tag.
		Panes previous = (gs.layout == null) ? null :
		    (left ? gs.layout.leftPanes : gs.layout.rightPanes);
		if (previous == null)
		{
		    // With nothing to merge into, the error is reported and the panes read here are kept
		    // on their own.
		    previousDefinitionNotFound(name, name, gs);
		}
		else
		{
		    PaneRef[] added = panes;
		    // The panes of this element are merged into a clone, so the earlier layout's array
		    // stays unchanged. Any merge error is recorded and the merge result is kept.
		    panes = previous.panes.clone();
		    String error = mergeSpec.merge(false, this, added);
		    if (error != null)
			gs.errorList.add(GUISpec.newError(this, error));
		}
	    }

	    LayoutSpec layout = (LayoutSpec) gs.topLoader();
	    // Makes LayoutSpec.endElement fill this layout's unset fields from the earlier one.
	    if (mergeSpec != null)
		layout.merge = true;

	    if (left)
		layout.leftPanes = this;
	    else
		layout.rightPanes = this;
	}

	public MergeItem[] getMergeItems()
	{
	    return panes;
	}

	public String setMergeItems(MergeItem[] items)
	{
	    panes = (PaneRef[]) items;
	    return null;
	}

	public void list(PrintWriter out)
	{
	    out.print(elementLocalName);
	    out.print(" width=");
	    out.print(width);
	    out.print(" topHeight=");
	    out.print(topHeight);
	    out.println(':');

	    for (PaneRef ref : panes)
	    {
		out.print("\tpane ");
		out.print(ref.name);
		if (ref.atBottom)
		    out.print(" atBottom=true");
		if (ref.selected)
		    out.print(" selected=true");
		out.println();
	    }
	}

	/**
	 * Returns a TabbedSplitPane having a tab for each pane, or null if no pane is created. Each
	 * pane component is named after its part, the name under which its tab is saved in the
	 * layout preferences.
	 */
	public Component createPanes(boolean left, GUISpec gs, App app)
	{
	    TabbedSplitPane tabs = GUILayout.createTabbedSplitPane(left, topHeight);

	    for (PaneRef ref : panes)
	    {
		PaneSpec spec = (PaneSpec) gs.paneSet.get(ref.name);
		if (spec == null)
		{
		    componentNotDefined("pane", ref.name, gs);
		    // An undefined pane is reported and left out, and the remaining panes still get their
		    // tabs.
		    continue;
		}

		AppPane pane = spec.createPane(gs, app);
		// A spec that creates no pane adds no tab.
		if (pane == null)
		    continue;

		Component component = (Component) pane;
		// The name is the part's name, which the layout preferences use to save this tab.
		component.setName(ref.name);

		Tab tab = new Tab(pane.getLabel(), pane.getIcon(), component, 0);
		tabs.addTab(tab);
		if (ref.atBottom)
		    tabs.moveTab(tab, false);
		if (ref.selected)
		    tabs.selectTab(tab);
	    }

	    // With no tab added, the side gets no component at all.
	    return (tabs.getTabCount() == 0) ? null : tabs;
	}
    }
}
