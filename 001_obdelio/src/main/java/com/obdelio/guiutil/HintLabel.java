package com.obdelio.guiutil;

import java.awt.Color;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A label which displays a hint: a possibly multi-line text, in a smaller
 * font and a dimmed color.
 */
public class HintLabel extends JLabel
{
    public HintLabel(String text)
    {
        setForeground(getHintForeground());
        setFont(AWTUtil.pxDeriveFont(getFont(), java.awt.Font.PLAIN, -1));
        setText(text);
    }

    /**
     * Sets the text; newlines are honored.
     */
    @Override
    public void setText(String text)
    {
        super.setText((text == null || text.indexOf('\n') < 0)?
                      text : DialogUtil.multiLineToHTML(text));
    }

    /**
     * Returns the color of hints: a gray-blue readable on the panel
     * background.
     */
    public static Color getHintForeground()
    {
        Color bg = UIManager.getColor("Panel.background");
        if (bg == null) {
            bg = Color.LIGHT_GRAY;
        }
        return AWTUtil.editHSB(bg, 240, 0.3f, -0.5f, true);
    }
}
