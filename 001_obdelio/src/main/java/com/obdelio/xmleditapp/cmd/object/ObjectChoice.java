/*
 * Finds which parts of an element may hold an embedded object, its text content or one of its
 * attributes, and lets the user pick one. list opens the element in the view's ElementEditor and
 * maps each declared data type to a ResourceType with toResourceType. It then weights each
 * candidate and returns them sorted so the strongest candidate comes first. choose shows such an
 * array, in the order given, in a chooser dialog whose items are labeled by toString.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.NormalizedStringType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xmledit.cssext.ResourceType;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

// An object (similar to URI) which can be inserted/modified as an element's
// attribute or text.
public final class ObjectChoice implements Comparable<ObjectChoice> {
    public final Element element;
    // If attributeName==null, the associated choice is for the text
    // content of the element.
    public final Name attributeName;
    /**
     * XML when the choice stands for the element itself rather than a typed text or attribute
     * value.
     */
    public final ResourceType resourceType;
    /**
     * Ranking used by compareTo; list assigns values from 0 to 3, so the subtraction in compareTo
     * cannot overflow.
     */
    public final int weight;

    public ObjectChoice(Element element, Name attributeName, 
                        ResourceType resourceType, int weight) {
        this.element = element;
        this.attributeName = attributeName;
        this.resourceType = resourceType;
        this.weight = weight;
    }

    /**
     * Orders by descending weight, so this=3 against choice=1 gives 1-3=-2 and this sorts first.
     * At equal weight, attribute choices precede text choices, and attributes order by
     * Name.compareTo.
     */
    public int compareTo(ObjectChoice choice) {
        if (this.weight == choice.weight) {
            if (this.attributeName == null && choice.attributeName == null) {
                return 0;
            } else if (this.attributeName == null) {
                return +1;
            } else if (choice.attributeName == null) {
                return -1;
            } else {
                return this.attributeName.compareTo(choice.attributeName);
            }
        } else {
            // Higher weight first.
            return choice.weight - this.weight;
        }
    }

    /**
     * Builds the dialog label: an attribute name is formatted with the element as context and the
     * flag true, an element name with false.
     */
    public String toString() {
        String s;

        if (this.attributeName != null) {
            s = this.attributeName.format(true, this.element);
            return Msg.msg("VO.attributeChoice", s);
        } else {
            s = this.element.getName().format(false, this.element);
            return Msg.msg("VO.elementChoice", s);
        }
    }

    /**
     * Compared with attribute names by reference (==) in list, not by equals.
     */
    private static final Name HREF = Name.get(Namespace.NONE, "href");

    // If the data type of the element is an instance of AnyURIType, 
    // Base64BinaryType, or HexBinaryType, then return a choice
    // for this element's text content (attributeName == null).  Additionally
    // return a choice for each attribute of interest.
    public static ObjectChoice[] list(DocumentView view, Element element) {
        ArrayList<ObjectChoice> list = new ArrayList<ObjectChoice>();
        // A one-slot array lets toResourceType return a second result; every call resets the slot
        // first, so it is reused across attributes.
        boolean isObjectDataType[] = new boolean[1]; // output parameter

        ElementEditor ee = view.getElementEditor();
        // The element is opened in the editor before any of the editor's later queries on its
        // type, attribute fields or removability are made.
        ee.editElement(element);

        DataType dataType = ee.getEditedElementType().getElementDataType();
        if (dataType != null) {
            String s = element.getText();
            // Trimmed text that is empty or equals "???" yields no text choice;
            // isAttributeType=false keeps plain strings from being read as URIs.
            if (s != null && (s = s.trim()).length() > 0 && !"???".equals(s)) {
                ResourceType resourceType = toResourceType(dataType, 
                                                           false, 
                                                           isObjectDataType);
                if (resourceType != ResourceType.UNSPECIFIED) {
                    list.add(new ObjectChoice(element, null, resourceType, 3));
                }
            }
        }

        // If no text choice was added to the list, add one for the
        // element itself.
        if (list.size() == 0) {
            Namespace ns = null;

            Element parent = element.getParentElement();
            if (parent != null) {
                ns = parent.getNamespace();
            }

            // Example: a child in a different namespace than its parent gets weight 3; a root
            // element has no parent, so ns stays null and the weight stays 0.
            int weight = 0;
            if (ns != null && element.getNamespace() != ns) {
                // Give higher precedence to foreign elements.
                weight = 3;
            }

            // Because of this fallback, list always returns at least one choice.
            list.add(new ObjectChoice(element, null, ResourceType.XML, weight));
        }

        if (element.getAttributeCount() > 0) {
            for (Iterator<Attribute> i = element.getAttributes();
                 i.hasNext(); ) {
                Attribute a = i.next();
                Name attrName = a.name;

                String s = a.value;
                s = s.trim();
                // Values that are blank or "???" after trimming are skipped, just like element
                // text.
                if (s.length() == 0 || "???".equals(s)) {
                    continue;
                }

                Field f = ee.getEditedAttributeField(attrName);
                if (f == null) {
                    // I.e., attribute not editable.
                    continue;
                }

                // isAttributeType=true enables the plain-string fallback to ANY_URI for
                // attributes.
                ResourceType resourceType = 
                    toResourceType(ee.getAttributeType(f, attrName)
                                   .getAttributeDataType(), 
                                   true, 
                                   isObjectDataType);

                if (resourceType == ResourceType.UNSPECIFIED) {
                    // The href attribute of xi:include is a URI whatever
                    // its declared type.
                    if (element.getName() == Name.XI_INCLUDE && 
                        attrName == HREF) {
                        // Name.XI_INCLUDE is also compared by reference; this choice gets a fixed
                        // weight of 2.
                        list.add(new ObjectChoice(element, HREF, 
                                                  ResourceType.ANY_URI, 2));
                    }
                } else {
                    // Example: a non-removable anyURI attribute gets 1+1=2; a removable
                    // plain-string attribute gets 0, because the string fallback leaves the flag
                    // false.
                    int weight = 0;

                    // Attribute has been declared as having
                    // an object data type.
                    if (isObjectDataType[0]) {
                        weight += 1;
                    }

                    // Attribute cannot be removed.
                    if (!ee.isRemovableAttribute(attrName)) {
                        weight += 1;
                    }

                    list.add(new ObjectChoice(element, attrName, 
                                              resourceType, weight));
                }
            }
        }

        ObjectChoice[] choices = new ObjectChoice[list.size()];
        list.toArray(choices);
        // Sorting puts the highest-weighted choice at index 0.
        if (choices.length > 1) {
            Arrays.sort(choices);
        }

        return choices;
    }

    /**
     * The three object types are checked first and set the flag. Only for attributes, a StringType
     * without enumerated values falls back to ANY_URI, unless it is a NormalizedStringType or a
     * subclass of one; the flag stays false in that case.
     */
    private static ResourceType toResourceType(DataType dataType, 
                                               boolean isAttributeType, 
                                               boolean isObjectDataType[]) {
        ResourceType resourceType = ResourceType.UNSPECIFIED;
        
        // Output parameter.
        isObjectDataType[0] = false;
        
        if (dataType instanceof AnyURIType) {
            resourceType = ResourceType.ANY_URI;
            isObjectDataType[0] = true;
        } else if (dataType instanceof Base64BinaryType) {
            resourceType = ResourceType.BASE64_BINARY;
            isObjectDataType[0] = true;
        } else if (dataType instanceof HexBinaryType) {
            resourceType = ResourceType.HEX_BINARY;
            isObjectDataType[0] = true;
        } else if (isAttributeType && 
                   dataType instanceof StringType && 
                   dataType.getEnumeratedValues() == null &&   
                   !(dataType instanceof NormalizedStringType)) {
            // Perhaps not an object: but could be an object: let's 
            // give it the benefit of the doubt.
            resourceType = ResourceType.ANY_URI;
        }
        
        return resourceType;
    }

    /**
     * Returns null without showing anything when the view has no dialog parent; otherwise it
     * returns chooseItem's result cast back to ObjectChoice.
     */
    public static ObjectChoice choose(DocumentView view, 
                                      ObjectChoice[] choices) {
        Component dlgParent = view.getDialogParent();
        if (dlgParent == null) {
            return null; // No GUI.
        }

        ItemChooserDialog dlg = 
            new ItemChooserDialog(dlgParent, 
                                  Msg.msg("VO.chooseObject"), 10, 40);
        dlg.setSingleClick(true);

        return (ObjectChoice) dlg.chooseItem(choices);
    }
}
