/*
 * Turns changes to the document tree, text and marks into change events for one Listener, with
 * HTML fragments and style strings built by HTMLRendering. setDocument attaches a node registry
 * (DocumentNodes, stored as a document property) and computes a full rendering in advance, which
 * getHTMLRendering(String[]) hands out once; later calls rebuild the root view instead. The view
 * hooks and textChanged add entries to a shared DocumentViewEvent. Outside an edit sequence each
 * entry is sent at once; inside one, editStarted clears the event and editCompleted sends the
 * batch, then rebuilds nodes queued by addRebuildView. Clients refer to nodes by UID strings read
 * from node properties.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.edit.MarkChangeEvent;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.ViewFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class WebDocumentView extends DocumentView
{

    /**
     * Single receiver of view and mark events. Every hook below checks the listener before
     * rendering, so a null listener means no HTML is built for incremental changes.
     */
    public static interface Listener
    {
        /**
         *  Invoked when the view of the document changes. When invoked,
         *  the elements of the {@code event} are valid only during the call.
         */
        void documentViewChanged(DocumentViewEvent event);

        /**
         *  Invoked when a set of marks changes. When invoked,
         *  the elements of the {@code event} are valid only during the call.
         */
        void documentMarksChanged(DocumentMarksEvent event, Object data);
    }

    ///

    private Listener listener;
    /**
     * Reused accumulator for view changes. It is cleared by clearViewEvent and after each
     * delivery, so it only ever holds the current batch.
     */
    private DocumentViewEvent docViewEvent = new DocumentViewEvent();
    /**
     * Reused for mark changes and cleared at the start of each markChanged call.
     */
    private DocumentMarksEvent docMarksEvent = new DocumentMarksEvent();
    /**
     * Opaque value passed with every documentMarksChanged call. selectShowNode and selectShowText
     * replace it with showingSelectionData for the length of the selection call.
     */
    private Object marksChangedData = null;
    private Object showingSelectionData = null;

    /**
     * Nodes whose views are rebuilt after the pending view event is delivered. addRebuildView
     * keeps each node only once, and clearViewEvent drops the list along with the event.
     */
    private Node[] rebuildViewList;

    /**
     * Maps UIDs to nodes. It is shared through a document property, so all views of one document
     * use a single registry. It is null while no document is set.
     */
    private DocumentNodes docNodes;

    // Rendering computed by setDocument(), handed out once by
    // getHTMLRendering(String[]).
    private String[] initialRendering = new String[2];

    public WebDocumentView(WebDocumentPane docPane)
    {
        super(docPane);
    }

    protected ViewFactory createViewFactory()
    {
        // getWebViewFactory and the casts of viewFactory further down rely on the factory being a
        // WebViewFactory.
        return new WebViewFactory(this);
    }

    // -----------------------------------------------------------------------
    //
    // WebViewFactory stuff
    //
    // -----------------------------------------------------------------------

    /**
     *  Returns the result of {@code getViewFactory()} cast to {@code
     *  WebViewFactory}.
     */
    public WebViewFactory getWebViewFactory()
    {
        return (WebViewFactory) getViewFactory();
    }

    // -----------------------------------------------------------------------
    //
    // editable stuff
    //
    // -----------------------------------------------------------------------

    public void setEditable(boolean editable, BindingSpec[] inheritedBindings,
                            boolean showMarks)
    {
        this.editable = editable;
    }

    // -----------------------------------------------------------------------
    //
    // event stuff
    //
    // -----------------------------------------------------------------------

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public Listener getListener()
    {
        return listener;
    }

    // -----------------------------------------------------------------------
    //
    // stuff...
    //
    // -----------------------------------------------------------------------

    public void setDocument(Document document)
    {
        // Resets all per-document state first, so pending events, the old registry and an
        // unclaimed rendering from a previous document cannot carry over.
        clearViewEvent();
        docMarksEvent.clear();
        docNodes = null;
        initialRendering[0] = initialRendering[1] = null;

        if( document != null ) {
            // Reuses a registry already attached to the document. Only when there is none is a new
            // one created, stored on the document and seeded with the document node.
            docNodes = (DocumentNodes)
                document.getProperty(DocumentNodes.DOCUMENT_NODES_PROPERTY);

            if( docNodes == null ) {
                docNodes = new DocumentNodes();
                document.putProperty(DocumentNodes.DOCUMENT_NODES_PROPERTY,
                                     docNodes);

                docNodes.add(document);
            }
        }

        // The listener is unset while the base class builds the views, so the initial build sends
        // no per-node events. The finally block restores it even if the build throws.
        Listener theListener = listener;
        listener = null;

        try {
            super.setDocument(document);
        } finally {
            listener = theListener;
        }

        // Computes the full rendering in advance so the first getHTMLRendering(String[]) call does
        // not need a rebuild. Unlike the rebuild path there, shared styles are not appended here.
        // Styles are kept only when some HTML was produced.
        if( this.document != null ) {
            StringBuilder html = new StringBuilder();
            StringBuilder styles = new StringBuilder();
            getHTMLRendering(html, styles);

            if( html.length() > 0 ) {
                initialRendering[0] = html.toString();

                if( styles.length() > 0 ) {
                    initialRendering[1] = styles.toString();
                }
            }
        }
    }

    /**
     * Puts the HTML in dest[0] and the styles in dest[1], either of which may be null. Returns
     * false only when no document is set. dest needs at least two slots.
     */
    public boolean getHTMLRendering(String[] dest)
    {
        dest[0] = dest[1] = null;

        if( document == null ) {
            return false;
        }

        // The stored rendering is handed out once and then cleared, so any later call takes the
        // rebuild branch below.
        if( initialRendering[0] != null ) {
            dest[0] = initialRendering[0];
            dest[1] = initialRendering[1];
            initialRendering[0] = initialRendering[1] = null;
        } else {
            // The rebuild runs with the listener unset, so it sends no REPLACE_VIEW events of its
            // own; the caller receives the whole rendering instead.
            Listener theListener = listener;
            listener = null;

            try {
                rebuildView(document.getRootElement());
            } finally {
                listener = theListener;
            }

            StringBuilder html = new StringBuilder();
            StringBuilder styles = new StringBuilder();
            getHTMLRendering(html, styles);

            // Shared styles go last, after the base styles and the per-view styles gathered by the
            // private overload.
            String sharedStyles =
                ((WebViewFactory) viewFactory).getSharedStyles();
            if( sharedStyles != null ) {
                styles.append(sharedStyles);
            }

            if( html.length() > 0 ) {
                dest[0] = html.toString();

                if( styles.length() > 0 ) {
                    dest[1] = styles.toString();
                }
            }
        }

        return true;
    }

    /**
     * Renders the whole tree from the root element. The result is the base styles first, then each
     * per-view style string on its own line. styles stays empty when no HTML came out.
     */
    private void getHTMLRendering(StringBuilder html, StringBuilder styles)
    {
        // This index selects this view's per-node data among the document's listeners. It is the
        // same kind of index the hooks receive as a parameter.
        int dlIndex = document.indexOfDocumentListener(this, true);
        ArrayList/*<String>*/ tmp = new ArrayList/*<String>*/();

        HTMLRendering.eraseRendering(
            document.getRootElement(), dlIndex, true, html, tmp);

        if( html.length() > 0 ) {
            String baseStyles =
                ((WebViewFactory) viewFactory). getBaseStyles();
            if( baseStyles != null ) {
                styles.append(baseStyles);
            }

            Iterator i = tmp.iterator();
            while( i.hasNext() ) {
                String s = (String) i.next();
                styles.append('\n');
                styles.append(s);
            }
        }
    }

    public static String getNodeUID(Node node)
    {
        // The UID is stored as a node property under DocumentNodes.NODE_UID_PROPERTY. Every event
        // below identifies nodes by this value.
        return (String) node.getProperty(DocumentNodes.NODE_UID_PROPERTY);
    }

    public Node getNodeByUID(String uid)
        throws RuntimeException
    {
        // Returns null when no document has been set.
        return (docNodes == null) ? null : docNodes.get(uid);
    }

    ///

    public void setShowingSelectionData(Object data)
    {
        showingSelectionData = data;
    }

    public void setMarksChangedData(Object data)
    {
        marksChangedData = data;
    }

    public boolean selectShowNode(Node node)
    {
        // Selects the node while any mark events raised by the selection carry
        // showingSelectionData. The finally block restores marksChangedData even if selectNode
        // throws.
        boolean selected = false;

        Object origData = marksChangedData;
        marksChangedData = showingSelectionData;

        try {
            selected = selectNode(node);
        } finally {
            marksChangedData = origData;
        }

        return selected;
    }

    public boolean selectShowText(TextNode a, int a_offset,
                                  TextNode b, int b_offset)
    {
        // Same swap as selectShowNode, applied to a text range from offset a_offset in a to offset
        // b_offset in b.
        boolean selected = false;

        Object origData = marksChangedData;
        marksChangedData = showingSelectionData;

        try {
            selected = selectText(a, a_offset, b, b_offset);
        } finally {
            marksChangedData = origData;
        }

        return selected;
    }

    // specialization: don't do anything
    public void showNode(Node node)
    {
        // nop
    }

    // specialization: don't do anything
    public void showText(TextNode a, int a_offset, TextNode b, int b_offset)
    {
        // nop
    }

    // specialization: do nothing.
    public boolean ensureViewIsExpanded(Node node)
    {
        // nop
        return false;
    }

    // -----------------------------------------------------------------------
    //
    // detachViewTree, attachViewTree, updateViewTree
    //
    // -----------------------------------------------------------------------

    protected boolean detachViewTree(Node node, int index)
    {
        // REMOVE_VIEW is sent only when the base detach reports success.
        boolean result = super.detachViewTree(node, index);

        if( result && listener != null ) {
            // Outside an edit sequence each change is its own event: pending entries are cleared
            // before it and the event is sent right after. Inside a sequence, entries pile up
            // until editCompleted sends them.
            if( ! editSequence ) {
                clearViewEvent();
            }

            docViewEvent.add(DocumentViewEvent.ChangeType.REMOVE_VIEW,
            "uid", getNodeUID(node)
            );

            if( ! editSequence ) {
                notifyViewChanged();
            }
        }

        return result;
    }

    protected Gadget attachViewTree(Node node, int index)
    {
        // The base attach runs first, so the node's view already exists when it is rendered and
        // looked up below.
        Gadget result = super.attachViewTree(node, index);

        if( listener != null ) {
            StringBuilder html = new StringBuilder();
            ArrayList/*<String>*/ tmp = new ArrayList/*<String>*/();

            // Only the newly attached subtree is rendered. If it yields no HTML, no INSERT_VIEW is
            // sent.
            HTMLRendering.eraseRendering(node, index, true, html, tmp);

            String htmlStr = null;
            String[] stylesStr = null;

            if( html.length() > 0 ) {
                htmlStr = html.toString();

                if( tmp.size() > 0 ) {
                    stylesStr = (String[]) tmp.toArray(StringList.EMPTY_LIST);
                }
            }

            if( htmlStr != null ) {
                if( ! editSequence ) {
                    clearViewEvent();
                }

                // The client places the new HTML using neighbour UIDs. beforeUID is the next
                // sibling (null when the node is last), afterUID is the previous sibling (null
                // when it is first), and parentUID is the parent.
                Node beforeNode = node.getNextSibling();
                String beforeUid = null;
                if( beforeNode != null ) {
                    beforeUid = getNodeUID(beforeNode);
                }

                Node parent = node.getParent();
                String parentUid = getNodeUID(parent);

                Node afterNode = node.getPreviousSibling();
                String afterUid = null;
                if( afterNode != null ) {
                    afterUid = getNodeUID(afterNode);
                }

                // viewTag tells the client which HTML element the view maps to, for example tr
                // from WebRow or tbody from WebRowGroup.
                NodeView view = (NodeView) node.getDocumentListenerData(index);
                assert view != null && view instanceof WebView;
                String viewTag =  ((WebView) view).getViewTag();

                docViewEvent.add(DocumentViewEvent.ChangeType.INSERT_VIEW,
                "view", htmlStr,
                "styles", stylesStr,
                "beforeUID", beforeUid,
                "parentUID", parentUid,
                "afterUID", afterUid,
                "viewTag", viewTag
                );

                if( ! editSequence ) {
                    notifyViewChanged();
                }
            }
        }

        return result;
    }

    protected Gadget updateViewTree(Node node, int index)
    {
        // The base update runs first, then the node's whole subtree is re-rendered from its
        // current views.
        Gadget result = super.updateViewTree(node, index);

        if( listener != null ) {
            StringBuilder html = new StringBuilder();
            ArrayList/*<String>*/ tmp = new ArrayList/*<String>*/();

            HTMLRendering.eraseRendering(node, index, true, html, tmp);

            String htmlStr = null;
            String[] stylesStr = null;

            if( html.length() > 0 ) {
                htmlStr = html.toString();

                if( tmp.size() > 0 ) {
                    stylesStr = (String[]) tmp.toArray(StringList.EMPTY_LIST);
                }
            }

            if( htmlStr != null ) {
                if( ! editSequence ) {
                    clearViewEvent();
                }

                // deep=TRUE tells the client the HTML replaces the node's entire subtree.
                // refreshNodeView sends deep=FALSE for the node alone.
                docViewEvent.add(DocumentViewEvent.ChangeType.REPLACE_VIEW,
                "uid", getNodeUID(node),
                "view", htmlStr,
                "deep", Boolean.TRUE,
                "styles", stylesStr
                );

                if( ! editSequence ) {
                    notifyViewChanged();
                }
            }
        }

        return result;
    }

    // -----------------------------------------------------------------------
    //
    // rebuildViewList
    //
    // -----------------------------------------------------------------------

    private void clearViewEvent()
    {
        // Queued rebuilds belong to the batch being discarded, so they are dropped together with
        // it.
        docViewEvent.clear();
        rebuildViewList = null;
    }

    private void notifyViewChanged()
    {
        if( listener != null ) {
            // The list is taken and cleared before sending. The rebuilds below may raise events of
            // their own, and those start from an empty list instead of adding to this loop.
            Node[] nodeList = rebuildViewList;
            rebuildViewList = null;

            notifyViewChanged(docViewEvent);

            if( nodeList != null ) {
                for( Node n : nodeList ) {
                    rebuildView(n);
                }
            }
        }
    }

    /*package*/ void notifyViewChanged(DocumentViewEvent evt)
    {
        // Empty events are never delivered. The event is cleared after delivery, which is why
        // listeners may only use its elements during the call.
        if( evt.isEmpty() ) {
            return;
        }

        if( listener != null ) {
            listener.documentViewChanged(evt);
        }

        evt.clear();
    }

    /*package*/ void addRebuildView(Node node)
    {
        // Only the view of the node itself is rebuilt.

        if( listener != null ) {
            // Does nothing without a listener. Each node is kept once: adding A, then B, then A
            // again leaves [A, B].
            if( rebuildViewList == null ) {
                rebuildViewList = new Node[1];
                rebuildViewList[0] = node;
            } else if( ArrayUtil.find(rebuildViewList, node) < 0 ) {
                rebuildViewList =
                    ArrayUtil.append(rebuildViewList, node);
            }
        }
    }

    // -----------------------------------------------------------------------
    //
    // editStarted, editCompleted
    //
    // -----------------------------------------------------------------------

    public void editStarted(EditEvent evt, int index)
    {
        // Starts a batch by discarding pending entries, so the whole edit reaches the listener as
        // one event from editCompleted.
        super.editStarted(evt, index);

        if( listener != null ) {
            clearViewEvent();
        }
    }

    public void editCompleted(EditEvent evt, int index)
    {
        // The base class finishes the edit first. Then the batch is sent and queued nodes are
        // rebuilt.
        super.editCompleted(evt, index);

        if( listener != null ) {
            notifyViewChanged();
        }
    }

    // -----------------------------------------------------------------------
    //
    // refreshNodeView
    //
    // -----------------------------------------------------------------------

    protected void refreshNodeView(Node node, int index)
    {
        // Re-renders only the node itself, using a fresh view from newNodeView rather than its
        // attached subtree, and sends REPLACE_VIEW with deep=FALSE. Nothing is sent if no view
        // could be created or no HTML came out.
        super.refreshNodeView(node, index);

        if( listener != null ) {
            NodeView view = newNodeView(node, index);

            if( view != null ) {
                StringBuilder html = new StringBuilder();
                ArrayList/*<String>*/ tmp = new ArrayList/*<String>*/();
                HTMLRendering.eraseRendering(view, node, index, false, html, tmp);

                String htmlStr = null;
                String[] stylesStr = null;

                if( html.length() > 0 ) {
                    htmlStr = html.toString();

                    if( tmp.size() > 0 ) {
                        stylesStr = (String[]) tmp.toArray(StringList.EMPTY_LIST);
                    }
                }

                if( htmlStr != null ) {
                    if( ! editSequence ) {
                        clearViewEvent();
                    }

                    docViewEvent.add(DocumentViewEvent.ChangeType.REPLACE_VIEW,
                    "uid", getNodeUID(node),
                    "view", htmlStr,
                    "deep", Boolean.FALSE,
                    "styles", stylesStr
                    );

                    if( ! editSequence ) {
                        notifyViewChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds a new view of the right kind for the node under its parent element's view. Returns
     * null when there is no parent element, when the parent has no view for this index, or when
     * the node type is none of the four handled below.
     */
    private NodeView newNodeView(Node node, int index)
    {
        ElementView parentView;

        Element parent = node.getParentElement();
        if( parent != null ) {
            parentView = (ElementView) parent.getDocumentListenerData(index);
        } else {
            parentView = null;
        }

        if( parentView == null ) {
            return null;
        }

        NodeView view = null;

        switch( node.getType() ) {
            case TEXT:
                view = viewFactory.createTextView((Text) node,
                                                  parentView);
                break;
            case COMMENT:
                view = viewFactory.createCommentView((Comment) node,
                                                     parentView);
                break;
            case PROCESSING_INSTRUCTION:
                view = viewFactory.createProcessingInstructionView(
                           (ProcessingInstruction) node, parentView);
                break;
            case ELEMENT:
                view = viewFactory.createElementView((Element) node,
                                                     parentView);
                break;
        }

        return view;
    }

    // -----------------------------------------------------------------------
    //
    // MutationListener stuff
    //
    // -----------------------------------------------------------------------

    public void inclusionUpdated(InclusionUpdatedEvent evt, int index)
    {

        // Newly included children are added to the registry before the base class handles the
        // event.
        Node[] children = evt.getNewChildren();
        if( children != null ) {
            docNodes.add(children);
        }

        super.inclusionUpdated(evt, index);
    }

    public void treeChanged(TreeEvent evt, int index)
    {
        // The new child is added to the registry before the base class processes the tree change.
        Node child = evt.getNewChild();
        if( child != null ) {
            docNodes.add(child);
        }

        super.treeChanged(evt, index);
    }

    public void textChanged(TextEvent evt, int index)
    {
        // Text edits reach the client as character patches rather than re-rendered HTML. Only text
        // nodes that have a view for this index are reported.
        super.textChanged(evt, index);

        if( listener != null ) {
            TextNode textNode = evt.getTextSource();

            if( textNode.getDocumentListenerData(index) != null ) {
                if( ! editSequence ) {
                    clearViewEvent();
                }

                String uid = getNodeUID(textNode);
                Integer offset = evt.getOffset();

                switch( evt.getType() ) {
                    case TEXT_INSERTED:
                        docViewEvent.add(DocumentViewEvent.ChangeType.INSERT_TEXT,
                        "uid", uid,
                        "offset", offset,
                        "insertedText", evt.getNewString()
                        );
                        break;
                    case TEXT_DELETED:
                        docViewEvent.add(DocumentViewEvent.ChangeType.DELETE_TEXT,
                        "uid", uid,
                        "offset", offset,
                        "deletedCount", evt.getOldString().length()
                        );
                        break;
                    case TEXT_REPLACED:
                        // A replacement sends both counts. Replacing "ab" with "xyz" at offset 2
                        // gives offset 2, deletedCount 2 and insertedText "xyz".
                        docViewEvent.add(DocumentViewEvent.ChangeType.REPLACE_TEXT,
                        "uid", uid,
                        "offset", offset,
                        "deletedCount", evt.getOldString().length(),
                        "insertedText", evt.getNewString()
                        );
                        break;
                    default:
                        // Any other TextEvent type aborts the notification with an exception.
                        throw new RuntimeException(
                            "'" + evt.getType() + "', unknown TextEvent type");
                }

                if( ! editSequence ) {
                    notifyViewChanged();
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    //
    // MarkListener stuff
    //
    // -----------------------------------------------------------------------

    public void markChanged(MarkChangeEvent evt)
    {
        // Each change becomes an entry keyed by the mark id and the UID of its current node. A
        // TEXT_LOCATION entry also carries its offset, and a move also carries the previous node's
        // UID.
        super.markChanged(evt);

        if( listener != null ) {
            docMarksEvent.clear();

            for( MarkChangeEvent.Change ch : evt.getChanges() ) {
                Object id = ch.mark.getId();

                switch( ch.type ) {
                    case NODE_MARK_ADDED:
                    case NODE_MARK_REMOVED: {
                        NodeMark m = (NodeMark) ch.mark;
                        Node n = m.getNode();

                        // Added and removed node marks share one branch. Only the change type
                        // passed to the event differs.
                        docMarksEvent.add((ch.type ==
                                  MarkChangeEvent.Change.Type.NODE_MARK_ADDED) ?
                                  DocumentMarksEvent.ChangeType.NODE_MARK_ADDED :
                                  DocumentMarksEvent.ChangeType.NODE_MARK_REMOVED,
                                "mark", id,
                                "uid", getNodeUID(n)
                                         );
                    }
                    break;
                    case NODE_MARK_MOVED: {
                        NodeMark m = (NodeMark) ch.mark;
                        Node n = m.getNode();

                        Node prevNode = ch.previousLocation;

                        docMarksEvent.add(DocumentMarksEvent.ChangeType.NODE_MARK_MOVED,
                                "mark", id,
                                "uid", getNodeUID(n),
                                "previousUID", getNodeUID(prevNode)
                                         );
                    }
                    break;
                    case TEXT_LOCATION_ADDED:
                    case TEXT_LOCATION_REMOVED: {
                        TextLocation m = (TextLocation) ch.mark;
                        Node n = m.getNode();
                        int offset = m.getOffset();

                        docMarksEvent.add((ch.type ==
                                  MarkChangeEvent.Change.Type.TEXT_LOCATION_ADDED) ?
                                  DocumentMarksEvent.ChangeType.TEXT_LOCATION_ADDED :
                                  DocumentMarksEvent.ChangeType.TEXT_LOCATION_REMOVED,
                                "mark", id,
                                "uid", getNodeUID(n),
                                "offset", offset
                                         );
                    }
                    break;
                    case TEXT_LOCATION_MOVED: {
                        TextLocation m = (TextLocation) ch.mark;
                        Node n = m.getNode();
                        int offset = m.getOffset();

                        Node prevNode = ch.previousLocation;
                        // A moved text location also reports where it was, for example previousUID
                        // of the old node with previousOffset 4 and the new uid and offset.
                        int prevOffset = ch.previousOffset;

                        docMarksEvent.add(DocumentMarksEvent.ChangeType.TEXT_LOCATION_MOVED,
                                "mark", id,
                                "uid", getNodeUID(n),
                                "offset", offset,
                                "previousUID", getNodeUID(prevNode),
                                "previousOffset", prevOffset
                                         );
                    }
                    break;
                }
            }

            // If no change in the batch matched a handled type, nothing is sent. Sent events carry
            // marksChangedData, or showingSelectionData during selectShow calls.
            if( ! docMarksEvent.isEmpty() ) {
                listener.documentMarksChanged(docMarksEvent, marksChangedData);
            }
        }
    }
}
