package com.obdelio.domutil;

/**
 * Where a DOM element comes from. Stored as the "NODE_LOCATION" user data of the elements of a
 * document loaded by a {@link Loader}.
 */
public final class NodeLocation {
    /**
     * The URL of the document containing the element.
     */
    public final String systemId;
    public final int lineNumber;
    public final int columnNumber;
    /**
     * The element() XPointer of the element, for example "/1/3"; may be null.
     */
    public final String elementPointer;

    public NodeLocation(String systemId, int lineNumber, int columnNumber,
                        String elementPointer) {
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.elementPointer = elementPointer;
    }

    /**
     * For example "file:/a.xml:3:10".
     */
    @Override
    public String toString() {
        return systemId + ":" + lineNumber + ":" + columnNumber;
    }
}
