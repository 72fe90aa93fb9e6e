/*
 * Adds element tags to a collapsible table view before the inherited initView builds it: the start
 * tag text is put in front of the start label content, and the same text prefixed with "/" is put
 * after the end label content. Missing label parameters become inline parameters holding only the
 * tag. A null label style falls back to the view's own style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledview.CollapsibleTableView;
import com.obdelio.xmledit.styledview.StyledViewFactory;

/**
 * CollapsibleTableView showing the start and end tags of its element, unless the
 * style says <code>hide-tags: yes</code>.
 */
public class CollapsibleTableTagView extends CollapsibleTableView
{
    public CollapsibleTableTagView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewParams,
                         ViewParameters startLabelParams, Style startLabelStyle,
                         ViewParameters endLabelParams, Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        // Under hideTags the call is forwarded untouched: no tags are added and null label styles
        // stay null.
        if (viewParams.hideTags) {
            super.initView(viewParams, startLabelParams, startLabelStyle,
                           endLabelParams, endLabelStyle, viewFactory);
            return;
        }
        // Any label parameters passed in are modified in place, since their content array is
        // replaced.
        super.initView(viewParams,
                       TagLabels.addStartTag(startLabelParams, this, viewFactory),
                       TagLabels.labelStyle(startLabelStyle, style),
                       TagLabels.addEndTag(endLabelParams, this, viewFactory),
                       TagLabels.labelStyle(endLabelStyle, style),
                       viewFactory);
    }
}
