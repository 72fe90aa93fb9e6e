/*
 * Builds the part list of a comment's or processing instruction's custom view with a tag part
 * before and after the generated parts, then hands the widened array to the inherited initView.
 * The tag text depends on the node's kind. The tag style comes from a TagViewFactory, or is the
 * view's style for other factories.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.PseudoElementCustomView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.TextNodeViewPart;

/**
 * PseudoElementCustomView of a comment or processing instruction showing
 * its start and end tags around its generated content.
 */
public class PseudoElementCustomTagView extends PseudoElementCustomView
{
    public PseudoElementCustomTagView(Style style, TextNode textNode,
                                      boolean isInline)
    {
        super(style, textNode, isInline);
    }

    public void initView(TextNodeViewPart[] parts, StyledViewFactory viewFactory)
    {
        String startText = TagLabels.startTagText(textNode);
        // A node that is neither a comment nor a processing instruction gets no tags, and its
        // parts are passed on unchanged.
        if (startText == null) {
            super.initView(parts, viewFactory);
            return;
        }

        Style tagStyle = TagLabels.tagStyle(viewFactory, style);
        // Two extra slots: for three parts, index 0 holds the start tag, 1 to 3 hold the parts,
        // and 4 holds the end tag.
        TextNodeViewPart[] tagged = new TextNodeViewPart[parts.length + 2];
        tagged[0] = new TagTVP(startText, tagStyle, this);
        System.arraycopy(parts, 0, tagged, 1, parts.length);
        tagged[parts.length + 1] =
            new TagTVP(TagLabels.endTagText(textNode), tagStyle, this);
        super.initView(tagged, viewFactory);
    }
}
