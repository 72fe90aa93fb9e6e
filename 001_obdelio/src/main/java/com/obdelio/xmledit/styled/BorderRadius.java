package com.obdelio.xmledit.styled;

/** Container holding the horizontal and vertical radii of the four corners of a box.
 * <p>
 * Library users are unlikely to ever use this class.
 */
public final class BorderRadius implements Cloneable { // all public fields for fast direct access.
    /** Radius along the horizontal axis of the top-right corner. */
    public short topRightH;

    /** Radius along the vertical axis of the top-right corner. */
    public short topRightV;

    /** Radius along the horizontal axis of the bottom-right corner. */
    public short bottomRightH;

    /** Radius along the vertical axis of the bottom-right corner. */
    public short bottomRightV;

    /** Radius along the horizontal axis of the bottom-left corner. */
    public short bottomLeftH;

    /** Radius along the vertical axis of the bottom-left corner. */
    public short bottomLeftV;

    /** Radius along the horizontal axis of the top-left corner. */
    public short topLeftH;

    /** Radius along the vertical axis of the top-left corner. */
    public short topLeftV;

    /**
     * Creates an instance of this class.
     * <p>
     * Values outside the range of a short are clamped to that range.
     */
    public BorderRadius(int topRightH, int topRightV,
                        int bottomRightH, int bottomRightV,
                        int bottomLeftH, int bottomLeftV,
                        int topLeftH, int topLeftV) {
        // Corners are set clockwise from the top-right, in the same order as the constructor
        // parameters.
        initTopRight(topRightH, topRightV);
        initBottomRight(bottomRightH, bottomRightV);
        initBottomLeft(bottomLeftH, bottomLeftV);
        initTopLeft(topLeftH, topLeftV);
    }

    /** Creates an instance of this class with all radii set to zero. */
    public BorderRadius() {}

    // ---

    /** Initializes the first radius, which corresponds to the top-right corner. */
    public void initTopRight(int h, int v) {
        topRightH = toShort(h);
        topRightV = toShort(v);
    }

    /** Initializes the second radius, which corresponds to the bottom-right corner. */
    public void initBottomRight(int h, int v) {
        bottomRightH = toShort(h);
        bottomRightV = toShort(v);
    }

    /** Initializes the third radius, which corresponds to the bottom-left corner. */
    public void initBottomLeft(int h, int v) {
        bottomLeftH = toShort(h);
        bottomLeftV = toShort(v);
    }

    /** Initializes the fourth radius, which corresponds to the top-left corner. */
    public void initTopLeft(int h, int v) {
        topLeftH = toShort(h);
        topLeftV = toShort(v);
    }

    // ---

    private static final short toShort(int d) {
        // This clamps instead of wrapping. 40000 becomes 32767, whereas a plain cast would give
        // -25536.
        return (d > Short.MAX_VALUE ? Short.MAX_VALUE :
                (d < Short.MIN_VALUE ? Short.MIN_VALUE : (short) d));
    }

    // ---

    /** Returns true when, for one corner at least, both radii are non-zero. */
    public boolean hasRoundCorners() {
        // A corner with only one non-zero radius is drawn square, so it does not count as round.
        return (topRightH != 0 && topRightV != 0) ||
                (bottomRightH != 0 && bottomRightV != 0) ||
                (bottomLeftH != 0 && bottomLeftV != 0) ||
                (topLeftH != 0 && topLeftV != 0);
    }

    // ---

    @Override
    public int hashCode() {
        // Each short is sign-extended to int. Equal objects always hash alike, but swapping values
        // between corners gives the same hash.
        return topRightH ^ topRightV ^
                bottomRightH ^ bottomRightV ^
                bottomLeftH ^ bottomLeftV ^
                topLeftH ^ topLeftV;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof BorderRadius))
            return false;

        BorderRadius o = (BorderRadius) other;

        // All eight radii must match. There is no tolerance.
        return topRightH == o.topRightH && topRightV == o.topRightV &&
                bottomRightH == o.bottomRightH && bottomRightV == o.bottomRightV &&
                bottomLeftH == o.bottomLeftH && bottomLeftV == o.bottomLeftV &&
                topLeftH == o.topLeftH && topLeftV == o.topLeftV;
    }

    /**
     * Returns a String representation of this BorderRadius.
     *
     * @return A String representation of this BorderRadius.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("BorderRadius[");
        sb.append("topRightH=");
        sb.append(topRightH);
        sb.append(", topRightV=");
        sb.append(topRightV);
        sb.append(", bottomRightH=");
        sb.append(bottomRightH);
        sb.append(", bottomRightV=");
        sb.append(bottomRightV);
        sb.append(", bottomLeftH=");
        sb.append(bottomLeftH);
        sb.append(", bottomLeftV=");
        sb.append(bottomLeftV);
        sb.append(", topLeftH=");
        sb.append(topLeftH);
        sb.append(", topLeftV=");
        sb.append(topLeftV);
        sb.append(']');

        return sb.toString();
    }
}
