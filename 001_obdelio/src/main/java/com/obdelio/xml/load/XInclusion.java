package com.obdelio.xml.load;

import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;

/**
 * An inclusion made by an {@link XInclusionScheme} from a directive element (e.g. xi:include).
 */
public abstract class XInclusion implements Inclusion
{
    private boolean markedForUpdate;

    /**
     * The name of the scheme which made this inclusion.
     */
    public abstract String getSchemeName();

    /**
     * Returns the directive which firstNode to lastNode, the nodes of this inclusion, replaced.
     */
    public abstract Node[] uninclude(Node firstNode, Node lastNode);

    /**
     * An inclusion marked for update is made again by {@link XIncluder#update}.
     */
    public void setMarkedForUpdate(boolean marked)
    {
        this.markedForUpdate = marked;
    }

    public boolean isMarkedForUpdate()
    {
        return markedForUpdate;
    }
}
