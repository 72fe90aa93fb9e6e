/*
 * Parses and writes tool bar definitions as a tree of ItemSpec objects: buttons, separators,
 * spacers, and span or div groups that nest further items. load builds the tree through
 * parseItems, parseButton and parseMenu. Each of these stops at the first error and returns null,
 * so nothing is stored. A parsed tool bar replaces any entry with the same name (null being the
 * default tool bar) and goes to the end of the list. translate walks the tree and rewrites labels
 * and tool tips in place, and save walks it again through saveItems and saveButton to rebuild the
 * elements.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.guiutil.IconResource;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * LoadSave for &lt;configuration:toolBar name="N"&gt;: the tool bar specific to a
 * configuration. It contains:
 * <ul>
 * <li>&lt;button label="L" toolTip="T" icon="I" largeIcon="I2" group="G"&gt; containing a
 * &lt;command name="C" parameter="P"/&gt;, a &lt;menu&gt; of &lt;item label command parameter
 * icon/&gt; (command is optional for the menus of tools) and &lt;separator/&gt;, or a &lt;class&gt; naming a tool, optionally followed by
 * &lt;property&gt; elements, then by the &lt;command&gt; or &lt;menu&gt; of the tool;
 * <li>&lt;separator line="true"/&gt; and &lt;spacer/&gt;;
 * <li>&lt;span&gt; and &lt;div label="L"&gt;, which group other items.
 * </ul>
 * A tool bar without a name is the default one; a later tool bar having the same name replaces
 * the earlier one.
 */
public final class ToolBarInfo extends Info
{
    /**
     * The type tag that saveItems switches on. BUTTON is handled by the switch's default branch,
     * which casts to ButtonSpec.
     */
    public enum ItemSpecType
    {
        BUTTON,
        SEPARATOR,
        SPAN,
        DIV,
        SPACER
    }

    /**
     * SPACER has no subclass of its own; parseItems makes it as an anonymous subclass because it
     * carries no data.
     */
    public static abstract class ItemSpec
    {
        public final ItemSpecType type;

        protected ItemSpec(ItemSpecType type)
        {
            this.type = type;
        }
    }

    public static final class SeparatorSpec extends ItemSpec
    {
        /**
         * True only for line="true"; save writes the attribute only in that case.
         */
        public final boolean line;

        public SeparatorSpec(boolean line)
        {
            super(ItemSpecType.SEPARATOR);
            this.line = line;
        }
    }

    public static final class SpanSpec extends ItemSpec
    {
        /**
         * Nested items, parsed recursively and saved in the same order.
         */
        public final ItemSpec[] items;

        public SpanSpec(ItemSpec[] items)
        {
            super(ItemSpecType.SPAN);
            this.items = items;
        }
    }

    public static final class DivSpec extends ItemSpec
    {
        /**
         * May be null.
         */
        public final String label;
        public final ItemSpec[] items;

        public DivSpec(String label, ItemSpec[] items)
        {
            super(ItemSpecType.DIV);
            this.label = label;
            this.items = items;
        }
    }

    /**
     * An item of the menu of a button; a separator has a null label.
     */
    public static final class MenuItemSpec
    {
        /**
         * Stays null for a separator parsed from a separator element, and that null is what
         * isSeparator tests.
         */
        public String label;
        public Icon icon;
        public Location iconLocation;
        public String commandName;
        public String commandParameter;
        public String toolTip;

        public MenuItemSpec()
        {
        }

        public boolean isSeparator()
        {
            return label == null;
        }
    }

    /**
     * A button invoking a command, showing a menu or being a tool: exactly one of commandName,
     * menu and tool is not null, except that a tool may have a commandName or a menu.
     */
    public static final class ButtonSpec extends ItemSpec
    {
        public String label;
        public String toolTip;
        public Icon icon;
        public Location iconLocation;
        public Icon largeIcon;
        public Location largeIconLocation;
        public String group;
        public String commandName;
        public String commandParameter;
        public MenuItemSpec[] menu;
        /**
         * The instance built from a class element by InfoUtil.parseInstance; it is written back
         * with InfoUtil.saveInstance.
         */
        public Object tool;

        public ButtonSpec()
        {
            super(ItemSpecType.BUTTON);
        }

        /**
         * A shallow copy.
         */
        public ButtonSpec copy()
        {
            // The menu array and icons are shared, so changing a MenuItemSpec through the copy
            // also changes the original button's menu.
            ButtonSpec copy = new ButtonSpec();
            copy.label = label;
            copy.toolTip = toolTip;
            copy.icon = icon;
            copy.iconLocation = iconLocation;
            copy.largeIcon = largeIcon;
            copy.largeIconLocation = largeIconLocation;
            copy.group = group;
            copy.commandName = commandName;
            copy.commandParameter = commandParameter;
            copy.menu = menu;
            copy.tool = tool;
            return copy;
        }
    }

    public static final class ToolBarSpec
    {
        private final ItemSpec[] items;

        public ToolBarSpec(ItemSpec[] items)
        {
            this.items = items;
        }

        /**
         * Returns the array itself, not a copy; translate changes the ButtonSpec objects it holds
         * in place.
         */
        public ItemSpec[] getItems()
        {
            return items;
        }
    }

    public static final class Entry
    {
        /**
         * May be null.
         */
        public final String name;
        public final ToolBarSpec toolBarSpec;

        public Entry(String name, ToolBarSpec toolBarSpec)
        {
            this.name = name;
            this.toolBarSpec = toolBarSpec;
        }
    }

    private static final Namespace NS = Namespace.CONFIGURATION;
    /**
     * Parsing compares element names with ==, so these constants are matched by identity against
     * getName().
     */
    public static final Name
        TOOL_BAR_ELEMENT = Name.get(NS, "toolBar"),
        BUTTON_ELEMENT = Name.get(NS, "button"),
        SEPARATOR_ELEMENT = Name.get(NS, "separator"),
        SPACER_ELEMENT = Name.get(NS, "spacer"),
        SPAN_ELEMENT = Name.get(NS, "span"),
        DIV_ELEMENT = Name.get(NS, "div"),
        COMMAND_ELEMENT = Name.get(NS, "command"),
        MENU_ELEMENT = Name.get(NS, "menu"),
        ITEM_ELEMENT = Name.get(NS, "item");
    public static final Name
        LABEL_ATTRIBUTE = Name.get(Namespace.NONE, "label"),
        TOOL_TIP_ATTRIBUTE = Name.get(Namespace.NONE, "toolTip"),
        ICON_ATTRIBUTE = Name.get(Namespace.NONE, "icon"),
        LARGE_ICON_ATTRIBUTE = Name.get(Namespace.NONE, "largeIcon"),
        GROUP_ATTRIBUTE = Name.get(Namespace.NONE, "group"),
        LINE_ATTRIBUTE = Name.get(Namespace.NONE, "line"),
        COMMAND_ATTRIBUTE = Name.get(Namespace.NONE, "command"),
        PARAMETER_ATTRIBUTE = Name.get(Namespace.NONE, "parameter");

    /**
     * In load order, with at most one entry per name, because load removes the existing one before
     * adding.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    @Override
    public ToolBarInfo copy()
    {
        ToolBarInfo copy = new ToolBarInfo();
        // The Entry objects and their specs are shared, so translating one instance also changes
        // the labels seen through the other.
        copy.entries.addAll(entries);
        return copy;
    }

    public Entry[] getEntries()
    {
        return entries.toArray(new Entry[entries.size()]);
    }

    /**
     * Returns the tool bar named name (the default one if name is null), or null.
     */
    public ToolBarSpec getToolBarSpec(String name)
    {
        int index = indexOf(name);
        return (index < 0) ? null : entries.get(index).toolBarSpec;
    }

    private int indexOf(String name)
    {
        for (int i = 0; i < entries.size(); ++i) {
            String entryName = entries.get(i).name;
            // Null-aware match: a null name finds only the unnamed default tool bar, and a
            // non-null name never matches it.
            if ((name == null) ? entryName == null : name.equals(entryName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        // Items are parsed before any removal, so an invalid tool bar leaves the earlier one with
        // the same name in place.
        ItemSpec[] items = parseItems(element, context, errors);
        if (items == null) {
            return false;
        }

        String name = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
        int index = indexOf(name);
        if (index >= 0) {
            // Removing before adding moves the redefined tool bar to the end of the list.
            entries.remove(index);
        }
        entries.add(new Entry(name, new ToolBarSpec(items)));
        return true;
    }

    private static ItemSpec[] parseItems(Element parent, LoadContext context,
                                         List<LoadError> errors)
    {
        ArrayList<ItemSpec> items = new ArrayList<ItemSpec>();

        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text and other non-element children are skipped.
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) node;
            Name name = e.getName();
            ItemSpec item = null;

            if (name == BUTTON_ELEMENT) {
                item = parseButton(e, context, errors);
            } else if (name == SEPARATOR_ELEMENT) {
                item = new SeparatorSpec(e.getBooleanAttribute(LINE_ATTRIBUTE, false));
            } else if (name == SPACER_ELEMENT) {
                // ItemSpec is abstract, so the empty braces create a data-less subclass just to
                // carry the SPACER type.
                item = new ItemSpec(ItemSpecType.SPACER) {};
            } else if (name == SPAN_ELEMENT || name == DIV_ELEMENT) {
                // A failed child list returns null, so item stays null and the whole list fails
                // below.
                ItemSpec[] children = parseItems(e, context, errors);
                if (children != null) {
                    // span and div share parsing; only div keeps a label, which may be null.
                    item = (name == SPAN_ELEMENT) ? new SpanSpec(children) :
                        new DivSpec(e.getTokenAttribute(LABEL_ATTRIBUTE, null), children);
                }
            } else {
                // Unknown elements are reported, and item stays null so parsing stops.
                LoadError.add(errors, e, "unknownElement", name.localPart);
            }

            // The first failing child abandons the whole list, and later siblings are not parsed.
            if (item == null) {
                return null;
            }
            items.add(item);
        }

        return items.toArray(new ItemSpec[items.size()]);
    }

    private static ButtonSpec parseButton(Element e, LoadContext context,
                                          List<LoadError> errors)
    {
        // Errors are counted before the icon attributes are read, because a null location alone
        // does not show whether an icon attribute was bad.
        int errorCount = errors.size();

        ButtonSpec button = new ButtonSpec();
        button.label = e.getTokenAttribute(LABEL_ATTRIBUTE, null);
        button.toolTip = e.getTokenAttribute(TOOL_TIP_ATTRIBUTE, null);
        button.group = e.getNmtokenAttribute(GROUP_ATTRIBUTE, null);
        button.iconLocation = MenuInfo.parseIconLocation(e, ICON_ATTRIBUTE, errors);
        if (button.iconLocation != null) {
            button.icon = new IconResource(button.iconLocation.url);
        }
        button.largeIconLocation = MenuInfo.parseIconLocation(e, LARGE_ICON_ATTRIBUTE, errors);
        if (button.largeIconLocation != null) {
            button.largeIcon = new IconResource(button.largeIconLocation.url);
        }
        if (errors.size() > errorCount) {
            return null;
        }

        // Only the first child element decides whether this is a command, menu or tool button;
        // with no child elements the name is null and the check below fails.
        Element child = e.getChildElement(0);
        Name name = (child == null) ? null : child.getName();

        if (name == COMMAND_ELEMENT) {
            // The parameter is optional and stays null when the attribute is absent.
            button.commandName = InfoUtil.getExpandedName(child, NAME_ATTRIBUTE, context);
            button.commandParameter = child.getAttribute(PARAMETER_ATTRIBUTE);
        } else if (name == MENU_ELEMENT) {
            button.menu = parseMenu(child, context, errors);
            if (button.menu == null) {
                return null;
            }
        } else if (name == CLASS_ELEMENT) {
            button.tool = InfoUtil.parseInstance(child, true, true, null, null, errors);
            if (button.tool == null) {
                return null;
            }

            // The <command> or <menu> after the properties gives the tool its text styles or
            // list types.
            Element last = e.getChildElement(e.getChildElementCount() - 1);
            // When the class element is the only child, last is the class element itself and
            // neither branch applies, so the button is a pure tool.
            if (last.getName() == COMMAND_ELEMENT) {
                button.commandName = InfoUtil.getExpandedName(last, NAME_ATTRIBUTE, context);
                button.commandParameter = last.getAttribute(PARAMETER_ATTRIBUTE);
            } else if (last.getName() == MENU_ELEMENT) {
                button.menu = parseMenu(last, context, errors);
                if (button.menu == null) {
                    return null;
                }
            }
        }

        // A button must end up with at least one of the three. For example, an empty button, or
        // one whose first child is some other element, is reported as invalid.
        if (button.commandName == null && button.menu == null && button.tool == null) {
            LoadError.add(errors, e, "invalidElement", "button");
            return null;
        }
        return button;
    }

    private static MenuItemSpec[] parseMenu(Element menu, LoadContext context,
                                            List<LoadError> errors)
    {
        ArrayList<MenuItemSpec> items = new ArrayList<MenuItemSpec>();

        for (Node node = menu.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) node;
            // A separator child leaves every field null, which is what makes isSeparator true.
            MenuItemSpec item = new MenuItemSpec();

            if (e.getName() == ITEM_ELEMENT) {
                int errorCount = errors.size();
                item.label = e.getTokenAttribute(LABEL_ATTRIBUTE, null);
                item.toolTip = e.getTokenAttribute(TOOL_TIP_ATTRIBUTE, null);
                // The command may be absent, as in the menus of tools, so commandName can stay
                // null.
                item.commandName = InfoUtil.getExpandedName(e, COMMAND_ATTRIBUTE, context);
                item.commandParameter = e.getAttribute(PARAMETER_ATTRIBUTE);
                item.iconLocation = MenuInfo.parseIconLocation(e, ICON_ATTRIBUTE, errors);
                if (item.iconLocation != null) {
                    item.icon = new IconResource(item.iconLocation.url);
                }

                // A missing or empty label is an error, since a null label would turn the item
                // into a separator.
                if (item.label == null || item.label.length() == 0) {
                    LoadError.add(errors, e, "invalidElement", "item");
                }
                // This also catches errors added by the icon parsing above, and the whole menu is
                // rejected.
                if (errors.size() > errorCount) {
                    return null;
                }
            } else if (e.getName() != SEPARATOR_ELEMENT) {
                LoadError.add(errors, e, "unknownElement", e.getLocalName());
                return null;
            }

            items.add(item);
        }

        return items.toArray(new MenuItemSpec[items.size()]);
    }

    @Override
    public void translate(Map<String, String> translations)
    {
        for (Entry entry : entries) {
            translate(entry.toolBarSpec.getItems(), translations);
        }
    }

    /**
     * Recurses into span and div groups. Separators and spacers carry no text and are skipped.
     */
    private static void translate(ItemSpec[] items, Map<String, String> translations)
    {
        for (ItemSpec item : items) {
            if (item instanceof ButtonSpec) {
                ButtonSpec button = (ButtonSpec) item;
                button.label = translate(button.label, translations);
                button.toolTip = translate(button.toolTip, translations);
                if (button.menu != null) {
                    for (MenuItemSpec menuItem : button.menu) {
                        menuItem.label = translate(menuItem.label, translations);
                        menuItem.toolTip = translate(menuItem.toolTip, translations);
                    }
                }
            } else if (item instanceof SpanSpec) {
                translate(((SpanSpec) item).items, translations);
            } else if (item instanceof DivSpec) {
                translate(((DivSpec) item).items, translations);
            }
        }
    }

    private static String translate(String text, Map<String, String> translations)
    {
        // Null text stays null, and text without an entry in the map is returned unchanged.
        String translation = (text == null) ? null : translations.get(text);
        return (translation == null) ? text : translation;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        for (Entry entry : entries) {
            Element e = new Element(TOOL_BAR_ELEMENT);
            parent.appendChild(e);

            // The default tool bar is written without a name attribute, which load reads back as
            // null.
            if (entry.name != null) {
                e.putAttribute(NAME_ATTRIBUTE, entry.name);
            }
            saveItems(entry.toolBarSpec.getItems(), e);
        }
        // Returns false only when there are no tool bars, in which case nothing was appended.
        return !entries.isEmpty();
    }

    private static void saveItems(ItemSpec[] items, Element parent)
    {
        for (ItemSpec item : items) {
            Element e;

            switch (item.type) {
            case SEPARATOR:
                e = new Element(SEPARATOR_ELEMENT);
                if (((SeparatorSpec) item).line) {
                    e.putAttribute(LINE_ATTRIBUTE, "true");
                }
                break;
            case SPACER:
                e = new Element(SPACER_ELEMENT);
                break;
            case SPAN:
                e = new Element(SPAN_ELEMENT);
                // Children are added to the span element before the span itself is appended below.
                saveItems(((SpanSpec) item).items, e);
                break;
            case DIV:
                e = new Element(DIV_ELEMENT);
                putAttribute(e, LABEL_ATTRIBUTE, ((DivSpec) item).label);
                saveItems(((DivSpec) item).items, e);
                break;
            default:
                e = saveButton((ButtonSpec) item);
                break;
            }

            parent.appendChild(e);
        }
    }

    private static Element saveButton(ButtonSpec button)
    {
        Element e = new Element(BUTTON_ELEMENT);
        putAttribute(e, LABEL_ATTRIBUTE, button.label);
        putAttribute(e, TOOL_TIP_ATTRIBUTE, button.toolTip);
        if (button.iconLocation != null) {
            e.putAttribute(ICON_ATTRIBUTE, button.iconLocation.systemId);
        }
        if (button.largeIconLocation != null) {
            e.putAttribute(LARGE_ICON_ATTRIBUTE, button.largeIconLocation.systemId);
        }
        putAttribute(e, GROUP_ATTRIBUTE, button.group);

        // The tool's class element is written first, matching parseButton, which expects it as the
        // first child and any command or menu as the last.
        if (button.tool != null) {
            InfoUtil.saveInstance(button.tool, e);
        }
        // When both are set, the command is written and the menu is not.
        if (button.commandName != null) {
            Element command = new Element(COMMAND_ELEMENT);
            e.appendChild(command);
            command.putAttribute(NAME_ATTRIBUTE, button.commandName);
            putAttribute(command, PARAMETER_ATTRIBUTE, button.commandParameter);
        } else if (button.menu != null) {
            Element menu = new Element(MENU_ELEMENT);
            e.appendChild(menu);

            for (MenuItemSpec item : button.menu) {
                Element itemElement;
                if (item.isSeparator()) {
                    // Menu separators are written without attributes; the line flag belongs only
                    // to tool bar separators.
                    itemElement = new Element(SEPARATOR_ELEMENT);
                } else {
                    itemElement = new Element(ITEM_ELEMENT);
                    itemElement.putAttribute(LABEL_ATTRIBUTE, item.label);
                    putAttribute(itemElement, TOOL_TIP_ATTRIBUTE, item.toolTip);
                    if (item.iconLocation != null) {
                        itemElement.putAttribute(ICON_ATTRIBUTE, item.iconLocation.systemId);
                    }
                    itemElement.putAttribute(COMMAND_ATTRIBUTE, item.commandName);
                    putAttribute(itemElement, PARAMETER_ATTRIBUTE, item.commandParameter);
                }
                menu.appendChild(itemElement);
            }
        }
        return e;
    }

    private static void putAttribute(Element e, Name name, String value)
    {
        // Null values are left out, so absent optional attributes stay absent after a save and
        // reload.
        if (value != null) {
            e.putAttribute(name, value);
        }
    }
}
