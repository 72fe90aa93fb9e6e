/*
 * Normalizes each table in a pasted document so that every row has one cell per column and styling
 * is carried in plain table attributes. processTable runs a fixed pipeline. An optional first CALS
 * pass merges body sections. annotateTable then computes each cell's column and the table width,
 * attaching CellInfo objects as element properties. An optional second CALS pass rebuilds the
 * column definitions as one colgroup per column, adjustTable clips row spans and pads short rows
 * with empty cells, and styleToTableAttrs turns style attributes into border, cellspacing, align,
 * valign and width attributes; the CellInfo and StyleInfo properties are the state these steps
 * share and are removed at the end.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.cmd.table.SpanHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class NormalizeTables extends EditTablesStep {
    /**
     * Per-cell span and position data, attached to each td or th under CELL_INFO_PROP by
     * annotateCell and read later by adjustRow and by the column-alignment lookup.
     */
    private static final class CellInfo {
        public int rowspan;
        public int colspan;
        /**
         * Zero-based index of the first column the cell occupies, filled in by annotateCell rather
         * than by forCell.
         */
        public int col;

        /**
         * Reads rowspan and colspan with 1 as default and lower bound, then caps them so that
         * later arrays stay bounded; a rowspan of 100000 becomes 65534 and a colspan of 5000
         * becomes 1000.
         */
        public static CellInfo forCell(Element cell) {
            CellInfo cellInfo = new CellInfo();
            cellInfo.rowspan =
                    cell.getIntAttribute(ROWSPAN_ATTR, 1, Integer.MAX_VALUE, 1);

            if (cellInfo.rowspan > 65534)
                cellInfo.rowspan = 65534;

            cellInfo.colspan =
                    cell.getIntAttribute(COLSPAN_ATTR, 1, Integer.MAX_VALUE, 1);

            if (cellInfo.colspan > 1000)
                cellInfo.colspan = 1000;

            return cellInfo;
        }
    }

    /**
     * Key under which a CellInfo is stored on each cell; processTable removes it when the pipeline
     * is done.
     */
    private static final Name CELL_INFO_PROP = Name.get(Namespace.NONE,
            "NormalizeTables.cellInfo");

    /**
     * Alignment and width of one element, where null or NaN means the element sets no value of its
     * own.
     */
    private static final class StyleInfo {
        public HAlign align;
        public VAlign valign;
        public double width;
        public char widthUnit;

        /**
         * For each of the three properties the style-namespace attribute wins, and the plain HTML
         * attribute is read only when it is absent. A width is parsed by CSSUtil, which also
         * reports a unit character through the one-element array; widthUnit stays 0 when no width
         * is given or no unit is reported.
         */
        public static StyleInfo forElement(Element element) {
            StyleInfo styleInfo = new StyleInfo();

            styleInfo.align = null;
            String align =
                    element.getAttribute(Constants.STYLE_TEXT_ALIGN_ATTR);
            if (align == null) {
                align = element.getAttribute(Constants.ALIGN_ATTR);
            }
            if (align != null) {
                styleInfo.align = HAlign.parse(align);
            }

            styleInfo.valign = null;
            String valign =
                    element.getAttribute(Constants.STYLE_VERTICAL_ALIGN_ATTR);
            if (valign == null) {
                valign = element.getAttribute(Constants.VALIGN_ATTR);
            }
            if (valign != null) {
                styleInfo.valign = VAlign.parse(valign);
            }

            styleInfo.width = Double.NaN;
            styleInfo.widthUnit = 0;

            String width =
                    element.getAttribute(Constants.STYLE_WIDTH_ATTR);
            if (width == null) {
                width = element.getAttribute(Constants.WIDTH_ATTR);
            }
            if (width != null) {
                char[] relUnit = new char[1];
                styleInfo.width =
                        CSSUtil.parseMultiLength(width, true,
                        element.getName() == Constants.COLGROUP_ELEM, element,
                        relUnit);
                styleInfo.widthUnit = relUnit[0];
            }

            return styleInfo;
        }
    }

    /**
     * Key under which a StyleInfo is stored on colgroups, cols, row groups and rows so that
     * lookupAlign can find inherited alignment; cells themselves never get one.
     */
    private static final Name STYLE_INFO_PROP = Name.get(Namespace.NONE,
            "NormalizeTables.styleInfo");

    public NormalizeTables() {
        super();
    }

    /**
     * The order matters. The first CALS pass must choose the body element before colgroups are
     * inserted ahead of it. The column count from annotateTable feeds both the second CALS pass
     * and adjustTable, and styleToTableAttrs still reads CellInfo properties, so cleanup comes
     * last.
     */
    @Override
    protected void processTable(Element element) {
        Element tbody = null;
        // The first CALS pass reports, through a one-element array, the element in front of which
        // column definitions are inserted later.
        if (calsCompat != CALSCompatible.NO) {
            Element[] bodyContainer = new Element[1];

            makeTableCALSCompatible1(element,
                    calsCompat == CALSCompatible.SIMPLIFIED, bodyContainer);
            tbody = bodyContainer[0];
        }

        int[] colCount = new int[1];
        annotateTable(element, colCount);

        if (calsCompat != CALSCompatible.NO) {
            makeTableCALSCompatible2(element, colCount[0], tbody);
        }

        adjustTable(element, colCount[0]);
        styleToTableAttrs(element);

        Name[] cleanupProps = new Name[] { CELL_INFO_PROP, STYLE_INFO_PROP };
        // Clears the two temporary properties set by the earlier passes.
        element.removeProperties(cleanupProps, true);
    }

    /**
     * Takes the first thead, tfoot or tbody as the insertion point for colgroups; a tfoot counts
     * only when not simplified. It merges every later tbody into the first, and in simplified mode
     * detaches the tfoot and appends its rows to the end of that tbody.
     */
    private void makeTableCALSCompatible1(Element table, boolean simplified,
            Element[] bodyContainer) {
        bodyContainer[0] = null;
        Element tfoot = null;
        Element tbody = null;

        Node child = table.getFirstChild();

        while (child != null) {
            // The next sibling is saved before the current child may be removed, so that detaching
            // it does not cut the walk short.
            Node nextChild = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == THEAD_ELEM) {
                    if (bodyContainer[0] == null)
                        bodyContainer[0] = childElem;
                } else if (name == TFOOT_ELEM) {
                    if (simplified) {
                        table.removeChild(childElem);
                        tfoot = childElem;
                    } else {
                        if (bodyContainer[0] == null)
                            bodyContainer[0] = childElem;
                    }
                } else if (name == TBODY_ELEM) {
                    if (bodyContainer[0] == null)
                        bodyContainer[0] = childElem;

                    if (tbody == null) {
                        tbody = childElem;
                    } else {
                        // A further tbody is removed and its rows appended to the first, so a
                        // table with three tbody sections ends with one tbody holding all rows in
                        // order.
                        table.removeChild(childElem);
                        moveChildren(childElem, tbody);
                    }
                }
            }

            child = nextChild;
        }

        if (tfoot != null) {
            // Moving the footer needs a tbody to receive its rows; the footer was already detached
            // inside the loop.
            assert tbody != null;
            moveChildren(tfoot, tbody);
        }
    }

    /**
     * Snapshots the child array, empties the source, then appends each node to the target in the
     * original order.
     */
    private static final void moveChildren(Element from, Element to) {
        Node[] children = from.getChildren();
        from.removeAllChildren();

        for (Node child : children) {
            to.appendChild(child);
        }
    }

    /**
     * Detaches all colgroup children of the table and reinserts their columns before tbody, the
     * element chosen by the first CALS pass. It then pads with empty colgroups until there are
     * colCount of them.
     */
    private void makeTableCALSCompatible2(Element table, int colCount,
            Element tbody) {
        assert tbody != null;
        ArrayList<Element> cols = new ArrayList<Element>();

        Node child = table.getFirstChild();

        while (child != null) {
            Node nextChild = child.getNextElement();

            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;

                if (childElem.getName() == COLGROUP_ELEM) {
                    table.removeChild(childElem);
                    cols.add(childElem);
                }
            }

            child = nextChild;
        }

        // Running count of columns already emitted; each branch below advances it by the number of
        // columns it produced.
        int col = 0;

        //! <colgroup> in XHTML can contain <col>s. Each column is turned
        //! into a <colgroup> of its own.
        for (Element col2 : cols) {
            // A colgroup with a span is expanded by itself, and any col children it holds are
            // ignored.
            if (col2.hasAttribute(SPAN_ATTR)) {
                col = expandCol(col2, col, table, tbody);
            } else {
                Element[] children = col2.getChildElements();

                if (children != null && children.length > 0) {
                    for (Element child2 : children) {
                        col = expandCol(child2, col, table, tbody);
                    }
                } else {
                    // An empty colgroup without a span is kept as is and counts as exactly one
                    // column.
                    table.insertChild(tbody, col2);
                    ++col;
                }
            }
        }

        // Pads the definitions to the width computed by annotateTable; with colCount 4 and a
        // single colgroup span="2", two expanded colgroups plus two empty ones are inserted.
        while (col < colCount) {
            table.insertChild(tbody, new Element(COLGROUP_ELEM));
            ++col;
        }
    }

    /**
     * Emits one colgroup per spanned column before tbody, taking each listed attribute from the
     * column and falling back to an enclosing colgroup. Returns the column index after the last
     * one emitted, so a col with span 3 starting at index 2 adds three colgroups and returns 5.
     */
    private static final int expandCol(Element col, int firstColIdx,
            Element parent, Element tbody) {
        Element colgroup = null;
        Element colgroup2 = col.getParentElement();
        if (colgroup2 != null && colgroup2.getName() == COLGROUP_ELEM) {
            colgroup = colgroup2;
        }

        Name[] names = new Name[] {
                ID_ATTR,
                LANG_ATTR,
                ALIGN_ATTR,
                VALIGN_ATTR,
                WIDTH_ATTR,
                STYLE_CLASS_ATTR
        };

        // The span is limited to 1 through 1000 and defaults to 1.
        int span = col.getIntAttribute(SPAN_ATTR, 1, 1000, 1);

        for (int i = 0; i < span; ++i) {
            Element col2 = new Element(COLGROUP_ELEM);

            for (Name name : names) {
                //! <col>-level attributes take precedence over
                //! <colgroup>-level attributes.
                String value = col.getAttribute(name);
                if (value == null && colgroup != null)
                    value = colgroup.getAttribute(name);

                // Only the first generated colgroup keeps the id, so expanding a span never
                // duplicates an identifier.
                if (name == ID_ATTR && i > 0)
                    value = null;

                if (value != null)
                    col2.putAttribute(name, value);
            }

            //! The style:* attributes of the enclosing <colgroup> are
            //! copied first, then those of the column itself.
            if (colgroup != null)
                copyStyleAttributes(colgroup, col2);

            copyStyleAttributes(col, col2);

            parent.insertChild(tbody, col2);
        }

        return firstColIdx + span;
    }

    /**
     * Copies every attribute in the style namespace and leaves all other attributes alone.
     */
    private static final void copyStyleAttributes(Element from, Element to) {
        Iterator<Attribute> elementAttrI = from.getAttributes();
        while (elementAttrI.hasNext()) {
            Attribute attr = elementAttrI.next();
            if (attr.name.namespace == STYLE_NAMESPACE) {
                to.putAttribute(attr.name, attr.value);
            }
        }
    }

    /**
     * One SpanHelper serves every row group, while colCount[0] accumulates across all of them and
     * ends as the largest column position reached in any row of the table.
     */
    private void annotateTable(Element table, int[] colCount) {
        SpanHelper spanHelper = new SpanHelper();

        Node child = table.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TBODY_ELEM || name == THEAD_ELEM
                        || name == TFOOT_ELEM) {
                    // Each row group starts from a freshly reset helper, because annotateRows
                    // calls reset before its first row.
                    annotateRows(childElem, spanHelper, colCount);
                }
            }

            child = child.getNextSibling();
        }
    }

    private void annotateRows(Element rowgroup, SpanHelper spanHelper,
            int[] colCount) {
        spanHelper.reset();

        Node child = rowgroup.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TR_ELEM) {
                    annotateRow(childElem, spanHelper, colCount);
                }
            }

            child = child.getNextSibling();
        }
    }

    private void annotateRow(Element row, SpanHelper spanHelper, int[] colCount) {
        spanHelper.addRow();

        Node child = row.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TD_ELEM || name == TH_ELEM) {
                    annotateCell(childElem, spanHelper, colCount);
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Assigns the cell its starting column from the helper, registers its spans, widens the table
     * count when needed, and rewrites the span attributes in normalized form.
     */
    private void annotateCell(Element cell, SpanHelper spanHelper,
            int[] colCount) {
        CellInfo cellInfo = CellInfo.forCell(cell);
        cell.putProperty(CELL_INFO_PROP, cellInfo);

        // The column is read before addCell, so it is the cell's own first column, not the one
        // after it.
        cellInfo.col = spanHelper.getNextColumn();
        spanHelper.addCell(cellInfo.rowspan, cellInfo.colspan);

        // The helper's next column after this cell is a candidate table width; the largest value
        // over all cells is kept.
        int i = spanHelper.getNextColumn();
        if (i > colCount[0])
            colCount[0] = i;

        if (columnNumberPI) {
            addColumnNumberPI(cell, cellInfo.col);
        }

        // Spans of 1 are dropped as redundant and larger ones are written back with the cap from
        // forCell applied, so colspan="1" disappears and colspan="5000" becomes "1000".
        if (cellInfo.colspan <= 1) {
            cell.removeAttribute(COLSPAN_ATTR);
        } else {
            cell.putAttribute(COLSPAN_ATTR, Integer.toString(cellInfo.colspan));
        }

        if (cellInfo.rowspan <= 1) {
            cell.removeAttribute(ROWSPAN_ATTR);
        } else {
            cell.putAttribute(ROWSPAN_ATTR, Integer.toString(cellInfo.rowspan));
        }
    }

    /**
     * Prepends a column-number processing instruction holding the 1-based column, so zero-based
     * column 0 yields data "1".
     */
    private static void addColumnNumberPI(Element cell, int col) {
        ProcessingInstruction pi = new ProcessingInstruction("column-number",
                Integer.toString(1 + col));

        cell.insertChild(cell.getFirstChild(), pi);
    }

    /**
     * Must run after annotateTable, because adjustRow reads the CellInfo property of every cell.
     */
    private void adjustTable(Element table, int colCount) {
        Node child = table.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TBODY_ELEM || name == THEAD_ELEM
                        || name == TFOOT_ELEM) {
                    adjustRows(childElem, colCount);
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Builds an occupancy grid of rows by colCount for one row group and marks every slot covered
     * by a cell or a span. It then appends an empty td to each row for every slot left free.
     */
    private void adjustRows(Element rowgroup, int colCount) {
        // The grid height counts all child elements, which equals the number of tr rows only when
        // the group holds nothing but rows, as the assertion below expects.
        int rowCount = rowgroup.getChildElementCount();
        boolean[][] occupied = new boolean[rowCount][colCount];

        int j = 0;
        Node child = rowgroup.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TR_ELEM) {
                    adjustRow(childElem, j, rowCount, occupied);
                    ++j;
                }
            }

            child = child.getNextSibling();
        }
        assert j == rowCount;

        j = 0;
        child = rowgroup.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TR_ELEM) {
                    boolean[] occupiedRow = occupied[j];

                    // Free slots are filled with cells appended after the row's existing ones;
                    // with colCount 3 and a row holding one plain cell, two new td elements are
                    // added, numbered 2 and 3 when column PIs are enabled.
                    for (int i = 0; i < colCount; ++i) {
                        if (!occupiedRow[i]) {
                            Element cell = NormalizeBody.newTd();
                            childElem.appendChild(cell);

                            if (columnNumberPI) {
                                addColumnNumberPI(cell, i);
                            }
                        }
                    }

                    ++j;
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Marks in occupied every slot the row's cells cover, first clipping any rowspan that would
     * run past the last row of the group.
     */
    private void adjustRow(Element row, int rowIdx, int rowCount,
            boolean[][] occupied) {
        Node child = row.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TD_ELEM || name == TH_ELEM) {
                    CellInfo cellInfo =
                            (CellInfo) childElem.getProperty(CELL_INFO_PROP);

                    // At row index 2 of a 4-row group, a rowspan of 5 is cut to 2 and the
                    // attribute rewritten; a clipped value of 1 removes the attribute instead.
                    if (rowIdx + cellInfo.rowspan > rowCount) {
                        cellInfo.rowspan = rowCount - rowIdx;

                        if (cellInfo.rowspan <= 1) {
                            childElem.removeAttribute(ROWSPAN_ATTR);
                        } else {
                            childElem.putAttribute(ROWSPAN_ATTR,
                                    Integer.toString(cellInfo.rowspan));
                        }
                    }

                    // The covered rectangle runs from col to col+colspan-1 across and from rowIdx
                    // to rowIdx+rowspan-1 down; the clipping above keeps the row index inside the
                    // grid.
                    int c2 = cellInfo.col + cellInfo.colspan;
                    for (int i = cellInfo.col; i < c2; ++i) {
                        int r2 = rowIdx + cellInfo.rowspan;
                        for (int j = rowIdx; j < r2; ++j) {
                            occupied[j][i] = true;
                        }
                    }
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Decides border and cellspacing for the table and writes its width. It then converts the
     * styles of colgroups and row groups in document order, so that each StyleInfo is stored
     * before anything beneath it looks it up.
     */
    private void styleToTableAttrs(Element table) {
        // A value of -1 means undecided; each later rule applies only while the value is still
        // negative.
        int border = -1;

        // A border style other than none on any side forces border 1; a missing style counts as
        // none.
        if (!"none".equals(table.getNmtokenAttribute(
                STYLE_BORDER_TOP_STYLE_ATTR, "none"))
                || !"none".equals(table.getNmtokenAttribute(
                STYLE_BORDER_RIGHT_STYLE_ATTR, "none"))
                || !"none".equals(table.getNmtokenAttribute(
                STYLE_BORDER_BOTTOM_STYLE_ATTR, "none"))
                || !"none".equals(table.getNmtokenAttribute(
                STYLE_BORDER_LEFT_STYLE_ATTR, "none"))) {
            border = 1;
        }

        if (border < 0 && table.hasAttribute(BORDER_ATTR)) {
            border = table.getIntAttribute(BORDER_ATTR, 0, Integer.MAX_VALUE, 1);
        }

        // A frame other than void, or rules other than none, also yields a border.
        if (border < 0
                && (!"void".equals(table.getNmtokenAttribute(FRAME_ATTR, "void"))
                || !"none".equals(table.getNmtokenAttribute(RULES_ATTR, "none")))) {
            border = 1;
        }

        // Without any other hint, a table with a thead gets border 1 and one without gets 0, so
        // the border attribute is always written.
        if (border < 0) {
            Element thead = NormalizeBody.findChildByName(table, THEAD_ELEM);
            border = (thead == null ? 0 : 1);
        }

        table.putAttribute(BORDER_ATTR, Integer.toString(border));

        int cellspacing = -1;

        // Collapsed borders mean zero spacing, whatever the other attributes say.
        if ("collapse".equals(table.getNmtokenAttribute(
                STYLE_BORDER_COLLAPSE_ATTR, "separate"))) {
            cellspacing = 0;
        }

        if (cellspacing < 0) {
            String[] cellspacing2 =
                    table.getListAttribute(STYLE_BORDER_SPACING_ATTR, null);

            // Only the first border-spacing value is used, rounded to the nearest integer, so a
            // parsed 2.6 gives 3; negative or unparsable values fall through to the next rule.
            if (cellspacing2 != null && cellspacing2.length > 0) {
                double v = CSSUtil.parseLength(true, cellspacing2[0], table);
                if (!Double.isNaN(v) && v >= 0.0) {
                    cellspacing = (int) Math.rint(v);
                }
            }
        }

        // Last, an existing cellspacing attribute is kept; when none of the three sources applies,
        // no attribute is written.
        if (cellspacing < 0) {
            cellspacing = table.getIntAttribute(CELLSPACING_ATTR, 0,
                    Integer.MAX_VALUE, -1);
        }

        if (cellspacing >= 0) {
            table.putAttribute(CELLSPACING_ATTR, Integer.toString(cellspacing));
        }

        StyleInfo styleInfo = StyleInfo.forElement(table);
        setWidth(table, styleInfo);

        Node child = table.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == COLGROUP_ELEM) {
                    styleToColAttrs(childElem);
                } else if (name == TBODY_ELEM || name == THEAD_ELEM
                        || name == TFOOT_ELEM) {
                    styleToRowAttrs(childElem);
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Caches the StyleInfo before converting, so that nested col elements and later cell lookups
     * can read it, then recurses into col children.
     */
    private void styleToColAttrs(Element colOrColgroup) {
        StyleInfo styleInfo = StyleInfo.forElement(colOrColgroup);
        colOrColgroup.putProperty(STYLE_INFO_PROP, styleInfo);

        // A col whose enclosing colgroup has the same alignment loses its own attribute. A
        // colgroup directly under the table inherits nothing, so it keeps any alignment it sets.
        setAlign(colOrColgroup, styleInfo, null);
        setValign(colOrColgroup, styleInfo, null);
        setWidth(colOrColgroup, styleInfo);

        Node child = colOrColgroup.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == COL_ELEM) {
                    styleToColAttrs(childElem);
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Does nothing unless the element sets its own alignment. Otherwise it compares that alignment
     * with the inherited one, or with defaultAlign when nothing is inherited, and writes align
     * only when they differ. A th centred with nothing inherited matches its CENTER default, so
     * its align attribute is removed.
     */
    private static void setAlign(Element element, StyleInfo styleInfo,
            HAlign defaultAlign) {
        if (styleInfo.align != null) {
            HAlign align = (HAlign) lookupAlign(false, element);

            if (align == null)
                align = defaultAlign;

            if (styleInfo.align != align) {
                element.putAttribute(ALIGN_ATTR, styleInfo.align.toString());
            } else {
                element.removeAttribute(ALIGN_ATTR);
            }
        }
    }

    /**
     * Works like setAlign for vertical alignment; a cell whose own valign equals the inherited
     * value, or MIDDLE when none is inherited, loses its valign attribute.
     */
    private static void setValign(Element element, StyleInfo styleInfo,
            VAlign defaultValign) {
        if (styleInfo.valign != null) {
            VAlign valign = (VAlign) lookupAlign(true, element);

            if (valign == null)
                valign = defaultValign;

            if (styleInfo.valign != valign) {
                element.putAttribute(VALIGN_ATTR, styleInfo.valign.toString());
            } else {
                element.removeAttribute(VALIGN_ATTR);
            }
        }
    }

    /**
     * Returns an HAlign, a VAlign or null. Horizontal alignment checks the cell's column
     * definition before its row and row group, while vertical alignment checks the row and row
     * group first and the column last. Elements that are not cells have no CellInfo, so for them
     * only ancestors count.
     */
    private static Object lookupAlign(boolean vertical, Element element) {
        Object align = null;

        //! Horizontal alignment: first, look at the column definition.
        if (!vertical) {
            align = getAlignFromColOrGroup(false, element);
        }

        //! Next, get align from the ancestors up to the <table>.
        if (align == null) {
            Element elem = element.getParentElement();

            // Stops before the table, so table-level alignment is never inherited.
            while (elem != null && elem.getName() != TABLE_ELEM) {
                align = getAlign(vertical, elem);
                if (align != null)
                    break;

                elem = elem.getParentElement();
            }
        }

        //! Vertical alignment: last, look at the column definition.
        if (align == null && vertical) {
            align = getAlignFromColOrGroup(true, element);
        }

        return align;
    }

    /**
     * Expects the element to carry a StyleInfo stored earlier by styleToColAttrs or
     * styleToRowAttrs.
     */
    private static Object getAlign(boolean vertical, Element element) {
        StyleInfo styleInfo =
                (StyleInfo) element.getProperty(STYLE_INFO_PROP);

        return (vertical ? styleInfo.valign : styleInfo.align);
    }

    private static Object getAlignFromColOrGroup(boolean vertical,
            Element cellElem) {
        Object align = null;
        CellInfo cellInfo = (CellInfo) cellElem.getProperty(CELL_INFO_PROP);

        if (cellInfo != null) {
            Element colOrColgroup = getColOrGroup(cellElem, cellInfo.col);

            if (colOrColgroup != null) {
                align = getAlign(vertical, colOrColgroup);

                if (align == null) {
                    //! A <col> without alignment of its own falls back to
                    //! that of its enclosing <colgroup>.
                    Element colgroup = colOrColgroup.getParentElement();
                    if (colgroup != null && colgroup.getName() == COLGROUP_ELEM) {
                        align = getAlign(vertical, colgroup);
                    }
                }
            }
        }

        return align;
    }

    /**
     * Walks up to the enclosing table, then counts columns through its colgroups in document order
     * and returns the col or empty colgroup covering col, or null. With a colgroup span="2"
     * followed by a colgroup holding a col span="3", column 3 falls in indexes 2 to 4, so that col
     * is returned.
     */
    private static Element getColOrGroup(Element cellElem, int col) {
        Element table = null;

        for (Element elem = cellElem; elem != null; elem = elem.getParentElement()) {
            if (elem.getName() == TABLE_ELEM) {
                table = elem;
                break;
            }
        }

        if (table != null) {
            int i = 0;

            Node child = table.getFirstChild();

            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    Element colgroup = (Element) child;

                    if (colgroup.getName() == COLGROUP_ELEM) {
                        Node colChild = colgroup.getFirstChild();
                        // Only an empty colgroup is counted by its own span; a colgroup with any
                        // child node counts through its col children alone.
                        if (colChild == null) { // <colgroup span/>
                            int span =
                                    colgroup.getIntAttribute(SPAN_ATTR, 1,
                                    1000, 1);

                            if (col >= i && col < i + span) {
                                return colgroup;
                            }

                            i += span;
                        }

                        while (colChild != null) {
                            if (colChild.getType() == Node.Type.ELEMENT) {
                                Element colElem = (Element) colChild;

                                if (colElem.getName() == COL_ELEM) {
                                    int span =
                                            colElem.getIntAttribute(SPAN_ATTR, 1,
                                            1000, 1);

                                    if (col >= i && col < i + span) {
                                        return colElem;
                                    }

                                    i += span;
                                }
                            }

                            colChild = colChild.getNextSibling();
                        }
                    }
                }

                child = child.getNextSibling();
            }
        }

        return null;
    }

    /**
     * Rounds the width to an integer and appends the unit character when there is one, so 33.4
     * with no unit becomes "33"; a NaN width leaves any existing attribute untouched.
     */
    private static void setWidth(Element element, StyleInfo styleInfo) {
        if (!Double.isNaN(styleInfo.width)) {
            String width = Integer.toString((int) Math.rint(styleInfo.width));

            if (styleInfo.widthUnit != 0) {
                width = width + styleInfo.widthUnit;
            }

            element.putAttribute(WIDTH_ATTR, width);
        }
    }

    /**
     * Stores the StyleInfo before recursing so rows and cells below can inherit it; row groups and
     * rows both pass through this same recursion.
     */
    private void styleToRowAttrs(Element rowgroup) {
        StyleInfo styleInfo = StyleInfo.forElement(rowgroup);
        rowgroup.putProperty(STYLE_INFO_PROP, styleInfo);

        setAlign(rowgroup, styleInfo, null);
        setValign(rowgroup, styleInfo, null);

        Node child = rowgroup.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name name = childElem.getName();

                if (name == TR_ELEM) {
                    styleToRowAttrs(childElem);
                } else if (name == TD_ELEM || name == TH_ELEM) {
                    styleToCellAttrs(childElem);
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Cells get no cached StyleInfo. Their default alignment follows the cell kind, centre for th
     * and left for td, with middle as the vertical default.
     */
    private void styleToCellAttrs(Element cell) {
        StyleInfo styleInfo = StyleInfo.forElement(cell);

        setAlign(cell,
                styleInfo,
                (cell.getName() == TH_ELEM ? HAlign.CENTER : HAlign.LEFT));

        setValign(cell, styleInfo, VAlign.MIDDLE);
        setWidth(cell, styleInfo);
    }
}
