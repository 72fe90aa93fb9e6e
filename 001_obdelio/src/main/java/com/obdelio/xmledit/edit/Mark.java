package com.obdelio.xmledit.edit;

import com.obdelio.util.PropertySet;
import com.obdelio.xml.doc.Node;

/**
 * The superclass of {@link NodeMark} and {@link TextLocation}.
 *
 * @see NodeMark
 * @see TextLocation
 * @see MarkManager
 */
public abstract class Mark
    extends PropertySet
{
    /**
     * Returns the MarkManager which managed this Mark.
     * @return the MarkManager which managed this Mark or null, if this Mark has
     *         been {@link #remove removed}.
     */
    public MarkManager getManager()
    {
        // manager is the only removal flag: null means removed. It is package-private, so
        // MarkManager sets and clears it.
        return manager;
    }

    /**
     * Returns the id of this Mark.
     * @return the id of this Mark.
     */
    public Object getId()
    {
        return id;
    }

    /**
     * Removes this Mark. If this Mark is already removed, this method does
     * nothing.
     */
    public void remove()
    {
        if (manager != null) {
            // Removal is delegated to the manager by id. Calling this on a removed Mark does
            // nothing.
            manager.remove(id);
        }
    }

    /**
     * Returns whether this Mark has been removed.
     * @return whether this Mark has been removed.
     */
    public boolean isRemoved()
    {
        return (manager == null);
    }

    protected Mark(Object id)
    {
        super();
        // The id is kept as given, with no copy, and is the key passed to manager.remove.
        this.id = id;
    }

    public static enum Type
    {
        NODE_MARK, TEXT_LOCATION
    }

    /**
     * @return the type of this Mark.
     */
    public abstract Type getType();

    /**
     * Returns the {@link Node} of this Mark.
     * @return the {@link Node} of this Mark.
     */
    public abstract Node getNode();

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append(getClass().getName());
        buf.append('[');

        buf.append(id);
        buf.append(',');

        // Relies on getNode returning non-null, including for a removed Mark.
        buf.append(getNode().getXPath());

        if (isRemoved()) {
            buf.append(",removed");
        }

        buf.append(']');

        return buf.toString();
    }

    public static final String DOT = "DOT";

    public static final String MARK = "MARK";

    public static final String SELECTED = "SELECTED";

    public static final String SELECTED2 = "SELECTED2";

    // Mark --------------------------------------------------------------

    /** A copy of the constructor's parameter. */
    Object id;

    /**
     * Non null as long as this Mark has not been {@link #remove removed}.
     */
    MarkManager manager;
}
