/*
 * Holds the layout of one view as five panes indexed by position, each either hidden or showing a
 * style sheet or a tree view, and converts it to and from a compact text form. Each Pane marks
 * unset fields with -1 or null; fromString fills them from seven ';'-separated fields,
 * initDefaults fills the gaps and clamps values, and toString writes the same fields back.
 * ViewSettings joins the five pane strings with '|', resolves pane names to StyleSheetInfo objects
 * through initStyleSheetInfo, and getVisiblePanes returns the shown panes sorted by their order
 * field.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cssext.ImageViewportMode;
import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.util.Arrays;

/**
 * The <code>ViewSettings</code> class stores the settings of a "view".
 * <p>
 * A view consists of up to <i>PANE_COUNT</i> panes, one of which is
 * anchored at the center while the other panes are anchored at the
 * top, right, bottom or left.
 *
 * @see ViewSettingsInfo
 */
public final class ViewSettings
{
    /**
     * A magic style sheet name which indicates that the pane displays
     * a tree view rather than a styled view.
     */
    public static final String NO_STYLE_SHEET = "-";

    /**
     * Bit flags OR-ed into Pane.treeViewDetails; each is a distinct power of two, so they can be
     * combined and tested with '&'.
     */
    public static final int TREE_VIEW_DETAIL_ATTRIBUTE = 1;   
    public static final int TREE_VIEW_DETAIL_TEXT      = 2;
    public static final int TREE_VIEW_DETAIL_COMMENT   = 4;
    public static final int TREE_VIEW_DETAIL_PI        = 8;
    /**
     * Equals 15; any bit outside this mask makes Pane.fromString reject the treeViewDetails field.
     */
    public static final int TREE_VIEW_ALL_DETAILS      =
        TREE_VIEW_DETAIL_ATTRIBUTE |
        TREE_VIEW_DETAIL_TEXT |
        TREE_VIEW_DETAIL_COMMENT |
        TREE_VIEW_DETAIL_PI;

    /**
     * Applied by Pane.initDefaults to fields that are still unset: size is a fraction in (0, 1],
     * order 1 places a side pane right after the center pane, and the text size depends on whether
     * the pane is a tree view.
     */
    public static final double DEFAULT_SIZE = 0.25;
    public static final int DEFAULT_ORDER = 1;
    public static final int DEFAULT_TREE_VIEW_TEXT_SIZE = 10;
    public static final int DEFAULT_STYLED_VIEW_TEXT_SIZE = 11;
    public static final ImageViewportMode DEFAULT_DISPLAY_IMAGES =
        ImageViewportMode.IMAGE;
    /**
     * Values of the showTags setting, written and read as the lowercase words "no", "yes" and
     * "all" in both the pane string and the XML attribute.
     */
    public static enum Tags {
        NO, YES, ALL;

        /**
         * Matching is exact and case-sensitive; any other input, including null, yields null,
         * which callers treat as a bad field.
         */
        public static Tags fromString(String s)
        {
            if ("no".equals(s))
                return NO;
            else if ("yes".equals(s))
                return YES;
            else if ("all".equals(s))
                return ALL;
            else
                return null;
        }

        @Override
        public String toString()
        {
            switch (this) {
            case NO:
                return "no";
            case YES:
                return "yes";
            case ALL:
                return "all";
            default:
                return "???";
            }
        }
    }
    public static final Tags DEFAULT_SHOW_TAGS = Tags.NO;
    public static final int DEFAULT_TREE_VIEW_DETAILS = TREE_VIEW_ALL_DETAILS;

    /**
     * Indices into the panes array; PANE_COUNT is its length and also the number of '|'-separated
     * parts that fromString requires.
     */
    public static final int CENTER = 0;
    public static final int TOP    = 1;
    public static final int RIGHT  = 2;
    public static final int BOTTOM = 3;
    public static final int LEFT   = 4;
    public static final int PANE_COUNT = 5;

    /**
     * Settings of one pane, using -1 or null as the unset value for every field, so a new or
     * cleared pane is hidden and serializes to seven empty fields.
     */
    public static final class Pane
    {
        // == null if this pane is hidden.
        public String styleSheetName;
        // != null if properly initialized.
        public StyleSheetInfo styleSheetInfo;
        // 0 < size <= 1.
        public double size;
        // 0: center pane, > 0: sort key.
        public int order;
        // Between 8 and 24 once set.
        public int textSize;
        // == null for a tree view.
        public ImageViewportMode displayImages;
        // == null for a tree view.
        public Tags showTags;
        // >= 0 only for a tree view.
        public int treeViewDetails;

        public Pane()
        {
            clear();
        }

        // Hides this pane.
        public void clear()
        {
            styleSheetName = null;
            styleSheetInfo = null;
            size = -1.0;
            order = -1;
            textSize = -1;

            displayImages = null;
            showTags = null;
            treeViewDetails = -1;
        }

        // Sets all not yet set fields of this pane to default values.
        public void initDefaults(boolean isCenter)
        {
            // A pane without a style sheet name is hidden, so leftover values are wiped instead of
            // being defaulted.
            if (styleSheetName == null) {
                clear();
                return;
            }

            // The name "-" marks a tree view; the three view-specific fields below are forced to
            // null or -1 for tree panes, and treeViewDetails is forced to -1 for styled panes.
            final boolean isTree = NO_STYLE_SHEET.equals(styleSheetName);

            // The center pane always gets size 1.0 and order 0; a side pane keeps a size in (0, 1]
            // and any positive order, and otherwise gets the default.
            if (isCenter) {
                size = 1.0;
            } else if (size <= 0.0 || size > 1.0) {
                size = DEFAULT_SIZE;
            }

            if (isCenter) {
                order = 0;
            } else if (order <= 0) {
                order = DEFAULT_ORDER;
            }

            // An unset size gets the default for the view kind; a set one is clamped to 8..24, so
            // 30 becomes 24 and 5 becomes 8.
            if (textSize <= 0) {
                textSize = isTree ?
                    DEFAULT_TREE_VIEW_TEXT_SIZE : DEFAULT_STYLED_VIEW_TEXT_SIZE;
            } else if (textSize < 8) {
                textSize = 8;
            } else if (textSize > 24) {
                textSize = 24;
            }

            if (isTree) {
                displayImages = null;
            } else if (displayImages == null) {
                displayImages = DEFAULT_DISPLAY_IMAGES;
            }

            if (isTree) {
                showTags = null;
            } else if (showTags == null) {
                showTags = DEFAULT_SHOW_TAGS;
            }

            // A tree pane keeps any explicit mask, even 0, and only the unset value -1 becomes all
            // four details.
            if (isTree) {
                if (treeViewDetails < 0) {
                    treeViewDetails = DEFAULT_TREE_VIEW_DETAILS;
                }
            } else {
                treeViewDetails = -1;
            }
        }

        /**
         * Built through set, so the copy refers to the same styleSheetInfo object as this pane.
         */
        public Pane copy()
        {
            Pane copy = new Pane();
            copy.set(this);
            return copy;
        }

        public void set(Pane other)
        {
            styleSheetName = other.styleSheetName;
            styleSheetInfo = other.styleSheetInfo;
            size           = other.size;
            order          = other.order;
            textSize       = other.textSize;

            displayImages  = other.displayImages;
            showTags       = other.showTags;
            treeViewDetails= other.treeViewDetails;
        }

        /**
         * Sizes match within 0.01, so 0.25 and 0.255 count as equal; styleSheetInfo is not
         * compared, because initStyleSheetInfo derives it from the name.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o == null || !(o instanceof Pane))
                return false;

            Pane other = (Pane) o;

            return 
                ObjectUtil.equals(styleSheetName, other.styleSheetName) &&
                Math.abs(size - other.size) <= 0.01 &&
                order == other.order &&
                textSize == other.textSize &&

                displayImages == other.displayImages &&
                showTags == other.showTags &&
                treeViewDetails == other.treeViewDetails;
        }

        /**
         * Parses the seven-field form that toString writes, clearing first so that empty fields
         * stay unset. On the first bad field it prints to standard error and returns false,
         * keeping the fields parsed so far. Example: "-;0.3;2;10;;;f" gives a tree pane with size
         * 0.3, order 2, text size 10 and treeViewDetails 15.
         */
        public boolean fromString(String s)
        {
            clear();

            String[] fields = StringUtil.split(s, ';');
            if (fields.length != 7) {
                reportError("expected 7 fields, found " + fields.length);
                return false;
            }

            // styleSheetName

            if (fields[0].length() > 0) {
                // A name made only of spaces trims to empty and is rejected, since an empty first
                // field already stands for a hidden pane.
                styleSheetName = fields[0].trim();
                if (styleSheetName.length() == 0) {
                    reportError("'" + styleSheetName +
                                "', bad styleSheetName field");
                    return false;
                }

                // Reverses the escaping that toString applies, so a name containing ';' survives
                // the split on ';'.
                if (styleSheetName.indexOf("\\00003B") >= 0) {
                    // ';' was encoded.
                    styleSheetName =
                        StringUtil.replaceAll(styleSheetName, "\\00003B", ";");
                }
            }

            // size

            if (fields[1].length() > 0) {
                // A parse failure leaves size at -1 from clear(), which fails the range check
                // below, so non-numbers and out-of-range values are reported the same way.
                try {
                    size = Double.parseDouble(fields[1]);
                } catch (NumberFormatException e) {
                }

                if (size <= 0.0 || size > 1.0) {
                    reportError("'" + fields[1] +
                                "', bad size field");
                    return false;
                }
            }

            // order

            if (fields[2].length() > 0) {
                // As with size, an unparsable value stays -1 and is reported; 0 passes here,
                // although initDefaults later raises it to 1 for a side pane.
                try {
                    order = Integer.parseInt(fields[2]);
                } catch (NumberFormatException e) {
                }

                if (order < 0) {
                    reportError("'" + fields[2] + "', bad order field");
                    return false;
                }
            }

            // textSize

            if (fields[3].length() > 0) {
                try {
                    textSize = Integer.parseInt(fields[3]);
                } catch (NumberFormatException e) {
                }

                // A non-positive value is an error here, whereas initDefaults would replace it;
                // positive values are clamped to 8..24.
                if (textSize <= 0) {
                    reportError("'" + fields[3] + "', bad textSize field");
                    return false;
                }

                if (textSize < 8) {
                    textSize = 8;
                } else if (textSize > 24) {
                    textSize = 24;
                }
            }

            // displayImages

            if (fields[4].length() > 0) {
                displayImages = ImageViewportMode.fromString(fields[4]);
                if (displayImages == null) {
                    reportError("'" + fields[4] + "', bad displayImages field");
                    return false;
                }
            }

            // showTags

            if (fields[5].length() > 0) {
                showTags = Tags.fromString(fields[5]);
                if (showTags == null) {
                    reportError("'" + fields[5] + "', bad showTags field");
                    return false;
                }
            }

            // treeViewDetails

            if (fields[6].length() > 0) {
                // Read as hexadecimal to match Integer.toHexString in toString. An unparsable
                // value leaves -1, whose bits lie outside the mask, so it fails the check below
                // just like "10" (16).
                try {
                    treeViewDetails = Integer.parseInt(fields[6], 16);
                } catch (NumberFormatException e) {
                }

                if ((treeViewDetails & ~TREE_VIEW_ALL_DETAILS) != 0) {
                    reportError("'" + fields[6] +
                                "', bad treeViewDetails field");
                    return false;
                }
            }

            return true;
        }

        private void reportError(String message)
        {
            System.err.println("ViewSettings.Pane.fromString: " + message);
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            toString(buffer);
            return buffer.toString();
        }

        /**
         * Always writes six ';' separators, so fromString finds seven fields; a field is left
         * empty when its value is unset.
         */
        public void toString(StringBuilder buffer)
        {
            // For a hidden pane only the separators are written, whatever the other fields hold.
            if (styleSheetName == null) {
                buffer.append(";;;;;;");
                return;
            }

            String s = styleSheetName;
            // Escaped so that a ';' in the name is not taken for a field separator.
            if (s.indexOf(';') >= 0) {
                // Encode.
                s = StringUtil.replaceAll(s, ";", "\\00003B");
            }
            buffer.append(s);
            buffer.append(';');

            if (size > 0.0)
                buffer.append(Double.toString(size));
            buffer.append(';');

            if (order >= 0)
                buffer.append(Integer.toString(order));
            buffer.append(';');

            if (textSize > 0)
                buffer.append(Integer.toString(textSize));
            buffer.append(';');

            if (displayImages != null)
                buffer.append(displayImages.toString());
            buffer.append(';');

            if (showTags != null)
                buffer.append(showTags.toString());
            buffer.append(';');

            if (treeViewDetails >= 0)
                buffer.append(Integer.toHexString(treeViewDetails));
        }
    }

    /**
     * Pairs a shown pane with its index in panes, so its position is still known after sorting.
     */
    public static final class VisiblePane
        implements Comparable<VisiblePane>
    {
        public final int position;
        public final Pane pane;

        public VisiblePane(int position, Pane pane)
        {
            this.position = position;
            this.pane = pane;
        }

        /**
         * Sorts by order, then by position to break ties; the center pane, with order 0 after
         * initDefaults, comes first.
         */
        public int compareTo(VisiblePane other)
        {
            int delta = pane.order - other.pane.order;
            if (delta == 0) {
                delta = position - other.position;
            }

            return delta;
        }
    }

    /**
     * Holds PANE_COUNT Pane objects created in the constructor and updated in place by copy and
     * fromString; a hidden pane stays in the array instead of being null.
     */
    public Pane panes[];

    public ViewSettings()
    {
        panes = new Pane[PANE_COUNT];
        for (int i = 0; i < panes.length; ++i) {
            panes[i] = new Pane();
        }
    }

    /**
     * Only visible panes are passed on, and the center index tells Pane.initDefaults to force size
     * 1.0 and order 0.
     */
    public void initDefaults()
    {
        for (int i = 0; i < PANE_COUNT; ++i) {
            Pane pane = panes[i];
            if (pane.styleSheetName != null)
                pane.initDefaults(i == CENTER);
        }
    }

    /**
     * Resolves the name of each styled pane to the StyleSheetInfo with the same title; tree panes
     * and hidden panes are skipped. An unmatched side pane is hidden, while an unmatched center
     * pane falls back to the first non-alternate sheet and becomes a tree view if there is none.
     */
    public void initStyleSheetInfo(StyleSheetInfo[] styleSheets)
    {
        for (int i = 0; i < PANE_COUNT; ++i) {
            Pane pane = panes[i];

            if (pane.styleSheetName == null ||
                NO_STYLE_SHEET.equals(pane.styleSheetName)) {

                continue;
            }

            // Reset first, so info from an earlier call cannot survive a failed lookup.
            pane.styleSheetInfo = null;

            if (styleSheets != null) {
                for (StyleSheetInfo ssi : styleSheets) {
                    if (pane.styleSheetName.equals(ssi.getTitle())) {
                        pane.styleSheetInfo = ssi;
                        break;
                    }
                }
            }

            if (pane.styleSheetInfo == null) {
                if (i == CENTER) {
                    if (styleSheets != null) {
                        for (StyleSheetInfo ssi : styleSheets) {
                            if (!ssi.alternate) {
                                pane.styleSheetInfo = ssi;
                                break;
                            }
                        }
                    }

                    // The fallback keeps the original name with another sheet's info; the name
                    // becomes the tree view marker only when no sheet fits at all.
                    if (pane.styleSheetInfo == null)
                        pane.styleSheetName = NO_STYLE_SHEET;
                } else {
                    pane.clear();
                }
            }
        }
    }

    public ViewSettings copy()
    {
        ViewSettings copy = new ViewSettings();
        Pane copyPanes[] = copy.panes;
        for (int i = 0; i < PANE_COUNT; ++i) {
            copyPanes[i].set(panes[i]);
        }

        return copy;
    }

    /**
     * Counts the visible panes first so the array has the exact size. Example: a center pane, a
     * top pane with order 2 and a left pane with order 1 come back as center, left, top.
     */
    public VisiblePane[] getVisiblePanes()
    {
        int count = 0;
        for (int i = 0; i < PANE_COUNT; ++i) {
            if (panes[i].styleSheetName != null)
                ++count;
        }

        VisiblePane[] visiblePanes = new VisiblePane[count];
        for (int i = 0, j = 0; i < PANE_COUNT; ++i) {
            if (panes[i].styleSheetName != null)
                visiblePanes[j++] = new VisiblePane(i, panes[i]);
        }

        if (visiblePanes.length > 1)
            Arrays.sort(visiblePanes);

        return visiblePanes;
    }

    /**
     * Returns null unless there are exactly five '|'-separated parts and every part parses, so one
     * bad pane discards the whole result. Defaults are not applied here; callers run initDefaults
     * if they need complete values.
     */
    public static ViewSettings fromString(String s)
    {
        String[] paneStrings = StringUtil.split(s, '|');
        if (paneStrings.length != PANE_COUNT)
            return null;

        ViewSettings settings = new ViewSettings();
        Pane[] panes = settings.panes;
        for (int i = 0; i < PANE_COUNT; ++i) {
            if (!panes[i].fromString(paneStrings[i]))
                return null;
        }

        return settings;
    }

    // Compares only the style sheet names of the panes.
    public boolean sameViews(ViewSettings other)
    {
        // Sizes, order and other pane options are ignored, so two layouts with the same style
        // sheet at each position match even when sized or ordered differently.
        Pane otherPanes[] = other.panes;
        for (int i = 0; i < PANE_COUNT; ++i) {
            Pane otherPane = otherPanes[i];
            if (!ObjectUtil.equals(panes[i].styleSheetName,
                                   otherPane.styleSheetName)) {
                // Full stop.
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        // Delegates to Pane.equals for each position, so the 0.01 size tolerance applies here too.
        if (o != null && o instanceof ViewSettings) {
            ViewSettings other = (ViewSettings) o;

            Pane[] otherPanes = other.panes;
            for (int i = 0; i < PANE_COUNT; ++i) {
                Pane otherPane = otherPanes[i];
                if (!panes[i].equals(otherPane)) {
                    // Full stop.
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    /**
     * Writes the panes in index order separated by '|', the form fromString expects; each hidden
     * pane contributes ";;;;;;".
     */
    public void toString(StringBuilder buffer)
    {
        for (int i = 0; i < PANE_COUNT; ++i) {
            if (i > 0)
                buffer.append('|');
            panes[i].toString(buffer);
        }
    }
}
