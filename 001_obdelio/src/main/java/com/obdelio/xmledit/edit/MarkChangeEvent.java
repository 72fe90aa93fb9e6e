package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;

/**
 * An enumeration of the changes made to the Marks managed by a
 * MarkManager.
 * 
 * @see MarkChangeListener#markChanged
 */
public class MarkChangeEvent
{
    /**
     * A change made to a Mark.
     * 
     * @see #getChanges
     */
    public static final class Change
    {
        /**
         * Constructor.
         */
        public Change(Type type, NodeMark mark, Node previousLocation)
        {
            this.type = type;
            this.mark = mark;
            this.previousLocation = previousLocation;
            // -1 is what marks this as a NodeMark change, as opposed to a TextLocation change.
            this.previousOffset = -1;
        }

        /**
         * Constructor.
         */
        public Change(Type type, TextLocation mark, TextNode previousLocation,
                      int previousOffset)
        {
            this.type = type;
            this.mark = mark;
            this.previousLocation = previousLocation;
            this.previousOffset = previousOffset;
        }

        public static enum Type
        {
            UNKNOWN, NODE_MARK_ADDED, NODE_MARK_MOVED, NODE_MARK_REMOVED,

            TEXT_LOCATION_ADDED, TEXT_LOCATION_MOVED, TEXT_LOCATION_REMOVED
        }

        /**
         * The type of this change.
         */
        public Type type;

        /**
         * The changed Mark.
         */
        public Mark mark;

        /**
         * The previous location of the changed Mark.
         */
        public Node previousLocation;

        /**
         * The previous offset of a changed {@link TextLocation};
         * -1 for a changed {@link NodeMark}.
         */
        public int previousOffset;

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();

            buf.append(getClass().getName());
            buf.append('[');

            buf.append(type.name());
            buf.append(',');

            buf.append(mark);
            buf.append(',');

            // A null previous location is printed as "null".
            buf.append(previousLocation);
            buf.append(',');

            buf.append(previousOffset);
            buf.append(']');

            return buf.toString();
        }
    }

    /**
     * Default constructor.
     * @see #initialize
     */
    public MarkChangeEvent()
    {
    }

    /**
     * Constructor.
     * @param source the MarkManager which sends the event.
     * @param changes the changes.
     */
    public MarkChangeEvent(MarkManager source, Change[] changes)
    {
        // The default constructor leaves source and changes null until initialize is called. This
        // lets one event object be reinitialized and reused.
        initialize(source, changes);
    }

    /**
     * (Re)initializes the source and the changes of this event.
     * @param source the MarkManager which sends the event.
     * @param changes the changes.
     */
    public void initialize(MarkManager source, Change[] changes)
    {
        this.source = source;
        // The array is stored without copying, and getChanges returns the same array. Later
        // changes to it are visible to listeners.
        this.changes = changes;
    }

    /**
     * @return The MarkManager which sent the event.
     */
    public MarkManager getSource()
    {
        return source;
    }

    /**
     * @return The changes.
     */
    public Change[] getChanges()
    {
        return changes;
    }

    private MarkManager source;

    private Change[] changes;
}
