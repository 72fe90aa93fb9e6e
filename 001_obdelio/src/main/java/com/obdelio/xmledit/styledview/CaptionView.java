/*
 * Paragraph view for table captions that reports block, non-inline display with the TABLE_CAPTION
 * kind. It records in initView whether the caption is placed at the bottom, and exposes that
 * through isBottomCaption.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * {@link StyledInnerView} that displays the <code>display:
 * table-caption</code> style.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public class CaptionView extends ParagraphView
{
    // ------------------------------------------------------------------------
    // Private data members
    // ------------------------------------------------------------------------

    private boolean bottomCaption;

    // ------------------------------------------------------------------------
    // Constructors and methods
    // ------------------------------------------------------------------------

    public CaptionView(Element elem, Style style)
    {
        // All construction is done by ParagraphView.
        super(elem, style);
    }

    // from the StyledView interface

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams, Style startLabelStyle,
                         ViewParameters endLabelParams, Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        // Superclass initialization runs first, then the caption side is read.
        super.initView(viewParams, 
                       startLabelParams, startLabelStyle,
                       endLabelParams, endLabelStyle,
                       viewFactory);
        // True only for the BOTTOM keyword; any other captionSide value, including null, leaves
        // the caption on top.
        bottomCaption = (viewParams.captionSide == StyleValue.Keyword.BOTTOM);
    }

    /**
     * Stays false until initView has run.
     */
    public boolean isBottomCaption()
    {
        return bottomCaption;
    }

    /**
     * Captions are never inline.
     */
    @Override
    public boolean isInlineDisplay()
    {
        return false;
    }

    /**
     * Identifies this view as a table caption to table layout code.
     */
    @Override
    public StyledView.Display getDisplay()
    {
        return StyledView.Display.TABLE_CAPTION;
    }
}
