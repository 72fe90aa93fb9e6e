/*
 * Menu button that lists the attributes the element editor allows adding to the view's element,
 * and adds the chosen one. getMenuItems filters out unnamed, XSI and hidden attributes, numbers
 * duplicate labels, sorts by label, and flattens the result into label/name pairs for createMenu.
 * executeCommand receives the chosen qualified name as its parameter and puts that attribute. The
 * value is the default value when requested and available, otherwise "???".
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.attribute.AttributeVisibility;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AddAttributeButtonVP extends MenuButtonVP
{
    // Counts the attributes sharing the same menu label.
    private static final class LabelEntry
    {
        // Attribute label.
        public String label;
        // Incremented each time a new attribute is added. Used to
        // numerate identical labels.
        public int count;

        public LabelEntry(String label)
        {
            this.label = label;
            this.count = 0;
        }
    }

    private static final class ItemComparator implements Comparator<String[]>
    {
        /**
         * String.compareTo is case-sensitive, so uppercase labels sort before lowercase ones;
         * equal labels keep their insertion order because Collections.sort is stable.
         */
        public int compare(String[] left, String[] right)
        {
            // For sorting according to main label. Parameter is a 2-entries
            // vector with label at index 0 and qualified Name at index 1.
            return left[0].compareTo(right[0]);
        }
    }
    
    /**
     * Stateless comparator shared by every instance.
     */
    private static final ItemComparator compareItems = new ItemComparator();

    // If true, a new attribute gets its default value (if any);
    // otherwise it gets "???".
    private boolean useDefaultValue;

    public AddAttributeButtonVP(Style style, 
        StyledElementView view, StyledElementViewPart.Role role,
        boolean useDefaultValue)
    {
        super(style, view, role);
        this.useDefaultValue = useDefaultValue;
    }

    public com.obdelio.xmledit.control.CommandMenu getMenu()
    {
        // The menu is rebuilt from the element's current state each time getMenu is called.
        DocumentView docView = (DocumentView) getRoot();
        Element elem = view.getElement();

        String[] commandItems = getMenuItems(docView, elem);
        // A null menu makes handleMouseEvent in ButtonBaseVP show nothing.
        if (commandItems == null) return null;

        return createMenu(commandItems);
    }

    public static String[] getMenuItems(DocumentView docView, Element elem)
    {
        AttributeVisibility attrVisibility =
            AttributeVisibility.getAttributeVisibility(elem);

        ElementEditor elemEditor = docView.getElementEditor();
        // Needed in order to run canAddAttribute() below.
        elemEditor.editElement(elem);

        ArrayList<Field> attrFields = new ArrayList<Field>();
        // The fields read below come from this call; when it returns false, no menu is built.
        if (!elemEditor.canAddAttribute(attrFields)) return null;

        ArrayList<String[]> items = new ArrayList<String[]>();
        HashMap<String,LabelEntry> labelToEntry = new HashMap<String,LabelEntry>();

        for (int i = 0, fieldCount = attrFields.size(); i < fieldCount; ++i) {
            Field attrField = attrFields.get(i);
            Name attrName = attrField.getFieldName();
            LabelEntry entry;

            if (attrName == null) {
                continue;
            }
            if (attrName.namespace == Namespace.XSI) {
                // Discard schema-specific attributes like xsi:schemaLocation.
                continue;
            }

            // With no visibility settings, every remaining named non-XSI attribute is listed.
            if (attrVisibility != null &&
                !attrVisibility.isVisible(attrName, elem)) {
                // Not visible: discard.
                continue;
            }

            String label = attrField.getFieldLabel(true, elem);

            if ((entry = labelToEntry.get(label)) == null) {
                entry = new LabelEntry(label);
                labelToEntry.put(label, entry);
            }

            // For example, three fields all labelled "Lang" become "Lang", "Lang-2" and "Lang-3"
            // in field order.
            ++entry.count;
            if (entry.count > 1) {
                // Disambiguate identical labels.
                label += "-" + Integer.toString(entry.count);
            }

            String[] item = new String[2];

            item[0] = label;
            // This qualified-name string is the parameter that executeCommand later parses with
            // Name.fromString.
            item[1] = attrName.toString() ;

            items.add(item);
        }

        final int itemCount = items.size();
        if (itemCount == 0) return null;

        if (itemCount > 1) {
            Collections.sort(items, compareItems);
        }

        // Flattened as label, name, label, name; for example, two items give a four-entry array
        // with labels at the even indices.
        final String[] commandItems = new String[itemCount * 2];

        for (int i = 0, j = 0; i < itemCount; ++i) {
            String[] item = items.get(i);

            commandItems[j++] = item[0];
            commandItems[j++] = item[1];
        }

        return commandItems;
    }

    public CommandResult executeCommand(Gadget itemGadget, String parameter,
        int xPopup, int yPopup)
    {
        // parameter must parse as a qualified name; otherwise nothing is changed.
        Name attrName = Name.fromString(parameter);
        if (attrName == null) return CommandResult.FAILED;

        Element elem = view.getElement();
        String attrValue = null;

        if (useDefaultValue) {
            attrValue = DocumentTypeUtil.getDefaultValue(elem, attrName);
        }
        // Reached when default values were not requested or the document type gives none for this
        // attribute.
        if (attrValue == null) {
            attrValue = "???";
        }

        elem.putAttribute(attrName, attrValue);

        return CommandResult.DONE;
    }
}
