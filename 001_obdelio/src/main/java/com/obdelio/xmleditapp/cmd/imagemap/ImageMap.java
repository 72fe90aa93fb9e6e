/*
 * Holds an image with its linked areas and marks, compares two maps area by area, and converts
 * area geometry to and from HTML coords strings. Each Area subclass fixes its shape tag in its
 * constructor. sameArea compares the tags before the subclass compares geometry, which is what
 * lets each subclass cast the other area to its own type. All three parsers share one tokenizer
 * that accepts commas or whitespace as separators, rounds fractional numbers and rejects
 * negatives. Each parser then checks how many numbers its shape needs and returns null on any
 * other count.
 */
package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.PropertySet;

import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;

/**
 * An image and the areas, each one linking somewhere, drawn on it.
 * Coordinates are in pixels of the image.
 */
public class ImageMap
{
    /**
     * The shape tag chosen by each Area constructor; the editor's toShape switches on it to pick
     * the right subclass cast.
     */
    public enum AreaShape
    {
        RECTANGLE,
        CIRCLE,
        POLYGON,
        /** The entire image. Must remain the last constant. */
        NONE
    }

    /**
     * An area covering the entire image. Properties keep what is specific
     * to the vocabulary of the document.
     */
    public static class Area extends PropertySet
    {
        /**
         * Set once by the constructor and never changed, so it always matches the runtime subclass
         * that chose it.
         */
        public final AreaShape shape;
        /** Possibly null. */
        public final String linkTarget;
        /** Possibly null. */
        public final String linkText;

        public Area(String linkTarget, String linkText)
        {
            this(AreaShape.NONE, linkTarget, linkText);
        }

        protected Area(AreaShape shape, String linkTarget, String linkText)
        {
            this.shape = shape;
            this.linkTarget = linkTarget;
            this.linkText = linkText;
        }

        /**
         * Same shape, geometry, link target and link text.
         */
        public boolean sameArea(Area other)
        {
            // The shape test runs first and && stops at the first false, so sameGeometry is only
            // reached when both areas have the same tag and hence the same subclass. That is what
            // keeps the casts in the overrides from failing.
            return shape == other.shape && 
                ObjectUtil.equals(linkTarget, other.linkTarget) &&
                ObjectUtil.equals(linkText, other.linkText) &&
                sameGeometry(other);
        }

        /**
         * A NONE area covers the whole image and has no geometry of its own, so any two such areas
         * match here.
         */
        protected boolean sameGeometry(Area other)
        {
            return true;
        }
    }

    public static class RectangleArea extends Area
    {
        public final Rectangle rectangle;

        public RectangleArea(Rectangle rectangle, String linkTarget, String linkText)
        {
            super(AreaShape.RECTANGLE, linkTarget, linkText);
            this.rectangle = rectangle;
        }

        protected boolean sameGeometry(Area other)
        {
            // Relies on sameArea having checked the shape first; called on its own with an area of
            // another shape, this cast would throw.
            return rectangle.equals(((RectangleArea) other).rectangle);
        }
    }

    public static class CircleArea extends Area
    {
        /** The square containing the circle. */
        public final Rectangle bounds;

        public CircleArea(Rectangle bounds, String linkTarget, String linkText)
        {
            super(AreaShape.CIRCLE, linkTarget, linkText);
            this.bounds = bounds;
        }

        protected boolean sameGeometry(Area other)
        {
            return bounds.equals(((CircleArea) other).bounds);
        }
    }

    public static class PolygonArea extends Area
    {
        public final Polygon polygon;

        public PolygonArea(Polygon polygon, String linkTarget, String linkText)
        {
            super(AreaShape.POLYGON, linkTarget, linkText);
            this.polygon = polygon;
        }

        protected boolean sameGeometry(Area other)
        {
            Polygon p = ((PolygonArea) other).polygon;
            // The point arrays of a java.awt.Polygon may be longer than npoints, so only the first
            // npoints entries are copied and compared. The same points listed in a different order
            // or from a different start count as different.
            return polygon.npoints == p.npoints &&
                Arrays.equals(Arrays.copyOf(polygon.xpoints, polygon.npoints),
                              Arrays.copyOf(p.xpoints, p.npoints)) &&
                Arrays.equals(Arrays.copyOf(polygon.ypoints, polygon.npoints),
                              Arrays.copyOf(p.ypoints, p.npoints));
        }
    }

    /**
     * Passed to List.toArray so it returns a new Area[] of exactly the list's size.
     */
    public static final Area[] EMPTY_AREA_LIST = new Area[0];

    public final Image image;
    public final Area[] areas;
    public final Marks marks;

    public ImageMap(Image image, Area[] areas, Marks marks)
    {
        this.image = image;
        this.areas = areas;
        this.marks = marks;
    }

    public boolean sameAreas(ImageMap other)
    {
        if (areas.length != other.areas.length) {
            return false;
        }
        for (int i = 0; i < areas.length; ++i) {
            if (!areas[i].sameArea(other.areas[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean sameMarks(ImageMap other)
    {
        return marks.sameMarks(other.marks);
    }

    // -----------------------------------------------------------------------
    // HTML coords
    // -----------------------------------------------------------------------

    /**
     * "left,top,right,bottom".
     */
    public static String toHTMLRectangleCoords(Rectangle r)
    {
        // Turns width and height back into a right and bottom edge, e.g. x=5, y=8, w=5, h=12 gives
        // "5,8,10,20".
        return r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height);
    }

    /**
     * "centerX,centerY,radius".
     */
    public static String toHTMLCircleCoords(Rectangle bounds)
    {
        // Uses the width only, because a CircleArea's bounds are a square. An odd width loses its
        // half pixel: width 21 gives radius 10, so bounds at (0,0) give "10,10,10".
        int radius = bounds.width / 2;
        return (bounds.x + radius) + "," + (bounds.y + radius) + "," + radius;
    }

    /**
     * "x1,y1,x2,y2,...".
     */
    public static String toHTMLPolygonCoords(Polygon polygon)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < polygon.npoints; ++i) {
            if (i > 0) {
                b.append(',');
            }
            b.append(polygon.xpoints[i]).append(',').append(polygon.ypoints[i]);
        }
        return b.toString();
    }

    /**
     * Parses "left,top,right,bottom" (corners in any order). Returns null
     * if coords cannot be parsed.
     */
    public static Rectangle parseHTMLRectangle(String coords)
    {
        int[] n = parseCoords(coords);
        if (n == null || n.length != 4) {
            return null;
        }
        // Normalises corners given in either order, e.g. "10,20,5,8" gives x=5, y=8, width=5,
        // height=12.
        return new Rectangle(Math.min(n[0], n[2]), Math.min(n[1], n[3]),
                             Math.abs(n[2] - n[0]), Math.abs(n[3] - n[1]));
    }

    /**
     * Parses "centerX,centerY,radius" and returns the square containing
     * the circle. Returns null if coords cannot be parsed.
     */
    public static Rectangle parseHTMLCircleBounds(String coords)
    {
        int[] n = parseCoords(coords);
        if (n == null || n.length != 3) {
            return null;
        }
        // Builds the square around the centre, e.g. "50,40,10" gives x=40, y=30, width and height
        // 20. This is the inverse of toHTMLCircleCoords for even widths.
        return new Rectangle(n[0] - n[2], n[1] - n[2], 2 * n[2], 2 * n[2]);
    }

    /**
     * Parses "x1,y1,x2,y2,..." (at least 3 points). Returns null if coords
     * cannot be parsed.
     */
    public static Polygon parseHTMLPolygon(String coords)
    {
        int[] n = parseCoords(coords);
        // Needs an even count of at least six numbers, which is three or more x,y pairs;
        // "1,2,3,4,5" fails here.
        if (n == null || n.length < 6 || (n.length % 2) != 0) {
            return null;
        }
        Polygon polygon = new Polygon();
        for (int i = 0; i < n.length; i += 2) {
            polygon.addPoint(n[i], n[i + 1]);
        }
        return polygon;
    }

    private static int[] parseCoords(String coords)
    {
        // The regex splits on a comma with optional spaces around it, or on a run of whitespace,
        // so "1, 2 3" gives three parts. Trimming first keeps leading spaces from producing an
        // empty first part.
        String[] parts = coords.trim().split("\\s*,\\s*|\\s+");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; ++i) {
                // Fractions are rounded to the nearest integer, e.g. "10.6" becomes 11.
                numbers[i] = (int) Math.round(Double.parseDouble(parts[i]));
                // Any negative coordinate rejects the whole string.
                if (numbers[i] < 0) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }
}
