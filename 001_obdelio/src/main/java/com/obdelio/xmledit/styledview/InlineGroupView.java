/*
 * Produces the gadgets of an element view that is laid out inline. initView turns the start label,
 * inner custom content and end label parameters into three gadget arrays. The GroupView order then
 * emits start labels, custom gadgets or child-view gadgets, and end labels. A ParagraphText that
 * sits inside a Paragraph is emitted through the paragraph rather than directly. The view counts
 * as custom exactly when initView produced custom-view gadgets, so isCustomView is false before
 * initView runs.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * GroupView for StyledElementViews which are rendered inline.
 *
 * @see com.obdelio.xmledit.styledview
 */
public class InlineGroupView extends GroupView {
    // null if empty
    protected Gadget[] startLabelGadgets;

    // null if not a custom-view
    protected Gadget[] customViewGadgets;

    // null if empty
    protected Gadget[] endLabelGadgets;

    public InlineGroupView(Element model, Style style) {
        super(model, style);
    }

    public void initView(ViewParameters innerViewParameters,
        ViewParameters startParameters, Style startLabelStyle,
        ViewParameters endParameters, Style endLabelStyle, 
        StyledViewFactory viewFactory) 
    {
        // Base initialization runs before any label or custom gadgets are built.
        super.initView(
            innerViewParameters,
            startParameters, startLabelStyle,
            endParameters, endLabelStyle, viewFactory);

        if (startParameters != null && startParameters.content != null) {
            // Any display other than INLINE, MARKER for example, is treated as a marker;
            // ContainerViewBase instead tests for MARKER alone.
            boolean marker = 
                (startParameters.display != StyleValue.Keyword.INLINE);

            startLabelGadgets = 
                contentToGadgets(
                    (StyledElementViewPart[]) startParameters.content,
                    startLabelStyle, 
                    StyledElementViewPart.Role.START_LABEL,
                    marker,
                    viewFactory);
        }

        // innerViewParameters is read without a null check, so it must be non-null; null content
        // leaves customViewGadgets null and the view not custom.
        if (innerViewParameters.content != null) {
            customViewGadgets = contentToGadgets(
                (StyledElementViewPart[]) innerViewParameters.content,
                style, 
                StyledElementViewPart.Role.CUSTOM_VIEW,
                false, // really, what would it mean to render an inner-view 
                       // as a marker ?
                viewFactory);
        }

        if (endParameters != null && endParameters.content != null) {
            boolean marker = 
                (endParameters.display != StyleValue.Keyword.INLINE);

            endLabelGadgets = contentToGadgets(
                (StyledElementViewPart[]) endParameters.content,
                endLabelStyle,
                StyledElementViewPart.Role.END_LABEL,
                marker,
                viewFactory);
        }
    }

    protected Gadget[] contentToGadgets(
        StyledElementViewPart[] content, Style style, StyledElementViewPart.Role role, 
        boolean marker, StyledViewFactory viewFactory) 
    {
        // With len 0, the single case is skipped and an empty but non-null array is returned, so
        // isCustomView would report true for empty inner content.
        int len = content.length;

        // A lone item may become one special gadget; if singleContentToGadget returns null, the
        // loop below runs with len 1. The role is not passed on this path.
        if (len == 1) {
            Gadget gadget = singleContentToGadget(content, style, marker, viewFactory);
            if (gadget != null) {
                return new Gadget[] { gadget };
            }
        } 

        // Otherwise, one word-wrapped text label per content item.

        Gadget[] gadgets = new Gadget[len];
        for (int i = 0; i < len; ++i) {
            // Each item becomes a word-wrapped label owned by this view in the given role; marker
            // is not used on this path.
            gadgets[i] = wordWrapTextLabel(content[i], this, role);
        }

        return gadgets;
    }

    // --------------------------------------------------------------------
    // GroupView
    // --------------------------------------------------------------------

    public boolean isCustomView() {
        return (customViewGadgets != null);
    }

    /**
     * These getters return the internal arrays themselves, not copies; each may be null as the
     * field comments note.
     */
    public Gadget[] getStartLabelGadgets() {
        return startLabelGadgets;
    }

    public Gadget[] getCustomViewGadgets() {
        return customViewGadgets;
    }

    public Gadget[] getEndLabelGadgets() {
        return endLabelGadgets;
    }

    public void getStartLabelGadgets(GadgetList gl) {
        if (startLabelGadgets != null) {
            appendGadgets(startLabelGadgets, gl);
        }
    }

    public void getCustomViewGadgets(GadgetList gl) {
        if (customViewGadgets != null) {
            appendGadgets(customViewGadgets, gl);
        }
    }

    public void getEndLabelGadgets(GadgetList gl) {
        if (endLabelGadgets != null) {
            appendGadgets(endLabelGadgets, gl);
        }
    }

    protected static final void appendGadgets(Gadget[] gadgets, GadgetList gl) {
        for (Gadget gadget : gadgets) {
            GadgetContainer parent;

            // For a ParagraphText inside a Paragraph, the parent adds to gl the paragraph texts it
            // holds for this gadget's TextAccess, instead of the gadget being added directly.
            if (gadget instanceof ParagraphText &&
                (parent = gadget.parent) != null &&
                parent instanceof Paragraph)
            {
                TextAccess text = ((ParagraphText) gadget).getTextAccess();
                ((Paragraph) parent).getParagraphTexts(text, gl);
            } else {
                gl.appendGadget(gadget);
            }
        }
    }

    // --------------------------------------------------------------------
    // StyledView
    // --------------------------------------------------------------------

    public StyledView.Display getDisplay() {
        // Fixed at INLINE whatever the style, matching isInlineDisplay.
        return StyledView.Display.INLINE;
    }

    public boolean isInlineDisplay() {
        return true;
    }
}
