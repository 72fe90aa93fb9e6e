/*
 * Draws a text, comment or processing-instruction node of a tree view as one framed line holding
 * the start of its text. The characters get no gadgets of their own, so any insertion or deletion
 * simply calls refresh. The outline is at once the node view, its only gadget and its text view
 * part. layout measures the label in the settings' text font and adds padding plus a one-pixel
 * border on each side; paint draws the frame and then the label in a color picked by node type.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Displays a text node of a tree view in outline: a framed line showing
 * the beginning of its text, whitespace compacted unless preserved.
 */
public class TextNodeOutline extends Gadget implements TextNodeView, TextNodeViewPart
{
    public final TextNode text;
    public final boolean preserve;
    public final TreeViewSettings settings;

    public TextNodeOutline(TextNode text, boolean preserve, TreeViewSettings settings)
    {
        this.text = text;
        this.preserve = preserve;
        this.settings = settings;
    }

    public Node getModel()
    {
        return text;
    }

    public void getGadgets(GadgetList gadgets, int pos)
    {
        // Appends only itself, whatever pos is.
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int pos)
    {
    }

    public TextNode getTextNode()
    {
        return text;
    }

    /**
     * None: the characters are not displayed one by one.
     */
    public void getTextGadgets(GadgetList gadgets, int pos)
    {
    }

    public boolean acceptsControlChar(char c)
    {
        // Rejects every control character, so tab or newline cannot be typed here.
        return false;
    }

    public void charInserted(char c, int offset)
    {
        refresh();
    }

    public void charDeleted(char c, int offset)
    {
        refresh();
    }

    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    /**
     * At most ELIDED_TEXT_MAX_LENGTH characters of the text.
     */
    protected String getLabel()
    {
        String s = text.getText();
        if (!preserve) {
            // Unless whitespace is preserved, the text is trimmed and each whitespace run becomes
            // one space, e.g. "  a\n\t b " gives "a b".
            s = s.trim().replaceAll("\\s+", " ");
        }
        if (s.length() > TreeViewSettings.ELIDED_TEXT_MAX_LENGTH) {
            // A label longer than the limit keeps its first ELIDED_TEXT_MAX_LENGTH characters
            // followed by "...", so it ends up three characters longer than the limit.
            s = s.substring(0, TreeViewSettings.ELIDED_TEXT_MAX_LENGTH) + "...";
        }
        return s;
    }

    protected Color getColor()
    {
        switch (text.getType()) {
        case COMMENT:
            return settings.commentColor;
        case PROCESSING_INSTRUCTION:
            return settings.piColor;
        default:
            return settings.textColor;
        }
    }

    public void layout(int maxWidth, int maxHeight, boolean full)
    {
        FontMetrics fm = getFontMetrics(settings.textFont);
        // Example: a 50-pixel label with horizontal padding 3 gives 50 + 2*(3+1) = 58 pixels.
        width = fm.stringWidth(getLabel()) + 2 * (settings.textNodeHPadding + 1);
        height = fm.getHeight() + 2 * (settings.textNodeVPadding + 1);
        if (maxWidth > 0) {
            // A positive maxWidth only widens the outline; a label wider than maxWidth keeps its
            // own width.
            width = Math.max(width, maxWidth);
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(settings.textBorderColor);
        // The frame uses width-1 and height-1 so its right and bottom edges fall inside the
        // gadget.
        g.drawRect(0, 0, width - 1, height - 1);

        FontMetrics fm = getFontMetrics(settings.textFont);
        g.setFont(settings.textFont);
        g.setColor(getColor());
        // The baseline sits one ascent below the top padding and border, matching the height
        // computed in layout.
        g.drawString(getLabel(), settings.textNodeHPadding + 1,
                     settings.textNodeVPadding + 1 + fm.getAscent());
    }
}
