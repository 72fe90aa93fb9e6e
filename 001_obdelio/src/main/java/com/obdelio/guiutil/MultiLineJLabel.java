package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label which wraps its text, at word boundaries, on several lines.
 * Newlines in the text start new lines. Looks like a JLabel.
 */
public class MultiLineJLabel extends JTextArea {
    public MultiLineJLabel(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setBorder(null);
        setFont(getLabelFont());
        setForeground(getLabelForeground());
        setDisabledTextColor(getLabelForeground());
    }

    public void updateUI() {
        super.updateUI();
        setFont(getLabelFont());
        setForeground(getLabelForeground());
        setOpaque(false);
        setBorder(null);
    }

    /** Returns the font of JLabels. */
    public static Font getLabelFont() {
        Font font = UIManager.getFont("Label.font");
        return (font != null)? font : new JLabel().getFont();
    }

    /** Returns the foreground of JLabels. */
    public static Color getLabelForeground() {
        Color color = UIManager.getColor("Label.foreground");
        return (color != null)? color : Color.black;
    }

    /** Returns the background of JLabels. */
    public static Color getLabelBackground() {
        Color color = UIManager.getColor("Label.background");
        return (color != null)? color : Color.lightGray;
    }
}
