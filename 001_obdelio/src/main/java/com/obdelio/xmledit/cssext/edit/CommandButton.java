/*
 * Builds a button gadget for a styled element view from a flat list of style values in which each
 * even slot holds an identifier key and the next slot holds its value. createGadget first scans
 * the keys to decide whether the list also carries ordinary style properties. It then derives and
 * shares a style, asks the overridable createButton for the view part, and applies each known key
 * to that part. Subclasses change the part type through createButton and add defaults after
 * calling createGadget. Menus written as a menu(...) function are parsed recursively into command
 * menus and interned in a static map used by every instance.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generates a button with an optional menu linked to a {@link Command}.
 *
 */
public class CommandButton implements GadgetFactory
{
    /**
     * Maps each menu to the first equal instance stored. It is created on the first shareMenu
     * call, and no entry is removed here.
     */
    private static HashMap<com.obdelio.xmledit.control.CommandMenu,
                           com.obdelio.xmledit.control.CommandMenu> sharedMenus;

    /**
     * Returns the stored menu equal to menu if there is one; otherwise it stores menu and returns
     * it. Equal menus parsed for different buttons therefore end up as one object.
     */
    private static final com.obdelio.xmledit.control.CommandMenu shareMenu(
        com.obdelio.xmledit.control.CommandMenu menu)
    {
        if (sharedMenus == null)
            sharedMenus = new HashMap<com.obdelio.xmledit.control.CommandMenu,
                                      com.obdelio.xmledit.control.CommandMenu>();
        
        com.obdelio.xmledit.control.CommandMenu result = sharedMenus.get(menu);
        if (result == null) {
            result = menu;
            sharedMenus.put(menu, menu);
        }

        return result;
    }

    public CommandButton()
    {}
 
    /**
     * Keys are read in pairs: styleValues[2i] is the key and styleValues[2i+1] is its value. With
     * 5 values, n is 2 and the last value is ignored. The method returns null as soon as a key is
     * not an identifier.
     */
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] styleValues,
                               StyledViewFactory styledViewFactory)
    {
        // Set when some key is none of the ten button keys; the whole list is then also handed to
        // valueListToStyle.
        boolean hasInheritOrInitial = false;
        final int n = styleValues.length/2;

        for (int i=0; i < n; ++i) {
            StyleValue type = styleValues[i*2];

            if (type.type != StyleValue.Type.IDENTIFIER)
                return null;

            String s = type.string;

            if (!"icon".equals(s) &&
                !"text".equals(s) &&
                !"tool-tip".equals(s) &&
                !"command".equals(s) &&
                !"parameter".equals(s) &&
                !"menu".equals(s) &&
                !"menu-at-left".equals(s) &&
                !"icon-gap".equals(s) &&
                !"icon-position".equals(s) &&
                !"select".equals(s)) {
                hasInheritOrInitial = true;
                break;
            }
        }
        
        // The passed style is copied so it stays unchanged, and the copy is always centred
        // vertically.
        Style newStyle = style.copy();
        newStyle.verticalAlign = Style.VerticalAlign.MIDDLE;

        Element element = view.getElement();

        if (hasInheritOrInitial) {
            // A null result keeps the copied style.
            Style s = StyleValueUtil.valueListToStyle(
                styledViewFactory, styleValues, newStyle, element);
            if (s != null)
                newStyle = s;
        }

        // This shared style is the one the button uses, and it is also used below for the icon
        // image and pixel conversions.
        Style parameterStyle = styledViewFactory.shareStyle(newStyle);

        // createButton runs before any key is applied, so a subclass that keeps state for it (as
        // CommandMenu does) must set that state before calling this method.
        ButtonBaseVP button = createButton(
            parameterStyle, view, role);

        // The second pass applies keys in list order, so when a key repeats, the later value wins.
        for (int i=0; i < n; ++i) {
            StyleValue type = styleValues[i*2];

            if (type.type != StyleValue.Type.IDENTIFIER)
                return null;

            StyleValue value = styleValues[i*2 + 1];
            String s = type.string;

            if ("icon".equals(s)) {
                Image image = StyleValueUtil.styleValueToImage(
                    value, element, parameterStyle);
                if (image != null)
                    button.setIcon(image);

            } else if ("text".equals(s)) {
                String text = value.stringValue(element);
                if (text != null)
                    button.setText(text);

            } else if ("tool-tip".equals(s)) {
                String toolTip = value.stringValue(element);
                if (toolTip != null)
                    button.setToolTip(toolTip);

            } else if ("command".equals(s)) {
                String commandName = value.stringValue(element);
                if (commandName != null) {
                    // A name the registry does not resolve leaves the button without a command.
                    Command command = getCommand(commandName, styledViewFactory);
                    if (command != null)
                        button.setCommand(command);
                }

            } else if ("parameter".equals(s)) {
                // This is set even when the value gives null, so such a value clears any earlier
                // parameter.
                button.setCommandParameter(value.stringValue(element));

            } else if ("menu".equals(s)) {
                // Only a menu(...) function yields a menu; parseMenu returns null for any other
                // value, which is then ignored.
                com.obdelio.xmledit.control.CommandMenu menu = parseMenu(
                    null, value, element, styledViewFactory);
                if (menu != null)
                    button.setMenu(shareMenu(menu));

            } else if ("menu-at-left".equals(s)) {
                button.setMenuAtLeft(value.booleanValue(element, false));

            } else if ("icon-gap".equals(s)) {
                // A negative result, including the -1 passed as the last argument, leaves the
                // button's gap unchanged.
                int gap = StyleValueUtil.styleValueToPixels(
                    value, element, styledViewFactory, parameterStyle, -1);
                if (gap >= 0)
                    button.setIconGap(gap);

            } else if ("icon-position".equals(s)) {
                // Any other position, null included, falls through to 0.
                String position = value.stringValue(element);
                int pos;

                // 0 = left, 1 = right, 2 = top, 3 = bottom.
                if ("right".equals(position))
                    pos = 1;
                else if ("top".equals(position))
                    pos = 2;
                else if ("bottom".equals(position))
                    pos = 3;
                else
                    pos = 0;

                button.setIconPosition(pos);

            } else if ("select".equals(s)) {
                String select = value.stringValue(element);
                // Only the exact string none turns selection off; a null value turns it on.
                button.setElementSelected(!"none".equals(select));
            }
        }
        
        return button;
    }
    
    /**
     * Factory hook for the view part; subclasses return their own ButtonBaseVP type here.
     */
    protected ButtonBaseVP createButton(Style style, 
                                        StyledElementView view,
                                        StyledElementViewPart.Role role)
    {
        return new CommandButtonVP(style, view, role);
    }
    
    /**
     * Resolves the name through the command registry of the factory's document view.
     */
    protected Command getCommand(String commandName,
                                 StyledViewFactory styledViewFactory)
    {
        return styledViewFactory.getDocumentView().getCommandRegistry()
            .getCommand(commandName);
    }

    /**
     * Parses menu(label, command, parameter, ...) into a CommandMenu named commandName, reading
     * the values in triples. With 7 values, n is 2 and the last value is ignored.
     */
    private com.obdelio.xmledit.control.CommandMenu parseMenu(
        String commandName, StyleValue sv, Element element,
        StyledViewFactory sf)
    {
        CommandItem[] menuItems = null;

        if (sv.type == StyleValue.Type.FUNCTION &&
            "menu".equals(sv.string)) {
            ArrayList<CommandItem> list = new ArrayList<CommandItem>();
            final StyleValue[] items = sv.list;

            final int n = items.length/3;
            for (int i=0; i < n; ++i) {
                String label = items[i*3].stringValue(element);                                
                // A label that can't be read aborts the whole menu, not just this item.
                if (label == null) return null;

                CommandItem item = null;
                label = label.trim();

                // A label that is blank after trimming gives an item built with the no-argument
                // constructor, and the other two values are not read.
                if (label.length() == 0) {
                    item = new CommandItem();
                } else {
                    StyleValue cmdValue = items[i*3+1];                                
                    StyleValue paramValue = items[i*3+2];                                
                    
                    // When the third value is itself menu(...), the item is a submenu named by the
                    // label and the command value is not read. A submenu with no items yields null
                    // and is dropped.
                    if (paramValue.type == StyleValue.Type.FUNCTION &&
                        "menu".equals(paramValue.string)) {
                        item = parseMenu(label, paramValue, element, sf);
                    } else {
                        String command = cmdValue.stringValue(element);                                
                        if (command != null) {
                            Command cmd = getCommand(command, sf);                                
                            // A command the registry does not know drops the item.
                            if (cmd != null) {
                                String param = paramValue.stringValue(element);                                
                                item = new CommandItem(label, null, null, null, cmd, param);
                            }
                        }
                    }
                }

                if (item != null)
                    list.add(item);
            }

            // If every item was dropped, the result is null, so the caller sets no menu.
            if (list.size() == 0)
                return null;

            menuItems = new CommandItem[list.size()];
            list.toArray(menuItems);
            return new com.obdelio.xmledit.control.CommandMenu(
                commandName, menuItems);
        }

        return null;
    }
}
