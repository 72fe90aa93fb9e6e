package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Adds the start and end tags of an element to the labels of its view.
 */
final class TagLabels
{
    private TagLabels()
    {
    }

    /**
     * Returns the text of the start tag of element: its qualified name.
     */
    static String startTagText(Element element)
    {
        return element.getName().format(false, element);
    }

    /**
     * Returns the text of the start tag of a comment or processing
     * instruction ("!--" or "?target"); null for a text.
     */
    static String startTagText(TextNode node)
    {
        if (node instanceof Comment) {
            return "!--";
        } else if (node instanceof ProcessingInstruction) {
            return "?" + ((ProcessingInstruction) node).getTarget();
        }
        return null;
    }

    /**
     * Returns the text of the end tag matching startTagText(node).
     */
    static String endTagText(TextNode node)
    {
        return (node instanceof Comment) ? "--" : "?";
    }

    static Style tagStyle(StyledViewFactory factory, Style style)
    {
        return (factory instanceof TagViewFactory) ?
            ((TagViewFactory) factory).getTagStyle() : style;
    }

    /**
     * Returns the parameters of the start label of view, its start tag
     * being put before the content of params.
     */
    static ViewParameters addStartTag(ViewParameters params,
                                      StyledElementView view,
                                      StyledViewFactory factory)
    {
        TagVP tag = new TagVP(startTagText(view.getElement()),
                              tagStyle(factory, view.getStyle()), view);
        return addTag(params, tag, true);
    }

    /**
     * Returns the parameters of the end label of view, its end tag being
     * put after the content of params.
     */
    static ViewParameters addEndTag(ViewParameters params,
                                    StyledElementView view,
                                    StyledViewFactory factory)
    {
        TagVP tag = new TagVP("/" + startTagText(view.getElement()),
                              tagStyle(factory, view.getStyle()), view);
        return addTag(params, tag, false);
    }

    private static ViewParameters addTag(ViewParameters params,
                                         StyledElementViewPart tag,
                                         boolean first)
    {
        if (params == null) {
            params = new ViewParameters();
            params.display = StyleValue.Keyword.INLINE;
        }

        StyledElementViewPart[] content =
            (StyledElementViewPart[]) params.content;
        StyledElementViewPart[] newContent;
        if (content == null) {
            newContent = new StyledElementViewPart[] { tag };
        } else {
            newContent = new StyledElementViewPart[content.length + 1];
            System.arraycopy(content, 0, newContent, first ? 1 : 0,
                             content.length);
            newContent[first ? 0 : content.length] = tag;
        }
        params.content = newContent;
        return params;
    }

    /**
     * The style of a label: labelStyle, or that of the view if none.
     */
    static Style labelStyle(Style labelStyle, Style viewStyle)
    {
        return (labelStyle != null) ? labelStyle : viewStyle;
    }
}
