/*
 * Loads and saves a ViewSettings as XML, with one child element per visible pane named after its
 * position and the pane's options as attributes. load checks every child, gives up on the first
 * error, and only then stores the new settings with defaults applied. translate renames style
 * sheets, and save writes the visible panes back in their sort order.
 * getViewSettings(StyleSheetInfo[]) caches a resolved copy, which load and translate discard by
 * clearing realizedViewSettings.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.cssext.ImageViewportMode;
import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.util.List;
import java.util.Map;

/**
 * An instance of the <code>ViewSettingsInfo</code> class holds an 
 * {@link ViewSettings} instance which is saved to or loaded from an 
 * XML configuration file.
 */
public final class ViewSettingsInfo
    extends Info
{
    // XML vocabulary

    public static final Name CENTER_ELEMENT       = Name.get(Namespace.CONFIGURATION, "center");
    public static final Name TOP_ELEMENT          = Name.get(Namespace.CONFIGURATION, "top");
    public static final Name BOTTOM_ELEMENT       = Name.get(Namespace.CONFIGURATION, "bottom");
    public static final Name LEFT_ELEMENT         = Name.get(Namespace.CONFIGURATION, "left");
    public static final Name RIGHT_ELEMENT        = Name.get(Namespace.CONFIGURATION, "right");

    /**
     * Attributes are in no namespace; tree view details are stored as a space-separated list of
     * words instead of the hex mask used in the text form.
     */
    public static final Name CSS_ATTRIBUTE        = Name.get(Namespace.NONE, "css");
    public static final Name SIZE_ATTRIBUTE       = Name.get(Namespace.NONE, "size");
    public static final Name TEXT_SIZE_ATTRIBUTE  = Name.get(Namespace.NONE, "textSize");
    public static final Name DISPLAY_IMAGES_ATTRIBUTE = Name.get(Namespace.NONE, "displayImages");
    public static final Name SHOW_TAGS_ATTRIBUTE      = Name.get(Namespace.NONE, "showTags");
    public static final Name TREE_VIEW_DETAILS_ATTRIBUTE =
        Name.get(Namespace.NONE, "treeViewDetails");

    // The actual setting

    private ViewSettings viewSettings;

    // getViewSettings(StyleSheetInfo[]) returns this copy.
    private ViewSettings realizedViewSettings;

    public ViewSettingsInfo()
    {
        this(null);
    }

    public ViewSettingsInfo(ViewSettings viewSettings)
    {
        this.viewSettings = viewSettings;
        this.realizedViewSettings = null;
    }

    /**
     * The new object refers to the same ViewSettings instance but starts without a resolved copy.
     */
    @Override
    public ViewSettingsInfo copy()
    {   
        return new ViewSettingsInfo(viewSettings);
    }

    /**
     * Returns the not initialized view settings, or <code>null</code>
     * if no view settings have been loaded.
     */
    public ViewSettings getViewSettings()
    {
        return viewSettings;
    }

    /**
     * Returns a copy of the view settings with style sheet information
     * filled in.
     */
    public ViewSettings getViewSettings(StyleSheetInfo[] styleSheets)
    {
        // Built once and then reused: later calls return it even for a different styleSheets array
        // until load or translate clears it. Resolution works on a copy, so the stored settings
        // keep their original names, such as a center pane whose sheet is missing.
        if (realizedViewSettings == null && viewSettings != null) {
            realizedViewSettings = viewSettings.copy();
            realizedViewSettings.initStyleSheetInfo(styleSheets);
        }

        return realizedViewSettings;
    }

    /**
     * Fills a fresh object and assigns it to viewSettings only after every child has passed, so a
     * failed load leaves the previous settings in place; non-element children are skipped.
     */
    @Override
    public boolean load(Element root, LoadContext context, List<LoadError> errors)
    {
        ViewSettings newSettings = new ViewSettings();
        ViewSettings.Pane[] newPanes = newSettings.panes;
        // Side panes get orders 1, 2, ... in document order, so save, which sorts by order,
        // reproduces the element sequence; the center pane gets 0.
        int order = 1;

        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;

            Name name = child.getName();
            if (!(name == CENTER_ELEMENT ||
                  name == TOP_ELEMENT ||
                  name == BOTTOM_ELEMENT ||
                  name == LEFT_ELEMENT ||
                  name == RIGHT_ELEMENT)) {

                LoadError.add(errors, child, "unknownElement",
                              name.localPart);
                return false;
            }

            ViewSettings.Pane newPane;
            if (name == TOP_ELEMENT) {
                newPane = newPanes[ViewSettings.TOP];
            } else if (name == BOTTOM_ELEMENT) {
                newPane = newPanes[ViewSettings.BOTTOM];
            } else if (name == LEFT_ELEMENT) {
                newPane = newPanes[ViewSettings.LEFT];
            } else if (name == RIGHT_ELEMENT) {
                newPane = newPanes[ViewSettings.RIGHT];
            } else {
                newPane = newPanes[ViewSettings.CENTER];
            }

            // A name that is already set means this element appeared twice; that error is reported
            // on the root element.
            if (newPane.styleSheetName != null) {
                LoadError.add(
                    errors, root,
                    "invalidElement2", "viewSettings",
                    Msg.msg("multipleChild", name.localPart));
                return false;
            }

            // A missing or empty css attribute is rejected, because a null name would mean a
            // hidden pane.
            newPane.styleSheetName = child.getTokenAttribute(
                CSS_ATTRIBUTE, null);
            if (newPane.styleSheetName == null ||
                newPane.styleSheetName.length() == 0) {

                LoadError.add(errors, child, "missingOrInvalidAttribute",
                              "css");
                return false;
            }

            // size is ignored on the center element, which initDefaults sets to 1.0; for a side
            // pane, a result below zero is reported as invalid.
            if (name != CENTER_ELEMENT && 
                child.hasAttribute(SIZE_ATTRIBUTE)) {

                newPane.size = child.getDoubleAttribute(
                    SIZE_ATTRIBUTE, 0.001, 0.999, -1.0);
                if (newPane.size < 0.0) {
                    LoadError.add(errors, child, "invalidAttribute", "size");
                    return false;
                }
            }

            if (name == CENTER_ELEMENT)
                newPane.order = 0;
            else
                newPane.order = order++;

            // A result of 0 or less is reported as invalid; 8 and 24 are the same bounds that Pane
            // uses.
            if (child.hasAttribute(TEXT_SIZE_ATTRIBUTE)) {
                newPane.textSize = child.getIntAttribute(
                    TEXT_SIZE_ATTRIBUTE,
                    8,
                    24,
                    -1
                );
                if (newPane.textSize <= 0) {
                    LoadError.add(errors, child, "invalidAttribute", "textSize");
                    return false;
                }
            }

            String display = child.getNmtokenAttribute(
                DISPLAY_IMAGES_ATTRIBUTE, null);
            if (display != null) {
                newPane.displayImages = ImageViewportMode.fromString(display);
                if (newPane.displayImages == null) {
                    LoadError.add(errors, child, "invalidAttribute", 
                                  "displayImages");
                    return false;
                }
            }

            String tags = child.getNmtokenAttribute(
                SHOW_TAGS_ATTRIBUTE, null);
            if (tags != null) {
                newPane.showTags = ViewSettings.Tags.fromString(tags);
                if (newPane.showTags == null) {
                    LoadError.add(errors, child, "invalidAttribute", "showTags");
                    return false;
                }
            }

            // Each known word sets its bit and unknown words are ignored. Example: "text pi" gives
            // 2 | 8 = 10.
            String[] details = child.getListAttribute(
                TREE_VIEW_DETAILS_ATTRIBUTE, null);
            if (details != null) {
                newPane.treeViewDetails = 0;
                if (StringList.contains(details, "attribute")) {
                    newPane.treeViewDetails |=
                        ViewSettings.TREE_VIEW_DETAIL_ATTRIBUTE;
                }
                if (StringList.contains(details, "text")) {
                    newPane.treeViewDetails |=
                        ViewSettings.TREE_VIEW_DETAIL_TEXT;
                }
                if (StringList.contains(details, "comment")) {
                    newPane.treeViewDetails |=
                        ViewSettings.TREE_VIEW_DETAIL_COMMENT;
                }
                if (StringList.contains(details, "pi")) {
                    newPane.treeViewDetails |=
                        ViewSettings.TREE_VIEW_DETAIL_PI;
                }
            }
        }

        // A center pane is required; side panes are optional.
        if (newPanes[ViewSettings.CENTER].styleSheetName == null) {
            LoadError.add(errors, root, "invalidElement2", "viewSettings",
                          Msg.msg("missingChild", "center"));
            return false;
        }

        // Defaults are applied here, so a saved file may omit every attribute except css.
        newSettings.initDefaults();

        viewSettings = newSettings;
        realizedViewSettings = null;
        return true;
    }

    @Override
    public void translate(Map<String, String> translation)
    {
        if (viewSettings == null)
            return;

        // Works on a copy so the old object stays unchanged, then clears the cache so the next
        // getViewSettings call resolves the new names.
        ViewSettings newSettings = viewSettings.copy();
        ViewSettings.Pane[] oldPanes = viewSettings.panes;
        ViewSettings.Pane[] newPanes = newSettings.panes;

        for (int i = 0; i < ViewSettings.PANE_COUNT; ++i) {
            ViewSettings.Pane oldPane = oldPanes[i];
            ViewSettings.Pane newPane = newPanes[i];

            String substitute = translation.get(oldPane.styleSheetName);
            if (substitute != null)
                newPane.styleSheetName = substitute;
        }

        viewSettings = newSettings;
        realizedViewSettings = null;
    }

    @Override
    public boolean save(NamespaceToPrefixes prefixes, Element parent)
    {
        // Writes nothing and returns false when no settings were loaded or given.
        if (viewSettings == null)
            return false;

        Element viewSettingsElement =
            new Element(Name.get(Namespace.CONFIGURATION, "viewSettings"));
        parent.appendChild(viewSettingsElement);

        // Indexed by pane position, in the same order as the CENTER..LEFT constants.
        Name[] elementNames =
        {
            CENTER_ELEMENT, TOP_ELEMENT, RIGHT_ELEMENT, BOTTOM_ELEMENT, LEFT_ELEMENT
        };

        // Only visible panes are written, sorted by order, so the center comes first and the side
        // panes follow their order.
        ViewSettings.VisiblePane[] panes = viewSettings.getVisiblePanes();

        for (ViewSettings.VisiblePane pane : panes) {
            ViewSettings.Pane viewPane = pane.pane;

            Element viewPaneElement = new Element(elementNames[pane.position]);
            viewSettingsElement.appendChild(viewPaneElement);

            viewPaneElement.putAttribute(CSS_ATTRIBUTE, 
                                         viewPane.styleSheetName);

            // Omitted when equal to the default, since load leaves size unset and initDefaults
            // then restores 0.25.
            if (pane.position != ViewSettings.CENTER &&
                viewPane.size != ViewSettings.DEFAULT_SIZE) {

                viewPaneElement.putAttribute(SIZE_ATTRIBUTE,
                                             Double.toString(viewPane.size));
            }

            // Each optional attribute is written only when its field is set; after initDefaults
            // this holds for textSize and for the fields that fit the pane kind.
            if (viewPane.textSize > 0) {
                viewPaneElement.putAttribute(
                    TEXT_SIZE_ATTRIBUTE,
                    Integer.toString(viewPane.textSize));
            }

            if (viewPane.displayImages != null) {
                viewPaneElement.putAttribute(
                    DISPLAY_IMAGES_ATTRIBUTE,
                    viewPane.displayImages.toString());
            }

            if (viewPane.showTags != null) {
                viewPaneElement.putAttribute(
                    SHOW_TAGS_ATTRIBUTE,
                    viewPane.showTags.toString());
            }

            // Rebuilds the words in the fixed order attribute, text, comment, pi; a mask of 0
            // still writes the attribute, with an empty value.
            if (viewPane.treeViewDetails >= 0) {
                String[] details = StringList.EMPTY_LIST;
                if ((viewPane.treeViewDetails &
                     ViewSettings.TREE_VIEW_DETAIL_ATTRIBUTE) != 0) {

                    details = StringList.append(details, "attribute");
                }
                if ((viewPane.treeViewDetails &
                     ViewSettings.TREE_VIEW_DETAIL_TEXT) != 0) {

                    details = StringList.append(details, "text");
                }
                if ((viewPane.treeViewDetails &
                     ViewSettings.TREE_VIEW_DETAIL_COMMENT) != 0) {

                    details = StringList.append(details, "comment");
                }
                if ((viewPane.treeViewDetails &
                     ViewSettings.TREE_VIEW_DETAIL_PI) != 0) {

                    details = StringList.append(details, "pi");
                }

                viewPaneElement.putAttribute(
                    TREE_VIEW_DETAILS_ATTRIBUTE,
                    StringUtil.join(' ', details));
            }
        }

        return true;
    } 
}
