/*
 * Immutable description of how list items are marked: the bullet or numbering type, whether the
 * marker sits inside the content, and an optional marker image given both as its specification
 * string and as a loaded Image.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.util.ObjectUtil;

import java.awt.Image;

/**
 * List-item style.
 */
public final class ListStyle {
    public static enum Type {
        DISC, CIRCLE, SQUARE,
        DECIMAL, LOWER_ALPHA, UPPER_ALPHA, LOWER_ROMAN, UPPER_ROMAN,
        NONE
    }

    public final ListStyle.Type type;
    public final boolean positionIsInside;
    public final String imageSpec;
    public final Image image;

    public ListStyle(ListStyle.Type type, boolean positionIsInside,
                     String imageSpec, Image image) {
        this.type = type;
        this.positionIsInside = positionIsInside;
        this.imageSpec = imageSpec;
        this.image = image;
    }

    public static final ListStyle DEFAULT_LIST_STYLE =
        new ListStyle(ListStyle.Type.DISC, 
                      false, /* outside */
                      null,  /* no-image */
                      null   /* no-image */);

    /**
     * Equality uses type, position and the image specification but not the loaded Image, so two
     * styles naming the same image source are equal.
     */
    public boolean equals(Object other) {
        if (other == null || !(other instanceof ListStyle)) {
            return false;
        }

        ListStyle that = (ListStyle)other;

        return this.type == that.type &&
               this.positionIsInside == that.positionIsInside &&
               ObjectUtil.equals(this.imageSpec, that.imageSpec);
    }

    public int hashCode() {
        // XORs the type ordinal, a 1 for inside position and the imageSpec hash when present,
        // using only fields that equals compares.
        int code = type.ordinal() ^ (positionIsInside ? 1 : 0);

        if (imageSpec != null) {
            code ^= imageSpec.hashCode();
        }

        return code;
    }
}
