/*
 * Maps string UIDs to document nodes without keeping the nodes alive: each node gets a UID stored
 * as a node property, and the map holds only weak references to the nodes. Adding a node also adds
 * every descendant of a Tree. Each public call first sweeps out entries whose nodes have been
 * collected, so size and get see live nodes only. get is the lookup path, and it throws rather
 * than return null.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.SerialNumbers;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class DocumentNodes
{
    public static final Name DOCUMENT_NODES_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE, "documentNodes");

    public static final Name NODE_UID_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE, "__UID");
    
    // Unique node ID -> Node weak ref.
    private final HashMap<String, NodeRef> uidToNode;
    
    /**
     * Weak reference that also keeps the UID, because once the node is collected the UID is the
     * only way to find its map entry.
     */
    private static final class NodeRef extends WeakReference<Node>
    {
        public final String nodeUID;

        public NodeRef(Node node, ReferenceQueue<Node> refQueue)
        {
            super(node, refQueue);
            
            // The UID is read from the node first, so a node added again keeps the UID it already
            // has; only a node without one draws a fresh serial.
            String uid = (String) node.getProperty(NODE_UID_PROPERTY);
            
            if (uid == null)
            {
                uid = SerialNumbers.nextAsString('.');
                node.putProperty(NODE_UID_PROPERTY, uid);
            }
            
            nodeUID = uid;
        }
    }
    
    private final ReferenceQueue<Node> refQueue;

    public DocumentNodes()
    {
        uidToNode = new HashMap<String, NodeRef>();
        refQueue = new ReferenceQueue<Node>();
    }
    
    public void add(Node[] nodes)
    {
        sweepEntries();
                
        for (Node node : nodes)
        {
            doAdd(node);
        }
    }
    
    public void add(Node node)
    {
        sweepEntries();
        doAdd(node);
    }
    
    private void sweepEntries()
    {
        NodeRef ref;
        int count = 0;
        
        while ((ref = (NodeRef) refQueue.poll()) != null)
        {
            // Removes the entry only if it is still this ref: a re-added node, or a copy keeping a
            // collected node's UID, leaves a newer ref under the same UID that must survive.
            if (ref == uidToNode.get(ref.nodeUID))
            {
                uidToNode.remove(ref.nodeUID);
                ++count;
            }
        }
    }
    
    private void doAdd(Node node)
    {
        NodeRef ref = new NodeRef(node, refQueue);
        
        // Re-adding a node replaces its entry with the new ref. An earlier ref whose node was
        // collected is replaced silently. A copy of a live node (as convert, wrap and move insert)
        // carries that node's UID among its properties: it gets a UID of its own.
        NodeRef prevRef = uidToNode.get(ref.nodeUID);
        if (prevRef != null && prevRef.get() != null && prevRef.get() != node)
        {
            node.removeProperty(NODE_UID_PROPERTY);
            ref = new NodeRef(node, refQueue);
        }
        uidToNode.put(ref.nodeUID, ref);
        
        if (node instanceof Tree)
        {
            Node child = ((Tree) node).getFirstChild();
            
            while (child != null)
            {
                // Recursion goes as deep as the subtree, and each child gets the same UID check as
                // its parent.
                doAdd(child);
                child = child.getNextSibling();
            }
        }
    }

    public int size()
    {
        sweepEntries();
        return uidToNode.size();
    }

    public Node get(String nodeUID)
    {
        sweepEntries();

        Node node;

        NodeRef ref = uidToNode.get(nodeUID);

        if (ref == null)
        {
            node = null;
        }
        else
        {
            node = ref.get();
        }

        // An unknown UID and a UID whose node was collected both end here, so callers never
        // receive null.
        if (node == null)
        {    
            throw new RuntimeException("DocumentNodes.get: unknown node UID " + nodeUID);
        }

        return node;
    }
}
