/*
 * Rewrites tables into HTML-like tables: the table gets width 100% and loses align, height and
 * spacing, direct rows move into a new tbody, and cells get normalized spans and alignment.
 * processTable sends direct rows and thead rows through processRow and processCell. These attach a
 * CellInfo to each td under CELL_INFO_PROP and raise maxCols through a shared SpanHelper. With
 * more than one column, addCols folds those CellInfo into one ColInfo per column, may prepend
 * colgroups with percent widths and common alignment, and then cleanRow strips the property and
 * redundant cell align.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.cmd.table.SpanHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert tables to HTML-like tables for ObdeLio editors.
 */
public class EditTables extends EditTablesStep {
    /**
     * Not part of the step's properties because only usable in the
     * scope of this step.
     */
    private final static Name CELL_INFO_PROP = Name.get(Namespace.NONE,
        "EditTables.cellInfo");

    /**
     * Per-cell data computed once by processCell and read back by traverseRow and cleanRow; col is
     * the 0-based starting column, and align is null when the cell's children disagree.
     */
    private static final class CellInfo {
        public int rowspan;
        public int colspan;
        public int width; // twips

        public VAlign valign;
        public int col; // 0-based
        public HAlign align;

        /**
         * Reads span, width, rotation and valign from the cell and also edits it: a nonzero
         * mso-rotate drops valign, and a 90 or -90 rotation appends -cell-rotate to style.
         */
        public static CellInfo forCell(Element cell)
        {
            CellInfo info = new CellInfo();

            // rowspan, colspan.
            info.rowspan = cell.getIntAttribute(ROWSPAN_ATTR, 1,
                Integer.MAX_VALUE, 1);
            // Spans are capped so later column and row arithmetic stays bounded: rowspan at 65534,
            // colspan at 1000.
            if (info.rowspan > 65534) {
                info.rowspan = 65534;
            }

            info.colspan = cell.getIntAttribute(COLSPAN_ATTR, 1,
                Integer.MAX_VALUE, 1);
            if (info.colspan > 1000) {
                info.colspan = 1000;
            }

            // width.
            info.width = -1;
            // Width ends as -1 when absent, unparsable or not positive; a percent is scaled so
            // that 100% equals 576 twips, e.g. "50%" becomes 50 * 576 / 100 = 288.
            String s = cell.getAttribute(WIDTH_ATTR);
            if (s != null) {
                boolean percent = false;
                if (s.endsWith("%")) {
                    percent = true;
                    s = s.substring(0, s.length()-1);
                }

                try {
                    info.width = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                }
                if (info.width <= 0) {
                    info.width = -1;
                } else {
                    if (percent) {
                        info.width = info.width * 576 / 100;
                    }
                }
            }

            // mso-rotate.
            int rotate = cell.getIntAttribute(MSO_ROTATE_ATTR, 0);
            if (rotate != 0) {
                // Removed before valign is read below, so any rotated cell ends with the default
                // MIDDLE.
                cell.removeAttribute(VALIGN_ATTR);

                if (rotate == -90 || rotate == 90) {
                    // Map mso-rotate to the -cell-rotate style property.

                    s = cell.getAttribute(STYLE_ATTR);
                    if (s == null) {
                        s = "";
                    }

                    // -90 maps to 90 degrees and 90 maps to 270; other nonzero angles only lose
                    // valign.
                    int degrees = (rotate == -90? 90 : 270);

                    // The declaration is appended to whatever style text is already there.
                    s += "-cell-rotate:"+ Integer.toString(degrees) +";";
                    cell.putAttribute(STYLE_ATTR, s);
                }
            }

            // valign.
            info.valign = VAlign.MIDDLE;
            s = cell.getAttribute(VALIGN_ATTR);
            if (s != null) {
                info.valign = VAlign.parse(s);
            }

            return info;
        }
    }

    /**
     * Per-column totals built by traverseRow from the cells that start in or span each column.
     */
    private final static class ColInfo {
        public int width; // twips, <0 -> unknown
        /**
         * Holds the NONE/ALL/MIXED states of traverseRow; it starts at 0, which is NONE, so the
         * first aligned cell sets align.
         */
        public int alignState;
        public HAlign align;

        ColInfo()
        {
            width = -1;
        }
    }

    private final static Name MSO_ROTATE_ATTR =
        Name.get(STYLE_NAMESPACE, "mso-rotate");
    private final static Name MSO_LIST_ATTR =
        Name.get(STYLE_NAMESPACE, "mso-list");

    public EditTables()
    {
    }

    protected void processTable(Element table)
    {
        // Written for every table; addCols later expresses column widths as percentages of this
        // width.
        table.putAttribute(WIDTH_ATTR, "100%");

        table.removeAttribute(ALIGN_ATTR);
        table.removeAttribute(HEIGHT_ATTR);
        table.removeAttribute(HSPACE_ATTR);
        table.removeAttribute(VSPACE_ATTR);

        List<Element> rows = new ArrayList<Element>();
        SpanHelper spanHelper = new SpanHelper();
        // One-element array so processRow and processCell can raise a single maximum column count
        // shared by all rows.
        int[] maxCols = new int[1];

        // Direct rows are only collected here and moved after the loop, because moving them now
        // would change getNextSibling during the walk.
        for (Node child = table.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name name = elem.getName();

                if (name == TR_ELEM) {
                    rows.add(elem);
                    processRow(elem, spanHelper, maxCols);
                } else if (name == THEAD_ELEM) {
                    processRows(elem, spanHelper, maxCols);
                    // After the reset, body rows start a fresh span grid, so header rowspans never
                    // shift body cells; maxCols keeps the header's count.
                    spanHelper.reset(); // Since we preserved thead.
                }
            }
        }

        if (rows.size() > 0) {
            insertBody(table, null, rows);
        }

        // A single column needs no colgroup, so the per-cell CellInfo is dropped here instead of
        // by cleanRow.
        if (maxCols[0] > 1) {
            addCols(table, maxCols[0]);
        } else {
            table.removeProperties(new Name [] {CELL_INFO_PROP}, true);
        }
    }

    /**
     * Creates the tbody, then moves the rows into it in their original order.
     */
    private static void insertBody(Element table, Element refChild,
        List<Element> rows)
    {
        Element tbody = new Element(TBODY_ELEM);
        table.insertChild(refChild, tbody);

        for (Element row : rows) {
            table.removeChild(row);
            tbody.appendChild(row);
        }
    }

    /**
     * Used for thead: processes its tr children against the same SpanHelper and maxCols, and the
     * rows stay where they are.
     */
    private void processRows(Element parent, SpanHelper spanHelper, int[] maxCols)
    {
        parent.removeAttribute(HEIGHT_ATTR);

        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                if (elem.getName() == TR_ELEM) {
                    processRow(elem, spanHelper, maxCols);
                }
            }
        }
    }

    /**
     * Registers the row with the SpanHelper before its cells, then hoists a valign shared by every
     * td onto the row.
     */
    private void processRow(Element row, SpanHelper spanHelper, int[] maxCols)
    {
        row.removeAttribute(HEIGHT_ATTR);

        spanHelper.addRow();

        // Compute the valign commonly shared by all the cells in row.

        final int NONE = 0;
        final int ALL = 1;
        final int SOME = 2;

        // NONE until the first td, ALL while every td matches valign0, SOME once one differs; SOME
        // is final and leaves valign0 null.
        int state = NONE;
        VAlign valign0 = null;

        for (Node child = row.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                if (elem.getName() == TD_ELEM) {
                    CellInfo info = processCell(elem, spanHelper, maxCols);

                    switch (state) {
                    case NONE:
                        valign0 = info.valign;
                        state = ALL;
                        break;
                    // ALL falls into default, which only breaks.
                    case ALL:
                        if (info.valign != valign0) {
                            valign0 = null;
                            state = SOME;
                        }
                    default:
                        break;
                    }
                }
            }
        }

        // valign0 is non-null only if the row has a td and all tds share it. For example, three
        // TOP cells put TOP on the row and clear each cell's valign, while three MIDDLE cells only
        // clear them.
        if (valign0 != null) {
            if (valign0 != VAlign.MIDDLE) {
                // Set the commonly shared valign on row.

                row.putAttribute(VALIGN_ATTR, valign0.toString());
            }

            for (Node child = row.getFirstChild();
                 child != null; child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT) {
                    Element elem = (Element) child;
                    if (elem.getName() == TD_ELEM) {
                        elem.removeAttribute(VALIGN_ATTR);
                    }
                }
            }
        }
    }

    /**
     * Builds and attaches the cell's CellInfo, places the cell in the span grid, then rewrites its
     * align, width, span and valign attributes.
     */
    private CellInfo processCell(Element cell, SpanHelper spanHelper, int[] maxCols)
    {
        CellInfo info = CellInfo.forCell(cell);
        cell.putProperty(CELL_INFO_PROP, info);

        // col is read before addCell claims the spanned columns; the column reached afterwards is
        // the row's extent so far, e.g. a cell at column 2 with colspan 3 gives 5.
        info.col = spanHelper.getNextColumn();
        spanHelper.addCell(info.rowspan, info.colspan);

        int cols = spanHelper.getNextColumn();
        if (cols > maxCols[0]) {
            maxCols[0] = cols;
        }

        // The 1-based column number becomes the cell's first child; because it is not an element,
        // the alignment loops below skip it.
        if (columnNumberPI) {
            ProcessingInstruction pi = new ProcessingInstruction(
                "column-number", Integer.toString(1 + info.col));
            cell.insertChild(cell.getFirstChild(), pi);
        }

        // Compute the halign commonly shared by all the paragraphs in
        // cell.

        HAlign align0 = null;

        // Every element child votes: a paragraph gives its align attribute, or LEFT if absent, and
        // any other element gives LEFT. The first disagreement makes align0 null, and so does a
        // cell with no element children.
        for (Node child = cell.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;

                HAlign align_ = HAlign.LEFT; // default if not P or pseudo-P.
                if (isParagraph(elem)) {
                    String s = elem.getAttribute(ALIGN_ATTR);
                    if (s != null) {
                        align_ = HAlign.parse(s);
                    }
                }

                if (align0 == null) {
                    align0 = align_;
                } else if (align_ != align0) {
                    align0 = null;
                    break;
                }
            }
        }

        info.align = align0;

        if (align0 != null && align0 != HAlign.LEFT) {
            // Set the commonly shared align on cell.

            cell.putAttribute(ALIGN_ATTR, align0.toString());
        }

        // With a common align, that align now sits on the cell or is the LEFT default, so
        // paragraphs drop theirs; with mixed alignment, paragraphs keep it.
        for (Node child = cell.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;

                if (isParagraph(elem)) {
                    if (align0 != null) {
                        elem.removeAttribute(ALIGN_ATTR);
                    }
                } else {
                    // Any non-paragraph element (e.g. a nested table)
                    // loses its align attribute.
                    elem.removeAttribute(ALIGN_ATTR);
                }
            }
        }

        // The width survives only in CellInfo.width, where addCols turns it into colgroup
        // percentages.
        cell.removeAttribute(WIDTH_ATTR);

        // Spans are rewritten with their capped values, and a span of 1 is left implicit.
        if (info.colspan <= 1) {
            cell.removeAttribute(COLSPAN_ATTR);
        } else {
            cell.putAttribute(COLSPAN_ATTR, Integer.toString(info.colspan));
        }

        if (info.rowspan <= 1) {
            cell.removeAttribute(ROWSPAN_ATTR);
        } else {
            cell.putAttribute(ROWSPAN_ATTR, Integer.toString(info.rowspan));
        }

        if (info.valign == null || info.valign == VAlign.MIDDLE) {
            // Since middle is the default.

            cell.removeAttribute(VALIGN_ATTR);
        }

        return info;
    }

    /**
     * A paragraph here is a p element that is not a Word list item.
     */
    private static boolean isParagraph(Element elem)
    {
        if (elem.getName() != P_ELEM) {
            return false;
        }

        // List items have an mso-list value starting with "l".

        String s = elem.getAttribute(MSO_LIST_ATTR);
        if (s != null && s.startsWith("l")) {
            return false;
        }

        return true;
    }

    /**
     * Needs every td to carry a CellInfo, and each cell's columns to fit within maxCols, which
     * processCell raises to the column reached after each cell.
     */
    private static void addCols(Element table, int maxCols)
    {
        ColInfo[] cols = new ColInfo[maxCols];
        for (int i = 0; i < maxCols; ++i) {
            cols[i] = new ColInfo();
        }

        // Direct rows were already moved into a tbody, so rows are scanned both directly and
        // inside thead or tbody.
        for (Node child = table.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name name = elem.getName();

                if (name == TR_ELEM) {
                    traverseRow(elem, cols);
                } else if (name == THEAD_ELEM || name == TBODY_ELEM) {
                    traverseRows(elem, cols);
                }
            }
        }

        // Compute values for <colgroup>.

        int totalWidth = 0;
        // totalWidth stays positive only if every column has a known width; one unknown sets it to
        // MIN_VALUE, and the >= 0 guard keeps later widths from adding it back up.
        boolean hasAlign = false;

        for (int i = 0; i < maxCols; ++i) {
            ColInfo col = cols[i];

            if (col.width > 0) {
                if (totalWidth >= 0) {
                    totalWidth += col.width;
                }
            } else {
                totalWidth = Integer.MIN_VALUE;
            }

            // Records whether any column has a common non-left align that a colgroup must carry.
            if (!hasAlign && col.align != null && col.align != HAlign.LEFT) {
                hasAlign = true;
            }
        }

        // Generate <colgroup>.

        if (totalWidth > 0 || hasAlign) {
            // Each colgroup is inserted before the same original first element, so the colgroups
            // land in column order ahead of all rows.
            Element firstChild = table.getFirstChildElement();
            int sum = 0;

            for (int i = 0; i < maxCols; ++i) {
                ColInfo col = cols[i];

                Element colgroup = new Element(COLGROUP_ELEM);
                table.insertChild(firstChild, colgroup);

                if (totalWidth > 0) {
                    if (col.width > 0) {
                        int percent; // [0,100]
                        // Integer division drops fractions, so the last column takes the
                        // remainder: widths 1000, 1000, 1000 give 33%, 33% and 100 - 66 = 34%.
                        if (i == maxCols-1) {
                            // Make sure that sum is exactly 100.
                            percent = 100 - sum;
                        } else {
                            // 100.0 * col.width / totalWidth
                            percent = 100 * col.width / totalWidth;
                            sum += percent;
                        }

                        colgroup.putAttribute(WIDTH_ATTR,
                            Integer.toString(percent) +"%");
                    }
                }

                if (col.align != null && col.align != HAlign.LEFT) {
                    // Set "align" on <COLGROUP>.

                    colgroup.putAttribute(ALIGN_ATTR, col.align.toString());
                }
            }
        }

        // Runs even when no colgroup was written, so every cell still loses its CellInfo.
        for (Node child = table.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name name = elem.getName();

                if (name == TR_ELEM) {
                    cleanRow(elem, cols);
                } else if (name == THEAD_ELEM || name == TBODY_ELEM) {
                    cleanRows(elem, cols);
                }
            }
        }
    }

    private static void traverseRows(Element parent, ColInfo[] cols)
    {
        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;

                if (elem.getName() == TR_ELEM) {
                    traverseRow(elem, cols);
                }
            }
        }
    }

    /**
     * Only tds count; each td's width is split among its spanned columns, and its align counts for
     * its starting column only.
     */
    private static void traverseRow(Element row, ColInfo[] cols)
    {
        for (Node child = row.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;

                if (elem.getName() == TD_ELEM) {
                    CellInfo info = (CellInfo)
                        elem.getProperty(CELL_INFO_PROP);

                    // Each spanned column keeps the smallest positive share seen. A 3000-twip cell
                    // over two columns gives 1500 each, and a later 1200-twip cell in column 0
                    // lowers that column to 1200. A share of 0, from a width below colspan, only
                    // fills a column with no width yet.
                    if (info.width > 0) {
                        // Distribute width among columns.

                        int width = info.width / info.colspan;

                        int i0 = info.col;
                        int i1 = info.col + info.colspan - 1;
                        for (int i = i0; i <= i1; ++i) {
                            ColInfo col = cols[i];
                            if (col.width <= 0) {
                                col.width = width;
                            } else if (width > 0 && width < col.width) {
                                col.width = width;
                            }
                        }
                    }

                    // Compute halign common shared by... see
                    // processCell().

                    final int NONE = 0;
                    final int ALL = 1;
                    final int MIXED = 2;

                    ColInfo col = cols[info.col];
                    // A cell with mixed paragraph alignment makes its column MIXED for good, and
                    // MIXED ignores all later cells.
                    if (info.align == null) {
                        col.align = null;
                        col.alignState = MIXED;
                    } else {
                        switch (col.alignState) {
                        case NONE:
                            col.align = info.align;
                            col.alignState = ALL;
                            break;
                        case ALL:
                            if (info.align != col.align) {
                                col.align = null;
                                col.alignState = MIXED;
                            }
                        // ALL falls into default, which only breaks.
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void cleanRows(Element parent, ColInfo[] cols)
    {
        for (Node child = parent.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;

                if (elem.getName() == TR_ELEM) {
                    cleanRow(elem, cols);
                }
            }
        }
    }

    /**
     * Detaches each td's CellInfo. When the cell's starting column has a common align, the cell's
     * own align is dropped, because a colgroup carries it or it is the LEFT default.
     */
    private static void cleanRow(Element row, ColInfo[] cols)
    {
        for (Node child = row.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;

                if (elem.getName() == TD_ELEM) {
                    CellInfo info = (CellInfo)
                        elem.removeProperty(CELL_INFO_PROP);

                    ColInfo col = cols[info.col];
                    if (col.align != null) {
                        elem.removeAttribute(ALIGN_ATTR);
                    }
                }
            }
        }
    }
}
