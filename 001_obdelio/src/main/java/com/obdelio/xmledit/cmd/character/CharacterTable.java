/*
 * Draws a scrollable grid of 256 consecutive characters starting at a settable first character,
 * lets a click pick one of them, and reports it to registered CharacterTableListener objects
 * through a CharacterTableEvent. The cell size comes from the font's maximum advance and its
 * ascent plus descent, plus padding and one pixel of grid line. Painting, preferred size, hit
 * testing and viewport fitting each recompute it the same way, so they must be kept in step.
 * Private use area characters U+E000 to U+F8FF show only where an optional map covers them, and
 * then as the mapped character.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.event.EventListenerList;

public class CharacterTable extends JComponent
    implements Scrollable
{
    public static final char PRIVATE_USE_AREA_FIRST = '\uE000';
    public static final char PRIVATE_USE_AREA_LAST = '\uF8FF';

    /**
     * Code point of the top-left cell; capped at U+FEFF, since U+FEFF plus 255 is U+FFFE, the last
     * cell that can be reached.
     */
    private char firstDisplayedChar = 0;
    /**
     * Code point that privateUseAreaMap[0] replaces; zero whenever no map is set.
     */
    private char firstMappedChar = 0;
    /**
     * Replacement characters for a run of private use area code points, kept by reference; null
     * means every private use area cell is drawn blank.
     */
    private char[] privateUseAreaMap = null;
    private EventListenerList listenerList = new EventListenerList();
    private Color tableColor = null;
    private Color specialGlyphColor = null;
    private Color privateUseAreaColor = null;
    private Color gridColor = null;
    private int paddingWidth = 0;
    private int paddingHeight = 1;
    /**
     * Overwritten by getScrollableTracksViewportWidth to fit the viewport, always within 1 to 256.
     */
    private int columnCount = 16;
    /**
     * Row height in pixels as of the last paint, used for both scroll increments; it is 10 only
     * until the first paint.
     */
    private int scrollableUnit = 10;
    private Insets insets = new Insets(0, 0, 0, 0); // reused by getInsets()

    public CharacterTable() {
        // A non-null tool tip text registers the component with Swing's tool tip manager, so
        // getToolTipText(MouseEvent) is asked for the text at each mouse position.
        setToolTipText("");

        addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    // Only the first click of a sequence fires; the second click of a double click
                    // has count 2 and is ignored.
                    if (evt.getClickCount() == 1) {
                        notifyListeners(evt.getModifiers(), evt.getPoint());
                    }
                }
            });
    }

    public void setTableColor(Color color) {
        tableColor = color;
        specialGlyphColor = null;
        repaint();
    }

    /**
     * With no table color set, the current background is stored as the table color, which also
     * makes paintComponent fill the table from then on.
     */
    private Color specialGlyphColor() {
        if (specialGlyphColor == null) {
            if (tableColor == null) {
                tableColor = getBackground();
            }

            specialGlyphColor =
                AWTUtil.editHSB(tableColor, 240, 0.1f, 0.1f, false);
        }
        return specialGlyphColor;
    }

    public Color getTableColor() {
        return tableColor;
    }

    public void setPrivateUseAreaColor(Color color) {
        privateUseAreaColor = color;
        repaint();
    }

    public Color getPrivateUseAreaColor() {
        return privateUseAreaColor;
    }

    public void setGridColor(Color color) {
        gridColor = color;
        repaint();
    }

    public Color getGridColor() {
        return gridColor;
    }

    /**
     * Negative padding is clamped to zero; revalidate follows because the preferred size depends
     * on the padding.
     */
    public void setPaddingWidth(int padding) {
        if (padding < 0) {
            padding = 0;
        }

        paddingWidth = padding;
        revalidate();
        repaint();
    }

    public int getPaddingWidth() {
        return paddingWidth;
    }

    public void setPaddingHeight(int padding) {
        if (padding < 0) {
            padding = 0;
        }

        paddingHeight = padding;
        revalidate();
        repaint();
    }

    public int getPaddingHeight() {
        return paddingHeight;
    }

    public void setFont(Font f) {
        super.setFont(f);

        revalidate();
        repaint();
    }

    /**
     * Fills the one shared Insets object instead of allocating, so callers must not keep or modify
     * the result.
     */
    public Insets getInsets() {
        return super.getInsets(insets);
    }

    public void addCharacterTableListener(CharacterTableListener listener) {
        listenerList.add(CharacterTableListener.class, listener);
    }

    public void removeCharacterTableListener(CharacterTableListener listener) {
        listenerList.remove(CharacterTableListener.class, listener);
    }

    private void notifyListeners(int modifiers, Point point) {
        char ch = pickChar(point.x, point.y);
        fireCharacterSelected(new CharacterTableEvent(this, modifiers, point,
                                                      ch));
    }

    private void fireCharacterSelected(CharacterTableEvent evt) {
        Object listeners[] = listenerList.getListenerList();
        // EventListenerList stores class and listener in alternating slots, so the loop steps by
        // two from the end and the most recently added listener hears the event first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CharacterTableListener.class) {
                ((CharacterTableListener) listeners[i + 1]).characterSelected(evt);
            }
        }
    }

    public void setFirstDisplayedChar(char ch) {
        if (ch < (char) 0) {
            ch = (char) 0;
        } else if (ch > (char) 0xfeff) { // keeps the displayed page within U+FFFF
            ch = (char) 0xfeff;
        }

        if (ch != firstDisplayedChar) {
            firstDisplayedChar = ch;
            repaint();
        }
    }

    public char getFirstDisplayedChar() {
        return firstDisplayedChar;
    }

    public void remapPrivateUseArea(char[] map) {
        remapPrivateUseArea(map, PRIVATE_USE_AREA_FIRST);
    }

    public void remapPrivateUseArea(char[] map, char from) {
        // An empty map is treated as no map, and with no map the start is reset to zero.
        if (map != null && map.length == 0) {
            map = null;
        }

        if (map == null) {
            from = 0;
        } else if (from < PRIVATE_USE_AREA_FIRST ||
                   from + map.length > (char) (PRIVATE_USE_AREA_LAST + 1)) {
            // The mapped run must end at U+F8FF at most: from U+F800, a map of 256 entries reaches
            // U+F8FF and passes, while 257 entries throw.
            throw new IllegalArgumentException("arguments from,map specify a range which is outside private use area U+E000-U+F8FF");
        }

        privateUseAreaMap = map;
        firstMappedChar = from;
        repaint();
    }

    public char[] getPrivateUseAreaMap() {
        return privateUseAreaMap;
    }

    public char getFirstMappedChar() {
        return firstMappedChar;
    }

    public char getMappedChar(char ch) {
        if (isMappedChar(ch)) {
            // Index is the offset from the first mapped char: with firstMappedChar U+E000, U+E005
            // returns map[5].
            return privateUseAreaMap[ch - firstMappedChar];
        } else {
            return ch;
        }
    }

    public boolean isMappedChar(char ch) {
        return (privateUseAreaMap != null &&
                ch >= firstMappedChar &&
                ch < firstMappedChar + privateUseAreaMap.length);
    }

    public Dimension getPreferredSize() {
        Dimension d = new Dimension();
        FontMetrics fm = getFontMetrics(getFont());

        // With 16 columns, a maximum advance of 10 and no width padding, this gives 1 + 16 * 11 =
        // 177 pixels; the leading 1 is the closing grid line.
        d.width = 1 + columnCount * (1 + fm.getMaxAdvance() + 2*paddingWidth);
        // Rows are 256 divided by the column count, rounded up, so 12 columns need 22 rows.
        d.height = 1 + ((256 + columnCount - 1) / columnCount)
            * (1 + fm.getAscent() + fm.getDescent() + 2*paddingHeight);

        Insets in = getInsets();
        d.width += in.left + in.right;
        d.height += in.top + in.bottom;

        return d;
    }

    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);

        Insets in = getInsets();
        // Works on a copy so the translation, font and antialiasing do not leak into the caller's
        // graphics; the copy is disposed at the end.
        Graphics g = g0.create();
        g.translate(in.left, in.top);
        AWTUtil.setTextAntialiasing(g);
        g.setFont(getFont());

        FontMetrics fm = g.getFontMetrics();
        int charWidth = fm.getMaxAdvance();
        int charHeight = fm.getAscent() + fm.getDescent();
        int capHeight = fm.getAscent();

        int cellWidth = 1 + charWidth + 2*paddingWidth;
        int cellHeight = 1 + charHeight + 2*paddingHeight;
        // Scroll increments take the row height measured here, so they follow font and padding
        // changes only after a paint.
        scrollableUnit = cellHeight;
        int rowCount = (256 + columnCount - 1) / columnCount;

        int width = 1 + (columnCount * cellWidth);
        int height = 1 + (rowCount * cellHeight);

        if (tableColor != null) {
            g.setColor(tableColor);
            g.fillRect(0, 0, width, height);
        }

        Color fg = getForeground();
        g.setColor(fg);

        // Draw characters.

        int baseX = 1 + paddingWidth;
        // Baseline of the first row: one grid pixel, the top padding and the ascent below the cell
        // top; the cell fills below subtract the same amounts to get back to the cell corner.
        int baseY = 1 + paddingHeight + capHeight;
        int x = baseX;
        int y = baseY;

        int i = firstDisplayedChar;
        int chBound = firstDisplayedChar + 256;
        char[] chars = new char[1];

        for (int j = 0; j < rowCount; j++) {
            for (int k = 0; k < columnCount; k++) {
                // When the column count does not divide 256, the last row has empty cells; 12
                // columns give 264 cells and the last 8 stay blank.
                if (i < chBound) {
                    int advance = fm.charWidth(i);
                    char ch = (char) i++;

                    boolean inPrivateUseArea = false;
                    // Private use area code points outside the mapped run are set to zero, which
                    // the next test skips, so they draw as empty cells; code point zero itself is
                    // skipped the same way.
                    if (ch >= PRIVATE_USE_AREA_FIRST &&
                        ch <= PRIVATE_USE_AREA_LAST) {
                        if (privateUseAreaMap != null &&
                            ch >= firstMappedChar &&
                            ch < firstMappedChar + privateUseAreaMap.length) {
                            inPrivateUseArea = true;
                        } else {
                            ch = 0;
                        }
                    }

                    if (ch != 0) {
                        boolean privateUseAreaColorUsed = false;
                        if (inPrivateUseArea) {
                            // The map entry replaces the code point for drawing, and its cell gets
                            // the private use area background when that color is set.
                            ch = privateUseAreaMap[ch - firstMappedChar];

                            if (privateUseAreaColor != null) {
                                privateUseAreaColorUsed = true;

                                g.setColor(privateUseAreaColor);
                                g.fillRect(x - (1 + paddingWidth),
                                           y - (1 + paddingHeight + capHeight),
                                           cellWidth, cellHeight);
                                g.setColor(fg);
                            }
                        }

                        chars[0] = ch;

                        // Characters with a special glyph get a tinted cell unless the private use
                        // area fill already covered it, and they are measured and drawn through
                        // PaintUtil.
                        if (PaintUtil.charHasSpecialGlyph(ch)) {
                            if (!privateUseAreaColorUsed) {
                                g.setColor(specialGlyphColor());
                                g.fillRect(x - (1 + paddingWidth),
                                           y - (1 + paddingHeight + capHeight),
                                           cellWidth, cellHeight);
                                g.setColor(fg);
                            }

                            PaintUtil.drawChars(g, fm,
                                                chars, 0, 1,
                                                x + (charWidth - PaintUtil.charWidth(fm, ch)) / 2,
                                                y);
                        } else {
                            // Ordinary characters are centered horizontally inside the font's
                            // maximum advance.
                            g.drawChars(chars,
                                        0, 1,
                                        x + (charWidth - advance) / 2,
                                        y);
                        }
                    }
                }
                x += cellWidth;
            }

            x = baseX;
            y += cellHeight;
        }

        // Draw grid.

        if (gridColor != null) {
            // Without a grid color, the lines use the foreground color still set from the
            // character loop.
            g.setColor(gridColor);
        }

        int end;

        y = 0;
        end = width - 1;
        // Draws a line above each row plus a closing line at the bottom, rowCount + 1 lines in
        // all; the vertical lines below work the same way.
        for (int j = 0; j < rowCount; j++) {
            g.drawLine(0, y, end, y);
            y += cellHeight;
        }
        g.drawLine(0, y, end, y);

        x = 0;
        end = height - 1;
        for (int j = 0; j < columnCount; j++) {
            g.drawLine(x, 0, x, end);
            x += cellWidth;
        }
        g.drawLine(x, 0, x, end);

        g.dispose();
    }

    public char pickChar(int x, int y) {
        return pickChar(x, y, true);
    }

    public char pickChar(int x, int y, boolean remapPrivateUseArea) {
        Insets in = getInsets();
        // The extra pixel skips the leading grid line so coordinates line up with the cell
        // contents.
        x -= (in.left + 1);
        y -= (in.top + 1);

        FontMetrics fm = getFontMetrics(getFont());
        int cellWidth = 1 + fm.getMaxAdvance() + 2*paddingWidth;
        int cellHeight = 1 + fm.getAscent() + fm.getDescent() + 2*paddingHeight;
        int rowCount = (256 + columnCount - 1) / columnCount;

        int row, col;

        // Points outside the grid are clamped to the nearest row or column, so any point picks
        // some character.
        if (y < 0) {
            row = 0;
        } else if (y >= rowCount * cellHeight) {
            row = rowCount - 1;
        } else {
            row = y / cellHeight;
        }

        if (x < 0) {
            col = 0;
        } else if (x >= columnCount * cellWidth) {
            col = columnCount - 1;
        } else {
            col = x / cellWidth;
        }

        int i = row * columnCount + col;
        // Empty trailing cells resolve to the last character: with 12 columns, row 21 column 5
        // gives 257, which becomes 255.
        if (i > 255) {
            i = 255;
        }
        char ch = (char) (firstDisplayedChar + i);

        if (remapPrivateUseArea) {
            ch = getMappedChar(ch);
        }
        return ch;
    }

    public String getToolTipText(MouseEvent evt) {
        char ch = pickChar(evt.getX(), evt.getY());

        StringBuilder sb = new StringBuilder("<html>");

        sb.append("U+");
        // Hex is zero padded to four digits, so 0x41 shows as U+0041; the same padded form repeats
        // on the last line.
        String hex = Integer.toString((int) ch, 16).toUpperCase();
        int n = hex.length();
        for (int i = n; i < 4; i++) {
            sb.append('0');
        }
        sb.append(hex);

        Font font = getFont();
        int style = font.getStyle();
        sb.append("<br><span style=\"font-family: '");
        sb.append(font.getFamily());
        sb.append("'; font-weight: ");
        sb.append(((style & Font.BOLD) != 0) ? "bold" : " normal");
        sb.append("; font-style: ");
        sb.append(((style & Font.ITALIC) != 0) ? "italic" : " normal");
        sb.append("; font-size: 200%; color: #B00000;\">");
        // The character is XML-escaped so that < or & cannot break the HTML, and it is shown at
        // double size in the table's font family and style.
        XMLText.escapeXML(String.valueOf(ch), sb);
        sb.append("</span>");

        // Character.getName returns null for unassigned code points, and then the name line is
        // left out.
        String name = Character.getName((int) ch);
        if (name != null) {
            sb.append("<br><small>");
            XMLText.escapeXML(name, sb);
            sb.append("</small>");
        }

        sb.append("<br><tt style='font-size: 90%;'>");

        sb.append(Integer.toString((int) ch));
        sb.append(" 0x");
        for (int i = n; i < 4; i++) {
            sb.append('0');
        }
        sb.append(hex);

        sb.append(" 0");
        sb.append(Integer.toOctalString((int) ch));

        sb.append("</tt>");

        return sb.toString();
    }

    /**
     * Unit and block scrolling both move by one row height as measured at the last paint.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation, int direction)
    {
        return scrollableUnit;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation, int direction)
    {
        return scrollableUnit;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Returning true makes the viewport size the table to its own width, and the column count is
     * refitted as a side effect: a 200 pixel viewport with no insets and 11 pixel cells gives (200
     * - 1) / 11 = 18 columns. Outside a viewport, the count stays as it was.
     */
    public boolean getScrollableTracksViewportWidth() {
        Container parent = getParent();
        if (!(parent instanceof JViewport)) {
            return false;
        }

        int viewportWidth = ((JViewport) parent).getWidth();
        FontMetrics fm = getFontMetrics(getFont());
        int cellWidth = 1 + fm.getMaxAdvance() + 2*paddingWidth;

        // Compute the new columnCount.

        Insets in = getInsets();
        columnCount =
            (viewportWidth - 1 - (in.left + in.right)) / cellWidth;
        if (columnCount < 1) {
            columnCount = 1;
        } else if (columnCount > 256) {
            columnCount = 256;
        }

        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
