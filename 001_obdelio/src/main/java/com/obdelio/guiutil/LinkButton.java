/*
 * Makes a JButton look like a hyperlink: no border, fill, focus ring or margin, a hand cursor and
 * an underlined font. One icon for such buttons is loaded on first request and shared.
 */
package com.obdelio.guiutil;

import java.awt.Cursor;
import java.awt.Insets;
import java.util.Map;
import java.awt.font.TextAttribute;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button which looks like a hyperlink: no border, underlined text.
 */
public class LinkButton extends JButton
{
    private static Icon stockIcon;

    public LinkButton(String text, Icon icon)
    {
        super(text, icon);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The cast is unchecked because getAttributes declares a map with wildcard keys; deriving
        // from the current font keeps its family, size and style and only adds the underline.
        @SuppressWarnings("unchecked")
        Map<TextAttribute, Object> attributes =
            (Map<TextAttribute, Object>) getFont().getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        setFont(getFont().deriveFont(attributes));
    }

    /**
     * Returns the icon generally given to link buttons.
     */
    public static synchronized Icon getStockIcon()
    {
        // Synchronized, so concurrent first calls create only one icon; later calls return that
        // same instance.
        if (stockIcon == null) {
            stockIcon = new IconResource(LinkButton.class, "link.png");
        }
        return stockIcon;
    }
}
