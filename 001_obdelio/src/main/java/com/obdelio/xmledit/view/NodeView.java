package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.GadgetList;

/**
 * The view of a node: the gadgets which display it. A DocumentView keeps
 * it as the document listener data of the node.
 */
public interface NodeView
{
    /**
     * The node displayed by this view.
     */
    Node getModel();

    /**
     * Appends the gadgets of this view to gadgets.
     * @param pos the index of the view among the document listener data.
     */
    void getGadgets(GadgetList gadgets, int pos);

    /**
     * Called before this view is detached from its node.
     */
    void detachingFromModel(Document doc, int pos);
}
