/*
 * Parses configuration menu definitions into a tree of MenuItemSpec objects and writes the tree
 * back as XML. load delegates to parseMenu, which walks child elements recursively: item elements
 * go through parseItem, separators become label-less specs, and nested menus recurse and must
 * carry a label. Menus are stored as Entry objects under an optional name; loading a name already
 * present removes the old entry and appends the new one at the end. translate replaces labels in
 * place and saveItem mirrors parseMenu, while copy shares the Entry and spec objects with the
 * original.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.guiutil.IconResource;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * LoadSave for &lt;configuration:menu name="N" label="L"&gt;: the menu specific to a
 * configuration. It contains &lt;item label="L" icon="I" command="C" parameter="P"
 * accelerator="mod shift F"/&gt;, &lt;separator/&gt; and labelled sub-menus. A menu without a
 * name is the default one; a later menu having the same name replaces the earlier one.
 */
public final class MenuInfo extends Info
{
    /**
     * A menu item; a separator has a null label.
     */
    public static class MenuItemSpec
    {
        /**
         * Null marks a separator. For a MenuSpec it is the sub-menu title; for a plain item it is
         * required and non-empty.
         */
        public String label;
        public Icon icon;
        /**
         * Kept alongside icon so that save can write back the reference exactly as written.
         */
        public Location iconLocation;
        /**
         * Set only for plain items, from InfoUtil.getExpandedName; an item without it is rejected.
         */
        public String commandName;
        public String commandParameter;
        /**
         * Null when the item has no accelerator attribute.
         */
        public KeyStroke accelerator;

        public MenuItemSpec()
        {
        }
    }

    public static final class MenuSpec extends MenuItemSpec
    {
        /**
         * Children in document order; may include nested MenuSpec instances.
         */
        public MenuItemSpec[] items;

        public MenuSpec(String label, MenuItemSpec[] items)
        {
            this.label = label;
            this.items = items;
        }
    }

    public static final class Entry
    {
        /**
         * May be null.
         */
        public final String name;
        public final MenuSpec menuSpec;

        public Entry(String name, MenuSpec menuSpec)
        {
            this.name = name;
            this.menuSpec = menuSpec;
        }
    }

    public static final Name MENU_ELEMENT = Name.get(Namespace.CONFIGURATION, "menu");
    public static final Name ITEM_ELEMENT = Name.get(Namespace.CONFIGURATION, "item");
    public static final Name SEPARATOR_ELEMENT = Name.get(Namespace.CONFIGURATION, "separator");
    public static final Name LABEL_ATTRIBUTE = Name.get(Namespace.NONE, "label");
    public static final Name ICON_ATTRIBUTE = Name.get(Namespace.NONE, "icon");
    public static final Name COMMAND_ATTRIBUTE = Name.get(Namespace.NONE, "command");
    public static final Name PARAMETER_ATTRIBUTE = Name.get(Namespace.NONE, "parameter");
    public static final Name ACCELERATOR_ATTRIBUTE = Name.get(Namespace.NONE, "accelerator");

    /**
     * Load order, except that a replaced name moves to the end.
     */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    @Override
    public MenuInfo copy()
    {
        MenuInfo copy = new MenuInfo();
        // Shallow: the Entry objects and their specs are shared, so translating the copy also
        // changes the labels seen through the original.
        copy.entries.addAll(entries);
        return copy;
    }

    public Entry[] getEntries()
    {
        return entries.toArray(new Entry[entries.size()]);
    }

    /**
     * Returns the menu named name (the default one if name is null), or null.
     */
    public MenuSpec getMenuSpec(String name)
    {
        int index = indexOf(name);
        return (index < 0) ? null : entries.get(index).menuSpec;
    }

    private int indexOf(String name)
    {
        for (int i = 0; i < entries.size(); ++i) {
            String entryName = entries.get(i).name;
            // A null name matches only the default, null-named entry; a non-null name is compared
            // with equals and never matches the default.
            if ((name == null) ? entryName == null : name.equals(entryName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        // The whole menu is parsed before its name is read, so a failed parse leaves any existing
        // entry of that name untouched.
        MenuSpec menuSpec = parseMenu(element, context, errors);
        if (menuSpec == null) {
            return false;
        }

        String name = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
        int index = indexOf(name);
        // For example, with entries [A, default, B], loading another "A" gives [default, B, A].
        if (index >= 0) {
            entries.remove(index);
        }
        entries.add(new Entry(name, menuSpec));
        return true;
    }

    static MenuSpec parseMenu(Element element, LoadContext context, List<LoadError> errors)
    {
        ArrayList<MenuItemSpec> items = new ArrayList<MenuItemSpec>();

        // Text, comments and other non-element children are skipped.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            Name name = child.getName();
            MenuItemSpec item;

            if (name == ITEM_ELEMENT) {
                item = parseItem(child, context, errors);
            } else if (name == SEPARATOR_ELEMENT) {
                item = new MenuItemSpec();
            } else if (name == MENU_ELEMENT) {
                item = parseMenu(child, context, errors);
                // A nested menu needs a label for its title; the label of the top menu is optional
                // and is not checked here.
                if (item != null && item.label == null) {
                    LoadError.add(errors, child, "missingOrInvalidAttribute", "label");
                    item = null;
                }
            } else {
                LoadError.add(errors, child, "unknownElement", name.localPart);
                item = null;
            }

            // The first bad child aborts this menu, and through the same null check every
            // enclosing menu up to load.
            if (item == null) {
                return null;
            }
            items.add(item);
        }

        MenuSpec menuSpec = new MenuSpec(element.getTokenAttribute(LABEL_ATTRIBUTE, null),
                                         items.toArray(new MenuItemSpec[items.size()]));
        // An invalid icon on the menu element itself also makes the menu fail.
        return parseIcon(element, menuSpec, errors) ? menuSpec : null;
    }

    private static MenuItemSpec parseItem(Element element, LoadContext context,
                                          List<LoadError> errors)
    {
        MenuItemSpec item = new MenuItemSpec();

        item.label = element.getTokenAttribute(LABEL_ATTRIBUTE, null);
        // An empty label is rejected like a missing one.
        if (item.label == null || item.label.length() == 0) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "label");
            return null;
        }

        item.commandName = InfoUtil.getExpandedName(element, COMMAND_ATTRIBUTE, context);
        if (item.commandName == null) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "command");
            return null;
        }
        item.commandParameter = element.getAttribute(PARAMETER_ATTRIBUTE);

        String accelerator = element.getAttribute(ACCELERATOR_ATTRIBUTE);
        // An absent accelerator is allowed; one that is present but cannot be parsed fails the
        // item.
        if (accelerator != null) {
            item.accelerator = parseKeyStroke(accelerator);
            if (item.accelerator == null) {
                LoadError.add(errors, element, "invalidAttribute", "accelerator");
                return null;
            }
        }

        return parseIcon(element, item, errors) ? item : null;
    }

    /**
     * Parses "modifier* key", e.g. "mod shift F". Returns null if invalid.
     */
    static KeyStroke parseKeyStroke(String spec)
    {
        spec = spec.trim();
        // For "mod shift F", space is 9: modifiers are parsed from "mod shift" and the key from
        // "F". With no space, lastIndexOf gives -1, so the modifier text is empty (max(-1, 0) = 0)
        // and the whole string, such as "F1", is the key name.
        int space = spec.lastIndexOf(' ');

        int modifiers = InfoUtil.parseModifiers(spec.substring(0, Math.max(space, 0)), false);
        int code = KeyCode.keyNameToCode(spec.substring(space + 1));
        // A negative result from either parse marks the spec invalid; keyNameToCode returns -1 for
        // an unknown name.
        if (modifiers < 0 || code < 0) {
            return null;
        }
        return KeyStroke.getKeyStroke(code, modifiers);
    }

    /**
     * Loads the optional icon attribute of element into item. Returns false after reporting an
     * error.
     */
    static boolean parseIcon(Element element, MenuItemSpec item, List<LoadError> errors)
    {
        // Success is judged by whether an error was added, because parseIconLocation also returns
        // null when the attribute is simply absent.
        int errorCount = errors.size();
        item.iconLocation = parseIconLocation(element, ICON_ATTRIBUTE, errors);
        if (item.iconLocation != null) {
            item.icon = new IconResource(item.iconLocation.url);
        }
        return errors.size() == errorCount;
    }

    /**
     * Returns null when the attribute is absent or, after reporting an error, invalid.
     */
    static Location parseIconLocation(Element element, Name attribute,
                                      List<LoadError> errors)
    {
        String ref = element.getAnyURIAttribute(attribute, null);
        // An absent attribute is not an error, but an empty one is, since location then stays
        // null.
        if (ref == null) {
            return null;
        }

        Location location = null;
        if (ref.length() > 0) {
            try {
                location = new Location(ref, element.getBaseURL());
            } catch (MalformedURLException ignored) {
            }
        }

        // An IconResource is built here only to check that its image loads, and then dropped;
        // parseIcon builds the one it keeps.
        if (location == null || new IconResource(location.url).image == null) {
            LoadError.add(errors, element, "invalidAttribute", attribute.localPart);
            return null;
        }
        return location;
    }

    @Override
    public void translate(Map<String, String> translations)
    {
        for (Entry entry : entries) {
            translate(entry.menuSpec, translations);
        }
    }

    private static void translate(MenuItemSpec item, Map<String, String> translations)
    {
        // Separators and labels with no translation keep their text.
        if (item.label != null && translations.get(item.label) != null) {
            item.label = translations.get(item.label);
        }
        // Recursing into sub-menus ensures every nested label is translated too.
        if (item instanceof MenuSpec) {
            for (MenuItemSpec child : ((MenuSpec) item).items) {
                translate(child, translations);
            }
        }
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        for (Entry entry : entries) {
            // saveItem has already appended the element, so the name attribute is added to the
            // returned element afterwards.
            Element e = saveItem(entry.menuSpec, parent);
            if (entry.name != null) {
                e.putAttribute(NAME_ATTRIBUTE, entry.name);
            }
        }
        // False means no element was appended.
        return !entries.isEmpty();
    }

    private static Element saveItem(MenuItemSpec item, Element parent)
    {
        Element e;

        // Tested before the label, so a MenuSpec with a null label, such as the top menu, is still
        // written as a menu and not as a separator.
        if (item instanceof MenuSpec) {
            e = new Element(MENU_ELEMENT);
            for (MenuItemSpec child : ((MenuSpec) item).items) {
                saveItem(child, e);
            }
        } else if (item.label == null) {
            e = new Element(SEPARATOR_ELEMENT);
        } else {
            e = new Element(ITEM_ELEMENT);
            e.putAttribute(COMMAND_ATTRIBUTE, item.commandName);
            if (item.commandParameter != null) {
                e.putAttribute(PARAMETER_ATTRIBUTE, item.commandParameter);
            }
            if (item.accelerator != null) {
                // Rebuilds the "modifiers key" form that parseKeyStroke reads; with no modifiers
                // only the key name is written, such as "F1".
                String modifiers = InfoUtil.formatModifiers(item.accelerator.getModifiers());
                e.putAttribute(ACCELERATOR_ATTRIBUTE,
                               (modifiers.length() > 0 ? modifiers + " " : "") +
                               KeyCode.keyCodeToName(item.accelerator.getKeyCode()));
            }
        }

        if (item.label != null) {
            e.putAttribute(LABEL_ATTRIBUTE, item.label);
        }
        if (item.iconLocation != null) {
            // The system ID as written is saved, not the resolved URL, so a relative reference
            // stays relative.
            e.putAttribute(ICON_ATTRIBUTE, item.iconLocation.systemId);
        }

        parent.appendChild(e);
        return e;
    }
}
