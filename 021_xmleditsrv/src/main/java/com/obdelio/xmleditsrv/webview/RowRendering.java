/*
 * Rebuilds a table row's HTML as the base rendering does, but puts every child that is not itself
 * a cell inside a td wrapper carrying the row's UID. When children are not wanted, it writes a
 * slot and detaches the children's renderings.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.view.NodeView;

import java.util.List;

/*
 * The rendering of a WebRow object
 */
final class RowRendering extends HTMLRendering
{
    public RowRendering()
    {
    }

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
                final String rowUID = getNodeUID(element);

                while (child != null)
                {
                    final NodeView cellView =
                        (NodeView) child.getDocumentListenerData(docListener);

                    // A child without a view writes no HTML and gets no wrapper.
                    if (cellView != null)
                    {
                        // A cell is erased as it is, while any other view is framed by an opening
                        // td with data-cw and a closing td.
                        boolean isWebCell = "td".equals(((WebView) cellView).getViewTag());

                        if (! isWebCell)
                        {
                            startChildWrapperTag("td", rowUID, html);
                        }

                        eraseRendering(cellView, child, docListener,
                                       withChildren, html, removeClasses);

                        if (! isWebCell)
                        {
                            endChildWrapperTag("td", html);
                        }
                    }

                    child = child.getNextSibling();
                }
            }
            else
            {
                html.append("<slot></slot>");

                discardChildRenderings(element, docListener, removeClasses);
            }
        }
    }
}
