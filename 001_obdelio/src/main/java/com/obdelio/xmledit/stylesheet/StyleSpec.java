package com.obdelio.xmledit.stylesheet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The declared style of a node: one public field per supported CSS
 * property, null when the property is not specified. A field holds the
 * value given by the declarations of a rule, or the cascaded value of the
 * properties of a node (see {@link StyleSheet#findStyleSpec}): values such
 * as <code>inherit</code> or relative lengths are resolved later, when the
 * view of the node is styled.
 */
public final class StyleSpec
{

    // Box model

    public StyleValue marginTop;
    public StyleValue marginRight;
    public StyleValue marginBottom;
    public StyleValue marginLeft;
    public StyleValue paddingTop;
    public StyleValue paddingRight;
    public StyleValue paddingBottom;
    public StyleValue paddingLeft;
    public StyleValue borderTopStyle;
    public StyleValue borderRightStyle;
    public StyleValue borderBottomStyle;
    public StyleValue borderLeftStyle;
    public StyleValue borderTopWidth;
    public StyleValue borderRightWidth;
    public StyleValue borderBottomWidth;
    public StyleValue borderLeftWidth;
    public StyleValue borderTopColor;
    public StyleValue borderRightColor;
    public StyleValue borderBottomColor;
    public StyleValue borderLeftColor;
    public StyleValue borderTopRightRadius;
    public StyleValue borderBottomRightRadius;
    public StyleValue borderBottomLeftRadius;
    public StyleValue borderTopLeftRadius;

    // Background

    public StyleValue backgroundColor;
    public StyleValue backgroundImage;
    public StyleValue backgroundRepeat;
    public StyleValue backgroundPosition;

    // Fonts

    public StyleValue color;
    public StyleValue fontFamily;
    public StyleValue fontStyle;
    public StyleValue fontWeight;
    public StyleValue fontSize;

    // Text

    public StyleValue textDecoration;
    public StyleValue textAlign;
    public StyleValue textIndent;
    public StyleValue verticalAlign;
    public StyleValue lineHeight;
    public StyleValue whiteSpace;

    // Lists

    public StyleValue listStyleType;
    public StyleValue listStylePosition;
    public StyleValue listStyleImage;

    // Generated content

    public StyleValue display;
    public StyleValue listItemCounter;
    public StyleValue counterReset;
    public StyleValue counterIncrement;
    public StyleValue content;
    public StyleValue markerOffset;
    public StyleValue width;
    public StyleValue height;

    // Tables

    public StyleValue captionSide;
    public StyleValue borderCollapse;
    public StyleValue borderHorizontalSpacing;
    public StyleValue borderVerticalSpacing;
    public StyleValue columnCount;
    public StyleValue rowSpan;
    public StyleValue columnSpan;
    public StyleValue startColumn;
    public StyleValue resizableColumns;

    // Collapsible elements

    public StyleValue collapsible;
    public StyleValue collapsed;
    public StyleValue notCollapsibleHead;
    public StyleValue notCollapsibleFoot;
    public StyleValue collapsedContent;
    public StyleValue collapsedContentAlign;

    // Attributes, tags and tooltips

    public StyleValue attributeContentLeft;
    public StyleValue attributeContentMiddle;
    public StyleValue attributeContentRight;
    public StyleValue showAttribute;
    public StyleValue hideTags;
    public StyleValue toolTipContent;

    // @font-face

    public StyleValue fontFaceSrc;

    /**
     * All the StyleValue fields above.
     */
    private static final Field[] FIELDS;
    static {
        ArrayList<Field> list = new ArrayList<Field>();
        for (Field field : StyleSpec.class.getDeclaredFields()) {
            if (field.getType() == StyleValue.class &&
                !Modifier.isStatic(field.getModifiers())) {
                list.add(field);
            }
        }
        FIELDS = list.toArray(new Field[list.size()]);
    }

    /**
     * Properties which do not change the style of the attribute fields of a form.
     */
    private static final String[] NOT_STYLE = {
        "attributeContentLeft", "attributeContentMiddle", "attributeContentRight",
        "showAttribute"
    };

    public StyleSpec()
    {
    }

    /**
     * Sets all properties to null.
     */
    public void clear()
    {
        try {
            for (Field field : FIELDS) {
                field.set(this, null);
            }
        } catch (IllegalAccessException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
    }

    /**
     * Copies into this spec the properties specified by other, which
     * override those of this spec.
     */
    public void put(StyleSpec other)
    {
        try {
            for (Field field : FIELDS) {
                Object value = field.get(other);
                if (value != null) {
                    field.set(this, value);
                }
            }
        } catch (IllegalAccessException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
    }

    /**
     * Returns a new spec holding the same values as this one.
     */
    public StyleSpec copy()
    {
        StyleSpec copy = new StyleSpec();
        copy.put(this);
        return copy;
    }

    /**
     * Tells whether this spec specifies a property other than those
     * controlling the presentation of an attribute (attribute-content-*,
     * show-attribute).
     */
    public boolean specifiesStyle()
    {
        try {
            loop:
            for (Field field : FIELDS) {
                if (field.get(this) != null) {
                    for (String name : NOT_STYLE) {
                        if (name.equals(field.getName())) {
                            continue loop;
                        }
                    }
                    return true;
                }
            }
        } catch (IllegalAccessException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
        return false;
    }
}
