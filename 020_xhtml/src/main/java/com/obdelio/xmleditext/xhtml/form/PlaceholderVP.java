/*
 * Box that stands in for an element in a styled view. It draws an optional icon above either the
 * element's local name or, when showAttributes is on, a start-tag-like listing of the element's
 * name and its attributes sorted by name, one attribute per line. layoutContent computes the
 * content size from the icon and the text and then raises it to the minimum width and height.
 * paintContent uses the sizes and lines saved by layout to center the content within that minimum
 * area, so layout must run before paint. The view-part accessors return the owning element view
 * and its role.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;

public class PlaceholderVP extends Box implements StyledElementViewPart
{
    private StyledElementView view;
    private Role role;

    private Image icon;
        // Nullable.
    private int minWidth, minHeight;
    private boolean showAttributes;

    public PlaceholderVP(Style style, StyledElementView view, Role role)
    {
        super(style);

        this.view = view;
        this.role = role;

        // Defaults.
        icon = null;
        // Both minimums start at 1 pixel, and the setters turn any value of 0 or less into 1, so
        // the box is never smaller than 1×1.
        minWidth = minHeight = 1;
        showAttributes = false;
    }

    public void setIcon(Image icon)
    {
        this.icon = icon;
    }

    public Image getIcon()
    {
        return icon;
    }

    public void setMinWidth(int minWidth)
    {
        if (minWidth <= 0) {
            minWidth = 1;
        }

        this.minWidth = minWidth;
    }

    public int getMinWidth()
    {
        return minWidth;
    }

    public void setMinHeight(int minHeight)
    {
        if (minHeight <= 0) {
            minHeight = 1;
        }

        this.minHeight = minHeight;
    }

    public int getMinHeight()
    {
        return minHeight;
    }

    public void setShowAttributes(boolean showAttributes)
    {
        this.showAttributes = showAttributes;
    }

    public boolean getShowAttributes()
    {
        return showAttributes;
    }

    ////////////////////////////////////////////////////////////////////////////

    private int intrinsicWidth, intrinsicHeight;
    /**
     * Holds the label lines from the last layout; it is null until layoutContent first runs, which
     * paintContent checks.
     */
    private String[] lines;

    protected void layoutContent(
        int availWidth, int availHeight, boolean layoutChildren)
    {
        // The icon sits above the text, so their heights add up while the width is the larger of
        // the two.
        intrinsicWidth = intrinsicHeight = 0;

        if (icon != null) {
            intrinsicWidth = icon.getWidth(null);
            intrinsicHeight = icon.getHeight(null);
        }

        lines = getLabelLines(view.getElement(), showAttributes);

        FontMetrics fm = getFontMetrics(style.fontSpec.font);

        int w = 0;

        for (String s : lines) {
            int ws = fm.stringWidth(s);

            if (ws > w) {
                w = ws;
            }
        }

        intrinsicWidth = Math.max(intrinsicWidth, w);
        // The first line takes ascent plus descent and each further line a full line height; for
        // example ascent 12, descent 3, height 16 and 3 lines give 15 + 32 = 47.
        intrinsicHeight += fm.getAscent() + fm.getDescent() + 
            (fm.getHeight() * (lines.length-1));

        // The minimums can only enlarge the box, never shrink it below its content.
        width = intrinsicWidth;
        if (minWidth > width) {
            width = minWidth;
        }

        height = intrinsicHeight;
        if (minHeight > height) {
            height = minHeight;
        }
    }

    /**
     * Example: an element p with attributes id and class gives "<p class=…" and then, indented by
     * 3 spaces (the length of "<p" plus one), "id=…" with ">" appended. With no attributes the
     * buffer still holds "<p", which becomes the only line, "<p>". There is therefore always at
     * least one line, so appending to the last line is safe.
     */
    private static String[] getLabelLines(Element element, boolean expanded)
    {
        if (!expanded) {
            return new String[] { element.getLocalName() };
        }

        ArrayList<String> lines = new ArrayList<String>();
        StringBuilder buf = new StringBuilder();

        buf.append('<');
        buf.append(element.getName().format(false, element)); // Tag name
        final int indent = buf.length() + 1;

        Attribute[] attrs = element.getAllAttributes();
        int nattrs = attrs.length;
        if (nattrs > 1) {
            // Sorting by name gives a stable order whatever the order of the attributes in the
            // document.
            Arrays.sort(attrs, Attribute.COMPARE_BY_NAME);
        }

        for (int i = 0; i < nattrs; ++i) {
            Attribute attr = attrs[i];
            
            if (i == 0) {
                buf.append(' ');
            } else {
                for (int j = indent; j > 0; --j) {
                    buf.append(' ');
                }
            }

            buf.append(attr.name.format(true, element));
            buf.append('=');
            XMLText.quoteXML(attr.value, buf);
            lines.add(buf.toString());
            buf.setLength(0);
        }

        if (buf.length() > 0) {
            lines.add(buf.toString());
        }

        int nlines = lines.size();
        lines.set(nlines-1, lines.get(nlines-1) + '>');

        return lines.toArray(new String[nlines]);
    }

    protected void paintContent(Graphics g)
    {
        int x = 0;

        // The content is centered only when a minimum exceeds it; for example minWidth 100 and
        // intrinsicWidth 60 give x = 20.
        if (minWidth > intrinsicWidth) {
            x = (minWidth-intrinsicWidth)/2;
        }

        int y = 0;

        if (minHeight > intrinsicHeight) {
            y = (minHeight-intrinsicHeight)/2;
        }

        int iy = y;
        
        if (icon != null) {
            // The icon is centered horizontally within the content width.
            int ix = x + (intrinsicWidth-icon.getWidth(null))/2;
            g.drawImage(icon, ix, iy, null);
            iy += icon.getHeight(null);
        }

        if (lines != null) {
            AWTUtil.setTextAntialiasing(g);
            g.setColor(style.color);
            g.setFont(style.fontSpec.font);
            FontMetrics fm = g.getFontMetrics();

            int w = 0;

            for (String s : lines) {
                int ws = fm.stringWidth(s);

                if (ws > w) {
                    w = ws;
                }
            }

            // All lines start at the same x, so the text block is centered as a whole while its
            // lines are left-aligned.
            int ix = x + (intrinsicWidth-w)/2;

            // The first baseline lies one ascent below the icon, or below the top when there is no
            // icon.
            iy += fm.getAscent();
            final int h = fm.getHeight();

            for (String s : lines) {
                g.drawString(s, ix, iy);
                iy += h;
            }
        }
    }

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    /**
     * The placeholder holds nothing that needs releasing when its view is detached.
     */
    public void detachingViewFromModel(
        Document doc, int pos)
    {}
}
