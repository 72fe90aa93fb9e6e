/*
 * Base for a document command that opens the image map editor on the nearest image-map element
 * around the selection and writes the result back. prepare finds that element and stores it in
 * imageMapElement; doExecute needs it set, parses it into an ImageMap through the subclass and
 * runs ImageMapEditor. If the areas or marks changed, doExecute rewrites the element and saves the
 * marks inside one document edit and one mark batch. Subclasses name the image-map and link
 * elements and implement parsing and writing. The static helpers convert attributes to and from
 * properties and load the referenced image at its declared size, in pixels or percent.
 */
package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.PropertySet;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.Iterator;

public abstract class EditImageMapBase extends CommandBase
{
    /**
     * Set by prepare and read by doExecute; once doExecute gets past its dialog-parent check, each
     * of its return paths clears it.
     */
    protected Element imageMapElement;

    protected EditImageMapBase()
    {
        super(false, true);
    }

    /**
     * Starts at the selected element and climbs through its ancestors to the first one whose name
     * is in getImageMapNames. Names are compared with ==, so the array must hold the same Name
     * instances the document uses. The command is enabled only if such an element exists and is
     * editable.
     */
    public boolean prepare(DocumentView docView, String command, int x, int y)
    {
        imageMapElement = null;

        Element element = docView.getSelectedElement(true);
        if (element == null) return false;

        // The names are requested once, using the selected element, and reused for every ancestor.
        final Name imageMapNames[] = getImageMapNames(element);

        while (element != null) {
            Name name = element.getName();

            boolean isImageMap = false;
            for (Name n : imageMapNames) {
                if (n == name) {
                    isImageMap = true;
                    break;
                }
            }

            if (isImageMap) {
                imageMapElement = element;
                break;
            }

            element = element.getParentElement();
        }

        if (imageMapElement == null) return false;
        return imageMapElement.isEditable();
    }

    // To be overridden.
    protected abstract Name[] getImageMapNames(Element element);

    public CommandResult doExecute(DocumentView docView, String command,
                                   int unused0, int unused1)
    {
        Component dialogParent = docView.getDialogParent();
        if (dialogParent == null) return CommandResult.STOPPED;

        final Element element = imageMapElement;

        {
            ImageMap imageMap = null;
            String reason = null;

            try {
                // Any parse exception becomes the reason shown in the cannotParseImageMap alert
                // below.
                imageMap = parseImageMap(element);
            } catch (Exception ex) {
                reason = ThrowableUtil.reason(ex);
            }

            if (imageMap != null) {
                String title = Msg.msg("editImageMap");
                ImageMapEditor imageMapEditor =
                    createImageMapEditor(dialogParent, title);

                int unused[] = new int[2];

                ImageMap newImageMap = null;
                newImageMap = imageMapEditor.
                    editImageMap(imageMap, createLinkTargetChooser(element));

                // A null map means the editor was canceled, and nothing in the document changes.
                if (newImageMap == null) {
                    imageMapElement = null;
                    return CommandResult.CANCELED;
                } else {
                    // Because of &&, sameMarks is computed only when the areas are equal;
                    // otherwise it stays true and the !sameAreas test below already forces a marks
                    // save.
                    boolean sameAreas = false, sameMarks = true;

                    if ((sameAreas = newImageMap.sameAreas(imageMap)) &&
                        (sameMarks = newImageMap.sameMarks(imageMap))) {
                        imageMapElement = null;
                        return CommandResult.DONE;
                    }

                    MarkManager markManager = docView.getMarkManager();
                    // Both brackets, beginMark/endMark and beginEdit/endEdit, are closed on every
                    // path below, including after a caught exception, so an error never leaves an
                    // edit open.
                    markManager.beginMark();
                    {
                        boolean sourceEdited = false, marksEdited = false;
                        String exmesg = null;
                        boolean changed[] = new boolean[1];

                        Document document = docView.getDocument();
                        document.beginEdit();
                        {
                            if (!sameAreas) {
                                try {
                                    // Edit imageMapElement using the image map
                                    // newImageMap.
                                    sourceEdited = editImageMap
                                        (newImageMap, element);

                                } catch (Exception ex) {
                                    exmesg = ThrowableUtil.reason(ex);
                                }
                            }

                            // Marks are saved when either the areas or the marks changed, but
                            // skipped if rewriting the element already failed.
                            if (!sameAreas || !sameMarks) {
                                if (exmesg == null) {
                                    try {
                                        marksEdited = newImageMap.marks.
                                            saveMarks(newImageMap, changed,
                                                      dialogParent);
                                    } catch (Exception ex) {
                                        exmesg = ThrowableUtil.reason(ex);
                                    }
                                }
                            }
                        }
                        document.endEdit();

                        // An undo label is set only if the source or the marks were actually
                        // modified.
                        if (sourceEdited || marksEdited) {
                            docView.describeUndo(title);
                        }

                        // The selection marks are reset so the image-map element ends up selected
                        // with the caret inside it.
                        markManager.remove("SELECTED2");
                        markManager.remove("MARK");
                        markManager.set("SELECTED", element);

                        docView.ensureDotIsInside(element);

                        markManager.endMark();
                        imageMapElement = null;

                        if (exmesg != null) {
                            Alert.showError(dialogParent,
                                Msg.msg("cannotEditImageMap",
                                        exmesg == null ? "???" : exmesg));
                            return CommandResult.FAILED;
                        }

                        // saveMarks can report a change through changed[0] without returning true;
                        // in that case the view of the image attribute's element is rebuilt.
                        if (!marksEdited && changed[0]) {
                            docView.rebuildView(newImageMap.marks.imageAttribute.
                                                element);
                        }
                        return CommandResult.DONE;
                    }
                }

            } else {
                // Parse failure: the alert shows the element's formatted name and the reason.
                Alert.showError(dialogParent,
                    Msg.msg("cannotParseImageMap",
                            element.getName().format(false, element),
                            reason == null ? "???" : reason));

                imageMapElement = null;
                return CommandResult.FAILED;
            }
        }
    }

    protected ImageMapEditor createImageMapEditor(Component dialogParent,
                                                  String title)
    {
        return new ImageMapEditor(dialogParent, title, 0);
    }

    /**
     * Returns a chooser only when a link attribute is found on the element or a descendant and its
     * declared data type lets SetAttribute set it; otherwise it returns null. The chooser passes
     * the current value to SetAttribute.set for that attribute and returns whatever that call
     * returns.
     */
    protected LinkTargetChooser createLinkTargetChooser(Element element)
    {
        // Also looks in descendants.
        final Name allLinkNames[][] = getLinkNames(element);

        final Attribute linkAttribute =
            findLinkAttribute(element, allLinkNames);

        if (linkAttribute == null) return null;

        final Element owner = linkAttribute.element;
        final Name linkName = linkAttribute.name;

        DataType linkType =
            DocumentTypeUtil.getAttributeDataType(owner, linkName);

        if (linkType == null ||
            !SetAttribute.canSet(owner, linkName, linkType)) {

            return null;
        }

        return new LinkTargetChooser() {
            public String chooseLinkTarget(Component parent, String linkValue)
            {
                return SetAttribute.set(owner, linkName, linkValue,
                                        linkType, parent);
            }
        };
    }

    // To be overridden.
    protected abstract Name[][] getLinkNames(Element element);

    /**
     * Each entry of allLinkNames is an element name followed by candidate attribute names. The
     * element itself is checked first, trying the attribute names in listed order, then its
     * children depth-first; the first attribute that has a value wins. For an entry {E, A1, A2},
     * an E element carrying only A2 yields A2, and one carrying both yields A1.
     */
    protected Attribute findLinkAttribute(Element element,
                                          Name[][] allLinkNames)
    {
        Name name = element.getName();

        for (Name linkNames[] : allLinkNames) {
            if (name == linkNames[0]) {
                for (int i = 1; i < linkNames.length; ++i) {
                    String linkValue = element.getAttribute(linkNames[i]);
                    if (linkValue != null) {
                        return new Attribute(element, linkNames[i], linkValue);
                    }
                }
            }
        }

        // Only element children are searched, and each is searched recursively before its next
        // sibling.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextElement()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element e = (Element) n;
                Attribute a = findLinkAttribute(e, allLinkNames);
                if (a != null) return a;
            }
        }

        return null;
    }

    // To be overridden.
    protected abstract ImageMap parseImageMap(Element element)
        throws Exception;

    // To be overridden.
    protected abstract boolean editImageMap(ImageMap imageMap, Element element)
        throws Exception;

    /**
     * Trims the value and treats an empty result or the literal "???" as absent, returning null; a
     * missing attribute also gives null.
     */
    protected static String getNonEmptyAttribute(Element element, Name attrName)
    {
        String value = element.getAttribute(attrName);

        if (value != null) {
            value = value.trim();
            if (value.length() == 0 || "???".equals(value)) {
                value = null;
            }
        }

        return value;
    }

    /**
     * Same rule for the element's text, except that the text is not trimmed here, so
     * whitespace-only text stays non-null.
     */
    protected static String getNonEmptyText(Element element)
    {
        String text = element.getAllText(true);

        if (text != null) {
            if (text.length() == 0 || "???".equals(text)) {
                text = null;
            }
        }

        return text;
    }

    /**
     * Copies each attribute into properties, keyed by the name's string form and skipping names in
     * excludeNames; a null excludeNames copies every attribute.
     */
    protected static void setProperties(PropertySet properties, Element element,
                                        Name[] excludeNames)
    {
        for (Iterator i = element.getAttributes(false); i.hasNext(); ) {
            Attribute attribute = (Attribute) i.next();

            if (excludeNames != null) {
                if (ArrayUtil.find(excludeNames, attribute.name) >= 0) {
                    continue;
                }
            }

            properties.putProperty(attribute.name.toString(), attribute.value);
        }
    }

    /**
     * Reverse of setProperties: each entry is a {name, value} pair, and keys that Name.fromString
     * cannot turn into a name are skipped.
     */
    protected static void setAttributes(Element element, PropertySet properties)
    {
        for (Iterator i = properties.getProperties(); i.hasNext(); ) {
            Object entry[] = (Object[]) i.next();

            String nameAsText = (String) entry[0];
            Name name = Name.fromString(nameAsText);
            if (name != null) {
                element.putAttribute(name, (String) entry[1]);
            }
        }
    }

    /**
     * Picks the requested size by precedence: an explicit width and/or height in pixels, else one
     * percentage applied to both dimensions, else the natural size. A query value is never
     * supported and is rejected. Every failure, including a rejected size or an unsupported
     * format, is rethrown as a single cannotLoadImage message naming the URL.
     */
    protected static Image loadImage(URL imageURL,
                                     String widthName, String widthValue,
                                     String heightName, String heightValue,
                                     String percentName, String percentValue,
                                     String queryName, String queryValue)
        throws RuntimeException
    {
        Image image = null;

        try {
            double width = -1, height = -1;
            SizeType widthType = SizeType.NONE, heightType = SizeType.NONE;

            // A given width or height, even a blank one, rules out the percent fallback; a blank
            // value parses to -1, so that dimension stays NONE.
            if (widthValue != null || heightValue != null) {
                if (widthValue != null) {
                    width = parseAbsoluteSize(widthValue, widthName);
                    if (width > 0) widthType = SizeType.PIXEL;
                }

                if (heightValue != null) {
                    height = parseAbsoluteSize(heightValue, heightName);
                    if (height > 0) heightType = SizeType.PIXEL;
                }

            } else {
                if (percentValue != null) {
                    // For "50%", both dimensions become 50 with type PERCENT.
                    double percent = parsePercent(percentValue, percentName);
                    if (percent > 0) {
                        width = height = percent;
                        widthType = heightType = SizeType.PERCENT;
                    }
                } else {
                    if (queryValue != null) {
                        unsupportedImageSize(queryName, queryValue);
                    }
                }
            }

            image = ImageToolkits.createImage(imageURL,
                                              width, widthType,
                                              height, heightType,
                                              false, true);

            if (image == null) {
                throw new RuntimeException(Msg.msg("unsupportedImageFormat"));
            }

        } catch (Exception ex) {
            throw new RuntimeException(
                Msg.msg("cannotLoadImage", URLUtil.toLabel(imageURL),
                        ThrowableUtil.reason(ex)));
        }

        return image;
    }

    /**
     * Same as above for the image referenced by imageAttribute, a URL relative to the base URL of
     * the attribute.
     */
    protected static Image loadImage(Attribute imageAttribute,
                                     String widthName, String widthValue,
                                     String heightName, String heightValue,
                                     String percentName, String percentValue,
                                     String queryName, String queryValue)
        throws RuntimeException
    {
        URL imageURL;
        // A relative value resolves against the attribute's base URL; a malformed result is
        // reported with the raw value, since there is no URL to label.
        try {
            imageURL = URLUtil.createURL(imageAttribute.getBaseURL(), imageAttribute.value);
        } catch (java.net.MalformedURLException ex) {
            throw new RuntimeException(
                Msg.msg("cannotLoadImage", imageAttribute.value, ThrowableUtil.reason(ex)));
        }
        return loadImage(imageURL, widthName, widthValue, heightName, heightValue,
                         percentName, percentValue, queryName, queryValue);
    }

    /**
     * Strips one trailing % and parses the rest, so "50%" and "50" both give 50. Null or blank
     * returns -1; non-numeric, zero or negative values throw an unsupportedImageSize error.
     */
    private static double parsePercent(String value, String attrName)
        throws RuntimeException
    {
        double v = -1;

        if (value != null) {
            String theValue = value.trim();
            if (theValue.length() != 0) {
                if (theValue.endsWith("%")) {
                    theValue = theValue.substring(0, theValue.length()-1);
                }

                v = -1;
                try {
                    v = Double.parseDouble(theValue);
                } catch (NumberFormatException ex) {
                }
                if (v <= 0) unsupportedImageSize(attrName, value.trim());
            }
        }

        return v;
    }

    /**
     * Always throws, and the callers rely on it never returning normally.
     */
    private static void unsupportedImageSize(String attrName, String value)
        throws RuntimeException
    {
        throw new RuntimeException(
            Msg.msg("unsupportedImageSize", attrName, value));
    }

    /**
     * Converts a CSS-style length to pixels at 96 per inch: "1in" gives 96, "12pt" gives 12/72*96
     * = 16, "3pc" gives 48 and "2.54cm" gives 96. Unitless numbers and px values are kept as they
     * are. %, em and ex are recognized but rejected by the default branch, as are non-numeric,
     * zero or negative values. Null or blank returns -1.
     */
    private static double parseAbsoluteSize(String value, String attrName)
        throws RuntimeException
    {
        double v = -1;

        if (value != null) {
            String theValue = value.trim();
            if (theValue.length() != 0) {
                StyleValue.Type type = StyleValue.Type.UNSPECIFIED;

                int n = 0;

                if (theValue.endsWith("px")) {
                    type = StyleValue.Type.LENGTH_PX;
                    n = 2;
                } else if (theValue.endsWith("in")) {
                    type = StyleValue.Type.LENGTH_IN;
                    n = 2;
                } else if (theValue.endsWith("cm")) {
                    type = StyleValue.Type.LENGTH_CM;
                    n = 2;
                } else if (theValue.endsWith("mm")) {
                    type = StyleValue.Type.LENGTH_MM;
                    n = 2;
                } else if (theValue.endsWith("pt")) {
                    type = StyleValue.Type.LENGTH_PT;
                    n = 2;
                } else if (theValue.endsWith("pc")) {
                    type = StyleValue.Type.LENGTH_PC;
                    n = 2;
                } else if (theValue.endsWith("em")) {
                    type = StyleValue.Type.LENGTH_EM;
                    n = 2;
                } else if (theValue.endsWith("ex")) {
                    type = StyleValue.Type.LENGTH_EX;
                    n = 2;
                } else if (theValue.endsWith("%")) {
                    type = StyleValue.Type.PERCENTAGE;
                    n = 1;
                } else {
                    type = StyleValue.Type.NUMBER;
                }

                if (n > 0) {
                    theValue = theValue.substring(0, theValue.length()-n);
                }

                v = -1;
                try {
                    v = Double.parseDouble(theValue);
                } catch (NumberFormatException ex) {
                }
                // Bad values are rejected before conversion, so the unit arithmetic below only
                // sees positive numbers.
                if (v <= 0) unsupportedImageSize(attrName, value.trim());

                switch (type) {
                case LENGTH_CM:
                    v = v / 2.54 * 96;
                    break;
                case LENGTH_IN:
                    v *= 96;
                    break;
                case LENGTH_PC:
                    v = v / 6 * 96;
                    break;
                case LENGTH_MM:
                    v = v / 25.4 * 96;
                    break;
                case LENGTH_PT:
                    v = v / 72 * 96;
                    break;
                case NUMBER: case LENGTH_PX:
                    // NOP
                    break;
                default:
                    unsupportedImageSize(attrName, value.trim());
                    break;
                }
            }
        }

        return v;
    }
}
