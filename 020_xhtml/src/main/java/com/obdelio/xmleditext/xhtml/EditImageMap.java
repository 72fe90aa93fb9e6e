/*
 * Edits XHTML client-side image maps: parseImageMap reads a map element, the img whose usemap
 * points to it and the area elements inside it into an ImageMap, and editImageMap writes the
 * edited areas back. Writing reuses the existing area positions in document order: old areas are
 * replaced one by one by new ones built by createArea, surplus old ones are removed and surplus
 * new ones are appended to the map. A one-element int array carries the count of areas already
 * written across the recursive walk. Whether a placeholder alt is written depends on whether the
 * document has a DTD with a public or system identifier.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.cmd.imagemap.EditImageMapBase;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap.Area;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap.CircleArea;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap.PolygonArea;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap.RectangleArea;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMapEditor;
import com.obdelio.xmleditapp.cmd.imagemap.Marks;

import java.awt.Component;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public final class EditImageMap extends EditImageMapBase {
    public EditImageMap() {
    }

    //////////////////////////////////////////////////////////////////////
    // EditImageMapBase implementation
    //////////////////////////////////////////////////////////////////////

    @Override
    protected Name[] getImageMapNames(Element elem) {
        // Only map elements are treated as image maps, whatever element is passed.
        return MAP_NAMES;
    }

    @Override
    protected Name[][] getLinkNames(Element elem) {
        // One pair: the link of an image map is the href attribute of its area elements.
        return LINK_NAMES;
    }

    @Override
    protected ImageMapEditor createImageMapEditor(Component parent, String title) {
        // LINK_HAS_TEXT lets each area carry link text, which createArea stores in both alt and
        // title.
        return new ImageMapEditor(parent, title, ImageMapEditor.LINK_HAS_TEXT);
    }

    @SuppressWarnings("unused")
    @Override
    protected ImageMap parseImageMap(Element map) throws RuntimeException {
        Element img = null;

        // The map is identified by name first, then by id; e.g. name="nav" makes the lookup below
        // search for an img with usemap="#nav".
        String mapId = getNonEmptyAttribute(map, NAME_ATTR);
        if (mapId == null) {
            mapId = getNonEmptyAttribute(map, Name.ID);
        }
        if (mapId == null) {
            throw new RuntimeException(Msg.msg("EIM.missingName", "map", "name", "id"));
        }

        Document doc = map.getDocument();
        Element root = doc.getRootElement();
        img = findImg(root, "#" + mapId);

        String src;
        // src is assigned inside the condition, so it is only set when an img was found; a missing
        // img and an empty src both produce the same message.
        if (img == null ||
            (src = getNonEmptyAttribute(img, SRC_ATTR)) == null) {
            throw new RuntimeException(Msg.msg("EIM.missingImg", "img", "src", "usemap", "#" + mapId));
        }

        ArrayList<Area> areaList = new ArrayList<Area>();
        parseAreas(map, areaList);

        Marks marks = new Marks();
        // The src value goes through Marks.parse before the image is loaded, and the same Marks
        // object is kept in the returned ImageMap.
        Attribute src_attr = marks.parse(new Attribute(img, SRC_ATTR, src));
        // The img width and height, when not empty, are passed to loadImage together with their
        // attribute names.
        Image image = loadImage(src_attr,
                                "width",
                                getNonEmptyAttribute(img, WIDTH_ATTR),
                                "height",
                                getNonEmptyAttribute(img, HEIGHT_ATTR),
                                null, null, null, null);

        return new ImageMap(image, 
                            areaList.toArray(ImageMap.EMPTY_AREA_LIST),
                            marks);
    }

    //////////////////////////////////////////////////////////////////////

    private static Element findImg(Element elem, String usemap) {
        // Depth-first search returning the first img in document order whose usemap equals the
        // given value exactly, including its leading #.
        if (elem.getName() == IMG_ELEM) {
            String usemap_attr = getNonEmptyAttribute(elem, USEMAP_ATTR);
            if (usemap.equals(usemap_attr)) {
                return elem;
            }
        }

        for (Node node = elem.getFirstChild(); node != null;
             node = node.getNextElement()) {

            if (node.getType() == Node.Type.ELEMENT) {
                Element e = findImg((Element) node, usemap);
                if (e != null) {
                    return e;
                }
            }
        }

        return null;
    }

    private static void parseAreas(Element elem, List<Area> areaList) {
        // An area is parsed but not descended into; any other element is searched recursively, so
        // areas nested in wrappers inside the map are still collected in document order.
        if (elem.getName() == AREA_ELEM) {
            Area a = parseArea(elem);
            if (a != null) {
                areaList.add(a);
            }
        } else {
            for (Node node = elem.getFirstChild(); node != null;
                 node = node.getNextElement()) {

                if (node.getType() == Node.Type.ELEMENT) {
                    parseAreas((Element) node, areaList);
                }
            }
        }
    }

    private static Area parseArea(Element area) {
        Area a = null;

        String href = getNonEmptyAttribute(area, HREF_ATTR);
        // Link text comes from alt, or from title when alt is absent.
        String linkText = area.getTokenAttribute(ALT_ATTR, null);
        if (linkText == null) {
            linkText = area.getTokenAttribute(TITLE_ATTR, null);
        }
        // Without an href there is no link, so no text is kept; the alt placeholder that
        // createArea writes is also discarded so it does not come back as real link text.
        if (href == null || "???".equals(linkText)) {
            linkText = null;
        }
        String coords = getNonEmptyAttribute(area, COORDS_ATTR);

        String shape = getNonEmptyAttribute(area, SHAPE_ATTR);
        // A missing shape is treated as a rectangle.
        if (shape == null) {
            shape = "rect";
        }

        // Each shape accepts a long and a short spelling; if coords cannot be parsed the parse
        // method returns null and the area is dropped, as is an area with an unknown shape value.
        // Only default needs no coords.
        if ("rect".equals(shape) || "rectangle".equals(shape)) {
            Rectangle rect = ImageMap.parseHTMLRectangle(coords);
            if (rect != null) {
                a = new RectangleArea(rect, href, linkText);
            }
        } else if ("circle".equals(shape) || "circ".equals(shape)) {
            Rectangle circleBounds = ImageMap.parseHTMLCircleBounds(coords);
            if (circleBounds != null) {
                a = new CircleArea(circleBounds, href, linkText);
            }
        } else if ("poly".equals(shape) || "polygon".equals(shape)) {
            Polygon polygon = ImageMap.parseHTMLPolygon(coords);
            if (polygon != null) {
                a = new PolygonArea(polygon, href, linkText);
            }
        } else if ("default".equals(shape)) {
            a = new Area(href, linkText);
        }

        if (a != null) {
            // setProperties receives the area together with the attribute names that createArea
            // writes itself.
            setProperties(a, area, AREA_ATTR_NAMES);
        }

        return a;
    }

    @Override
    protected boolean editImageMap(ImageMap imageMap, Element map) {
        // The placeholder alt is written only when the document is not taken to be XHTML 5.
        boolean needAlt = !isXHTML5(map);
        Area[] areas = imageMap.areas;
        int[] di = new int[1];
        // After this in-place pass, di[0] is the number of new areas already written: with 2 old
        // areas and 3 new ones it is 2 and the third is appended below; with 3 old and 2 new the
        // third old area is removed and nothing is appended.
        boolean dirty = editImageMap(map, needAlt, areas, di);

        for (int i = di[0]; i < areas.length; ++i) {
            Area a = areas[i];

            map.appendChild(createArea(a, needAlt));

            dirty = true;
        }

        return dirty;
    }

    // hack: determines if xhtml 5
    private static boolean isXHTML5(Element elem) {
        boolean yes = false;
        
        Document doc = elem.getDocument();
        // An element not attached to a document counts as not XHTML 5; a document with no DTD, or
        // with a DTD that has neither a public nor a system identifier, counts as XHTML 5.
        if (doc != null) {
            yes = true;
            DocumentTypeDeclaration dtd = doc.getDocumentTypeDeclaration();

            if (dtd != null && (dtd.publicId != null || dtd.systemId != null)) // maybe not the best
            {
                yes = false;
            }
        }
    
        return yes;
    }

    /**
     * Recursive pass over elem's subtree that rewrites area elements in place; di[0] is the index
     * of the next entry of areas to use and is shared by every recursion level, which is why it is
     * an array rather than an int. Returns true if any area was replaced or removed.
     */
    protected boolean editImageMap(Element elem, boolean needAlt,
                                   Area[] areas, int[] di) {

        boolean dirty = false;

        Node next;
        for (Node child = elem.getFirstChild(); child != null; child = next) {
            // The next node is read before child may be replaced or removed, because afterwards
            // child is detached from this list.
            next = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT) {
                Element e = (Element) child;
                Name name = e.getName();

                if (name == AREA_ELEM) {
                    int i = di[0];
                    if (i < areas.length) {
                        elem.replaceChild(e, createArea(areas[i], needAlt));

                        ++di[0];
                    } else {
                        elem.removeChild(e);
                    }

                    dirty = true;
                } else {
                    // Elements other than area are searched for nested areas.
                    if (editImageMap(e, needAlt, areas, di)) {
                        dirty = true;
                    }
                }
            }
        }

        return dirty;
    }

    private static Element createArea(Area a, boolean needAlt) {
        Element area = new Element(AREA_ELEM);
        // setAttributes runs before the puts below, so for href, alt, title, shape and coords the
        // values computed here are written last.
        setAttributes(area, a);

        String linkText = null;
        // Link text is only written for an area that has a link target.
        if (a.linkTarget != null) {
            area.putAttribute(HREF_ATTR, a.linkTarget);
            linkText = a.linkText;
        }
        if (linkText != null) {
            area.putAttribute(ALT_ATTR, linkText);
            area.putAttribute(TITLE_ATTR, linkText);
        } else if (needAlt) {
            area.putAttribute(ALT_ATTR, "???");
        }

        String shape = null;
        String coords = null;

        // Each shape maps to its HTML shape name and coords format; NONE becomes shape="default"
        // with no coords.
        switch (a.shape) {
        case RECTANGLE:
            shape = "rect";
            coords = ImageMap.toHTMLRectangleCoords(((RectangleArea) a).rectangle);
            break;

        case CIRCLE:
            shape = "circle";
            coords = ImageMap.toHTMLCircleCoords(((CircleArea) a).bounds);
            break;

        case POLYGON:
            shape = "poly";
            coords = ImageMap.toHTMLPolygonCoords(((PolygonArea) a).polygon);
            break;

        case NONE:
            shape = "default";
            break;
        }

        if (shape != null) {
            area.putAttribute(SHAPE_ATTR, shape);
        }
        if (coords != null) {
            area.putAttribute(COORDS_ATTR, coords);
        }

        return area;
    }

    // Name ---------------------------------------------------------------

    private final static Name AREA_ELEM = Name.get(Namespace.XHTML, "area");
    private final static Name IMG_ELEM = Name.get(Namespace.XHTML, "img");
    private final static Name MAP_ELEM = Name.get(Namespace.XHTML, "map");
    private final static Name ALT_ATTR = Name.get(Namespace.NONE, "alt");
    private final static Name COORDS_ATTR = Name.get(Namespace.NONE, "coords");
    private final static Name HEIGHT_ATTR = Name.get(Namespace.NONE, "height");
    private final static Name HREF_ATTR = Name.get(Namespace.NONE, "href");
    private final static Name NAME_ATTR = Name.get(Namespace.NONE, "name");
    private final static Name SHAPE_ATTR = Name.get(Namespace.NONE, "shape");
    private final static Name SRC_ATTR = Name.get(Namespace.NONE, "src");
    private final static Name TITLE_ATTR = Name.get(Namespace.NONE, "title");
    private final static Name USEMAP_ATTR = Name.get(Namespace.NONE, "usemap");
    private final static Name WIDTH_ATTR = Name.get(Namespace.NONE, "width");

    private final static Name[] MAP_NAMES = { MAP_ELEM };
    private final static Name[][] LINK_NAMES = { {AREA_ELEM, HREF_ATTR} };

    private final static Name[] AREA_ATTR_NAMES = {
        SHAPE_ATTR, COORDS_ATTR,
        HREF_ATTR, ALT_ATTR, TITLE_ATTR
    };
}
