/*
 * Edits DocBook callout image maps (imageobjectco, and graphicco without a namespace) as
 * rectangles. parseImageMap loads the image from the fileref of imagedata or graphic and turns
 * each area under areaspec into a rectangle, converting calspair or imagemap coordinates and
 * tagging the areas of one areaset with a shared attribute array. editImageMap then empties
 * areaspec and rebuilds it from the edited areas, writing coordinates in the units chosen by the
 * command parameter, regrouping tagged areas into areasets and giving each new element an id. The
 * preferCalspair field set in doExecute is the state the writing steps share.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.imagemap.EditImageMapBase;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMapEditor;
import com.obdelio.xmleditapp.cmd.imagemap.Marks;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EditImageMap extends EditImageMapBase {
    public EditImageMap() {
    }

    @Override
    public CommandResult doExecute(DocumentView view,
                                   String parameter, int contextx, int contexty) {
        // Only the exact parameter [units=calspair] selects calspair output; any other value,
        // including null, writes imagemap units.
        preferCalspair = "[units=calspair]".equals(parameter);
        return super.doExecute(view, parameter, contextx, contexty);
    }

    // Hook: override

    @Override
    protected Name[] getImageMapNames(Element element) {
        // The DocBook 5 namespace allows only imageobjectco; any other namespace gets the DocBook
        // 4 pair, which includes graphicco.
        if (element.getNamespace() == Namespace.DOCBOOK) {
            return MAP_NAMES_V5;
        } else {
            return MAP_NAMES_V4;
        }
    }

    @Override
    protected Name[][] getLinkNames(Element element) {
        if (element.getNamespace() == Namespace.DOCBOOK) {
            return LINK_NAMES_V5;
        } else {
            return LINK_NAMES_V4;
        }
    }

    @Override
    protected ImageMapEditor createImageMapEditor(Component parent, String title) {
        // Rectangles only, matching the parser and createArea, which handle only RectangleArea.
        return new ImageMapEditor(parent, title, ImageMapEditor.RECTANGLES_ONLY);
    }

    @Override
    protected ImageMap parseImageMap(Element element) throws RuntimeException {
        // graphicco carries its fileref on a graphic child directly, while imageobjectco needs
        // imageobject and then imagedata; a missing element or fileref leaves image null and ends
        // in an exception naming the expected element.
        boolean graphicCo = "graphicco".equals(element.getLocalName());

        Element child = findChildByName(element, "imageobject", "graphic");
        if (child != null && !graphicCo) {
            child = findChildByName(child, "imagedata");
        }

        Image image = null;
        Marks marks = new Marks();

        if (child != null) {
            image = loadImage(child, marks);
        }
        if (image == null) {
            throw new RuntimeException(Msg.msg("EIM.missingImage", graphicCo ?
                                               "graphic" : "imagedata", "fileref"));
        }

        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        Element areaspecElement = findChildByName(element, "areaspec");
        if (areaspecElement == null) {
            throw new RuntimeException(Msg.msg("EIM.missingElement", "areaspec"));
        }

        ArrayList<ImageMap.Area> areas = new ArrayList<ImageMap.Area>();
        parseAreaspec(areaspecElement, imageWidth, imageHeight, areas);

        return new ImageMap(image, areas.toArray(ImageMap.EMPTY_AREA_LIST), marks);
    }

    @Override
    protected boolean editImageMap(ImageMap imageMap, Element element) {
        Element areaspecElement = findChildByName(element, "areaspec");
        if (areaspecElement == null) {
            throw new RuntimeException(Msg.msg("EIM.missingElement", "areaspec"));
        }

        // Existing areas and areasets are discarded, and the units go on areaspec, which the
        // parser treats as the default for every area below it.
        areaspecElement.removeAllChildren();

        if (preferCalspair) {
            areaspecElement.putAttribute(UNITS_ATTR, "calspair");
        } else {
            areaspecElement.putAttribute(UNITS_ATTR, "other");
            areaspecElement.putAttribute(OTHERUNITS_ATTR, "imagemap");
        }

        int imageWidth = imageMap.image.getWidth(null);
        int imageHeight = imageMap.image.getHeight(null);

        Namespace namespace = element.getNamespace();
        // No namespace means DocBook 4 with a plain id attribute; otherwise xml:id is used.
        Name idName = (namespace == Namespace.NONE) ?
            Name.ID :
            Name.XML_ID;

        Attribute[] areasetAttrits = null;
        Element areasetElement = null;

        // Consecutive areas that share one attribute array object are put back into one areaset,
        // because parseAreaset gives all areas of a set the same array. An area without one is
        // appended to areaspec directly and closes the current group, so areas tagged A, A, none,
        // A give an areaset, an area, then a second areaset.
        for (ImageMap.Area area : imageMap.areas) {
            // The property is removed as it is read, so the area no longer carries it afterwards.
            Attribute[] areaAttrits = (Attribute[]) area.removeProperty("AREASPEC_ATTRIBUTES");

            if (areaAttrits == null) {
                areasetAttrits = null;
                areasetElement = null;
            } else if (areasetElement == null || areaAttrits != areasetAttrits) {

                areasetElement = new Element(Name.get(namespace, "areaset"));
                areaspecElement.appendChild(areasetElement);

                areasetAttrits = areaAttrits;

                for (Attribute attrit : areasetAttrits) {
                    areasetElement.putAttribute(attrit.name, attrit.value);
                }

                // A no-namespace areaset without coords among its copied attributes gets a literal
                // placeholder value.
                if (namespace == Namespace.NONE && !areasetElement.hasAttribute(
                        COORDS_ATTR)) {

                    areasetElement.putAttribute(COORDS_ATTR, "???");
                }

                ensureHasId(areasetElement, idName);
            }

            Element areaElement = createArea(area, namespace, idName,
                                             imageWidth, imageHeight);

            if (areasetElement == null) {
                areaspecElement.appendChild(areaElement);
            } else {
                areasetElement.appendChild(areaElement);
            }
        }

        return true;
    }

    private static final Name COORDS_ATTR =
        Name.get(Namespace.NONE, "coords");
    private static final Name FILEREF_ATTR =
        Name.get(Namespace.NONE, "fileref");
    private static final Name LINKENDS_ATTR =
        Name.get(Namespace.NONE, "linkends");
    private static final Name OTHERUNITS_ATTR =
        Name.get(Namespace.NONE, "otherunits");
    private static final Name UNITS_ATTR =
        Name.get(Namespace.NONE, "units");
    private static final Name XLINK_HREF_ATTR =
        Name.get(Namespace.XLINK, "href");

    private static final Name[] MAP_NAMES_V4 = {
        Name.get(Namespace.NONE, "imageobjectco"),
        Name.get(Namespace.NONE, "graphicco")
    };
    private static final Name[] MAP_NAMES_V5 = {
        Name.get(Namespace.DOCBOOK, "imageobjectco")
    };

    private static final Name[][] LINK_NAMES_V4 = {
        {Name.get(Namespace.NONE, "area"), LINKENDS_ATTR}
    };
    private static final Name[][] LINK_NAMES_V5 = {
        {Name.get(Namespace.DOCBOOK, "area"), LINKENDS_ATTR}
    };

    /**
     * Attributes the parser interprets itself; these are left out of the copied areaset
     * attributes.
     */
    private static final Name[] AREASET_ATTR_NAMES = {
        COORDS_ATTR, UNITS_ATTR, OTHERUNITS_ATTR
    };
    /**
     * Attribute names passed to setProperties along with each parsed area.
     */
    private static final Name[] AREA_ATTR_NAMES = {
        COORDS_ATTR, UNITS_ATTR, OTHERUNITS_ATTR,
        XLINK_HREF_ATTR, LINKENDS_ATTR
    };

    /**
     * Returns the first child element whose local name is in names, or null; the type check covers
     * a first child that is not an element.
     */
    private static Element findChildByName(Element element, String... names) {
        for (Node node = element.getFirstChild(); node != null; node =
             node.getNextElement()) {

            if (node.getType() == Node.Type.ELEMENT) {
                Element child = (Element) node;
                if (StringList.contains(names, child.getLocalName())) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the element or a non-empty fileref is missing; otherwise the fileref
     * attribute goes through marks.parse and on to the inherited loader.
     */
    private static Image loadImage(Element element, Marks marks)
    throws RuntimeException {
        String fileref = null;
        if (element != null) {
            fileref = getNonEmptyAttribute(element, FILEREF_ATTR);
        }
        if (fileref == null) {
            return null;
        }

        return loadImage(marks.parse(new Attribute(element, FILEREF_ATTR, fileref)),
                         null, null, null, null, null, null, null, null);
    }

    /**
     * Areas are collected in document order; children other than area and areaset are ignored.
     */
    private static void parseAreaspec(Element element,
                                      int imageWidth, int imageHeight,
                                      List<ImageMap.Area> areas)
    throws RuntimeException {
        String units = getUnits(element);

        for (Node node = element.getFirstChild(); node != null; node =
             node.getNextElement()) {

            if (node.getType() == Node.Type.ELEMENT) {
                Element child = (Element) node;
                String lname = child.getLocalName();

                if ("area".equals(lname)) {
                    parseArea(child, imageWidth, imageHeight, units, null, areas);
                } else if ("areaset".equals(lname)) {
                    parseAreaset(child, imageWidth, imageHeight, units, areas);
                }
            }
        }
    }

    /**
     * Returns units, or otherunits when units is other, so imagemap is reached only as units=other
     * with otherunits=imagemap; null if neither gives a non-empty value.
     */
    private static String getUnits(Element element) {
        String units = getNonEmptyAttribute(element, UNITS_ATTR);
        if ("other".equals(units)) {
            units = getNonEmptyAttribute(element, OTHERUNITS_ATTR);
        }

        return units;
    }

    private static void parseAreaset(Element element,
                                     int imageWidth, int imageHeight,
                                     String units,
                                     List<ImageMap.Area> areas)
    throws RuntimeException {
        // Units are resolved innermost first: area, then areaset, then areaspec, then the calspair
        // default in parseArea.
        String areasetUnits = getUnits(element);
        if (areasetUnits != null) {
            units = areasetUnits;
        }

        // All other areaset attributes, such as an id, are copied into one detached array shared
        // by every area of this set; even an empty array marks the areas as grouped.
        Attribute[] areasetAttrits = new Attribute[0];
        Iterator iter = element.getAttributes(false);
        while (iter.hasNext()) {
            Attribute attrit = (Attribute) iter.next();
            if (ArrayUtil.find(AREASET_ATTR_NAMES, attrit.name) < 0) {
                areasetAttrits =
                    ArrayUtil.append(areasetAttrits,
                                                   new Attribute(null, attrit.name,
                                                                 attrit.value));
            }
        }

        for (Node node = element.getFirstChild(); node != null; node =
             node.getNextElement()) {

            if (node.getType() == Node.Type.ELEMENT) {
                Element child = (Element) node;
                if ("area".equals(child.getLocalName())) {
                    parseArea(child, imageWidth, imageHeight, units,
                              areasetAttrits, areas);
                }
            }
        }
    }

    private static void parseArea(Element element,
                                  int imageWidth, int imageHeight,
                                  String units,
                                  Attribute[] areasetAttrits,
                                  List<ImageMap.Area> areas)
    throws RuntimeException {
        String areaUnits = getUnits(element);
        if (areaUnits != null) {
            units = areaUnits;
        }
        if (units == null) {
            units = "calspair";
        }

        // Any unit other than calspair or imagemap aborts parsing of the whole map with an
        // exception.
        if (!("calspair".equals(units) || "imagemap".equals(units))) {
            throw new RuntimeException(Msg.msg("EIM.unsupportedUnits",
                                               units, "calspair", "imagemap"));
        }

        // linkends takes precedence over xlink:href as the link target; the first alt child
        // supplies the link text.
        String linkTarget = getNonEmptyAttribute(element,LINKENDS_ATTR);
        if (linkTarget == null) {
            linkTarget = getNonEmptyAttribute(element, XLINK_HREF_ATTR);
        }

        String linkText = null;
        Element child = findChildByName(element, "alt");
        if (child != null) {
            linkText = getNonEmptyText(child);
        }

        Rectangle rectangle = null;
        String coords = getNonEmptyAttribute(element, COORDS_ATTR);

        if (coords != null) {
            if ("calspair".equals(units)) {
                rectangle = parseCalspairCoords(coords,
                                                imageWidth, imageHeight);
            } else {
                rectangle = ImageMap.parseHTMLRectangle(coords);
            }
        }

        // An area with missing or unparsable coords is dropped silently, so saving removes it from
        // the document.
        if (rectangle == null) {
            return;
        }

        ImageMap.RectangleArea area = new ImageMap.RectangleArea(rectangle,
                                                                 linkTarget, linkText);

        setProperties(area, element, AREA_ATTR_NAMES);

        if (areasetAttrits != null) {
            area.putProperty("AREASPEC_ATTRIBUTES", areasetAttrits);
        }

        areas.add(area);
    }

    /**
     * Calspair gives two corners on a 0 to 10000 scale with y measured up from the image bottom,
     * the first pair being the lower-left corner. E.g. 2500,2000 7500,8000 on a 200 by 100 image
     * gives x 50 to 150 and y 100-80=20 to 100-20=80, hence Rectangle(50, 20, 101, 61), since both
     * end pixels are included.
     */
    private static Rectangle parseCalspairCoords(String coords,
                                                 int imageWidth,
                                                 int imageHeight) {
        Rectangle rectangle = null;
        // Splitting is on a single comma or whitespace character, and exactly four tokens are
        // required, so a comma followed by a space yields an empty token and the result is null.
        String[] strs = coords.split("[,\\s]");

        if (strs.length == 4) {
            try {
                double left = Integer.parseInt(strs[0]);
                double top = Integer.parseInt(strs[1]);
                double right = Integer.parseInt(strs[2]);
                double bottom = Integer.parseInt(strs[3]);

                left = (left / 10000.0) * imageWidth;
                top = (top / 10000.0) * imageHeight;
                right = (right / 10000.0) * imageWidth;
                bottom = (bottom / 10000.0) * imageHeight;

                int x1 = (int) Math.round(left);
                int y1 = (int) Math.round(imageHeight - bottom);
                int x2 = (int) Math.round(right);
                int y2 = (int) Math.round(imageHeight - top);

                // Corners that would give a negative size return null.
                if (x1 <= x2 && y1 <= y2) {
                    rectangle = new Rectangle(x1, y1, (x2 - x1) + 1, (y2 - y1) + 1);
                }
            } catch (NumberFormatException e) {
            }
        }

        return rectangle;
    }

    /**
     * Adds an id made of two underscores, the local name, a hyphen and the element's identity hash
     * in base 36, only when none is present.
     */
    private static void ensureHasId(Element element, Name idName) {
        if (!element.hasAttribute(idName)) {
            StringBuilder oid = new StringBuilder("__");
            oid.append(element.getLocalName());
            oid.append('-');
            oid.append(Integer.toString(System.identityHashCode(element), 36));

            element.putAttribute(idName, oid.toString());
        }
    }

    /**
     * Builds an area element: attributes through setAttributes, coords in the preferred units,
     * then the link.
     */
    private Element createArea(ImageMap.Area area,
                                Namespace namespace, Name idName,
                                int imageWidth, int imageHeight) {
        Element element = new Element(Name.get(namespace, "area"));
        setAttributes(element, area);

        Rectangle rectangle = ((ImageMap.RectangleArea) area).rectangle;
        String coords;

        if (preferCalspair) {
            coords = toCoords(rectangle, imageWidth, imageHeight);
        } else {
            coords = ImageMap.toHTMLRectangleCoords(rectangle);
        }
        element.putAttribute(COORDS_ATTR, coords);

        // Without a namespace the target always goes in linkends and no alt is written; otherwise
        // an NCName target is taken as an id for linkends and anything else as xlink:href, with
        // alt holding the link text.
        if (namespace == Namespace.NONE) {
            if (area.linkTarget != null) {
                element.putAttribute(LINKENDS_ATTR, area.linkTarget);
            }
        } else if (area.linkTarget != null) {
            Name attrName =
                XMLText.isNCName(area.linkTarget) ?
                LINKENDS_ATTR :
                XLINK_HREF_ATTR;

            element.putAttribute(attrName, area.linkTarget);

            if (area.linkText != null) {
                Element child = new Element(Name.get(namespace, "alt"));
                child.appendChild(new Text(area.linkText));
                element.appendChild(child);
            }
        }

        ensureHasId(element, idName);

        return element;
    }

    /**
     * Inverse of parseCalspairCoords: the rectangle's inclusive corners are flipped against the
     * image height and scaled to 10000. Rectangle(50, 20, 101, 61) on a 200 by 100 image gives x2
     * 150 and y2 80, then left 50, top 100-80=20, right 150 and bottom 80, written as 2500,2000
     * 7500,8000.
     */
    private static String toCoords(Rectangle rectangle,
                                   int imageWidth, int imageHeight) {
        int x1 = rectangle.x;
        int y1 = rectangle.y;
        int x2 = (rectangle.x + rectangle.width) - 1;
        int y2 = (rectangle.y + rectangle.height) - 1;

        double left = x1;
        double top = imageHeight - y2;
        double right = x2;
        double bottom = imageHeight - y1;

        left = (left / imageWidth) * 10000.0;
        top = (top / imageHeight) * 10000.0;
        right = (right / imageWidth) * 10000.0;
        bottom = (bottom / imageHeight) * 10000.0;

        int x1_ = (int) Math.round(left);
        int y1_ = (int) Math.round(top);
        int x2_ = (int) Math.round(right);
        int y2_ = (int) Math.round(bottom);

        StringBuilder buffer = new StringBuilder();
        buffer.append(Integer.toString(x1_));
        buffer.append(',');
        buffer.append(Integer.toString(y1_));
        buffer.append(' ');
        buffer.append(Integer.toString(x2_));
        buffer.append(',');
        buffer.append(Integer.toString(y2_));

        return buffer.toString();
    }

    /**
     * Set at the start of each doExecute and read while writing, so editImageMap and createArea
     * use the parameter of the current run.
     */
    private boolean preferCalspair;
}
