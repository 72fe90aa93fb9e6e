/*
 * Renders a row group as a tbody whose start tag follows the view's current header role, and wraps
 * children that are not rows so that each child sits inside a tr, and in a td unless it is itself
 * a cell. Before the start tag is written, erasing rewrites htmlStart to add or drop
 * role="header". eraseElement then writes each child inside the wrappers it needs, tagged with the
 * group's UID.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.view.NodeView;

import java.util.List;

final class RowGroupRendering extends HTMLRendering
{
    // The following encodes the fact that a web-row-group may have a
    // "header" role.
    private static final String THEAD_START_TAG = "<tbody role=\"header\"";
    
    private static final String TBODY_START_TAG = "<tbody";

    public RowGroupRendering()
    {
    }

    @Override
    protected void erasing(NodeView view, Node node,
                           int docListener, boolean withChildren,
                           StringBuilder html,
                           List<String> removeClasses)
    {
        // Update this.htmlStart (if necessary).

        if (((WebRowGroup) view).hasHeaderRole())
        {
            // THEAD_START_TAG itself starts with "<tbody", so the first test keeps the role from
            // being inserted twice; for example, <tbody class='x'> becomes <tbody role="header"
            // class='x'>.
            if (!htmlStart.startsWith(THEAD_START_TAG) &&
                htmlStart.startsWith(TBODY_START_TAG))
            {
                htmlStart = THEAD_START_TAG +
                    htmlStart.substring(TBODY_START_TAG.length());
            }
        }
        else
        {
            // The reverse rewrite strips the role and turns a header start tag back into a plain
            // tbody start.
            if (htmlStart.startsWith(THEAD_START_TAG))
            {
                htmlStart = TBODY_START_TAG +
                    htmlStart.substring(THEAD_START_TAG.length());
            }
        }

        // Runs after the rewrite, so the updated htmlStart is what gets appended.
        super.erasing(view, node, docListener, withChildren, html, removeClasses);
    }

    /*
     * PARAMETERS:
     * - view: must be a WebRowGroup.
     */
    @Override
    protected void eraseElement(NodeView view, Element element,
                                int docListener, boolean withChildren, 
                                StringBuilder html,
                                List<String> removeClasses)
    {
        Node child = element.getFirstChild();
        
        if (child != null)
        {
            if (withChildren)
            {
                final String rowGroupUID = getNodeUID(element);
                
                while (child != null)
                {
                    final NodeView cellView =
                        (NodeView) child.getDocumentListenerData(docListener);
                    
                    // A child without a view writes nothing and gets no wrappers.
                    if (cellView != null)
                    {
                        // A row needs no wrapper, a cell needs only a tr, and any other child gets
                        // both a tr and a td, each marked with the row group's UID.
                        boolean isWebRow = "tr".equals(((WebView) cellView).getViewTag());
                        boolean isWebCell = false;

                        if (! isWebRow)
                        {
                            startChildWrapperTag("tr", rowGroupUID, html);

                            isWebCell = "td".equals(((WebView) cellView).getViewTag());

                            if (! isWebCell)
                            {
                                startChildWrapperTag("td", rowGroupUID, html);
                            }
                        }

                        eraseRendering(cellView, child, docListener,
                                       withChildren, html, removeClasses);

                        // Closing tags go in reverse order, td before tr, following the flags set
                        // above.
                        if (! isWebRow)
                        {
                            if (! isWebCell)
                            {
                                endChildWrapperTag("td", html);
                            }

                            endChildWrapperTag("tr", html);
                        }
                    }

                    child = child.getNextSibling();
                }
            }
            else
            {
                // When children are not wanted, this writes the same slot and detaches the
                // children's renderings as the base class does.
                html.append("<slot></slot>");

                discardChildRenderings(element, docListener, removeClasses);
            }
        }
    }
}
