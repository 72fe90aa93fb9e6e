/*
 * Expands a shorthand property into its longhand properties and passes each one to the wrapped
 * handler. property dispatches on the exact property name to box, border, borderRadius,
 * background, font or listStyle. Each of these classifies the components, fills the omitted parts
 * with their initial values and then emits the longhands through handler.property. Every longhand
 * value has the leading operator of its first component cleared. Any value these methods reject
 * goes to invalidValue, which a subclass can override. The three setters change fields that are
 * read during each expansion, so they take effect only for later calls to property.
 */
package com.obdelio.xmledit.cssparser;

import java.util.ArrayList;

/**
 * Expands the CSS shorthand properties (margin, padding, border, border-top,
 * border-width, border-style, border-color, border-radius, background,
 * font, list-style) to their longhand properties, which are passed to
 * {@link Handler#property} of the handler given to the constructor.
 * Omitted parts get their initial value.
 */
public class ShorthandHandler
{
    /**
     * Box order; expandBox returns its four values in this order, and border builds names such as
     * border-top-width from these entries.
     */
    private static final String[] SIDES = { "top", "right", "bottom", "left" };
    /**
     * Corner order that lines up index by index with SIDES, so the four values from expandBox land
     * on the corners starting at top-left.
     */
    private static final String[] CORNERS = {
        "top-left", "top-right", "bottom-right", "bottom-left"
    };

    /**
     * These keyword tables are matched ignoring case by isKeyword, and only against identifier
     * components.
     */
    private static final String[] BORDER_STYLES = {
        "none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset",
        "outset"
    };
    private static final String[] BORDER_WIDTHS = { "thin", "medium", "thick" };
    private static final String[] REPEATS = { "repeat", "repeat-x", "repeat-y", "no-repeat" };
    private static final String[] ATTACHMENTS = { "scroll", "fixed" };
    private static final String[] POSITIONS = { "left", "right", "top", "bottom", "center" };
    private static final String[] FONT_SIZES = {
        "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large", "larger",
        "smaller"
    };
    private static final String[] FONT_STYLES = { "italic", "oblique" };
    private static final String[] FONT_WEIGHTS = { "bold", "bolder", "lighter" };
    private static final String[] LIST_STYLE_POSITIONS = { "inside", "outside" };
    private static final String[] LIST_STYLE_TYPES = {
        "disc", "circle", "square", "decimal", "decimal-leading-zero", "lower-roman",
        "upper-roman", "lower-greek", "lower-alpha", "lower-latin", "upper-alpha",
        "upper-latin", "armenian", "georgian"
    };

    /**
     * Receives every longhand produced here; a name that is not a shorthand is never passed to it
     * by this class.
     */
    protected final Handler handler;
    /**
     * Null leaves border-*-color out of the output when the border shorthand gives no color.
     */
    private String initialBorderColor;
    /**
     * Read by isImage for both background and list-style.
     */
    private boolean allowIcon;
    /**
     * Read by isImage only when the value being checked belongs to background.
     */
    private boolean allowGradient;

    public ShorthandHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Value given to border-*-color when a border shorthand has no color; null (the default)
     * means that the color is not set.
     */
    public void setInitialBorderColor(String color)
    {
        initialBorderColor = color;
    }

    /**
     * Specifies whether <code>icon()</code> is an image in background and list-style.
     */
    public void setAllowIcon(boolean allow)
    {
        allowIcon = allow;
    }

    /**
     * Specifies whether the gradient functions are images in background.
     */
    public void setAllowGradient(boolean allow)
    {
        allowGradient = allow;
    }

    /**
     * Expands the specified property if it is a shorthand.
     *
     * @return false if name is not a shorthand property (the caller then handles it);
     * otherwise true, or the result of {@link #invalidValue} when the value is invalid.
     */
    public boolean property(String name, ValueComponent[] value, boolean important)
    {
        // The String switch compares exactly, so a name such as "Margin" is not expanded and
        // yields false.
        switch (name) {
        case "margin":
        case "padding":
            // For margin the prefix "margin-" and empty suffix give margin-top, margin-right,
            // margin-bottom, margin-left.
            return box(name, name + "-", "", value, important);
        case "border-width":
            return box(name, "border-", "-width", value, important);
        case "border-style":
            return box(name, "border-", "-style", value, important);
        case "border-color":
            return box(name, "border-", "-color", value, important);
        case "border":
            return border(name, SIDES, value, important);
        case "border-top":
        case "border-right":
        case "border-bottom":
        case "border-left":
            // "border-" has seven characters, so the substring is the side alone, e.g.
            // "border-left" gives { "left" }.
            return border(name, new String[] { name.substring(7) }, value, important);
        case "border-radius":
            return borderRadius(value, important);
        case "background":
            return background(value, important);
        case "font":
            return font(value, important);
        case "list-style":
            return listStyle(value, important);
        default:
            return false;
        }
    }

    /**
     * Invoked when the value of a shorthand property is invalid. This implementation returns
     * false, so that the caller handles the property as if it were not a shorthand.
     *
     * @return the value to be returned by {@link #property}
     */
    protected boolean invalidValue(String name, ValueComponent[] value)
    {
        // An override returning true tells the caller the property was consumed even though
        // nothing was emitted.
        return false;
    }

    // -----------------------------------------------------------------------

    private boolean box(String name, String prefix, String suffix,
                        ValueComponent[] value, boolean important)
    {
        // Box shorthands take one to four plain components; any component preceded by an operator,
        // such as a comma or slash, is rejected.
        if (value.length > 4 || hasOperator(value, 0)) {
            return invalidValue(name, value);
        }

        // For example "1px 2px" gives top 1px, right 2px, bottom 1px and left 2px.
        ValueComponent[] sides = expandBox(value);
        for (int i = 0; i < 4; ++i) {
            emit(prefix + SIDES[i] + suffix, sides[i], important);
        }
        return true;
    }

    /**
     * 1 to 4 values to top, right, bottom, left.
     */
    private static ValueComponent[] expandBox(ValueComponent[] value)
    {
        // A missing bottom repeats top and a missing left repeats right, so "1 2 3" gives top 1,
        // right 2, bottom 3, left 2.
        ValueComponent top = value[0];
        ValueComponent right = (value.length > 1) ? value[1] : top;
        ValueComponent bottom = (value.length > 2) ? value[2] : top;
        ValueComponent left = (value.length > 3) ? value[3] : right;
        return new ValueComponent[] { top, right, bottom, left };
    }

    private boolean border(String name, String[] sides, ValueComponent[] value,
                           boolean important)
    {
        ValueComponent width = null;
        ValueComponent style = null;
        ValueComponent color = null;

        // A sole "inherit" is copied to width, style and color of every side.
        if (isInherit(value)) {
            width = style = color = value[0];
        } else {
            if (value.length > 3 || hasOperator(value, 0)) {
                return invalidValue(name, value);
            }

            // Tests run in the order width, style, color, and each slot is filled only once. So
            // "1px 2px" fails because the second length matches neither a style nor a color. A
            // unitless 0 always counts as a width.
            for (ValueComponent component : value) {
                if (width == null && (isLength(component) ||
                                      isKeyword(component, BORDER_WIDTHS))) {
                    width = component;
                } else if (style == null && isKeyword(component, BORDER_STYLES)) {
                    style = component;
                } else if (color == null && isColor(component)) {
                    color = component;
                } else {
                    return invalidValue(name, value);
                }
            }

            // Omitted parts get medium and none.
            if (width == null) {
                width = identifier("medium");
            }
            if (style == null) {
                style = identifier("none");
            }
            // With no initial color set, color stays null and the color longhands are skipped
            // below.
            if (color == null && initialBorderColor != null) {
                color = identifier(initialBorderColor);
            }
        }

        for (String side : sides) {
            emit("border-" + side + "-width", width, important);
            emit("border-" + side + "-style", style, important);
            if (color != null) {
                emit("border-" + side + "-color", color, important);
            }
        }
        return true;
    }

    private boolean borderRadius(ValueComponent[] value, boolean important)
    {
        // Records the index of the first '/' found at index 1 or later. A second '/' or any other
        // operator sets slash to value.length as a marker for an invalid value.
        int slash = -1;
        for (int i = 1; i < value.length; ++i) {
            if (value[i].operator == '/' && slash < 0) {
                slash = i;
            } else if (value[i].operator != ValueComponent.NONE) {
                slash = value.length;
                break;
            }
        }
        // A leading operator is invalid as well. Because slash is at least 1 and at most the last
        // index, both halves are non-empty when a slash is present.
        if (value[0].operator != ValueComponent.NONE || slash == value.length) {
            return invalidValue("border-radius", value);
        }

        // For "1px 2px / 3px" slash is 2, so horizontal is [1px, 2px] and vertical is [3px], the
        // '/' being cleared by slice.
        ValueComponent[] horizontal = (slash < 0) ? value : slice(value, 0, slash);
        ValueComponent[] vertical = (slash < 0) ? null : slice(value, slash, value.length);
        // Each half is expanded like a box value, so it may hold at most four components.
        if (horizontal.length > 4 || (vertical != null && vertical.length > 4)) {
            return invalidValue("border-radius", value);
        }

        // Box order (top, right, bottom, left) is also the corner order from top-left.
        ValueComponent[] h = expandBox(horizontal);
        ValueComponent[] v = (vertical == null) ? null : expandBox(vertical);
        // Continuing the example, h is [1px, 2px, 1px, 2px] and v is all 3px, so top-left gets
        // "1px 3px" and top-right gets "2px 3px". A corner may carry two components, so
        // handler.property is called directly instead of emit.
        for (int i = 0; i < 4; ++i) {
            ValueComponent[] corner = (v == null) ?
                new ValueComponent[] { noOperator(h[i]) } :
                new ValueComponent[] { noOperator(h[i]), noOperator(v[i]) };
            handler.property("border-" + CORNERS[i] + "-radius", corner, important);
        }
        return true;
    }

    private boolean background(ValueComponent[] value, boolean important)
    {
        ValueComponent color = null;
        ValueComponent image = null;
        ValueComponent repeat = null;
        ValueComponent attachment = null;
        ValueComponent[] position = null;

        // For inherit, position receives the one-element array holding the inherit keyword itself.
        if (isInherit(value)) {
            color = image = repeat = attachment = value[0];
            position = value;
        } else {
            // Any operator, such as a comma between layers, makes the whole value invalid.
            if (hasOperator(value, 0)) {
                return invalidValue("background", value);
            }

            for (int i = 0; i < value.length; ++i) {
                ValueComponent component = value[i];

                // Tests run in the order image, repeat, attachment, position, color. So "none" is
                // taken as the image, and a keyword such as "left" or "center" becomes a position.
                if (image == null && isImage(component, true)) {
                    image = component;
                } else if (repeat == null && isKeyword(component, REPEATS)) {
                    repeat = component;
                } else if (attachment == null && isKeyword(component, ATTACHMENTS)) {
                    attachment = component;
                } else if (position == null && isPosition(component)) {
                    // A position may span two consecutive components; "url(a) center top" gives
                    // position [center, top], and i skips the second. A third position component
                    // then fails the color test and is rejected.
                    if (i+1 < value.length && isPosition(value[i+1])) {
                        position = slice(value, i, i+2);
                        ++i;
                    } else {
                        position = slice(value, i, i+1);
                    }
                } else if (color == null && isColor(component)) {
                    color = component;
                } else {
                    return invalidValue("background", value);
                }
            }

            if (color == null) {
                color = identifier("transparent");
            }
            if (image == null) {
                image = identifier("none");
            }
            if (repeat == null) {
                repeat = identifier("repeat");
            }
            if (attachment == null) {
                attachment = identifier("scroll");
            }
            if (position == null) {
                // The default position is 0% 0%.
                position = new ValueComponent[] { percentage(0), percentage(0) };
            }
        }

        emit("background-color", color, important);
        emit("background-image", image, important);
        emit("background-repeat", repeat, important);
        emit("background-attachment", attachment, important);
        // Position can hold two components, so it is passed as an array; slice has already cleared
        // the operator of its first one.
        handler.property("background-position", position, important);
        return true;
    }

    private boolean font(ValueComponent[] value, boolean important)
    {
        ValueComponent style = null;
        ValueComponent variant = null;
        ValueComponent weight = null;
        ValueComponent size = null;
        ValueComponent lineHeight = null;
        ValueComponent[] family = null;

        if (isInherit(value)) {
            style = variant = weight = size = lineHeight = value[0];
            family = value;
        } else {
            // Style, variant and weight may only appear among the first three components, in any
            // order. "normal" is skipped without filling a slot. The first component that matches
            // none of them stops the loop with i pointing at it, and that component must then be
            // the size.
            int i = 0;
            int count = value.length;
            for (; i < count && i < 3; ++i) {
                ValueComponent component = value[i];
                // Any operator before the size is invalid.
                if (component.operator != ValueComponent.NONE) {
                    return invalidValue("font", value);
                }

                if (isKeyword(component, "normal")) {
                    continue;
                } else if (style == null && isKeyword(component, FONT_STYLES)) {
                    style = component;
                } else if (variant == null && isKeyword(component, "small-caps")) {
                    variant = component;
                } else if (weight == null &&
                           (isKeyword(component, FONT_WEIGHTS) ||
                            (component.type == ValueComponent.NUMBER &&
                             component.numericValue >= 100 &&
                             component.numericValue <= 900))) {
                    weight = component;
                } else {
                    break;
                }
            }

            // The size is required and must follow directly. It may be a size keyword, a length, a
            // percentage or a function of any name; anything else there is invalid.
            if (i < count && value[i].operator == ValueComponent.NONE &&
                (isKeyword(value[i], FONT_SIZES) || isLength(value[i]) ||
                 value[i].type == ValueComponent.PERCENTAGE ||
                 value[i].type == ValueComponent.FUNCTION)) {
                size = value[i++];
            } else {
                return invalidValue("font", value);
            }

            // A component preceded by '/' right after the size is the line-height, e.g. 1.2 in
            // "12px/1.2".
            if (i < count && value[i].operator == '/') {
                lineHeight = noOperator(value[i++]);
            }

            // At least one family component must remain, and it must not start with an operator.
            // "bold 12px/1.2 Arial, sans-serif" thus gives the family [Arial, sans-serif] with the
            // comma kept on the second one.
            if (i == count || value[i].operator != ValueComponent.NONE) {
                return invalidValue("font", value);
            }
            family = slice(value, i, count);
            // Commas may separate family names, but a further '/' is invalid.
            for (int j = 1; j < family.length; ++j) {
                if (family[j].operator == '/') {
                    return invalidValue("font", value);
                }
            }

            // Size has no default here because a font value without a size has already been
            // rejected.
            if (style == null) {
                style = identifier("normal");
            }
            if (variant == null) {
                variant = identifier("normal");
            }
            if (weight == null) {
                weight = identifier("normal");
            }
            if (lineHeight == null) {
                lineHeight = identifier("normal");
            }
        }

        emit("font-style", style, important);
        emit("font-variant", variant, important);
        emit("font-weight", weight, important);
        emit("font-size", size, important);
        emit("line-height", lineHeight, important);
        // The family keeps its separating commas and may have several components, so it bypasses
        // emit.
        handler.property("font-family", family, important);
        return true;
    }

    private boolean listStyle(ValueComponent[] value, boolean important)
    {
        ValueComponent type = null;
        ValueComponent position = null;
        ValueComponent image = null;
        // "none" may stand for the type or the image, so occurrences are counted here and given
        // out after the other keywords have been placed.
        int noneCount = 0;

        if (isInherit(value)) {
            type = position = image = value[0];
        } else {
            // List-style takes at most three plain components.
            if (value.length > 3 || hasOperator(value, 0)) {
                return invalidValue("list-style", value);
            }

            for (ValueComponent component : value) {
                if (isKeyword(component, "none")) {
                    ++noneCount;
                } else if (type == null && isKeyword(component, LIST_STYLE_TYPES)) {
                    type = component;
                } else if (position == null && isKeyword(component, LIST_STYLE_POSITIONS)) {
                    position = component;
                } else if (image == null && isImage(component, false)) {
                    image = component;
                } else {
                    return invalidValue("list-style", value);
                }
            }

            // "none" sets whichever of type and image is not otherwise given.
            if (type == null && noneCount > 0) {
                type = identifier("none");
                --noneCount;
            }
            if (image == null && noneCount > 0) {
                image = identifier("none");
                --noneCount;
            }
            // Any "none" left over is invalid. "none none" sets both type and image, but "disc
            // none none" leaves one unused and is rejected.
            if (noneCount > 0) {
                return invalidValue("list-style", value);
            }

            // Parts still missing get disc, outside and none.
            if (type == null) {
                type = identifier("disc");
            }
            if (position == null) {
                position = identifier("outside");
            }
            if (image == null) {
                image = identifier("none");
            }
        }

        emit("list-style-type", type, important);
        emit("list-style-position", position, important);
        emit("list-style-image", image, important);
        return true;
    }

    // -----------------------------------------------------------------------

    private void emit(String name, ValueComponent component, boolean important)
    {
        // Every single-component longhand passes through here, so its value never begins with a
        // comma or slash taken from the shorthand.
        handler.property(name, new ValueComponent[] { noOperator(component) }, important);
    }

    private static ValueComponent noOperator(ValueComponent component)
    {
        // Returns the component itself when it has no operator; otherwise it returns copy() with
        // the operator cleared.
        if (component.operator == ValueComponent.NONE) {
            return component;
        }
        ValueComponent copy = component.copy();
        copy.operator = ValueComponent.NONE;
        return copy;
    }

    private static ValueComponent[] slice(ValueComponent[] value, int from, int to)
    {
        // Only the first element loses its operator; later ones keep theirs, which preserves the
        // commas between font family names.
        ArrayList<ValueComponent> list = new ArrayList<ValueComponent>();
        for (int i = from; i < to; ++i) {
            list.add((i == from) ? noOperator(value[i]) : value[i]);
        }
        return list.toArray(new ValueComponent[list.size()]);
    }

    private static ValueComponent identifier(String name)
    {
        // Builds the keywords used as initial values for omitted parts.
        ValueComponent component = new ValueComponent();
        component.type = ValueComponent.IDENTIFIER;
        component.stringValue = name;
        return component;
    }

    private static ValueComponent percentage(double value)
    {
        ValueComponent component = new ValueComponent();
        component.type = ValueComponent.PERCENTAGE;
        component.numericValue = value;
        return component;
    }

    /**
     * True if a component, from index from on, is preceded by an operator.
     */
    private static boolean hasOperator(ValueComponent[] value, int from)
    {
        // Called with 0 throughout this class, so it checks every component including the first.
        for (int i = from; i < value.length; ++i) {
            if (value[i].operator != ValueComponent.NONE) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInherit(ValueComponent[] value)
    {
        // "inherit" is recognized only when it is the sole component; mixed with other parts it
        // fails classification like any other keyword.
        return value.length == 1 && isKeyword(value[0], "inherit");
    }

    private static boolean isKeyword(ValueComponent component, String... keywords)
    {
        // The match ignores case, so "SOLID" is a border style.
        if (component.type != ValueComponent.IDENTIFIER) {
            return false;
        }
        for (String keyword : keywords) {
            if (keyword.equalsIgnoreCase(component.stringValue)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLength(ValueComponent component)
    {
        // A unitless zero counts as a length, while other bare numbers do not.
        return component.type == ValueComponent.LENGTH ||
            (component.type == ValueComponent.NUMBER && component.numericValue == 0);
    }

    private static boolean isPosition(ValueComponent component)
    {
        return isLength(component) || component.type == ValueComponent.PERCENTAGE ||
            isKeyword(component, POSITIONS);
    }

    private static boolean isColor(ValueComponent component)
    {
        // Accepts hex colors; functions whose names start with rgb or hsl, such as rgba or hsla;
        // names known to ParseUtil as colors or system colors; and transparent and currentcolor in
        // any case.
        switch (component.type) {
        case ValueComponent.HEX_COLOR:
            return true;
        case ValueComponent.FUNCTION:
            return component.functionName.startsWith("rgb") ||
                component.functionName.startsWith("hsl");
        case ValueComponent.IDENTIFIER:
            {
                String name = component.stringValue;
                return ParseUtil.nameToRGB(name) != null ||
                    ParseUtil.systemNameToRGB(name) != null ||
                    "transparent".equalsIgnoreCase(name) ||
                    "currentcolor".equalsIgnoreCase(name);
            }
        default:
            return false;
        }
    }

    private boolean isImage(ValueComponent component, boolean background)
    {
        // URIs always count as images. "none" counts only for background, because listStyle places
        // "none" through noneCount. A function named icon needs allowIcon. A function whose name
        // ends in "-gradient", such as linear-gradient, needs both background and allowGradient.
        switch (component.type) {
        case ValueComponent.URI:
            return true;
        case ValueComponent.IDENTIFIER:
            return background && isKeyword(component, "none");
        case ValueComponent.FUNCTION:
            {
                String name = component.functionName;
                return (allowIcon && "icon".equals(name)) ||
                    (background && allowGradient && name.endsWith("-gradient"));
            }
        default:
            return false;
        }
    }
}
