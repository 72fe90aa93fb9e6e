/*
 * Shows an element as a collapsible tree, either inline or as a block, and fills in the interfaces
 * the styled view needs. initView copies the factory's settings and the collapsed flag. The Style
 * supplies the margins and the background used when none is given to paint. getFirstBaseLine
 * derives a baseline from the markup font and the collapse icon height, and caches it.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewSettings;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

// A view of type StyledElementView that displays its element model using a
// TreeView.

public class StyledTreeView extends TreeView
    implements StyledElementView, StyledElementViewPart, TextLines
{
    /**
     * Set once; decides whether getDisplay reports INLINE_TREE or TREE.
     */
    private final boolean isInline;

    // Never null.
    private Style style;

    // cached
    private int baseLine;

    public StyledTreeView(Element model, boolean isInline, Style style)
    {
	super(model);

        this.isInline = isInline;
        this.style = style;

        // Any negative value makes getFirstBaseLine compute the baseline; once computed it is kept
        // and is never reset.
        baseLine = -1; // not yet computed
    }

    // ------------------------------------------------------------------------
    //
    // Overriden. Using an explicit -- i.e., not null -- background color
    // when none is specified.
    //

    protected void paint(Graphics g, Color background)
    {
        if (background == null)
        {
            // Paint the background using the style's color rather than
            // leaving it transparent.
            background = style.backgroundColor;
        }

        // The substituted background is passed to the superclass, which does the painting.
        super.paint(g, background);
    }

    public void setStyle(Style style)
    {
	this.style = style;
    }

    public Style getStyle()
    {
	return style;
    }

    // ------------------------------------------------------------------------
    // com.obdelio.xmledit.styledgadget.TextLines
    // ------------------------------------------------------------------------

    public boolean hasDynamicVerticalMargins()
    {
        // Margins come straight from the Style, so they do not change with content.
        return false;
    }

    public int getMarginTop()
    {
        return style.marginTop;
    }

    public int getMarginBottom()
    {
        return style.marginBottom;
    }

    // ------------------------------------------------------------------------
    // com.obdelio.xmledit.styledview
    // ------------------------------------------------------------------------

    public void initView(
        ViewParameters viewParams,
        ViewParameters startParams,
        Style startStyle,
        ViewParameters endParams,
        Style endStyle,
        StyledViewFactory factory)
    {
        // Only viewParams is used; the start and end parameters and styles are ignored.
        // getFirstBaseLine reads settings, so this must run before its first call.
        settings = factory.getSettings();
        collapsed = viewParams.collapsed;
    }

    public boolean isCustomView()
    {
        return false;
    }

    public StyledElementView getStyledElementView()
    {
        return this;
    }

    public StyledElementViewPart.Role getRole()
    {
        return StyledElementViewPart.Role.STANDARD_VIEW;
    }

    /**
     * Holds no per-document data, so there is nothing to release.
     */
    public void detachingViewFromModel(Document doc, int lid)
    {
    }

    public StyledView.Display getDisplay()
    {
        return (isInline ? StyledView.Display.INLINE_TREE : 
                StyledView.Display.TREE);
    }

    public boolean isInlineDisplay()
    {
        return isInline;
    }

    public String getViewToolTip()
    {
        return null;
    }

    // ------------------------------------------------------------------------

    public int getFirstBaseLine()
    {
        if (baseLine < 0)
        {
            // Only the markup font sets the baseline.
            FontMetrics fm = getFontMetrics(settings.markupFont);
            int ascent = fm.getAscent();
            int descent = fm.getDescent();

            baseLine = ascent;

            // Shift the baseline down when the collapse icon is taller
            // than the markup font.

            int icony = (ascent + descent - TreeViewSettings.collapseIconHeight) / 2;

            if (icony < 0)
            {
                baseLine += -icony;
            }
        }

        return baseLine;
    }

    public int getLastBaseLine()
    {
        // -1 means there is no last baseline to align on.
        return -1; // none
    }
}
