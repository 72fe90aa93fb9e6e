/*
 * Builds and maintains the gadget tree for an element displayed as a block or inline-block
 * paragraph. initView collects inline start-label, custom-content and end-label parts into one
 * ParagraphVP. It collapses that paragraph to a single custom gadget when that gadget is all there
 * is, and wraps the result in a Division when a label turns out to be a block; the top gadget is
 * stored in viewGadget before super.initView is called. addChildViewGadgets and
 * removeChildViewGadgets later splice child gadgets into or out of that tree, promoting the
 * paragraph to a Division when a block child arrives and demoting it when a single anonymous
 * paragraph remains. Anonymous paragraphs are ParagraphVPs of this view with role STANDARD_VIEW,
 * and sweepAnonymousParagraphs keeps adjacent ones merged.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styled;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.NodeView;

public class ParagraphView extends ContainerViewBase
{
    /**
     * Top gadget of this view: the ParagraphVP built in initView, a single custom gadget that
     * replaced it, or a Division wrapping block labels; addChildViewGadgets and
     * removeChildViewGadgets may swap it between ParagraphVP and Division.
     */
    private Gadget viewGadget;

    public ParagraphView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(
        ViewParameters viewParameters,
        ViewParameters startParameters, Style startLabelStyle,
        ViewParameters endParameters, Style endLabelStyle,
        StyledViewFactory viewFactory)
    {
        // Attributes -----------------------------------------------------

        boolean hasContent = (viewParameters.content != null);
        // Custom content makes the paragraph a CUSTOM_VIEW part and its content gadgets
        // CUSTOM_VIEW children.
        if (hasContent) {
            flags |= FLAG_CUSTOM;
        }

        // Only INLINE_BLOCK sets the inline flag; every other display value is reported as BLOCK
        // by getDisplay.
        if (viewParameters.display == StyleValue.Keyword.INLINE_BLOCK) {
            flags |= FLAG_INLINE_DISPLAY;
        }

        // View gadgets ---------------------------------------------------

        // Inline gadgets, if any, are grouped under this paragraph.

        ParagraphVP content = new ParagraphVP(style, this, hasContent ?
            StyledElementViewPart.Role.CUSTOM_VIEW :
            StyledElementViewPart.Role.STANDARD_VIEW);

        // An inline start label either comes back as a single block gadget (a DivisionVP or
        // ParagraphVP) to be placed outside the paragraph, or has its parts appended to content,
        // in which case null is returned.
        Gadget startLabel = addInlineContent(viewParameters.hideTags,
            startParameters, StyledElementViewPart.Role.START_LABEL,
            viewFactory, content);

        if (hasContent) {
            addContent((StyledElementViewPart[]) viewParameters.content,
                StyledElementViewPart.Role.CUSTOM_VIEW, content);
            // Nulling the content after its parts are moved into the paragraph means
            // super.initView receives no custom content in viewParameters.
            viewParameters.content = null;
        }

        Gadget endLabel = addInlineContent(viewParameters.hideTags,
            endParameters, StyledElementViewPart.Role.END_LABEL,
            viewFactory, content);

        // ----------------------------------------------------------------

        if (hasContent && content.getChildCount() == 1) {
            // Content has been replaced by a single custom view gadget.
            // Do not create an unnecessary viewGadget.

            Gadget vg = content.getChild(0);

            // Because the lone gadget stands in for the paragraph, it takes over this element's
            // box; its style is copied before copyBox so the existing Style object is left as it
            // was, and the result is shared through the factory.
            if (style.hasBox()) {
                StyledElementViewPart vgPart = (StyledElementViewPart) vg;

                Style vgStyle = vgPart.getStyle().copy();
                vgStyle.copyBox(style);
                vgPart.setStyle(viewFactory.shareStyle(vgStyle));
            }

            // A ParagraphTextVP is swapped for a TextLabelVP with the same style and text, owned
            // by this view as CUSTOM_VIEW; the ParagraphTextVP itself is dropped.
            if (vg instanceof ParagraphTextVP) {
                // Replace the paragraph text by a text label.

                ParagraphTextVP pgpart = (ParagraphTextVP) vg;

                TextLabelVP tlpart = new TextLabelVP(pgpart.getStyle(), 
                    pgpart.getTextAccess().getText(),
                    this, StyledElementViewPart.Role.CUSTOM_VIEW);

                vg = tlpart;
            }

            viewGadget = vg;
        } else {
            // At this point, either content does not exist or it did
            // not result in a single custom view gadget.
            viewGadget = content;
        }

        // ----------------------------------------------------------------

        if (startLabel != null || endLabel != null) {
            // Block labels: wrap them and viewGadget in a division.

            Division div = createDivision(style,
                this, StyledElementViewPart.Role.STANDARD_VIEW);

            if (startLabel != null) {
                // addBlock flattens a DivisionVP label into div, so its children rather than the
                // division itself become siblings of viewGadget.
                addBlock(div, startLabel);
                startParameters.content = null;
            }

            // An empty content paragraph is left out: with no custom content and both labels
            // returned as blocks, content has zero children, so div holds only the label gadgets.
            if (viewGadget != content || content.getChildCount() > 0) {
                // The Division already carries this element's style, box included, so the inner
                // gadget gets a box-reset copy and the box stays on the outer gadget only.
                Style divStyle = viewFactory.resetBox(
                    ((StyledElementViewPart) viewGadget).getStyle());

                ((StyledElementViewPart) viewGadget).setStyle(divStyle);
                div.addChild(viewGadget);
            }

            if (endLabel != null) {
                addBlock(div, endLabel);
                endParameters.content = null;
            }

            // From here on viewGadget is the Division, which is where addChildViewGadgets later
            // starts its search.
            viewGadget = div;
        }

        // ----------------------------------------------------------------

        super.initView(viewParameters, startParameters, startLabelStyle,
            endParameters, endLabelStyle, viewFactory);
    }

    protected Gadget addInlineContent(boolean hideTags,
        ViewParameters parameters,
        StyledElementViewPart.Role role, StyledViewFactory viewFactory,
        ParagraphVP content)
    {
        Gadget block = null;

        // Labels that are absent, empty or not INLINE are left untouched here and null is
        // returned.
        if (parameters != null && parameters.content != null) {
            if (parameters.display == StyleValue.Keyword.INLINE) {
                // A single block gadget is returned instead of being
                // added to content.
                block = getBlock((StyledElementViewPart[]) parameters.content);

                if (block == null) {
                    // Add parameters.content to content.
                    addContent((StyledElementViewPart[]) parameters.content,
                        role, content);
                    parameters.content = null;                    
                }
            }
        }

        return block;
    }

    /**
     * Appends the parts in array order to the end of content, each first passed through
     * wordWrapTextLabel with this view and the given role.
     */
    private void addContent(StyledElementViewPart[] subContent,
        StyledElementViewPart.Role role, GadgetContainer content)
    {
        for (StyledElementViewPart view : subContent) {
            Gadget g = wordWrapTextLabel(view, this, role);
            content.addChild(g);
        }
    }

    /**
     * Only a one-element array whose part is a DivisionVP or ParagraphVP counts as a block label;
     * any other length or type gives null and the label is treated as inline.
     */
    private static final Gadget getBlock(StyledElementViewPart[] content)
    {
        if (content.length != 1) {
            return null;
        }

        Gadget block = (Gadget) content[0];
        if (block instanceof DivisionVP || block instanceof ParagraphVP) {
            return block;
        }

        return null;
    }

    private static void addBlock(GadgetContainer div, Gadget block)
    {
        // Moves a DivisionVP's children to the end of div instead of nesting the division: for div
        // [x, y] and a block holding [a, b, c], c, then b, then a are inserted at index 2, giving
        // [x, y, a, b, c].
        if (block instanceof DivisionVP) {
            GadgetContainer div2 = (DivisionVP) block;
            Gadget[] children = div2.getChildren();

            int childCount = div.getChildCount();
            // Iterating backwards while always inserting at the same index keeps the original
            // child order.
            for (int i = children.length-1; i >= 0; --i) {
                div2.removeChild(children[i]);
                div.insertChild(childCount, children[i]);
            }
        } else {
            div.addChild(block);
        }
    }
            
    // --------------------------------------------------------------------
    // init*View
    // --------------------------------------------------------------------

    protected Gadget getViewGadget()
    {
        return viewGadget;
    }

    // --------------------------------------------------------------------
    // {add,remove}ChildViewGadgets
    // --------------------------------------------------------------------

    public Gadget addChildViewGadgets(NodeView childView, int listenerId)
    {
        // First find the container and the index where the view gadgets
        // of childView are to be inserted.

        Node previous = null;
        int index = -1;
        GadgetContainer target;

        // Walks the model backwards to find where the child's gadgets go: after the gadgets of the
        // nearest previous sibling that has any, else after the start-label gadgets of the nearest
        // ancestor that has any, else after this view's own start labels; target and index hold
        // the result.
        Node model = childView.getModel();
        GadgetListImpl gadgets = new GadgetListImpl();
        outer:
        for (;;) {
            previous = model.getPreviousSibling();

            // With no previous sibling, move up to the parent; if that parent yields no
            // start-label gadget, the loop continues from the parent's own previous sibling.
            if (previous == null) {
                model = model.getParentElement();

                // Reaching this element means nothing earlier in its content has gadgets, so the
                // insertion point is just after this view's start labels.
                if (model == element) {
                    // Insert after the start labels of this view,
                    // descending into its standard view containers.

                    target = (GadgetContainer) this.viewGadget;
                    search:
                    for (;;) {
                        Gadget[] children = target.getChildren();
                        // index starts at the child count, so a container holding only start
                        // labels yields an insertion at its end.
                        index = children.length;

                        for (int j = 0; j < children.length; ++j) {
                            Gadget child = children[j];

                            // The first gadget that belongs to another view marks the insertion
                            // point.
                            if (!(child instanceof StyledElementViewPart) ||
                                ((StyledElementViewPart) child).getView()
                                    != this) {
                                index = j;
                                break search;
                            }

                            switch (((StyledElementViewPart) child).getRole()) {
                            // A STANDARD_VIEW container of this view, such as the content
                            // paragraph inside a label Division, is entered and scanned from its
                            // start.
                            case STANDARD_VIEW:
                                if (child instanceof GadgetContainer) {
                                    target = (GadgetContainer) child;
                                    continue search;
                                }
                                index = j;
                                break search;
                            case CUSTOM_VIEW:
                            case END_LABEL:
                                index = j;
                                break search;
                            default:
                                // Skip start labels.
                                break;
                            }
                        }
                        break;
                    }

                    break outer;
                }

                // Insert after the view gadget(s) associated with the
                // start label of the parent.

                NodeView startLabel = (NodeView)
                    model.getDocumentListenerData(listenerId);
                // A parent without view data is skipped as if it had no start label.
                if (startLabel == null) {
                    continue outer;
                }

                gadgets.removeAll();
                ((GroupView) startLabel).getStartLabelGadgets(gadgets);
                // Ancestor views are cast to GroupView to fetch their start-label gadgets; with
                // none, the search continues upwards from that ancestor.
                if (gadgets.size <= 0) {
                    continue outer;
                }

                // Using the last gadget puts the new gadgets right after the whole run, in
                // whatever container that last gadget sits.
                Gadget temp = gadgets.list[gadgets.size-1];

                target = temp.parent;
                index = target.indexOfChild(temp) + 1;
                break outer;
            }

            // Insert after the view gadget(s) associated with "previous"
            // sibling.

            model = previous;

            NodeView previousView = (NodeView)
                model.getDocumentListenerData(listenerId);

            // A previous sibling without a view or without gadgets is passed over, and the search
            // goes on to its own previous sibling.
            if (previousView == null) {
                continue outer;
            }

            gadgets.removeAll();
            previousView.getGadgets(gadgets, listenerId);

            if (gadgets.size <= 0) {
                continue outer;
            }

            Gadget temp = gadgets.list[gadgets.size-1];

            target = temp.parent;
            index = target.indexOfChild(temp) + 1;
            break outer;
        }

        // The list is reused for the child's own gadgets; a child with no gadgets leaves the tree
        // unchanged and null is returned.
        gadgets.removeAll();
        childView.getGadgets(gadgets, listenerId);
        if (gadgets.size == 0) {
            return null;
        }

        // --------------------------------------------------------------------

        if (target instanceof ParagraphVP) {
            // Only a StyledView that is not inline-displayed forces the paragraph to be split or
            // bypassed; inline and non-styled children fall through to a plain insertion inside
            // the paragraph.
            if (childView instanceof StyledView) {
                boolean inlineDisplay = 
                    ((StyledView) childView).isInlineDisplay();

                if (!inlineDisplay) {
                    // New childView can only be a block element, hence the
                    // new view gadget cannot be inserted inside the paragraph:
                    // - make sure viewGadget is a block
                    // - finished insertion of view gadgets at the proper place 
                    //   inside viewGadget

                    ParagraphVP paragraph = (ParagraphVP) target;
                    GadgetContainer parent;
                    GadgetContainer container;

                    // When the paragraph is this view's top gadget, it is first wrapped in a new
                    // Division holding the paragraph's style, the paragraph's box is reset as in
                    // initView, and the Division takes its place in the parent and in viewGadget.
                    if (paragraph == this.viewGadget) {
                        Style style = paragraph.getStyle();
                        Division block = createDivision(style,
                            this, StyledElementViewPart.Role.STANDARD_VIEW);

                        // See ParagraphView.initView.
                        Style paragraphStyle =
                            getViewFactory(listenerId).resetBox(style);
                        paragraph.setStyle(paragraphStyle);

                        parent = paragraph.parent;
                        if (parent != null) {
                            parent.replaceChild(paragraph, block);
                        }
                        block.addChild(paragraph);

                        container = block;
                        this.viewGadget = block;
                    } else {
                        // Otherwise the paragraph already sits inside a container, which receives
                        // the block gadgets directly.
                        parent = container = paragraph.parent;
                    }
            
                    int paragraphIndex = container.indexOfChild(paragraph);
                    int paragraphChildCount = paragraph.getChildCount();

                    // An empty paragraph is removed and the new gadgets take its place.
                    if (paragraphChildCount == 0) {
                        container.removeChild(paragraphIndex);
                        insertGadgets(container, paragraphIndex, gadgets);
                    } else if (index == 0) {
                        // Before paragraph ------------------------------------
                        insertGadgets(container, paragraphIndex, gadgets);
                    } else if (index == paragraphChildCount) {
                        // After paragraph -------------------------------------
                        insertGadgets(container, paragraphIndex+1, gadgets);
                    } else {
                        // Inside paragraph ------------------------------------

                        // 1. Create a block-level Paragraph.
                        ParagraphVP newParagraph = new ParagraphVP(
                            paragraph.getStyle(),
                            this, StyledElementViewPart.Role.STANDARD_VIEW);

                        // 2. Move all original children of paragraph after
                        //    final index to newParagraph.
                        Gadget[] paragraphChildren = paragraph.getChildren();

                        // Split example: a paragraph holding [a, b, c] with index 1 keeps [a],
                        // newParagraph gets [b, c], and the block gadgets end up between them.
                        for (int i = index; i < paragraphChildCount; ++i) {
                            paragraph.removeChild(paragraphChildren[i]);
                            newParagraph.addChild(paragraphChildren[i]);
                        }

                        // 3. Insert newParagraph after paragraph.
                        container.insertChild(paragraphIndex+1, newParagraph);

                        // 4. Insert gadgets between paragraph and 
                        //    newParagraph.
                        insertGadgets(container, paragraphIndex+1, gadgets);
                    }

                    // Returns the paragraph's original parent rather than target; when the
                    // paragraph was wrapped, that is the gadget whose child was replaced by the
                    // Division, and it may be null.
                    return parent;
                }
            }

            // "view" can be inserted inside viewGadget:

            insertGadgets(target, index, gadgets);
        } else {
            // New block gadgets can be inserted inside viewGadget, but
            // possibly surrounded by anonymous paragraphs.

            if ((childView instanceof StyledView) && 
                !((StyledView) childView).isInlineDisplay()) {

                // Block children go straight into the non-paragraph target at the computed index.
                insertGadgets(target, index, gadgets);
            } else {
                // Other view gadgets must be surrounded by an anonymous
                // block-level paragraph.

                Style paragraphStyle = ((Styled) target).getStyle();

                // See ParagraphView.initView.
                paragraphStyle =
                    getViewFactory(listenerId).resetBox(paragraphStyle);

                // Inline content inside a block container is wrapped in a new anonymous paragraph:
                // a STANDARD_VIEW ParagraphVP of this view whose style is target's style with the
                // box reset.
                ParagraphVP newParagraph = new ParagraphVP(paragraphStyle, 
                    this, StyledElementViewPart.Role.STANDARD_VIEW);

                insertGadgets(newParagraph, 0, gadgets);

                target.insertChild(index, newParagraph);

                // Adjacent anonymous paragraphs among viewGadget's direct children are then
                // merged, so inline gadgets inserted next to an existing anonymous paragraph end
                // up in one paragraph.
                sweepAnonymousParagraphs();
            }
        }

        return target;
    }

    protected Division createDivision(Style style, 
        StyledElementView view, StyledElementViewPart.Role role)
    {
        return new DivisionVP(style, view, role);
    }

    /**
     * Inserting from last to first at a fixed index keeps list order: [a, b] at index 3 puts b at
     * 3, then a at 3, so a precedes b.
     */
    protected final static void insertGadgets(GadgetContainer parent,
        int index, GadgetListImpl gadgets)
    {
        for (int i = gadgets.size-1; i >= 0; --i) {
            parent.insertChild(index, gadgets.list[i]);
        }
    }

    public Gadget removeChildViewGadgets(NodeView childView, int listenerId)
    {
        GadgetListImpl gadgets = new GadgetListImpl();
        childView.getGadgets(gadgets, listenerId);

        // Each gadget is detached from whatever container currently holds it, which may differ
        // from gadget to gadget.
        for (int i = 0; i < gadgets.size; ++i) {
            Gadget gadget = gadgets.list[i];
            GadgetContainer parent = gadget.parent;

            parent.removeChild(gadget);
        }

        // --------------------------------------------------------------------

        if (viewGadget instanceof ParagraphVP) {
            // OK, no change in containing view gadget.
            return viewGadget;
        } 

        // viewGadget is a Division. Among its children, there may be
        // anonymous paragraphs added by ParagraphView.addChildViewGadgets.

        sweepAnonymousParagraphs();

        // A Division left with anything other than exactly one child is kept as is.
        Division block = (Division) viewGadget;
        if (block.getChildCount() != 1) {
            // Too many children remaining: KISS.
            return block;
        }

        // Only a single anonymous paragraph of this view lets the Division be dropped; a label or
        // custom gadget keeps the block.
        Gadget child = block.getChild(0);
        if (!((child instanceof ParagraphVP) && 
              ((ParagraphVP) child).getView() == this &&
              ((ParagraphVP) child).getRole() == 
                  StyledElementViewPart.Role.STANDARD_VIEW)) {

            // Keep the block unless its single child is an anonymous
            // paragraph of this view.

            return block;
        }

        // viewGadget does not have to remain a Division since "child"
        // is a plain paragraph.

        ParagraphVP paragraph = (ParagraphVP) child;
        // The paragraph takes the Division's style back, box included, reversing the box reset
        // done when it was wrapped, and then replaces the Division in its parent.
        paragraph.setStyle(block.getStyle());

        GadgetContainer parent = block.parent;
        parent.replaceChild(block, paragraph);

        viewGadget = paragraph;
        return parent;
    }

    /**
     * Cleans viewGadget's direct children: empty anonymous paragraphs are removed and each run of
     * adjacent non-empty ones is merged into the first of the run. For [P1(a), P2(), P3(b), D,
     * P4(c)] the result is [P1(a, b), D, P4(c)], since an empty paragraph does not end a run but
     * any other child does.
     */
    private void sweepAnonymousParagraphs()
    {
        GadgetContainer parent = (GadgetContainer) viewGadget;
        Gadget[] children = parent.getChildren();
        ParagraphVP paragraph = null;

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];

            if (child instanceof ParagraphVP &&
                ((ParagraphVP) child).getView() == this &&
                ((ParagraphVP) child).getRole() == 
                    StyledElementViewPart.Role.STANDARD_VIEW) {

                ParagraphVP ch = (ParagraphVP) child;
                Gadget[] ch_children = ch.getChildren();

                if (ch_children.length == 0) {
                    // Empty paragraph: get rid of it.
                    parent.removeChild(ch);
                } else if (paragraph == null) {
                    // Save for later.
                    paragraph = ch;
                } else {
                    // Merge this paragraph into "paragraph".

                    for (int j = 0; j < ch_children.length; ++j) {
                        ch.removeChild(ch_children[j]);
                        paragraph.addChild(ch_children[j]);
                    }

                    parent.removeChild(ch);
                }
            } else {
                paragraph = null;
            }
        }
    }

    // --------------------------------------------------------------------
    // Box model
    // --------------------------------------------------------------------

    public StyledView.Display getDisplay()
    {
        if (isInlineDisplay()) {
            return StyledView.Display.INLINE_BLOCK;
        } else {
            return StyledView.Display.BLOCK;
        }
    }

    public boolean isInlineDisplay()
    {
        // Set only in initView, from an INLINE_BLOCK display value.
        return (flags & FLAG_INLINE_DISPLAY) != 0;
    }

    // --------------------------------------------------------------------

    private static final int FLAG_CUSTOM         = (1 << 0);
    /**
     * Bits kept in the inherited flags field.
     */
    private static final int FLAG_INLINE_DISPLAY = (1 << 1);
}
