/*
 * Builds the single gadget a container view hands to its parent: the content gadget from
 * getViewGadget, or a wrapper around it when start or end labels exist. initView turns the content
 * of the start and end parameters into label gadgets through contentToGadget. Labels whose display
 * is MARKER go into a LabeledItemVP next to the content. Any other labels are placed before and
 * after it as children of a DivisionVP. The outermost wrapper is kept in decorGadget, which
 * getGadget and getGadgets return in place of the content gadget once initView has set it.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Base class for container views whose content gadget may be decorated
 * with start and end labels.
 *
 */
public abstract class ContainerViewBase extends ViewBase 
    implements ContainerView
{
    // bit arrays:
    //     00000000
    //            ^ custom view ?
    //           ^ inline view ?

    protected static final byte CUSTOM_VIEW = (byte) 0x01;
    protected static final byte INLINE_VIEW = (byte) 0x02;

    /**
     * No code in this class assigns flags, so it stays 0 unless a subclass sets it; only
     * isCustomView reads it here, testing bit 0x01.
     */
    protected byte flags;

    // Created only when there is at least a label associated with the view.
    // Usually a DivisionVP or a LabeledItemVP.
    private Gadget decorGadget;

    protected ContainerViewBase(Element model, Style style) {
        super(model, style);
    }

    /**
     * Until initView builds a wrapper, decorGadget is null and the bare content gadget is
     * returned; afterwards the outermost wrapper is returned.
     */
    public Gadget getGadget() {
        return (decorGadget == null ? getViewGadget() : decorGadget);
    }

    /**
     * subviewId is ignored: a container adds exactly one gadget to gl, the same one getGadget
     * returns.
     */
    public void getGadgets(GadgetList gl, int subviewId) {
        gl.appendGadget(decorGadget == null ? getViewGadget() : decorGadget);
    }

    /**
     * Returns the content gadget which must be set as the parent's 
     * sub-gadget.
     *
     * @see com.obdelio.xmledit.styledgadget.Box
     */
    protected abstract Gadget getViewGadget();

    public boolean isCustomView() {
        // Example: flags 0x03 gives 0x03 & 0x01 = 0x01, so true; flags 0x02 gives 0x00, so false.
        return (flags & CUSTOM_VIEW) != (byte) 0x00;
    }

    public void initView(ViewParameters innerViewParameters,
        ViewParameters startParameters, Style startLabelStyle,
        ViewParameters endParameters, Style endLabelStyle,
        StyledViewFactory viewFactory) 
    {
        // Base initialization runs first; only after it does this method read getViewGadget and
        // decide whether a wrapper is needed.
        super.initView(
            innerViewParameters, startParameters, startLabelStyle, 
            endParameters, endLabelStyle, viewFactory);

        StyledElementViewPart startLabel = null;
        boolean startLabelMarker = false;

        StyledElementViewPart endLabel = null;
        boolean endLabelMarker = false;

        // A null parameters object or null content means no start label, and startLabelMarker then
        // stays false.
        if (startParameters != null && startParameters.content != null) {
            startLabelMarker = 
                (startParameters.display == StyleValue.Keyword.MARKER);
            startLabel = (StyledElementViewPart)
                contentToGadget(
                    (StyledElementViewPart[]) startParameters.content,
                    startLabelStyle, 
                    StyledElementViewPart.Role.START_LABEL,
                    startLabelMarker, 
                    viewFactory);
        }

        if (endParameters != null && endParameters.content != null) {
            endLabelMarker = 
                (endParameters.display == StyleValue.Keyword.MARKER);
            endLabel = (StyledElementViewPart)
                contentToGadget(
                    (StyledElementViewPart[]) endParameters.content,
                    endLabelStyle,
                    StyledElementViewPart.Role.END_LABEL,
                    endLabelMarker, 
                    viewFactory);
        }

        // Do we need a wrapper ?

        if (startLabel == null && endLabel == null) {
            // With no labels at all, decorGadget stays null and the content gadget remains the
            // view's gadget.
            return; 
        }

        // The cast requires the content gadget to be a StyledElementViewPart; its role is copied
        // to every wrapper so the wrapper stands in the same role.
        StyledElementViewPart gadget = 
            (StyledElementViewPart) getViewGadget();
        StyledElementViewPart.Role role = gadget.getRole();

        if (startLabelMarker || endLabelMarker) {
            LabeledItemVP labeledItem = new LabeledItemVP(
                viewFactory.shareStyle(Box.DEFAULT_STYLE),
                this, role);

            // Labeled item

            labeledItem.setItem((Gadget) gadget);

            if (startLabelMarker) {
                labeledItem.setStartLabel((Gadget) startLabel, 
                    startParameters.markerOffset);
                // Clearing the local marks the label as used, so the division step below does not
                // add it a second time.
                startLabel = null;
            }

            if (endLabelMarker) {
                labeledItem.setEndLabel((Gadget) endLabel,
                    endParameters.markerOffset);
                endLabel = null;
            }

            // Now, the content gadget defining this view is actually the
            // labeled item instead of the original gadget.

            gadget = labeledItem;
            // From here, gadget is the labeled item, so a division built next wraps the labeled
            // item rather than the bare content.
            decorGadget = labeledItem;
        }

        // Reached only when a non-marker label remains. Example: a MARKER start label with a plain
        // end label yields DivisionVP[LabeledItemVP(start label, content), end label].
        if (startLabel != null || endLabel != null) {
            DivisionVP division = new DivisionVP(
                viewFactory.shareStyle(Box.DEFAULT_STYLE),
                this, role);

            // Division

            if (startLabel != null) {
                division.addChild((Gadget) startLabel);
            }

            // Children are added in document order: start label, content (or labeled item), end
            // label.
            division.addChild((Gadget) gadget);

            if (endLabel != null) {
                division.addChild((Gadget) endLabel);
            }

            // Replaces any labeled item stored earlier, which is now a child of this division.
            decorGadget = division;
        }
    }
}
