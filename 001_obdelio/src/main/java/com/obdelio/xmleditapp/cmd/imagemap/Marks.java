package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.xml.doc.Attribute;

import java.awt.Component;

/**
 * Keeps track of the attribute referencing the image of an image map,
 * so that it is written back to its element if the image map editor 
 * changed it.
 */
public class Marks
{
    /** The attribute referencing the image; null until parsed. */
    public Attribute imageAttribute;

    /**
     * Records the attribute referencing the image and returns it.
     */
    public Attribute parse(Attribute attribute)
    {
        imageAttribute = attribute;
        return attribute;
    }

    /**
     * Gives its element the value of {@link #imageAttribute}, unless it 
     * already has it.
     *
     * @param changed changed[0] is set to true when something was changed
     * @return true if the document was modified
     */
    public boolean saveMarks(ImageMap imageMap, boolean[] changed, 
                             Component dialogParent)
    {
        if (imageAttribute == null || imageAttribute.element == null) {
            return false;
        }
        String value = imageAttribute.element.getAttribute(imageAttribute.name);
        if (imageAttribute.value.equals(value)) {
            return false;
        }
        imageAttribute.element.putAttribute(imageAttribute.name, 
                                            imageAttribute.value);
        changed[0] = true;
        return true;
    }

    /**
     * Two Marks are the same if they reference the image by the same
     * attribute value.
     */
    public boolean sameMarks(Marks other)
    {
        if (imageAttribute == null || other.imageAttribute == null) {
            return imageAttribute == other.imageAttribute;
        }
        return imageAttribute.name == other.imageAttribute.name &&
            imageAttribute.value.equals(other.imageAttribute.value);
    }
}
