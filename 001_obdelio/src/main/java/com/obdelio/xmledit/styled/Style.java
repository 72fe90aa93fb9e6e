/*
 * Holds the computed presentation properties of one styled element: box margins, padding, borders,
 * corner radius and background, plus font, line height, colour, alignment, direction, decoration,
 * white-space handling and list style. The constructor sets the inheritable properties and then
 * calls resetNonInherited, which calls resetBox. The resets restore the non-inherited and box
 * fields and leave the inherited ones alone. copyBox, mergeBox, horizontalFlipBox, hasBox and
 * hasVerticalBorderOrPadding work only on the box fields. The nested enums turn lowercase keywords
 * into constants and back, and each fromString returns null for a name it does not know. equals
 * and hashCode cover every field but compare fontSpec by identity.
 */
package com.obdelio.xmledit.styled;

import java.awt.Color;

final public class Style implements Cloneable
{
    // Margins around a box's border.
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;

    // Padding between a box's border and content.
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    // null: no rounded corners.
    public BorderRadius borderRadius;

    public static enum BorderStyle {
	NONE,
	SOLID,
	DOTTED,	
	DASHED, 
	DOUBLE,
	GROOVE,
	RIDGE,
	INSET,
	OUTSET,
	GRIDLINE,
	HIDDEN;

	/**
	 * Matches the exact lowercase keyword, so case matters. Any other string, null included, gives
	 * null instead of an exception, and callers must check for it.
	 */
	static public BorderStyle fromString(String valueName) {
	    if ("none".equals(valueName)) {
		return NONE;
	    } else if ("solid".equals(valueName)) {
		return SOLID;
	    } else if ("dotted".equals(valueName)) {
		return DOTTED;
	    } else if ("dashed".equals(valueName)) {
		return DASHED;
	    } else if ("double".equals(valueName)) {
		return DOUBLE;
	    } else if ("groove".equals(valueName)) {
		return GROOVE;
	    } else if ("ridge".equals(valueName)) {
		return RIDGE;
	    } else if ("inset".equals(valueName)) {
		return INSET;
	    } else if ("outset".equals(valueName)) {
		return OUTSET;
	    } else if ("gridline".equals(valueName)) {
		return GRIDLINE;
	    } else if ("hidden".equals(valueName)) {
		return HIDDEN;
	    } else {
		return null; // error
	    }
	}

	/**
	 * Returns the same keyword that fromString accepts, so fromString(x.toString()) gives x back
	 * for every constant.
	 */
	public String toString() {
	    switch (this) {
	    case NONE:
		return "none";
	    case SOLID:
		return "solid";
	    case DOTTED:
		return "dotted";
	    case DASHED:
		return "dashed";
	    case DOUBLE:
		return "double";
	    case GROOVE:
		return "groove";
	    case RIDGE:
		return "ridge";
	    case INSET:
		return "inset";
	    case OUTSET:
		return "outset";
	    case GRIDLINE:
		return "gridline";
	    case HIDDEN:
		return "hidden";
	    default:
		return "???";
	    }
	}
    }

    public BorderStyle borderTopStyle;
    public BorderStyle borderRightStyle;
    public BorderStyle borderBottomStyle;
    public BorderStyle borderLeftStyle;

    // The effective width of these borders.
    public int borderWidth;

    public Color borderTopColor;
    public Color borderRightColor;
    public Color borderBottomColor;
    public Color borderLeftColor;

    /**
     * The default lineHeight set by the constructor. hashCode folds lineHeight in as (lineHeight -
     * 1.0) * 1000 truncated, so 1.5 adds 500.
     */
    public static final double NORMAL_LINE_HEIGHT = 1.2;
    public double lineHeight;

    public enum VerticalAlign {
	BASELINE,
	SUB,
	SUPER,
	TOP,
	TEXT_TOP,
	MIDDLE,
	BOTTOM,
	TEXT_BOTTOM;

	public static VerticalAlign fromString(String valueName) {
	    if ("baseline".equals(valueName)) {
		return BASELINE;
	    } else if ("sub".equals(valueName)) {
		return SUB;
	    } else if ("super".equals(valueName)) {
		return SUPER;
	    } else if ("top".equals(valueName)) {
		return TOP;
	    } else if ("text-top".equals(valueName)) {
		return TEXT_TOP;
	    } else if ("middle".equals(valueName)) {
		return MIDDLE;
	    } else if ("bottom".equals(valueName)) {
		return BOTTOM;
	    } else if ("text-bottom".equals(valueName)) {
	       return TEXT_BOTTOM;
	    } else {
		return null; // error
	    }
	}

	public String toString() {
	    switch (this) {
	    case BASELINE:
		return "baseline";
	    case SUB:
		return "sub";
	    case SUPER:
		return "super";
	    case TOP:
		return "top";
	    case TEXT_TOP:
		return "text-top";
	    case MIDDLE:
		return "middle";
	    case BOTTOM:
		return "bottom";
	    case TEXT_BOTTOM:
		return "text-bottom";
	    default:
		return "???";
	    }
	}
    }

    /**
     * Not inherited: resetNonInherited sets it back to BASELINE.
     */
    public VerticalAlign verticalAlign;

    public Color color;
    public Color backgroundColor;
    public BackgroundPaint backgroundPaint;

    public FontSpec fontSpec;

    public int textIndent;

    public static enum TextAlign {
	LEFT,
	RIGHT,
	CENTER; 	// Horizontal text centering.
 
	static public TextAlign fromString(String valueName) {
	    if ("left".equals(valueName)) {
		return LEFT;
	    } else if ("right".equals(valueName)) {
		return RIGHT;
	    } else if ("center".equals(valueName)) {
		return CENTER;
	    } else {
		return null; // error
	    }
	}

	public String toString() {
	    switch (this) {
	    case LEFT:
		return "left";
	    case RIGHT:
		return "right";
	    case CENTER:
		return "center";
	    default:
		return "???";
	    }
	}
    }

    /**
     * This is the logical alignment. getTextAlign gives the side actually used once direction is
     * taken into account.
     */
    public TextAlign textAlign;

    public static enum Direction {
	LTR,
	RTL
    }

    public Direction direction;

    public enum TextDecoration {
	NONE,
	UNDERLINE,
	OVERLINE,
	LINE_THROUGH;

	public String toString() {
	    switch (this) {
	    case NONE:
		return "none";
	    case UNDERLINE:
		return "underline";
	    case OVERLINE:
		return "overline";
	    case LINE_THROUGH:
		return "line-through";
	    default:
		return "???";
	    }
	}
    }

    public TextDecoration textDecoration;

    public enum WhiteSpace {
	NORMAL,
	PRE,
	NOWRAP;

	public String toString() {
	    switch (this) {
	    case NORMAL:
		return "normal";
	    case PRE:
		return "pre";
	    case NOWRAP:
		return "nowrap";
	    default:
		return "???";
	    }
	}
    }
    
    public WhiteSpace whiteSpace;

    public ListStyle listStyle;

    /**
     * color must be set before resetNonInherited runs, because resetBox copies color into all four
     * border colours. Moving that call earlier would leave the border colours null.
     */
    public Style() {
	// Inherited properties.
	color = Color.black;

	fontSpec = FontSpec.getDefault();
	lineHeight = NORMAL_LINE_HEIGHT;

	textIndent = 0;
	textAlign = TextAlign.LEFT;

	direction = Direction.LTR;
	whiteSpace = WhiteSpace.NORMAL;

	listStyle = null;

	resetNonInherited();
    }

    /**
     * Clears vertical alignment and decoration, then every box field, and keeps the inherited
     * values set by the constructor.
     */
    public void resetNonInherited() {
	verticalAlign = VerticalAlign.BASELINE;
	textDecoration = TextDecoration.NONE;

	resetBox();
    }

    /**
     * Border colours take the current color: if color is red when this runs, all four border
     * colours become red. Border styles become NONE with width 0, so hasBox reports no border
     * afterwards.
     */
    public void resetBox() {
	marginLeft = marginBottom = marginRight = marginTop = 0;
	paddingLeft = paddingBottom = paddingRight = paddingTop = 0;
	
	borderRadius = null;

	borderLeftStyle = borderBottomStyle = borderRightStyle = 
	    borderTopStyle = BorderStyle.NONE;
	borderWidth = 0;
	borderLeftColor = borderBottomColor = borderRightColor = 
	    borderTopColor = color;

	backgroundColor = null;
	backgroundPaint = null;
    }

    /**
     * Turns the logical alignment into a physical one. Under RTL, LEFT becomes RIGHT and RIGHT
     * becomes LEFT, while CENTER and every LTR value pass through. The textAlign field itself is
     * not changed.
     */
    public TextAlign getTextAlign() {
	TextAlign align = textAlign;
	if (direction == Direction.RTL) {
	    switch (align) {
	    case LEFT:
		align = TextAlign.RIGHT;
		break;
	    case RIGHT:
		align = TextAlign.LEFT;
		break;
	    case CENTER:
		break;
	    }
	}

	return align;
    }

    /**
     * Swaps the left and right margins, padding, border styles and border colours. Top and bottom
     * values stay as they are, so calling this twice restores the side fields.
     */
    public void horizontalFlipBox() {
	// Flip horizontally.

        int tmp = marginRight;
	marginRight = marginLeft;
	marginLeft = tmp;

        tmp = paddingRight;
	paddingRight = paddingLeft;
	paddingLeft = tmp;

	BorderStyle bs = borderRightStyle;
	borderRightStyle = borderLeftStyle;
	borderLeftStyle = bs;

	Color bc = borderRightColor;
	borderRightColor = borderLeftColor;
	borderLeftColor = bc;

	// Builds a new BorderRadius from the same corner values instead of changing the current one.
	// That instance may be shared with other styles through copyBox or copy.
	if (borderRadius != null) {
	    borderRadius = new BorderRadius(
	      borderRadius.topLeftH, borderRadius.topLeftV,
	      borderRadius.bottomLeftH, borderRadius.bottomLeftV,
	      borderRadius.bottomRightH, borderRadius.bottomRightV,
	      borderRadius.topRightH, borderRadius.topRightV);
	}
    }

    /**
     * True if any box feature is set: a border with positive width and a non-NONE side, a corner
     * radius, a background colour or paint, positive padding, or a margin other than 0. Negative
     * margins count here, but negative padding does not.
     */
    public boolean hasBox() {
	return ((borderWidth > 0 &&
		 (borderTopStyle != BorderStyle.NONE ||
		  borderRightStyle != BorderStyle.NONE ||
		  borderBottomStyle != BorderStyle.NONE ||
		  borderLeftStyle != BorderStyle.NONE)) ||
		borderRadius != null ||
		backgroundColor != null ||
		backgroundPaint != null ||
		paddingTop > 0 || paddingRight > 0 ||
		paddingBottom > 0 || paddingLeft > 0 ||
		marginTop != 0 || marginRight != 0 ||
		marginBottom != 0 || marginLeft != 0);
    }

    /**
     * Overwrites every box field with the value from s. Colours, borderRadius and backgroundPaint
     * are shared by reference, not duplicated.
     */
    public void copyBox(Style s) {
	marginTop = s.marginTop;
	marginRight = s.marginRight;
	marginBottom = s.marginBottom;
	marginLeft = s.marginLeft;

	paddingTop = s.paddingTop;
	paddingRight = s.paddingRight;
	paddingBottom = s.paddingBottom;
	paddingLeft = s.paddingLeft;

	backgroundColor = s.backgroundColor;
	backgroundPaint = s.backgroundPaint;

	borderRadius = s.borderRadius;

	borderTopStyle = s.borderTopStyle;
	borderRightStyle = s.borderRightStyle;
	borderBottomStyle = s.borderBottomStyle;
	borderLeftStyle = s.borderLeftStyle;

	borderWidth = s.borderWidth;

	borderTopColor = s.borderTopColor;
	borderRightColor = s.borderRightColor;
	borderBottomColor = s.borderBottomColor;
	borderLeftColor = s.borderLeftColor;
    }

    /**
     * Fills in only the box fields of this style that are still empty or zero, so values already
     * set here win. For example, marginTop 0 here and 5 in s gives 5, but marginTop 3 here stays
     * 3. Only positive padding in s is taken, while any margin other than 0 is.
     */
    public void mergeBox(Style s) {
	if (s.marginTop != 0 && marginTop == 0) {
	    marginTop = s.marginTop;
	}

	if (s.marginRight != 0 && marginRight == 0) {
	    marginRight = s.marginRight;
	}

	if (s.marginBottom != 0 && marginBottom == 0) {
	    marginBottom = s.marginBottom;
	}

	if (s.marginLeft != 0 && marginLeft == 0) {
	    marginLeft = s.marginLeft;
	}

	if (s.paddingTop > 0 && paddingTop == 0) {
	    paddingTop = s.paddingTop;
	}

	if (s.paddingRight > 0 && paddingRight == 0) {
	    paddingRight = s.paddingRight;
	}

	if (s.paddingBottom > 0 && paddingBottom == 0) {
	    paddingBottom = s.paddingBottom;
	}

	if (s.paddingLeft > 0 && paddingLeft == 0) {
	    paddingLeft = s.paddingLeft;
	}

	if (s.backgroundColor != null && backgroundColor == null) {
	    backgroundColor = s.backgroundColor;
	}

	if (s.backgroundPaint != null && backgroundPaint == null) {
	    backgroundPaint = s.backgroundPaint;
	}

	if (s.borderRadius != null && borderRadius == null) {
	    borderRadius = s.borderRadius;
	}

	// Borders merge as one unit. The side styles, width and colours all come from s, and only when
	// s has a border and this style has none, so sides from the two styles are never mixed.
	if (s.borderWidth > 0 &&
	    (s.borderTopStyle != BorderStyle.NONE ||
	     s.borderRightStyle != BorderStyle.NONE ||
	     s.borderBottomStyle != BorderStyle.NONE ||
	     s.borderLeftStyle != BorderStyle.NONE)) {
	    if (borderWidth <= 0 ||
		(borderTopStyle == BorderStyle.NONE &&
		 borderRightStyle == BorderStyle.NONE &&
		 borderBottomStyle == BorderStyle.NONE &&
		 borderLeftStyle == BorderStyle.NONE)) {
		// this.border must take precedence over s.border.

		borderTopStyle = s.borderTopStyle;
		borderRightStyle = s.borderRightStyle;
		borderBottomStyle = s.borderBottomStyle;
		borderLeftStyle = s.borderLeftStyle;

		borderWidth = s.borderWidth;

		borderTopColor = s.borderTopColor;
		borderRightColor = s.borderRightColor;
		borderBottomColor = s.borderBottomColor;
		borderLeftColor = s.borderLeftColor;
	    }
	}
    }

    /**
     * Like hasBox, but ignores margins, backgrounds and left/right padding. A border on any side
     * counts, including a left or right one.
     */
    public boolean hasVerticalBorderOrPadding() {
	return ((borderWidth > 0 &&
		 (borderTopStyle != BorderStyle.NONE ||
		  borderRightStyle != BorderStyle.NONE ||
		  borderBottomStyle != BorderStyle.NONE ||
		  borderLeftStyle != BorderStyle.NONE)) ||
		borderRadius != null ||
		paddingTop > 0 || paddingBottom > 0);
    }

    /**
     * Object.clone copies field by field, so fontSpec, the colours, borderRadius, backgroundPaint
     * and listStyle are shared with the original. The class implements Cloneable, so the catch
     * branch returning null is not expected to run.
     */
    public Style copy() {
	try {
	    return (Style) this.clone();
	} catch (CloneNotSupportedException e) {
	    e.printStackTrace(); // unexpected
	    return null;
	}
    }

    /**
     * color is read without a null check, so both styles must have a non-null color. fontSpec is
     * compared with ==, so two distinct FontSpec objects make the styles unequal even if they
     * describe the same font.
     */
    public boolean equals(Object other) {
	if (other != null && other instanceof Style) {
	    Style s = (Style) other;
	    return marginTop == s.marginTop &&
		marginRight == s.marginRight &&
		marginBottom == s.marginBottom &&
		marginLeft == s.marginLeft &&
		paddingTop == s.paddingTop &&
		paddingRight == s.paddingRight &&
		paddingBottom == s.paddingBottom &&
		paddingLeft == s.paddingLeft &&
		borderTopStyle == s.borderTopStyle &&
		borderRightStyle == s.borderRightStyle &&
		borderBottomStyle == s.borderBottomStyle &&
		borderLeftStyle == s.borderLeftStyle &&
		(((borderRadius == null && s.borderRadius == null) ||
		  (borderRadius != null && borderRadius.equals(s.borderRadius))) &&
		 borderWidth == s.borderWidth &&
		 ((borderTopColor == null && s.borderTopColor == null) ||
		  (borderTopColor != null && borderTopColor.equals(s.borderTopColor))) &&
		 ((borderRightColor == null && s.borderRightColor == null) ||
		  (borderRightColor != null &&
		   borderRightColor.equals(s.borderRightColor))) &&
		 ((borderBottomColor == null && s.borderBottomColor == null) ||
		  (borderBottomColor != null &&
		   borderBottomColor.equals(s.borderBottomColor))) &&
		 ((borderLeftColor == null && s.borderLeftColor == null) ||
		  (borderLeftColor != null &&
		   borderLeftColor.equals(s.borderLeftColor)))) &&
		lineHeight == s.lineHeight &&
		verticalAlign == s.verticalAlign &&
		color.equals(s.color) &&
		((backgroundColor == null && s.backgroundColor == null) ||
		 (backgroundColor != null && backgroundColor.equals(s.backgroundColor))) &&
		((backgroundPaint == null && s.backgroundPaint == null) ||
		 (backgroundPaint != null && backgroundPaint.equals(s.backgroundPaint))) &&
		fontSpec == s.fontSpec && // XXX might fail
		textIndent == s.textIndent &&
		textAlign == s.textAlign &&
		direction == s.direction &&
		textDecoration == s.textDecoration &&
	        whiteSpace == s.whiteSpace &&
		((listStyle == null && s.listStyle == null) ||
		 (listStyle != null && listStyle.equals(s.listStyle)));
	} else {
	    return false;
	}
    }

    /**
     * XORs the field values together. fontSpec goes in through identityHashCode, which matches the
     * == test in equals, so equal styles always hash the same. verticalAlign, textAlign,
     * direction, textDecoration, whiteSpace, the four border styles and color are used without
     * null checks.
     */
    public int hashCode() {
	return marginTop ^ marginRight ^ marginBottom ^ marginLeft ^
	    paddingTop ^ paddingRight ^ paddingBottom ^ paddingLeft ^
	    borderTopStyle.ordinal() ^ borderRightStyle.ordinal() ^
	    borderBottomStyle.ordinal() ^ borderLeftStyle.ordinal() ^
	    (borderRadius == null ? 0 : borderRadius.hashCode()) ^
	    borderWidth ^
	    (borderTopColor == null ? 0 : borderTopColor.hashCode()) ^
	    (borderRightColor == null ? 0 : borderRightColor.hashCode()) ^
	    (borderBottomColor == null ? 0 : borderBottomColor.hashCode()) ^
	    (borderLeftColor == null ? 0 : borderLeftColor.hashCode()) ^
	    ((int) ((lineHeight - 1.0) * 1000.0)) ^
	    verticalAlign.ordinal() ^
	    color.hashCode() ^
	    (backgroundColor == null ? 0 : backgroundColor.hashCode()) ^
	    (backgroundPaint == null ? 0 : backgroundPaint.hashCode()) ^
	    System.identityHashCode(fontSpec) ^ // XXX might fail
	    textIndent ^
	    textAlign.ordinal() ^
	    direction.ordinal() ^
	    textDecoration.ordinal() ^
	    whiteSpace.ordinal() ^
	    (listStyle == null ? 0 : listStyle.hashCode());
    }
}
