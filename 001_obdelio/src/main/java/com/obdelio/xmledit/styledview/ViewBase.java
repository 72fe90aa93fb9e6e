/*
 * Shared state and helpers for styled element views: the element, its style, and a tool tip taken
 * from the view parameters in initView. detachingFromModel collects the gadgets for a position and
 * walks each gadget tree, notifying only the parts that belong to this view. The content helpers
 * build the gadget for an element's content. A single part that is not a text label, or any single
 * part in single-line mode, is used directly with the element's box merged into its style; other
 * content is wrapped in a ParagraphVP whose text labels become wrapping ParagraphTextVP gadgets.
 * contentToImage lays content out without long-word wrapping and paints it onto a transparent
 * image.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.WordView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
   Virtual base class for StyledElementView implementations.
*/
public abstract class ViewBase implements StyledElementView {
    protected Element element;
    protected Style style;
    protected String viewToolTip;

    protected ViewBase(Element element, Style style) {
	this.element = element;
	this.style = style;
    }

    public Node getModel() {
	return element;
    }

    public void detachingFromModel(Document doc, int pos) {
	GadgetListImpl gadgets = new GadgetListImpl();
	// getGadgets fills the list for pos; only the first size entries of the list array are read.
	getGadgets(gadgets, pos);

	int n = gadgets.size;
	Gadget[] list = gadgets.list;

	for (int i = 0; i < n; ++i) {
	    detachingViewFromModel(this, list[i], doc, pos);
	}
    }

    // Recursively goes through descendants and calls
    // StyledElementViewPart.detachingViewFromModel() on those
    // StyledElementViewPart instances whose
    // StyledElementViewPart.getStyledElementView() returns this
    // ViewBase object.

    private static final void detachingViewFromModel(StyledElementView view,
						     Gadget gadget,
						     Document doc, int pos)
    {
	// Only parts whose view is this one are notified, but the children of every container are
	// still visited whatever the owner.
	if (gadget instanceof StyledElementViewPart) {
	    StyledElementViewPart part = (StyledElementViewPart) gadget;
	    if (part.getStyledElementView() == view) {
		part.detachingViewFromModel(doc, pos);
	    }
	}

	if (gadget instanceof GadgetContainer) {
	    GadgetContainer container = (GadgetContainer) gadget;

	    Gadget[] sub = container.getChildren();
	    for (Gadget g : sub) {
		detachingViewFromModel(view, g, doc, pos);
	    }
	}
    }

    public Element getElement() {
	return element;
    }

    public boolean isTreeView() {
	return false;
    }

    public Style getStyle() {
	return style;
    }

    public boolean hasDynamicVerticalMargins() {
	return false;
    }

    public int getMarginTop() {
	return style.marginTop;
    }

    public int getMarginBottom() {
	return style.marginBottom;
    }

    public String getViewToolTip() {
	return viewToolTip;
    }

    public void initView(ViewParameters parameters,
			 ViewParameters startParams,
			 Style startStyle,
			 ViewParameters endParams,
			 Style endStyle,
			 StyledViewFactory factory)
    {
	// Of all the parameters, only the tool tip is recorded here.
	viewToolTip = parameters.toolTip;
    }

//*** content wrapping

    protected Gadget contentToGadget(StyledElementViewPart[] content,
				     Style style,
				     StyledElementViewPart.Role role,
				     boolean singleLine,
				     StyledViewFactory factory)
    {
	// A single part is tried first; a null result means it must be wrapped like multiple parts.
	if (content.length == 1) {
	    Gadget gadget = singleContentToGadget(
		content, style, singleLine, factory);
	    if (gadget != null) return gadget;
	}

	// Single-line content gets a shared NOWRAP copy of the style, leaving the caller's style
	// object unchanged.
	if (singleLine) {
	    if (style.whiteSpace != Style.WhiteSpace.NOWRAP) {
		Style rightStyle = style.copy();
		rightStyle.whiteSpace = Style.WhiteSpace.NOWRAP;
		style = factory.shareStyle(rightStyle);
	    }
	}

	ParagraphVP paragraph = new ParagraphVP(style, this, role);

	for (StyledElementViewPart child : content) {
	    paragraph.addChild(wordWrapTextLabel(child, this, role));
	}

	return paragraph;
    }

    // Returns either null, or the "content" which should then
    // directly be used as a "block-level" view child.

    protected static final Gadget singleContentToGadget(
	StyledElementViewPart[] content, Style style,
	boolean singleLine, StyledViewFactory factory)
    {
	Gadget gadget = null;
	assert (content.length == 1);

	StyledElementViewPart singleContent = content[0];

	// A lone text label in multi-line mode yields null so that it is wrapped in a paragraph.
	// Otherwise the part stands in for the element, so the element's box is merged into a shared
	// copy of the part's style.
	if (singleLine || !(singleContent instanceof TextLabelVP)) {
	    if (style.hasBox()) {
		Style mergedStyle = singleContent.getStyle().copy();
		mergedStyle.mergeBox(style);
		singleContent.setStyle(factory.shareStyle(mergedStyle));
	    }

	    gadget = (Gadget) singleContent;
	}

	return gadget;
    }

    static final Gadget wordWrapTextLabel(StyledElementViewPart child,
					  StyledElementView view,
					  StyledElementViewPart.Role role)
    {
	Gadget gadget = (Gadget) child;

	// Text labels are replaced by ParagraphTextVP gadgets with the same style and text; other
	// parts are returned unchanged.
	if (child instanceof TextLabelVP) {
	    TextLabelVP tl = (TextLabelVP) child;
	    gadget = new ParagraphTextVP(tl.getStyle(), tl.getText(),
					 view, role);
	}

	return gadget;
    }

    protected StyledViewFactory getViewFactory(int index) {
	// The listener at index must be a DocumentView whose factory is a StyledViewFactory; otherwise
	// the casts throw ClassCastException.
	DocumentView docView = (DocumentView)
	    element.getDocument().getDocumentListener(index, true);
	return (StyledViewFactory) docView.getViewFactory();
    }

//*** images

    protected static Image contentToImage(StyledElementViewPart[] content) {
	if (content == null || content.length == 0) {
	    return null;
	}

	Paragraph paragraph = new Paragraph();

	for (StyledElementViewPart child : content) {
	    paragraph.addChild((Gadget) child);
	}

	// Global long-word wrapping is turned off for this layout and restored in the finally block,
	// even if layout throws, but only if it was on.
	boolean wrapLongWords = false;
	if (WordView.getWrapLongWords()) {
	    wrapLongWords = true;
	    WordView.setWrapLongWords(false);
	}

	try {
	    paragraph.layout(-1, -1, true);
	} finally {
	    if (wrapLongWords) {
		WordView.setWrapLongWords(true);
	    }
	}

	// Content that lays out to zero width or height yields no image.
	if (paragraph.width <= 0 || paragraph.height <= 0) {
	    return null;
	}

	BufferedImage image =
	    new BufferedImage(paragraph.width, paragraph.height,
			      BufferedImage.TYPE_INT_ARGB);

	Graphics g = image.getGraphics();

	try {
	    // Filling with alpha 0 keeps unpainted areas of the ARGB image transparent.
	    g.setColor(new Color(255, 255, 255, 0));
	    g.fillRect(0, 0, paragraph.width, paragraph.height);
	    paragraph.paint(g);
	} finally {
	    g.dispose();
	}

	return image;
    }
}
