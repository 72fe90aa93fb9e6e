/*
 * A view's contract: its display kind, whether it lays out inline, and its tool-tip text. The
 * Display enum names the layout kinds, from inline and block through the table parts to tree and
 * list-item forms. Each Display maps one to one onto the StyleValue.Keyword constant of the same
 * name, and strings are parsed by way of that keyword.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.xmledit.stylesheet.StyleValue;

public interface StyledView
{
    public static enum Display {
	INLINE,
	BLOCK,
	MARKER,

	TABLE,
	INLINE_TABLE,
	TABLE_COLUMN_GROUP,
	TABLE_COLUMN,
	TABLE_ROW_GROUP,
	TABLE_HEADER_GROUP,
	TABLE_FOOTER_GROUP,
	TABLE_ROW,
	TABLE_CELL,
	TABLE_CAPTION,

	INLINE_BLOCK,

	TREE,
	INLINE_TREE,
	SUBTABLE,
	LIST_ITEM;

	/**
	 * Parses in two steps, text to keyword and then keyword to Display. The result is null when
	 * the text is not a keyword or when the keyword names no display kind.
	 */
	public static Display fromString(String display) {
	    StyleValue.Keyword keyword =
		StyleValue.Keyword.fromString(display);

	    return (keyword != null ? fromKeyword(keyword) : null);
	}

	/**
	 * keyword must not be null, because a switch on a null enum throws NullPointerException.
	 * Keywords with no display meaning fall to the default branch and give null.
	 */
	public static Display fromKeyword(StyleValue.Keyword keyword) {
	    switch (keyword) {
	    case INLINE:
		return INLINE;

	    case BLOCK:
		return BLOCK;

	    case MARKER:
		return MARKER;

	    case TABLE:
		return TABLE;

	    case INLINE_TABLE:
		return INLINE_TABLE;

	    case TABLE_COLUMN_GROUP:
		return TABLE_COLUMN_GROUP;

	    case TABLE_COLUMN:
		return TABLE_COLUMN;

	    case TABLE_ROW_GROUP:
		return TABLE_ROW_GROUP;

	    case TABLE_HEADER_GROUP:
		return TABLE_HEADER_GROUP;

	    case TABLE_FOOTER_GROUP:
		return TABLE_FOOTER_GROUP;

	    case TABLE_ROW:
		return TABLE_ROW;

	    case TABLE_CELL:
		return TABLE_CELL;

	    case TABLE_CAPTION:
		return TABLE_CAPTION;

	    case INLINE_BLOCK:
		return INLINE_BLOCK;

	    case TREE:
		return TREE;

	    case INLINE_TREE:
		return INLINE_TREE;

	    case SUBTABLE:
		return SUBTABLE;

	    case LIST_ITEM:
		return LIST_ITEM;

	    default:
		return null;
	    }
        }

	/**
	 * The inverse of fromKeyword, so fromKeyword(d.toKeyword()) returns d for each constant.
	 */
	public StyleValue.Keyword toKeyword() {
	    switch (this) {
	    case INLINE:
		return StyleValue.Keyword.INLINE;

	    case BLOCK:
		return StyleValue.Keyword.BLOCK;

	    case MARKER:
		return StyleValue.Keyword.MARKER;

	    case TABLE:
		return StyleValue.Keyword.TABLE;

	    case INLINE_TABLE:
		return StyleValue.Keyword.INLINE_TABLE;

	    case TABLE_COLUMN_GROUP:
		return StyleValue.Keyword.TABLE_COLUMN_GROUP;

	    case TABLE_COLUMN:
		return StyleValue.Keyword.TABLE_COLUMN;

	    case TABLE_ROW_GROUP:
		return StyleValue.Keyword.TABLE_ROW_GROUP;

	    case TABLE_HEADER_GROUP:
		return StyleValue.Keyword.TABLE_HEADER_GROUP;

	    case TABLE_FOOTER_GROUP:
		return StyleValue.Keyword.TABLE_FOOTER_GROUP;

	    case TABLE_ROW:
		return StyleValue.Keyword.TABLE_ROW;

	    case TABLE_CELL:
		return StyleValue.Keyword.TABLE_CELL;

	    case TABLE_CAPTION:
		return StyleValue.Keyword.TABLE_CAPTION;

	    case INLINE_BLOCK:
		return StyleValue.Keyword.INLINE_BLOCK;

	    case TREE:
		return StyleValue.Keyword.TREE;

	    case INLINE_TREE:
		return StyleValue.Keyword.INLINE_TREE;

	    case SUBTABLE:
		return StyleValue.Keyword.SUBTABLE;

	    case LIST_ITEM:
		return StyleValue.Keyword.LIST_ITEM;

	    default:
		return null;
	    }
	}
    }

    public Display getDisplay();
    public boolean isInlineDisplay();

    public String getViewToolTip();
}
