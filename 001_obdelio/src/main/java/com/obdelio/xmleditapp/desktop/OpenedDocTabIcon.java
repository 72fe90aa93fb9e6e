/*
 * Paints a small filled circle on a document tab: light gray when the document is read-only, green
 * when it needs saving, and nothing otherwise. The size and colors are static, set by the first
 * constructor call and then shared by every icon.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

public class OpenedDocTabIcon implements Icon {
    protected OpenedDocument openedDoc;

    protected static int size;
    protected static Color modifiedColor;
    protected static Color modifiedBorder;
    protected static Color readOnlyColor;
    protected static Color readOnlyBorder;

    //--------------------------------------------------------------------------

    public OpenedDocTabIcon(OpenedDocument openedDoc) {
        this.openedDoc = openedDoc;

        // size stays 0 until the first construction, so this block runs once for the class rather
        // than once per icon.
        if (size <= 0) {
            size = AWTUtil.px(8);

            modifiedColor = new Color(40, 224, 40);
            modifiedBorder = AWTUtil.toBorderColor(modifiedColor);

            readOnlyColor = Color.lightGray;
            readOnlyBorder = AWTUtil.toBorderColor(readOnlyColor);
        }
    }

    //--------------------------------------------------------------------------

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color color = null;
        Color border = null;

        // Read-only is checked first, so a read-only document that also needs saving still shows
        // gray.
        if (openedDoc.isReadOnly()) {
            color = readOnlyColor;
            border = readOnlyBorder;
        } else if (openedDoc.isSaveNeeded()) {
            color = modifiedColor;
            border = modifiedBorder;
        }

        if (color != null) {
            // Drawing on a copy keeps the antialiasing and color changes off the caller's
            // Graphics, and the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            AWTUtil.setLineAntialiasing(g2, true);

            g2.setColor(color);
            g2.fillOval(x, y, size, size);

            g2.setColor(border);
            // The outline uses size - 1 because drawOval covers one pixel more than its width,
            // which keeps the border inside the size-by-size area.
            g2.drawOval(x, y, size - 1, size - 1);

            g2.dispose();
        }
    }
}
