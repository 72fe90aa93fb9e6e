/*
 * Block-level group view that, after GroupView's own initialization, turns the view content and
 * the start and end label contents into up to three gadgets. Each gadget is available through its
 * own getter and can also be appended to a caller's GadgetList. isCustomView is true exactly when
 * the view content produced a gadget. All three stay null until initView runs, and they remain
 * null when the matching parameters or content are null.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;

/**
 * A {@link GroupView} that is displayed as a block.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public abstract class BlockGroupView extends GroupView
{    
    /**
     * The gadget built from the start label content, or null.
     */
    protected Gadget startLabelGadget;
    /**
     * The gadget built from viewParams content; its presence is what makes isCustomView true.
     */
    protected Gadget customViewGadget;
    protected Gadget endLabelGadget;

    public BlockGroupView(Element elem, Style style)
    {
        super(elem, style);
    }
    
    // from the StyledView interface

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams, Style startLabelStyle,
                         ViewParameters endLabelParams, Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        // The superclass is initialized before any content is converted into gadgets.
        super.initView(viewParams, 
                       startLabelParams, startLabelStyle,
                       endLabelParams, endLabelStyle,
                       viewFactory);

        // viewParams itself is dereferenced and must be non-null; the two label parameter objects
        // may be null.
        if (viewParams.content != null) {
            customViewGadget = contentToGadget(
                (StyledElementViewPart[]) viewParams.content, style,
                StyledElementViewPart.Role.CUSTOM_VIEW,
                false, viewFactory);
        }

        // A start label gadget is built only when both the parameters and their content are
        // present.
        if (startLabelParams != null && startLabelParams.content != null) {
            startLabelGadget = contentToGadget(
                (StyledElementViewPart[]) startLabelParams.content, startLabelStyle,
                StyledElementViewPart.Role.START_LABEL, false, viewFactory);
        }

        if (endLabelParams != null && endLabelParams.content != null) {
            endLabelGadget = contentToGadget(
                (StyledElementViewPart[]) endLabelParams.content, endLabelStyle,
                StyledElementViewPart.Role.END_LABEL, false, viewFactory);
        }
    }

    /**
     * Always false: this view lays out as a block.
     */
    @Override
    public boolean isInlineDisplay()
    {
        return false;
    }

    public Gadget getStartLabelGadget()
    {
        return startLabelGadget;
    }

    public Gadget getCustomViewGadget()
    {
        return customViewGadget;
    }

    @Override
    public boolean isCustomView()
    {
        return customViewGadget != null;
    }

    public Gadget getEndLabelGadget()
    {
        return endLabelGadget;
    }

    // -----------------------------------------------------------------------
    // overriden from the GroupView class
    // -----------------------------------------------------------------------

    public void getStartLabelGadgets(GadgetList tmpGadgetList)
    {
        // Appends at most one gadget, and nothing when no start label exists.
        if (startLabelGadget != null)
            tmpGadgetList.appendGadget(startLabelGadget);
    }

    public void getCustomViewGadgets(GadgetList tmpGadgetList)
    {
        // Appends the custom view gadget if initView created one.
        if (customViewGadget != null)
            tmpGadgetList.appendGadget(customViewGadget);
    }
    
    public void getEndLabelGadgets(GadgetList tmpGadgetList)
    {
        // Same rule for the end label gadget.
        if (endLabelGadget != null) 
            tmpGadgetList.appendGadget(endLabelGadget);        
    }
}
