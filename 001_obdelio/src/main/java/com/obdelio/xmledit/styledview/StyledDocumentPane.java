/*
 * Hosts a styled document in a DocumentPane whose root gadget is a StyledDocumentView, and answers
 * Swing tooltip requests. getToolTipText finds the gadget under the mouse and uses that gadget's
 * own tooltip. If it has none and the gadget is a NodeViewPart, it starts at the model node of the
 * part's view and climbs through parent elements. For each node it looks up the node's view by the
 * root view's document listener id, and it returns the first non-null StyledView tooltip it finds.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class StyledDocumentPane extends DocumentPane
{
    // for getToolTipText
    private Point mouse;

    /**
     * Constructor.
     */
    public StyledDocumentPane(CommandEnv env)
    {
        super(env);

        mouse = new Point();

        setToolTipEnabled(true);
        setFocusTraversalPolicy(StyledDocFocusTraversalPolicy.INSTANCE);
    }

    // ------------------------------------------------------------------------

    protected RootGadget createRootGadget()
    {
        // The superclass calls this to build root; getStyledDocumentView and getToolTipText cast
        // root back to StyledDocumentView and rely on it coming from here.
        return new StyledDocumentView(this);
    }

    public StyledDocumentView getStyledDocumentView()
    {
	return (StyledDocumentView) root;
    } 

    // ------------------------------------------------------------------------
    // javax.swing.JComponent
    // ------------------------------------------------------------------------

    public String getToolTipText(MouseEvent event)
    {
        String toolTip = null;

        mouse.x = event.getX();
        mouse.y = event.getY();

        // Null when no gadget lies under the point, in which case the method returns null.
        Gadget gadget = findGadgetAt(mouse);

	if (gadget != null)
        {
            toolTip = gadget.getToolTip(mouse.x, mouse.y);

            // The gadget's own tooltip takes precedence; the climb runs only when that tooltip is
            // null and the gadget belongs to a node view.
            if (toolTip == null && gadget instanceof NodeViewPart)
            {
		NodeView view = ((NodeViewPart) gadget).getView();

                if (view != null)
                {
		    StyledDocumentView root = (StyledDocumentView) this.root;
                    Document document = root.getDocument();
                    assert(document != null);

                    // Compute only once.
                    int listenerId = document.indexOfDocumentListener(
                        root, true);

                    Node node = view.getModel();

                    // Climb up the node tree (starting from a leaf node) until
                    // the tooltip text one of the ancestor's StyledView is
                    // non-null.
                    // It means for example that
                    // common::desc[@role="example"]/programlisting is going to
                    // use the tooltip text of common::desc.
                    while (node != null)
                    {
                        // Null for a node with no data stored under this listener id; such nodes,
                        // and views that are not StyledView, are skipped.
                        NodeView nodeView = (NodeView)
                            node.getDocumentListenerData(listenerId);
		
                        if (nodeView != null &&
                            nodeView instanceof StyledView)
                        {
                            toolTip = ((StyledView) nodeView).getViewToolTip();
				
                            if (toolTip != null)
                                break;
                        }

                        // The loop ends when getParentElement returns null, which leaves toolTip
                        // null if no node on the way had one.
                        node = node.getParentElement();
                    }
                }
            }
        }

        return toolTip;
    }
}
