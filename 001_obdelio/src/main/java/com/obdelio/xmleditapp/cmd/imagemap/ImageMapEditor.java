/*
 * Modal dialog for drawing, selecting, editing and deleting the areas of an image map over its
 * image. editImageMap copies the incoming areas into a working list, shows the dialog, and reads
 * result once setVisible returns. ok builds a new ImageMap from the working list and keeps the
 * original image and marks; cancel leaves result null. The inner canvas turns mouse presses, drags
 * and releases into new areas according to the current tool, and each new area passes through the
 * area editor before it is added. The toolbar handlers, the mouse handlers and painting all share
 * the fields tool, selected, dragged and drawnPolygon.
 */
package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.guiutil.DialogBase;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * The dialog box editing the areas of an image map: areas are drawn on
 * the image with the rectangle, circle or polygon tool (a polygon ends
 * with a double click); the select tool selects an area, which can then be
 * edited (double click) or deleted.
 */
public class ImageMapEditor extends DialogBase
{
    /** Flag: areas are rectangles. */
    public static final int RECTANGLES_ONLY = 0x1;
    /** Flag: the link of an area has a text. */
    public static final int LINK_HAS_TEXT = 0x2;

    /**
     * Bit set built from RECTANGLES_ONLY and LINK_HAS_TEXT, tested with &.
     */
    private final int flags;
    private ImageMap imageMap;
    private LinkTargetChooser linkTargetChooser;
    private final ArrayList<ImageMap.Area> areas = new ArrayList<ImageMap.Area>();
    /**
     * Index into areas of the selected area, or -1 when nothing is selected; the edit and delete
     * actions do nothing at -1.
     */
    private int selected = -1;
    private DrawingTool tool = DrawingTool.SELECT;
    /**
     * Non-null only between the press and release of a rectangle or circle drag; released uses it
     * to tell whether a drag is in progress.
     */
    private Point dragStart;
    /**
     * Normalised rectangle of the drag in progress, painted as the red preview.
     */
    private Rectangle dragged;
    /**
     * Points clicked so far for a polygon not yet closed by a double click; null when no polygon
     * is under way.
     */
    private Polygon drawnPolygon;
    private Canvas canvas;
    private ImageMap result;

    public ImageMapEditor(Component parent, String title, int flags)
    {
        super(parent, title, true);
        this.flags = flags;
        initialize(parent, OK_CANCEL_BUTTONS | HELP_BUTTON | RESIZABLE);
        setHelpId("image_map_editor");
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new BorderLayout());

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ButtonGroup group = new ButtonGroup();
        // One toggle per DrawingTool. The ButtonGroup keeps exactly one pressed, and SELECT starts
        // pressed to match the initial value of tool.
        for (final DrawingTool t : DrawingTool.values()) {
            JToggleButton button = 
                new JToggleButton(Msg.msg("IME." + t.name().toLowerCase()));
            button.setSelected(t == DrawingTool.SELECT);
            // With RECTANGLES_ONLY set, only the select and rectangle tools stay enabled, so
            // circles and polygons cannot be drawn.
            button.setEnabled(t == DrawingTool.SELECT || t == DrawingTool.RECTANGLE ||
                              (flags & RECTANGLES_ONLY) == 0);
            button.addActionListener(e -> { 
                tool = t; 
                // Switching tools drops any half-drawn polygon. canvas is only assigned further
                // down this method, but the lambda reads it only when a button is clicked.
                drawnPolygon = null; 
                canvas.repaint(); 
            });
            group.add(button);
            tools.add(button);
        }
        JButton edit = new JButton(Msg.msg("IME.editArea"));
        edit.setActionCommand("editArea");
        edit.addActionListener(this);
        tools.add(edit);
        JButton delete = new JButton(Msg.msg("IME.deleteArea"));
        delete.setActionCommand("deleteArea");
        delete.addActionListener(this);
        tools.add(delete);
        form.add(tools, BorderLayout.NORTH);

        canvas = new Canvas();
        JScrollPane scroll = new JScrollPane(canvas);
        // Fixed viewport size; a larger image scrolls, because the canvas reports the image size
        // as its preferred size.
        scroll.setPreferredSize(new Dimension(600, 450));
        form.add(scroll, BorderLayout.CENTER);
        return form;
    }

    /**
     * Shows this dialog box. Returns the edited image map (having the image
     * and marks of imageMap) or null if the user canceled.
     *
     * @param linkTargetChooser may be null
     */
    public ImageMap editImageMap(ImageMap imageMap, 
                                 LinkTargetChooser linkTargetChooser)
    {
        // Every call resets the working state, so the same dialog can edit several image maps in
        // turn.
        this.imageMap = imageMap;
        this.linkTargetChooser = linkTargetChooser;
        areas.clear();
        for (ImageMap.Area area : imageMap.areas) {
            // Copies the area references into the working list. Edits replace list entries, so
            // imageMap.areas itself is never modified.
            areas.add(area);
        }
        selected = -1;
        result = null;
        // Makes the scroll pane ask the canvas for its preferred size again, which now depends on
        // the new image.
        canvas.revalidate();

        pack();
        setLocationRelativeTo(dialogAnchor);
        setVisible(true);
        // Still null unless ok ran before the dialog closed.
        return result;
    }

    public void ok()
    {
        result = new ImageMap(imageMap.image, 
                              areas.toArray(ImageMap.EMPTY_AREA_LIST), 
                              imageMap.marks);
        close();
    }

    public void cancel()
    {
        result = null;
        close();
    }

    public void editArea()
    {
        if (selected >= 0) {
            // A null return from the area editor leaves the area as it was.
            ImageMap.Area area = editArea(areas.get(selected));
            if (area != null) {
                areas.set(selected, area);
                canvas.repaint();
            }
        }
    }

    public void deleteArea()
    {
        if (selected >= 0) {
            // selected is an int, so this is ArrayList.remove(int): it removes by index and shifts
            // later areas down, which is why the selection is cleared.
            areas.remove(selected);
            selected = -1;
            canvas.repaint();
        }
    }

    private ImageMap.Area editArea(ImageMap.Area area)
    {
        AreaEditor editor = new AreaEditor(this, Msg.msg("IME.editArea"),
                                           (flags & LINK_HAS_TEXT) != 0);
        return editor.editArea(area, linkTargetChooser);
    }

    private void addArea(ImageMap.Area area)
    {
        // A freshly drawn area is added only if the area editor returns one. A null return throws
        // away the shape the user drew.
        ImageMap.Area edited = editArea(area);
        if (edited != null) {
            areas.add(edited);
            // The new area becomes the last in the list, so it is painted on top and is the first
            // hit when selecting.
            selected = areas.size() - 1;
        }
        // Repaints even when nothing was added, to clear the drag or polygon preview.
        canvas.repaint();
    }

    /**
     * NONE areas map to null, so whole-image areas are neither painted nor selectable on the
     * canvas. A circle becomes an ellipse inscribed in its square bounds.
     */
    private static Shape toShape(ImageMap.Area area)
    {
        switch (area.shape) {
        case RECTANGLE:
            return ((ImageMap.RectangleArea) area).rectangle;
        case CIRCLE:
            {
                Rectangle b = ((ImageMap.CircleArea) area).bounds;
                return new Ellipse2D.Double(b.x, b.y, b.width, b.height);
            }
        case POLYGON:
            return ((ImageMap.PolygonArea) area).polygon;
        default:
            return null;
        }
    }

    // -----------------------------------------------------------------------

    private final class Canvas extends JComponent
    {
        public Canvas()
        {
            MouseAdapter mouse = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    pressed(e);
                }
                public void mouseDragged(MouseEvent e) {
                    dragged(e);
                }
                public void mouseReleased(MouseEvent e) {
                    released(e);
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        public Dimension getPreferredSize()
        {
            // Placeholder size used before any image map is set.
            if (imageMap == null) {
                return new Dimension(100, 100);
            }
            return new Dimension(imageMap.image.getWidth(null), 
                                 imageMap.image.getHeight(null));
        }

        private void pressed(MouseEvent e)
        {
            Point p = e.getPoint();
            switch (tool) {
            case SELECT:
                selected = -1;
                // Scans from the end of the list, so where areas overlap, the one painted last
                // (topmost) wins. A click outside every area leaves selected at -1.
                for (int i = areas.size() - 1; i >= 0; --i) {
                    Shape shape = toShape(areas.get(i));
                    if (shape != null && shape.contains(p)) {
                        selected = i;
                        break;
                    }
                }
                repaint();
                // A double click's first press has already selected the area, so the second press,
                // with a count of 2, opens the editor on it. On empty space it does nothing.
                if (e.getClickCount() == 2) {
                    editArea();
                }
                break;
            case POLYGON:
                if (drawnPolygon == null) {
                    drawnPolygon = new Polygon();
                }
                // A double click's first press has already added its point as a single click, so
                // the second press only closes the polygon. Fewer than three points are dropped
                // without adding an area.
                if (e.getClickCount() == 2) {
                    Polygon polygon = drawnPolygon;
                    drawnPolygon = null;
                    if (polygon.npoints >= 3) {
                        addArea(new ImageMap.PolygonArea(polygon, null, null));
                    }
                } else {
                    drawnPolygon.addPoint(p.x, p.y);
                }
                repaint();
                break;
            default:
                // Rectangle and circle tools start a drag at the press point with a zero-size
                // rectangle.
                dragStart = p;
                dragged = new Rectangle(p);
                break;
            }
        }

        private void dragged(MouseEvent e)
        {
            if (dragStart != null) {
                Point p = e.getPoint();
                // Normalised so dragging in any direction works, e.g. a drag from (40,30) to
                // (10,10) gives x=10, y=10, w=30, h=20.
                dragged = new Rectangle(Math.min(p.x, dragStart.x), 
                                        Math.min(p.y, dragStart.y),
                                        Math.abs(p.x - dragStart.x),
                                        Math.abs(p.y - dragStart.y));
                if (tool == DrawingTool.CIRCLE) {
                    // A circle needs a square, so the larger side wins while the corner stays at
                    // the min x and min y: w=30, h=20 becomes 30 by 30.
                    int side = Math.max(dragged.width, dragged.height);
                    dragged.width = dragged.height = side;
                }
                repaint();
            }
        }

        private void released(MouseEvent e)
        {
            if (dragStart == null) {
                return;
            }
            // Reads the drag before clearing the fields, so the preview disappears even when the
            // drag is too small.
            Rectangle r = dragged;
            dragStart = null;
            dragged = null;
            // Drags under 2 pixels in either direction count as plain clicks and add nothing.
            if (r.width < 2 || r.height < 2) {
                repaint();
                return;
            }
            if (tool == DrawingTool.CIRCLE) {
                addArea(new ImageMap.CircleArea(r, null, null));
            } else {
                addArea(new ImageMap.RectangleArea(r, null, null));
            }
        }

        protected void paintComponent(Graphics g)
        {
            if (imageMap == null) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g;
            // The image is drawn at the origin, so canvas coordinates are image pixel coordinates,
            // which is what the area geometry uses.
            g2.drawImage(imageMap.image, 0, 0, null);
            g2.setStroke(new BasicStroke(2));

            for (int i = 0; i < areas.size(); ++i) {
                Shape shape = toShape(areas.get(i));
                if (shape != null) {
                    // Translucent blue fill, stronger (alpha 96 against 32) for the selected area,
                    // so the image stays visible underneath.
                    g2.setColor(new Color(0, 0, 255, (i == selected) ? 96 : 32));
                    g2.fill(shape);
                    g2.setColor((i == selected) ? Color.RED : Color.BLUE);
                    g2.draw(shape);
                }
            }

            g2.setColor(Color.RED);
            if (dragged != null) {
                // The circle tool's preview is the ellipse inside the dragged square; the other
                // drag tools preview the rectangle itself.
                g2.draw((tool == DrawingTool.CIRCLE) ? 
                        new Ellipse2D.Double(dragged.x, dragged.y, 
                                             dragged.width, dragged.height) :
                        dragged);
            }
            if (drawnPolygon != null && drawnPolygon.npoints > 0) {
                // Drawn as an open polyline, because the polygon is only closed once a double
                // click finishes it.
                g2.drawPolyline(drawnPolygon.xpoints, drawnPolygon.ypoints,
                                drawnPolygon.npoints);
            }
        }
    }
}
