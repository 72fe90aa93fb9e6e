package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * Implemented by the element views which create the views of their text
 * children themselves.
 *
 * @see StyledViewFactory
 */
public interface TextNodeViewFactory
{
    /**
     * Returns the view of text, having style; null to get the default view.
     */
    public TextNodeView createTextNodeView(Text text, Style style,
                                           StyledViewFactory viewFactory);
}
