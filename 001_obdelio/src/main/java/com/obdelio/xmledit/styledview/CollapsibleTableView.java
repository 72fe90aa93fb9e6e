/*
 * Table view whose division can collapse. initView first runs TableView's init, then copies the
 * collapsed flag, clamped head and foot counts, a collapsed image and its alignment from the view
 * parameters. createDivision builds a CollapsibleDivisionVP configured from those fields.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Division;

import java.awt.Image;

/**
 * {@link TableView} whose division can be collapsed.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public class CollapsibleTableView extends TableView
                                 implements CollapsibleView
{
    
    /**
     * Initial collapsed state handed to each division created by createDivision.
     */
    protected boolean collapsed;
    protected byte notCollapsibleHead;
    protected byte notCollapsibleFoot;
    protected Style.TextAlign collapsedImageAlign;
    protected Image collapsedImage;
    
    // ------------------------------------------------------------------------
    // Constructors and methods
    // ------------------------------------------------------------------------

    public CollapsibleTableView(Element elem, Style style)
    {
        super(elem, style);
    }
    
    // from the StyledView interface

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams, Style startLabelStyle,
                         ViewParameters endLabelParams, Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        // The superclass runs before the fields below are set. Any division created while it runs
        // is configured from the field defaults: false, 0, null and null.
        super.initView(viewParams, startLabelParams, startLabelStyle,
              endLabelParams, endLabelStyle, viewFactory);
        
        collapsed = viewParams.collapsed;

        // Clamped to 0..127 so the byte cast cannot wrap; for example, 200 becomes 127.
        notCollapsibleHead = (byte) 
                (viewParams.notCollapsibleHead < 0? 0 :
                (viewParams.notCollapsibleHead > Byte.MAX_VALUE?
                 Byte.MAX_VALUE : viewParams.notCollapsibleHead));
            
        notCollapsibleFoot = (byte) 
                (viewParams.notCollapsibleFoot < 0? 0 :
                (viewParams.notCollapsibleFoot > Byte.MAX_VALUE?
                 Byte.MAX_VALUE : viewParams.notCollapsibleFoot));
        
        // Null when there is no collapsed content; otherwise the content is rendered into an image
        // once here.
        collapsedImage =
            (viewParams.collapsedContent == null)? null :
            contentToImage((StyledElementViewPart[]) viewParams.collapsedContent); 
        collapsedImageAlign = viewParams.collapsedContentAlign;
    }
    
    /**
     * Builds a collapsible division for the owning element view and role, configured from the
     * fields above.
     */
    protected Division createDivision(Style style, 
                                      StyledElementView elemView,
                                      StyledElementViewPart.Role role)
    {
        Division div = new CollapsibleDivisionVP(style, elemView, role);

        // This cast always succeeds because div was created as a CollapsibleDivisionVP.
        CollapsibleDivision cdiv = (CollapsibleDivision) div;
        cdiv.setCollapsed(collapsed);
        cdiv.setNotCollapsibleHead(notCollapsibleHead);
        cdiv.setNotCollapsibleFoot(notCollapsibleFoot);
        cdiv.setCollapsedImage(collapsedImage);
        cdiv.setCollapsedImageAlign(collapsedImageAlign);

        return div;
    }
    
}
