/*
 * Holds the fonts, colors, icons, spacing metrics and visibility flags that tree views draw with,
 * and converts the font and color part to and from a semicolon-separated string. All layout
 * metrics derive from one base font size and from the width of a collapse icon. That icon is
 * loaded once into static fields by the first instance created. The colored line-wrap icons and
 * empty-node patterns are tinted copies kept in step with the text, comment and
 * processing-instruction colors; their right-to-left variants are mirrored on demand and cached. A
 * lazily created shared default instance serves both as the fallback for parsing and as the
 * reference string, so an unchanged spec yields a copy of the defaults.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

public class TreeViewSettings implements Cloneable
{
        public static final int ELIDED_TEXT_MAX_LENGTH = 18;

        //-------------------------------------------------------------------
        // TreeViewIcons
        //-------------------------------------------------------------------

        public static Image collapseIcon;
        /**
         * These static icons and sizes are loaded only by the first instance constructed and are
         * shared by all instances; collapseIconWidth enters the indents computed below.
         */
        public static Image expandIcon;
        public static int collapseIconWidth;
        public static int collapseIconHeight;

        public static Image lineWrapIcon;
        public static int lineWrapIconWidth;
        public static int lineWrapIconHeight;

        public static Image emptyTextNodePattern;
        public static int emptyTextNodePatternWidth;
        public static int emptyTextNodePatternHeight;

        //-------------------------------------------------------------------
        // public
        //-------------------------------------------------------------------

	public int childIndent2;
	/**
	 * The indents, margins, paddings and childVGap are pixel values computed together from
	 * baseFontSize by the private constructor and setBaseFontSize; setting one alone is
	 * overwritten on the next size change.
	 */
	public int childIndent1;
	public int treeBodyIndent;
	public int childIndent;
	public int textNodeHMargin;
	public int textNodeVMargin;
	public int textNodeHPadding;
	public int textNodeVPadding;
	public int childVGap;

	/**
	 * Fonts built in this class take baseFontSize as their size; only family and style come from
	 * parsed or copied settings.
	 */
	public Font markupFont;
	public Font textFont;
	public Font verbatimTextFont;

	public Color backgroundColor;
	public Color readOnlyColor;

	public Color markupColor;
	public Color elementNameColor;
	public Color attributeNameColor;
	public Color attributeValueColor;

	public Color textColor;
	public Color commentColor;
	public Color piColor;
	public Color textBorderColor;
	public Color commentBorderColor;
	public Color piBorderColor;

        /**
         * Copies of lineWrap.png loaded with the matching node color; the RTL getters mirror
         * these.
         */
        public Image textLineWrapIcon;
        public Image commentLineWrapIcon;
        public Image piLineWrapIcon;

        /**
         * Copies of emptyTextNodePattern.png loaded with the matching node color.
         */
        public Image emptyTextPattern;
        public Image emptyCommentPattern;
        public Image emptyPIPattern;

        /**
         * All four flags start true; showText, showComment and showPI decide between a full view
         * and an outline in the view factory.
         */
        public boolean showAttribute;
        public boolean showText;
        public boolean showComment;
        public boolean showPI;

        /**
         * Mirrored icons built on first request; setFontsAndColors clears one when its source icon
         * is replaced so it is rebuilt with the new color.
         */
        private Image textLineWrapIconRTL;
        private Image commentLineWrapIconRTL;
        private Image piLineWrapIconRTL;

        public TreeViewSettings copy()
        {
            try {
                // Object.clone makes a shallow copy, so fonts, colors and images, including any
                // cached mirrored icons, are shared with this instance. Because the class
                // implements Cloneable, the catch branch is not expected to run.
                return (TreeViewSettings) clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        public Image textLineWrapIconRTL()
        {
            // Flips on the first call and caches the result; it stays null while textLineWrapIcon
            // is null, and an icon set later is picked up on the next call.
            if (textLineWrapIconRTL == null && textLineWrapIcon != null) {
                    textLineWrapIconRTL = ImageResource.horizontalFlipImage(textLineWrapIcon);
            }
            return textLineWrapIconRTL;
        }

        public Image commentLineWrapIconRTL()
        {
            if (commentLineWrapIconRTL == null && commentLineWrapIcon != null) {
                    commentLineWrapIconRTL = ImageResource.horizontalFlipImage(commentLineWrapIcon);
            }
            return commentLineWrapIconRTL;
        }

        public Image piLineWrapIconRTL()
        {
            if (piLineWrapIconRTL == null && piLineWrapIcon != null) {
                    piLineWrapIconRTL = ImageResource.horizontalFlipImage(piLineWrapIcon);
            }
            return piLineWrapIconRTL;
        }

        //-------------------------------------------------------------------
        // Fonts and colors
        //-------------------------------------------------------------------

        public void setBaseFontSize(int baseFontSize)
        {
                // The size is clamped to 8..48 before the comparison, so 4 becomes 8 and 60
                // becomes 48; an unchanged size returns without touching fonts or metrics.
                if (baseFontSize < 8) {
                        baseFontSize = 8;
                } else if (baseFontSize > 48) {
                        baseFontSize = 48;
                }

                if (baseFontSize != this.baseFontSize) {
                        this.baseFontSize = baseFontSize;
                        // Same formulas as the private constructor, using integer division: size
                        // 12 gives childIndent2 4, childIndent1 and treeBodyIndent
                        // collapseIconWidth+4, childIndent 2*collapseIconWidth+8, textNodeHPadding
                        // 2 and childVGap 3.
                        this.childIndent2 = this.baseFontSize/3;
                        childIndent1 = collapseIconWidth + childIndent2;  

                        treeBodyIndent = collapseIconWidth + childIndent2;

                        this.childIndent = childIndent1 + treeBodyIndent;
                        this.textNodeHMargin = 0;
                        this.textNodeVMargin = 0;
                        this.textNodeHPadding = this.baseFontSize/6;
                        this.textNodeVPadding = 0;

                        this.childVGap = baseFontSize/4;

                        // Each font is rebuilt with its own family and style at the new size, so
                        // all three must be non-null before the size changes.
                        String family = markupFont.getFamily();
                        int style = markupFont.getStyle();
                        markupFont = new Font(family, style, baseFontSize);

                        family = textFont.getFamily();
                        style = textFont.getStyle();
                        textFont = new Font(family, style, baseFontSize);

                        family = verbatimTextFont.getFamily();
                        style = verbatimTextFont.getStyle();
                        verbatimTextFont = new Font(family, style, baseFontSize);
                }
        }

        public int getBaseFontSize()
        {
                return baseFontSize;
        }

        /**
         * Copies fonts and colors from another settings object but keeps this object's base font
         * size and metrics. A font is recreated only when its family or style differs, and always
         * at this object's size, so a size difference in from is ignored.
         */
        public void setFontsAndColors(TreeViewSettings from)
        {
                String family;
                int style;

                Font markupFont = from.markupFont;
                family = markupFont.getFamily();
                style = markupFont.getStyle();
                if (!family.equals(this.markupFont.getFamily()) ||
                    style != this.markupFont.getStyle()) {
                        this.markupFont = new Font(family, style, baseFontSize);
                }

                Font textFont = from.textFont;
                family = textFont.getFamily();
                style = textFont.getStyle();
                if (!family.equals(this.textFont.getFamily()) ||
                    style != this.textFont.getStyle()) {
                        this.textFont = new Font(family, style, baseFontSize);
                }

                Font verbatimTextFont = from.verbatimTextFont;
                family = verbatimTextFont.getFamily();
                style = verbatimTextFont.getStyle();
                if (!family.equals(this.verbatimTextFont.getFamily()) ||
                    style != this.verbatimTextFont.getStyle()) {
                        this.verbatimTextFont = new Font(family, style, baseFontSize);
                }

                this.backgroundColor = from.backgroundColor;
                this.readOnlyColor = from.readOnlyColor;

                this.markupColor = from.markupColor;
                this.elementNameColor = from.elementNameColor;
                this.attributeNameColor = from.attributeNameColor;
                this.attributeValueColor = from.attributeValueColor;

                // Node colors are compared before being copied because a change also reloads the
                // tinted line-wrap icon and empty pattern and drops the cached mirrored icon,
                // which would otherwise keep the old color.
                if (!textColor.equals(from.textColor)) {
                        textColor = from.textColor;
                        textLineWrapIcon = ImageResource.get(TreeViewSettings.class, "lineWrap.png", textColor, null);
                        textLineWrapIconRTL = null;
                        emptyTextPattern = ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                textColor, null);
                }

                if (!commentColor.equals(from.commentColor)) {
                        commentColor = from.commentColor;
                        commentLineWrapIcon = ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                                commentColor, null);
                        commentLineWrapIconRTL = null;
                        emptyCommentPattern = ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                commentColor, null);
                }

                if (!piColor.equals(from.piColor)) {
                        piColor = from.piColor;
                        piLineWrapIcon = ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                                piColor, null);
                        piLineWrapIconRTL = null;
                        emptyPIPattern = ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                piColor, null);
                }

                this.textBorderColor = from.textBorderColor;
                this.commentBorderColor = from.commentBorderColor;
                this.piBorderColor = from.piBorderColor;
        }

        public String formatFontsAndColors()
	{
                // Writes fifteen semicolon-separated fields in the order parseFontsAndColors reads
                // them: three fonts, then twelve colors. The defaults begin
                // "SansSerif-Bold;SansSerif;Monospaced;ffffff;e0f0f0;808080;8b008b;...".
                StringBuilder buf = new StringBuilder();

                appendFont(markupFont, buf);
                buf.append(';');
                appendFont(textFont, buf);
                buf.append(';');
                appendFont(verbatimTextFont, buf);
                buf.append(';');

                appendColor(backgroundColor, buf);
                buf.append(';');
                appendColor(readOnlyColor, buf);
                buf.append(';');
                appendColor(markupColor, buf);
                buf.append(';');
                appendColor(elementNameColor, buf);
                buf.append(';');
                appendColor(attributeNameColor, buf);
                buf.append(';');
                appendColor(attributeValueColor, buf);
                buf.append(';');
                appendColor(textColor, buf);
                buf.append(';');
                appendColor(commentColor, buf);
                buf.append(';');
                appendColor(piColor, buf);
                buf.append(';');
                appendColor(textBorderColor, buf);
                buf.append(';');
                appendColor(commentBorderColor, buf);
                buf.append(';');
                appendColor(piBorderColor, buf);

                return buf.toString();
        }

        private static final void appendFont(Font font, StringBuilder buf)
	{
                buf.append(font.getFamily());

                int style = font.getStyle();
                // A plain font is written as the bare family; otherwise "-" is followed by Bold,
                // Italic or BoldItalic, the suffixes parseFont recognises. The font size is not
                // written.
                if (style != Font.PLAIN) {
                        buf.append('-');
                        if ((style & Font.BOLD) != 0) {
                                buf.append("Bold");
                        }
                        if ((style & Font.ITALIC) != 0) {
                                buf.append("Italic");
                        }
                }
        }

        private static final void appendColor(Color color, StringBuilder buf)
	{
                // A null color writes nothing, leaving an empty field between the semicolons,
                // which parseColor turns back into null.
                if (color != null) {
                        appendRGB(color.getRed(), buf);
                        appendRGB(color.getGreen(), buf);
                        appendRGB(color.getBlue(), buf);
                }
        }

        private static final void appendRGB(int rgb, StringBuilder buf)
	{
                String s = Integer.toHexString(rgb);
                // Pads single hex digits so that each channel takes exactly two lowercase digits:
                // 5 becomes "05", 139 becomes "8b", and white gives "ffffff".
                if (s.length() == 1) {
                        buf.append('0');
                }
                buf.append(s);
        }

    //-----------------------------------------------------------------------
    // Default font size
    //-----------------------------------------------------------------------

    public static int pt(int sizeInPoints)
    {
        // Converts points to pixels at 72 points per inch, with the 96-pixel resolution passed
        // through AWTUtil.px; if px returns 96 unchanged, 10 points give rint(13.33) = 13 pixels.
        return (int) Math.rint((sizeInPoints*AWTUtil.px(96.0))/72.0);
    }

    public static int vpt(int sizeInPixels)
    {
        // Inverse of pt: converts pixels back to points, rounded to the nearest integer.
        return (int) Math.rint((sizeInPixels*72.0)/AWTUtil.px(96.0));
    }

    public static final int MIN_BASE_FONT_SIZE = 8;
    public static final int MAX_BASE_FONT_SIZE = 24;
    public static final int DEFAULT_BASE_FONT_SIZE = 10;
    /**
     * Holds pt(DEFAULT_BASE_FONT_SIZE) in pixels; zero marks it as not yet computed.
     */
    private static int DEFAULT_BASE_FONT_SIZE_PT; // pixels

    public static synchronized int getDefaultBaseFontSize()
    {
        // Converts the 10-point default on the first call and reuses that result afterwards.
        if (DEFAULT_BASE_FONT_SIZE_PT == 0) {
            DEFAULT_BASE_FONT_SIZE_PT = pt(DEFAULT_BASE_FONT_SIZE);
        }
        return DEFAULT_BASE_FONT_SIZE_PT;
    }

    public static int getPreferredFontSize(Preferences prefs)
    {
        // The stored value, the bounds 8 and 24 and the default 10 are in points;
        // getUserBaseFontSize converts the result to pixels with pt.
        return prefs.getInt("treeViewFontSize", MIN_BASE_FONT_SIZE,
                            MAX_BASE_FONT_SIZE, DEFAULT_BASE_FONT_SIZE);
    }

    public static int getUserBaseFontSize(Preferences prefs)
    {
        return pt(getPreferredFontSize(prefs));
    }

    //-----------------------------------------------------------------------
    // Default settings
    //-----------------------------------------------------------------------

    private static TreeViewSettings DEFAULT_SETTINGS;

    /**
     * Every caller gets the same instance, so changing its fields changes the parsing fallbacks
     * and, if done before the first getDefaultSpec call, the reference spec as well.
     */
    public static synchronized TreeViewSettings getDefault()
    {
        if (DEFAULT_SETTINGS == null) {
            DEFAULT_SETTINGS = new TreeViewSettings();
        }
        return DEFAULT_SETTINGS;
    }

    private static String DEFAULT_SETTINGS_SPEC;

    /**
     * Formats the default settings once and keeps the string; parseFontsAndColors compares each
     * incoming spec against it.
     */
    private static synchronized String getDefaultSpec()
    {
        if (DEFAULT_SETTINGS_SPEC == null) {
            DEFAULT_SETTINGS_SPEC = getDefault().formatFontsAndColors();
        }
        return DEFAULT_SETTINGS_SPEC;
    }

    public TreeViewSettings()
    {
        // Delegating first loads the static icons, sets the metrics from the default pixel size
        // and turns on all show flags; the lines below then add fonts, colors and tinted images.
        this(getDefaultBaseFontSize());

        markupFont =       new Font("SansSerif", Font.BOLD,        baseFontSize);
       	textFont =         new Font("SansSerif", Font.PLAIN,        baseFontSize);
        verbatimTextFont = new Font("Monospaced", Font.PLAIN,     baseFontSize);

        backgroundColor =  Color.white;
        readOnlyColor =    new Color(0xe0, 0xF0, 0xF0);

        markupColor =          Color.gray;
        elementNameColor =     new Color(0x8B, 0x00, 0x8B); // dark magenta
        attributeNameColor =   new Color(0x00, 0x8B, 0x8B); // dark cyan
        attributeValueColor =  new Color(0x00, 0x00, 0x8B); // dark blue

        textColor =            Color.black;
        commentColor =         new Color(0x8B, 0x1C, 0x62);
        piColor =              new Color(0x00, 0x64, 0x00);
        textBorderColor =      new Color(0xF0, 0xF0, 0xF0);
        commentBorderColor =   new Color(0xFF, 0xE0, 0xE0);
        piBorderColor =        new Color(0xE0, 0xFF, 0xE0);

        // Each node color gets its own tinted copy of the line-wrap icon and of the empty-node
        // pattern.
        textLineWrapIcon =   ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                textColor, null);
        commentLineWrapIcon =   ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                commentColor, null);
        piLineWrapIcon =   ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                piColor, null);

        emptyTextPattern =   ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                textColor, null);
        emptyCommentPattern =   ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                commentColor, null);
        emptyPIPattern =   ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                piColor, null);
    }

    private TreeViewSettings(int baseFontSize)
    {
        // Static icons load only during the first construction; their widths are needed before the
        // indents below are computed, so this step must come first.
        if (collapseIcon == null) {
                collapseIcon =     ImageResource.get(TreeViewSettings.class, "collapse.png");
                expandIcon =       ImageResource.get(TreeViewSettings.class, "expand.png");
                collapseIconWidth =  ImageResource.getImageWidth(collapseIcon);
                collapseIconHeight = ImageResource.getImageHeight(collapseIcon);

                lineWrapIcon =       ImageResource.get(TreeViewSettings.class, "lineWrap.png");
                lineWrapIconWidth =  ImageResource.getImageWidth(lineWrapIcon);
                lineWrapIconHeight = ImageResource.getImageHeight(lineWrapIcon);

                emptyTextNodePattern =       ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png");
                emptyTextNodePatternWidth =  ImageResource.getImageWidth(emptyTextNodePattern);
                emptyTextNodePatternHeight = ImageResource.getImageHeight(emptyTextNodePattern);
        }

	this.baseFontSize = baseFontSize;
	// Integer division: a base size of 13 gives childIndent2 4, textNodeHPadding 2 and childVGap
	// 3. Both childIndent1 and treeBodyIndent are collapseIconWidth plus childIndent2, and
	// childIndent is their sum.
	this.childIndent2 = baseFontSize/3;
	this.childIndent1 = collapseIconWidth + this.childIndent2;
        this.treeBodyIndent = collapseIconWidth + this.childIndent2;
	this.childIndent = this.childIndent1 + this.treeBodyIndent;
        this.textNodeHMargin = 0;
        this.textNodeVMargin = 0;
	this.textNodeHPadding = baseFontSize/6;
        this.textNodeVPadding = 0;
	this.childVGap = baseFontSize/4;

        this.showPI = true;
        this.showComment = true;
        this.showText = true;
        this.showAttribute = true;
    }

        //-------------------------------------------------------------------
	// Private
	//-------------------------------------------------------------------

        private int baseFontSize;

        //-------------------------------------------------------------------
        // Parsing
        //-------------------------------------------------------------------

        public static final TreeViewSettings parseFontsAndColors(String spec)
	{
                // A spec equal to the default string returns a copy of the defaults, sharing their
                // fonts, colors and images.
                TreeViewSettings defaults = getDefault();
                if (getDefaultSpec().equals(spec)) {
                    return defaults.copy();
                }

                // The private constructor sets metrics and show flags but leaves every font, color
                // and image null, so only fields present in the spec, plus the fallbacks below,
                // get values.
                TreeViewSettings settings = new TreeViewSettings(getDefaultBaseFontSize());
                // Fields are read by position, so a shorter spec leaves the trailing settings
                // unset; a spec with only the three fonts leaves every color to the fallbacks or
                // null.
                String[] fields = StringUtil.split(spec, ';');
                int n = fields.length;

                if (n > 0) {
                	settings.markupFont = parseFont(fields[0]);
                }
                if (n > 1) {
                	settings.textFont = parseFont(fields[1]);
                }
                if (n > 2) {
                	settings.verbatimTextFont = parseFont(fields[2]);
                }
                if (n > 3) {
                        // Unlike the fonts and foreground colors, the background, read-only and
                        // three border colors get no fallback below, so an empty or malformed
                        // field leaves them null.
                        settings.backgroundColor = parseColor(fields[3]);
                }
                if (n > 4) {
                	settings.readOnlyColor = parseColor(fields[4]);
                }
                if (n > 5) {
                	settings.markupColor = parseColor(fields[5]);
                }
                if (n > 6) {
                	settings.elementNameColor = parseColor(fields[6]);
                }
                if (n > 7) {
                	settings.attributeNameColor = parseColor(fields[7]);
                }
                if (n > 8) {
                	settings.attributeValueColor = parseColor(fields[8]);
                }
                if (n > 9) {
                	settings.textColor = parseColor(fields[9]);
                        // Tinted icons are loaded here only for a parsed color; otherwise the
                        // fallback below copies the default color together with its default icons.
                        if (settings.textColor != null) {
                                settings.textLineWrapIcon = ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                                                        settings.textColor, null);
                                settings.emptyTextPattern = ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                                        settings.textColor, null);
                        }
                }
                if (n > 10) {
                	settings.commentColor = parseColor(fields[10]);
                        if (settings.commentColor != null) {
                                settings.commentLineWrapIcon = ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                                                        settings.commentColor, null);
                                settings.emptyCommentPattern = ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                                        settings.commentColor, null);
                        }
                }
                if (n > 11) {
                	settings.piColor = parseColor(fields[11]);
                        if (settings.piColor != null) {
                                settings.piLineWrapIcon = ImageResource.get(TreeViewSettings.class, "lineWrap.png",
                                                                        settings.piColor, null);
                                settings.emptyPIPattern = ImageResource.get(TreeViewSettings.class, "emptyTextNodePattern.png",
                                                                        settings.piColor, null);
                        }
                }
                if (n > 12) {
                	settings.textBorderColor = parseColor(fields[12]);
                }
                if (n > 13) {
                	settings.commentBorderColor = parseColor(fields[13]);
                }
                if (n > 14) {
                	settings.piBorderColor = parseColor(fields[14]);
                }

                // Missing or unparsable fonts and foreground colors fall back
                // to the defaults.
                if (settings.markupFont == null) {
                        settings.markupFont = defaults.markupFont;
                }
                if (settings.textFont == null) {
                        settings.textFont = defaults.textFont;
                }
                if (settings.verbatimTextFont == null) {
                        settings.verbatimTextFont = defaults.verbatimTextFont;
                }
                if (settings.markupColor == null) {
                        settings.markupColor = defaults.markupColor;
                }
                if (settings.elementNameColor == null) {
                        settings.elementNameColor = defaults.elementNameColor;
                }
                if (settings.attributeNameColor == null) {
                        settings.attributeNameColor = defaults.attributeNameColor;
                }
                if (settings.attributeValueColor == null) {
                        settings.attributeValueColor = defaults.attributeValueColor;
                }
                if (settings.textColor == null) {
                        settings.textColor = defaults.textColor;
                        settings.textLineWrapIcon = defaults.textLineWrapIcon;
                        settings.emptyTextPattern = defaults.emptyTextPattern;
                }
                if (settings.commentColor == null) {
                        settings.commentColor = defaults.commentColor;
                        settings.commentLineWrapIcon = defaults.commentLineWrapIcon;
                        settings.emptyCommentPattern = defaults.emptyCommentPattern;
                }
                if (settings.piColor == null) {
                        settings.piColor = defaults.piColor;
                        settings.piLineWrapIcon = defaults.piLineWrapIcon;
                        settings.emptyPIPattern = defaults.emptyPIPattern;
                }

                return settings;
	}

        private static final Font parseFont(String fontName)
        {
                String family;
                int style = Font.PLAIN;
                // Only the text after the last '-' is read as a style, and the family is the part
                // before it when that text is a known style. "Serif-BoldItalic" gives Serif, bold
                // and italic.
                int index = fontName.lastIndexOf('-');
                if (index < 0) {
                        family = fontName;
                } else {
                        family = fontName.substring(0, index);
                        if (fontName.endsWith("-BoldItalic")) {
                                style = Font.BOLD | Font.ITALIC;
                        } else if (fontName.endsWith("-Bold")) {
                                style = Font.BOLD;
                        } else if (fontName.endsWith("-Italic")) {
                                style = Font.ITALIC;
                        } else {
                                // An unrecognised suffix, as in "Serif-Light", keeps the whole
                                // string, dash included, as the family, with a plain style.
                                family = fontName;
                        }
                }

                // An empty name, or a bare suffix such as "-Bold", leaves no family and returns
                // null, so the caller falls back to the default font.
                if (family.length() == 0) {
                        return null;
                }

                // The size comes from the shared default instance, not from the settings being
                // parsed.
                int baseFontSize = TreeViewSettings.getDefault().baseFontSize;
                return new Font(family, style, baseFontSize);
	}

        private static final Color parseColor(String spec)
	{
                Color color = null;

                // Only exactly six characters are parsed, as two hex digits per channel in either
                // case: "8b008b" gives (139, 0, 139). Any other length, or a non-hex digit,
                // returns null.
                if (spec.length() == 6) {
                	try {
                        	int red = Integer.parseInt(spec.substring(0, 2), 16);
                        	int green = Integer.parseInt(spec.substring(2, 4), 16);
                        	int blue = Integer.parseInt(spec.substring(4, 6), 16);

                        	color = new Color(red, green, blue);
			} catch (NumberFormatException e) {
			}
		}

		return color;
	}
}
