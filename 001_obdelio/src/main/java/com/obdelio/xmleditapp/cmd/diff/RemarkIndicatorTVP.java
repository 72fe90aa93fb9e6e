/*
 * Represents a remark processing instruction in the document view, colored per editor. The
 * constructor parses the instruction text once and caches the editor, date, text, reply count,
 * initials and color; no later code reads the node's text again. layout computes the box and beak
 * geometry into fields that paint reads, so layout must run before paint. A plain left click
 * selects the instruction, a double click runs the remark command, and getToolTip renders the
 * cached remark as HTML.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

/**
 * The visual indicator of a remark in the editor's GUI: a rounded box
 * containing the initials of the editor, with a beak below it.
 **/
final class RemarkIndicatorTVP 
    extends Gadget implements Styleable, TextNodeViewPart {

    public RemarkIndicatorTVP(Style style, TextNodeView view) {
        this.style = style;
        this.view = view;

        ProcessingInstruction pi = (ProcessingInstruction) view.getTextNode();

        // Any parse failure is swallowed; the fields then stay null or 0, and getToolTip returns
        // null for such a remark.
        RemarkInfo info = null;
        try {
            info = RemarkInfo.parse(pi.getText());
        } catch (Exception ignored) {
        }
        if (info == null) {
            editor = null;
            date = null;
            text = null;
            replyCount = 0;
        } else {
            editor = info.editor;
            date = info.date;
            text = info.text;
            replyCount = info.replies.size();
        }
        editorInitials = RemarkInfo.getEditorInitials(editor);
        editorColor = RemarkInfo.getEditorColor(editor);
    }

    //---------------------------------------------------------------
    // Implement NodeViewPart
    //---------------------------------------------------------------

    public NodeView getView() {
        return view;
    }

    //---------------------------------------------------------------
    // Implement TextNodeViewPart
    //---------------------------------------------------------------
    
    public TextNodeView getTextNodeView() {
        return view;
    }

    //---------------------------------------------------------------
    // Implement Styleable
    //---------------------------------------------------------------
    
    public void setStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    public boolean hasDynamicVerticalMargins() {
        // Margins come only from the style and never depend on the content.
        return false;
    }

    public int getMarginTop() {
        return style.marginTop;
    }

    public int getMarginBottom() {
        return style.marginBottom;
    }

    //---------------------------------------------------------------
    // Overwrite some Gadget methods
    //---------------------------------------------------------------

    public void layout(int availWidth, int availHeight, boolean full) {
        // Worked example: ascent 12 and descent 3 give textHeight 15 and margin 7, and initials 18
        // wide give a 32 by 29 box. The beak's base runs from x 10 to 22 on the box's bottom row
        // (y 28), with its tip at x 13, y 37. The gadget is then 32 wide and 38 high.
        FontMetrics metrics = getFontMetrics(style.fontSpec.font);

        int textHeight = metrics.getAscent() + metrics.getDescent();
        int margin = textHeight/2; // = margin around text to fill

        // A small font, say ascent 5 and descent 1, would give margin 3; it is raised to 4.
        if (margin < MIN_PADDING) {
            margin = MIN_PADDING;
        }

        rectX = 0;
        rectY = 0;
        rectW = 2*margin + metrics.stringWidth(editorInitials);
        rectH = 2*margin + textHeight;

        int beakW = rectW/3;
        int beakH = rectH/3;
        // The beak's top edge lies on the box's last pixel row, so the two shapes overlap by one
        // row.
        beakX[0] = rectX + beakW;
        beakY[0] = rectY + rectH - 1;
        beakX[1] = rectX + rectW - beakW;
        beakY[1] = beakY[0];
        // The tip sits a third of the beak width right of the left base point, so the beak leans
        // left.
        beakX[2] = beakX[0] + (beakW/3);
        beakY[2] = beakY[0] + beakH;

        // width and height are the gadget's size; height adds the beak below the box.
        this.width = rectW;
        this.height = rectH + beakH;
    }

    public void paint(Graphics graphics) {
        // Drawing happens on a copy of the Graphics so the rendering hint, font and color do not
        // leak to the caller; the copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, 
            RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setFont(style.fontSpec.font);

        FontMetrics metrics = g2d.getFontMetrics();

        int textHeight = metrics.getAscent();
        int textDescent = metrics.getDescent();
        // This is the same margin formula as in layout, so the corner radius and text offset match
        // the stored box size.
        int margin = (textHeight + textDescent)/2;

        if (margin < MIN_PADDING) {
            margin = MIN_PADDING;
        }

        g2d.setColor(editorColor);
        g2d.fillRoundRect(rectX, rectY, rectW, rectH, 2*margin, 2*margin);
        g2d.fillPolygon(beakX, beakY, 3);

        g2d.setColor(editorColor.darker());
        // The outline is drawn one pixel smaller so it stays inside the filled area.
        g2d.drawRoundRect(rectX, rectY, rectW - 1, rectH - 1, 2*margin, 2*margin);
        g2d.drawPolygon(beakX, beakY, 3);

        // Hide the outline between the box and the beak.
        g2d.setColor(editorColor);
        g2d.drawLine(beakX[0] + 1, beakY[0], beakX[1] - 1, beakY[1]);

        g2d.setColor(Color.black);
        // The baseline sits one margin plus the ascent down, which places the initials inside the
        // padding that layout added around them.
        g2d.drawString(editorInitials, margin, margin + textHeight);

        g2d.dispose();
    }

    //---------------------------------------------------------------

    public boolean grabsMouseButton(MouseEvent event) {
        // Grabs only a left button with no modifier keys, because the modifiers must equal
        // BUTTON1_MASK exactly.
        return (event.getModifiers() == InputEvent.BUTTON1_MASK);
    }

    public void handleMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_CLICKED) {
            DocumentView root = (DocumentView) getRoot();
            // Click counts other than 1 and 2 are ignored.
            switch (event.getClickCount()) {
            case 1:
                root.selectNode(view.getTextNode());
                break;

            case 2:
                root.executeCommandByName("remark", null, -1, -1);
                break;
            }
        }
    }

    //---------------------------------------------------------------

    public String getToolTip(int x, int y) {
        // Remarks whose text could not be parsed get no tooltip.
        if (editor == null) {
            return null;
        }

        StringBuilder buffer = new StringBuilder("<html>");
        // Narrower wrapping and an earlier cut than the tree renderer in RemarkEditor, which
        // passes 4096 and 80.
        RemarkInfo.toHTML(
            editor, editorColor, date, text, 
            200 /* word wrapping width */, 60 /* character cut at */,
            buffer);

        // The reply count is appended only when there are replies, with the reply icon and a
        // non-breaking space before the escaped message.
        if (replyCount > 0) {
            buffer.append("<b>");
            ImageResource.appendHTMLImg(
                RemarkIndicatorTVP.class, "reply.png", buffer);
            buffer.append("&#xA0;");
            XMLText.escapeXML(
                Msg.msg("remarkReplyCount", Integer.valueOf(replyCount)), buffer);
            buffer.append("</b>");
        }

        return buffer.toString();
    }

    //---------------------------------------------------------------

    private Style style;
    private TextNodeView view;

    private String editor;
    private Date date;
    private String text;
    private int replyCount;

    private String editorInitials;
    private Color editorColor;

    private int rectX, rectY;
    private int rectW, rectH;
    private int[] beakX = new int[3];
    private int[] beakY = new int[3];

    /**
     * Lower bound for the margin around the initials, used by both layout and paint.
     */
    private static final int MIN_PADDING = 4;
}
