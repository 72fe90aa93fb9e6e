/*
 * Extends the styled view factory so that, for each flag set in a bit mask, element and text views
 * are built as variants that show tags. When a flag is clear, its create method falls back to the
 * parent. The factory also derives a smaller tag style from the default style and passes it to the
 * text-node tag views. The mask starts at 0 and is read only inside the create methods, so a
 * change affects only views created after it.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.CaptionView;
import com.obdelio.xmledit.styledview.CellView;
import com.obdelio.xmledit.styledview.InlineGroupView;
import com.obdelio.xmledit.styledview.ParagraphView;
import com.obdelio.xmledit.styledview.PseudoElementCustomView;
import com.obdelio.xmledit.styledview.RowGroupView;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.SubtableView;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeView;

// Basic usage.
//
// Optionally - if TagViewFactory is used in TagView only - call
//     setDefaultStyle()
//
// new TagViewFactory(docView);
//
// setShowTags();
//
// docView.setDocument(doc);
// -----------------------------------------------------------------------------

public class TagViewFactory extends StyledViewFactory {
    /**
     * Independent bits that can be combined with |; each create method tests exactly one of them.
     */
    public static final int SHOW_INLINE    = (1 << 0);
    public static final int SHOW_BLOCK     = (1 << 1);
    public static final int SHOW_CELL      = (1 << 2);
    public static final int SHOW_ROW       = (1 << 3);
    public static final int SHOW_ROW_GROUP = (1 << 4);
    public static final int SHOW_TABLE     = (1 << 5);
    public static final int SHOW_PI        = (1 << 6);

    /**
     * Equals 1|2|32|64 = 99: inline, block, table and PI tags. It leaves out cells, rows and row
     * groups, which SHOW_OTHER_TAGS (4|8|16 = 28) covers; together they make SHOW_ALL_TAGS = 127.
     */
    public static final int SHOW_MOST_TAGS =
        (SHOW_INLINE | SHOW_BLOCK | SHOW_TABLE | SHOW_PI);
    public static final int SHOW_OTHER_TAGS =
        (SHOW_CELL | SHOW_ROW | SHOW_ROW_GROUP);
    public static final int SHOW_ALL_TAGS = (SHOW_MOST_TAGS | SHOW_OTHER_TAGS);

    /**
     * Builds the tag style from the parent's default style here, so getTagStyle works before
     * setDefaultStyle is ever called.
     */
    public TagViewFactory(DocumentView docView) {
        super(docView);
        updateTagStyle(getDefaultStyle());
    }

    /**
     * Replaces the whole mask rather than adding bits; setShowTags(SHOW_BLOCK | SHOW_INLINE) turns
     * table and PI tags off.
     */
    public void setShowTags(int showTags) {
        this.showTags = showTags;
    }

    public int getShowTags() {
        return showTags;
    }

    /**
     * Rebuilds the tag style so it keeps following the new default font and color.
     */
    public void setDefaultStyle(Style defaultStyle) {
        super.setDefaultStyle(defaultStyle);
        updateTagStyle(defaultStyle);
    }

    /**
     * The tag font uses the default family at two sizes smaller, never below 6: size 12 gives 10,
     * and size 7 gives 6. The color is copied, and every other field stays as a fresh Style leaves
     * it.
     */
    private void updateTagStyle(Style defaultStyle) {
        tagStyle = new Style();
        tagStyle.fontSpec = FontSpec.get(defaultStyle.fontSpec.family,
                                         0,
                                         Math.max(6, defaultStyle.fontSpec.size-2));
        tagStyle.color = defaultStyle.color;
    }

    public Style getTagStyle() {
        return tagStyle;
    }

    /**
     * With SHOW_PI set, pseudo-element text is drawn as tags in the tag style, and needsCustomView
     * is passed through unchanged.
     */
    protected TextNodeView createPseudoElementView(Style style, TextNode node,
                                                   boolean needsCustomView) {
        if ((showTags & SHOW_PI) != 0) {
            return new PseudoElementTagView(style, node, needsCustomView, tagStyle);
        } else {
            return super.createPseudoElementView(style, node, needsCustomView);
        }
    }

    protected TextNodeView createParagraphTextView(Style style, TextNode node) {
        // Paragraph text is also governed by SHOW_PI and is always built with isInline set to true.
        if ((showTags & SHOW_PI) != 0) {
            return new PseudoElementTagView(style, node, true, tagStyle);
        } else {
            return super.createParagraphTextView(style, node);
        }
    }

    /**
     * Unlike the other PI tag views, the custom variant does not receive the tag style.
     */
    protected PseudoElementCustomView createPseudoElementCustomView(
                                                Style style, TextNode node,
                                                boolean needsCustomView) {
        if ((showTags & SHOW_PI) != 0) {
            return new PseudoElementCustomTagView(style, node, needsCustomView);
        } else {
            return super.createPseudoElementCustomView(style, node, needsCustomView);
        }
    }

    /**
     * Captions follow SHOW_BLOCK, not SHOW_TABLE.
     */
    protected CaptionView createCaptionView(Element element, Style style) {
        if ((showTags & SHOW_BLOCK) != 0) {
            return new CaptionTagView(element, style);
        } else {
            return super.createCaptionView(element, style);
        }
    }

    /**
     * SHOW_TABLE selects the tag variant, and collapsible then picks between its two forms, as
     * createParagraphView does.
     */
    protected TableView createTableView(boolean collapsible, Element element,
                                        Style style) {
        if ((showTags & SHOW_TABLE) != 0) {
            if (collapsible) {
                return new CollapsibleTableTagView(element, style);
            } else {
                return new TableTagView(element, style);
            }
        } else {
            return super.createTableView(collapsible, element, style);
        }
    }

    /**
     * Subtables share the SHOW_TABLE bit with tables.
     */
    protected SubtableView createSubtableView(Element element, Style style) {
        if ((showTags & SHOW_TABLE) != 0) {
            return new SubtableTagView(element, style);
        } else {
            return super.createSubtableView(element, style);
        }
    }

    /**
     * Row groups, rows and cells each have their own bit, and none of these bits is in
     * SHOW_MOST_TAGS.
     */
    protected RowGroupView createRowGroupView(Element element, Style style) {
        if ((showTags & SHOW_ROW_GROUP) != 0) {
            return new RowGroupTagView(element, style);
        } else {
            return super.createRowGroupView(element, style);
        }
    }

    protected RowView createRowView(Element element, Style style) {
        if ((showTags & SHOW_ROW) != 0) {
            return new RowTagView(element, style);
        } else {
            return super.createRowView(element, style);
        }
    }

    protected CellView createCellView(Element element, Style style) {
        if ((showTags & SHOW_CELL) != 0) {
            return new CellTagView(element, style);
        } else {
            return super.createCellView(element, style);
        }
    }

    /**
     * SHOW_BLOCK selects the tag variant, and collapsible picks the collapsible form.
     */
    protected ParagraphView createParagraphView(boolean collapsible, Element element,
                                                Style style) {
        if ((showTags & SHOW_BLOCK) != 0) {
            if (collapsible) {
                return new CollapsibleParaTagView(element, style);
            } else {
                return new ParagraphTagView(element, style);
            }
        } else {
            return super.createParagraphView(collapsible, element, style);
        }
    }

    /**
     * Inline elements follow SHOW_INLINE.
     */
    protected InlineGroupView createInlineGroupView(Element element,
                                                    Style style) {
        if ((showTags & SHOW_INLINE) != 0) {
            return new InlineGroupTagView(element, style);
        } else {
            return super.createInlineGroupView(element, style);
        }
    }

    // Private
    // -------------------------------------------------------------------------

    private Style tagStyle;
    /**
     * Zero until setShowTags is called, so every create method uses the parent's view.
     */
    private int showTags;
}
