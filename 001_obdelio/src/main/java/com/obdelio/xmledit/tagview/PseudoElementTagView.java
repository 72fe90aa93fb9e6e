/*
 * Shows a comment or processing instruction view between tag parts that the constructor inserts at
 * index 0 and appends at the end of its children, after the inherited constructor has run. Because
 * the tags are children too, getTextNode looks for the first PseudoElementViewPart child to reach
 * the node, and getTextGadgets passes on every child except the tags. The caller supplies the tag
 * style directly.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.PseudoElementView;
import com.obdelio.xmledit.styledview.PseudoElementViewPart;

/**
 * PseudoElementView of a comment or processing instruction showing its
 * start and end tags ("!--" and "--", "?target" and "?").
 */
public class PseudoElementTagView extends PseudoElementView
{
    public PseudoElementTagView(Style style, TextNode textNode, boolean isInline,
                                Style tagStyle)
    {
        super(style, textNode, isInline);

        String startText = TagLabels.startTagText(textNode);
        // A plain text node yields null and gets no tags, and the end tag is added only together
        // with the start tag, so the view has both tags or neither.
        if (startText != null) {
            insertChild(0, new TagTVP(startText, tagStyle, this));
            addChild(new TagTVP(TagLabels.endTagText(textNode), tagStyle, this));
        }
    }

    public TextNode getTextNode()
    {
        for (Gadget child : children) {
            if (child instanceof PseudoElementViewPart) {
                return (TextNode) ((PseudoElementViewPart) child).getTextAccess();
            }
        }
        // Null when no child is a PseudoElementViewPart.
        return null;
    }

    /**
     * The tags are not text gadgets.
     */
    public void getTextGadgets(GadgetList gadgetList, int listenerId)
    {
        for (Gadget gadget : children) {
            // Tags are skipped here so that only content children are listed as text gadgets.
            if (!(gadget instanceof TagTVP)) {
                gadgetList.appendGadget(gadget);
            }
        }
    }
}
