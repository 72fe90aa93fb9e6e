package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.edit.NamedItemVisibility;

/**
 * Decides which named attributes are shown. It is stored as a property of the document.
 */
public final class AttributeVisibility extends NamedItemVisibility {
    public AttributeVisibility(NamedItemVisibility.Category[] categories) {
        super(categories);
    }

    protected boolean testIsVisible(NamedItemVisibility.NamedItem item, Element element) {
        // With no element there is nothing to test against, so the item is hidden.
        if (element == null) {
            return false;
        } else {
            assert item.visibleInside != null; // Can't be null at this point
            // Visible only when the element's name appears in the item's visibleInside list.
            return ArrayUtil.find(item.visibleInside, element.getName()) >= 0;
        }
    }

    public static final Name ATTRIBUTE_VISIBILITY_PROPERTY = Name.get(
            Constants.PROPERTY_NAMESPACE, "attributeVisibility");

    /**
     * Sets the attribute visibility property of the specified document.

     * @param document Document whose attribute visibility property is to be
     * set.
     * @param visibility The new value of the attribute visibility property of
     * <code>document</code>.
     */
    public static void setAttributeVisibility(Document document, AttributeVisibility visibility) {
        // Null or no categories removes the property. getAttributeVisibility then returns null,
        // and the table applies no visibility filter.
        if (visibility == null || visibility.categories.length == 0) {
            document.removeProperty(ATTRIBUTE_VISIBILITY_PROPERTY);
        } else {
            document.putProperty(ATTRIBUTE_VISIBILITY_PROPERTY, visibility);
        }
    }

    /**
     * Returns the attribute visibility property of the document containing the
     * specified Element.

     * @param element Element whose document's attribute visibility property is
     * required.

     * @return The attribute visibility property of the document containing
     * <code>element</code>. Null if <code>element</code> is null or it does not have an
     * owner document or it no attribute visibility property has been
     * specified.
     */
    public static AttributeVisibility getAttributeVisibility(Element element) {
        if (element == null) {
            return null;
        } else {
            Document doc = element.getDocument();
            if (doc == null) {
                return null;
            } else {
                // A property of another type under this name makes the cast throw
                // ClassCastException.
                return (AttributeVisibility) doc.getProperty(ATTRIBUTE_VISIBILITY_PROPERTY);
            }
        }
    }
}
