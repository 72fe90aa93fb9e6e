/*
 * Event passed to NodePathListener.nodeSelected, with the originating NodePath as its source plus
 * modifier flags, a point and a node.
 */
package com.obdelio.xmledit.nodepath;

import com.obdelio.xml.doc.Node;

import java.awt.Point;
import java.util.EventObject;

public class NodePathEvent
    extends EventObject
{
    public final int modifiers;
    public final Point point;
    public final Node node;

    public NodePathEvent(NodePath nodePath, int modifiers,
                         Point point, Node node)
    {
        super((Object) nodePath);

        this.modifiers = modifiers;
        this.point = point;
        this.node = node;
    }

    public NodePath getNodePath()
    {
        // The constructor stores the NodePath as the source, which makes this cast hold.
        return (NodePath) this.source;
    }
}
