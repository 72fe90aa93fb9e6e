/*
 * Lays out and paints a button's optional text and optional icon inside the frame that Box adds.
 * layoutContent measures the text with the style's font metrics and the icon with ImageResource,
 * then stacks them vertically for ICON_TOP or ICON_BOTTOM and side by side otherwise. paintContent
 * repeats the same measurements, so it relies on width and height having been set by a layout with
 * the current text, icon and style. The pressed state moves everything one pixel down and right,
 * and the disabled state draws the text gray.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styled.Style;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A button showing a text and/or an icon. What the button does when
 * clicked is left to subclasses; this class only draws it, shifted by one
 * pixel while it is pressed and grayed when it is disabled.
 */
public abstract class ButtonBase extends Box
{
    /** Icon positions relative to the text. */
    public static final int ICON_LEFT = 0;
    public static final int ICON_RIGHT = 1;
    public static final int ICON_TOP = 2;
    public static final int ICON_BOTTOM = 3;

    protected String text;
    protected Image icon;
    protected String toolTip;
    protected int iconGap = 4;
    protected int iconPosition = ICON_LEFT;
    protected boolean pressed;
    protected boolean enabled = true;

    protected ButtonBase(Style style)
    {
        super(style);
    }

    public boolean hasText()
    {
        return text != null && text.length() > 0;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public boolean hasIcon()
    {
        return icon != null;
    }

    public void setIcon(Image icon)
    {
        this.icon = icon;
    }

    public Image getIcon()
    {
        return icon;
    }

    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    /**
     * The coordinates are ignored, so the same tooltip applies anywhere over the button.
     */
    public String getToolTip(int x, int y)
    {
        return toolTip;
    }

    /**
     * Sets the space in pixels between the icon and the text.
     */
    public void setIconGap(int gap)
    {
        iconGap = Math.max(0, gap);
    }

    /**
     * Sets where the icon is relative to the text: ICON_LEFT, ICON_RIGHT,
     * ICON_TOP or ICON_BOTTOM.
     */
    public void setIconPosition(int position)
    {
        // Any value outside 0..3 falls back to ICON_LEFT (7 becomes 0), so layout and paint only
        // ever see the four positions.
        iconPosition = (position < ICON_LEFT || position > ICON_BOTTOM) ?
            ICON_LEFT : position;
    }

    public void setPressed(boolean pressed)
    {
        this.pressed = pressed;
    }

    public boolean isPressed()
    {
        return pressed;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    // ---------------------------------------------------------------------

    protected void layoutContent(int maxWidth, int maxHeight,
                                 boolean layoutChildren)
    {
        int textWidth = 0, textHeight = 0;
        if (hasText()) {
            FontMetrics metrics = getFontMetrics(style.fontSpec.font);
            textWidth = metrics.stringWidth(text);
            textHeight = metrics.getHeight();
        }
        int iconWidth = 0, iconHeight = 0;
        if (icon != null) {
            iconWidth = ImageResource.getImageWidth(icon);
            iconHeight = ImageResource.getImageHeight(icon);
        }
        // The gap counts only when both parts exist; a lone 16x16 icon lays out as 16+1 by 16+1,
        // with no gap.
        int gap = (hasText() && icon != null) ? iconGap : 0;

        // Example: text 40x15, icon 16x16, gap 4, ICON_LEFT gives 40+4+16 = 60 wide and max(15,16)
        // = 16 high, then 61x17 after the extra pixel.
        if (iconPosition == ICON_TOP || iconPosition == ICON_BOTTOM) {
            width = Math.max(textWidth, iconWidth);
            height = textHeight + gap + iconHeight;
        } else {
            width = textWidth + gap + iconWidth;
            height = Math.max(textHeight, iconHeight);
        }
        // The pressed state shifts the content by one pixel.
        width = Math.max(1, width + 1);
        // With neither text nor icon the content stays at least 1x1.
        height = Math.max(1, height + 1);
    }

    protected void paintContent(Graphics graphics)
    {
        // The shift is applied only at draw time; the pixel for it was already reserved in
        // layoutContent.
        int shift = pressed ? 1 : 0;
        // width includes the frame added by Box.layout, so subtracting the frame and the reserved
        // pixel recovers the area the content was measured in.
        int contentWidth = width - getFrameWidth(style) - 1;
        int contentHeight = height - getFrameHeight(style) - 1;

        FontMetrics metrics = null;
        int textWidth = 0, textHeight = 0;
        if (hasText()) {
            metrics = getFontMetrics(style.fontSpec.font);
            textWidth = metrics.stringWidth(text);
            textHeight = metrics.getHeight();
        }
        int iconWidth = 0, iconHeight = 0;
        if (icon != null) {
            iconWidth = ImageResource.getImageWidth(icon);
            iconHeight = ImageResource.getImageHeight(icon);
        }
        int gap = (hasText() && icon != null) ? iconGap : 0;

        int iconX, iconY, textX, textY;
        switch (iconPosition) {
        case ICON_TOP:
        case ICON_BOTTOM: {
            // Centered on the cross axis with integer division: contentWidth 40 and icon 16 give
            // iconX 12.
            iconX = (contentWidth - iconWidth)/2;
            textX = (contentWidth - textWidth)/2;
            boolean top = (iconPosition == ICON_TOP);
            iconY = top ? 0 : textHeight + gap;
            textY = top ? iconHeight + gap : 0;
            break;
        }
        default: {
            boolean left = (iconPosition == ICON_LEFT);
            // For ICON_RIGHT the icon starts after the text and the gap.
            iconX = left ? 0 : textWidth + gap;
            textX = left ? iconWidth + gap : 0;
            // Example: contentHeight 16 and textHeight 15 give textY 0, since (16-15)/2 rounds
            // down.
            iconY = (contentHeight - iconHeight)/2;
            textY = (contentHeight - textHeight)/2;
            break;
        }
        }

        if (icon != null) {
            ImageResource.drawImage(graphics, icon, iconX + shift, iconY + shift);
        }
        // metrics is non-null exactly when hasText() was true above.
        if (metrics != null) {
            PaintUtil.configureTextRendering(graphics);
            graphics.setFont(style.fontSpec.font);
            graphics.setColor(enabled ? style.color : Color.gray);
            // drawString takes a baseline, so the ascent is added to the top of the text box.
            graphics.drawString(text, textX + shift,
                                textY + shift + metrics.getAscent());
        }
    }
}
