/*
 * Computes DocBook table styling for the styled view. findStyleSpec picks the rule by the
 * element's local name and fills only the first StyleSpec: outer frame borders for tgroup;
 * alignment, spans, start column, width, header look and separator borders for entry and entrytbl;
 * an inherited background for tbody and row. Cell styling first runs rowGroupInfo.compute to fill
 * cellInfo with the cell's column, spans and spanspec/colspec data. Each attribute is then
 * resolved by walking outward from the cell to row, spec, tgroup and table. The instance keeps one
 * mutable StyleValue for each per-cell property and rewrites it on every call, so values placed in
 * a spec reflect the latest cell processed.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

public class StyleSpecsImpl extends StyleSpecsBase
{
    /**
     * Values of the table frame attribute; addTableGroupStyle maps each accepted keyword to one
     * constant.
     */
    private enum Frame {NONE, ALL, SIDES, TOP, BOTTOM, TOPBOT}    
    
    /**
     * Pairs of element local name and attribute name, read two at a time by the constructor, so
     * the array must keep an even length. Each pair is registered as a dependency with the view
     * factory.
     */
    private static final String[] DEPENDENCIES = {
        "table", "frame",
        "table", "rowsep",
        "table", "colsep",
        "table", "rowheader",
            
        "informaltable", "frame",
        "informaltable", "rowsep",
        "informaltable", "colsep",
        "informaltable", "rowheader",
        
        "tgroup", "rowsep",
        "tgroup", "colsep",
        "tgroup", "align",
        
        "tgroup", "cols",
        "thead", "valign", 
        "tfoot", "valign",
        "tbody", "valign",
        "row", "valign",
        "row", "rowsep",
        
        "entry", "rowsep",
        "entry", "colsep",
        "entry", "valign",
        "entry", "align", 
        "entry", "spanname",
        "entry", "namest",
        "entry", "nameend",
        "entry", "colname", 
        "entry", "morerows", 
        
        "entrytbl", "rowsep",
        "entrytbl", "colsep",
        "entrytbl", "align",
        "entrytbl", "spanname",
        "entrytbl", "namest",
        "entrytbl", "nameend",
        "entrytbl", "colname",
        "entrytbl", "cols"};
    
    protected final ViewFactoryBase viewFactory;
    protected final boolean showGridlines;
    
    /**
     * Filled for each cell by compute; it also exposes the cell's tgroup and row group, which the
     * header and border rules below read.
     */
    private RowGroupInfo rowGroupInfo = new RowGroupInfo();
    /**
     * Output of rowGroupInfo.compute for the current cell: its element, column index, row and
     * column spans, and any spanspec or start-column colspec.
     */
    private CellInfo cellInfo = new CellInfo();
    
    /**
     * Values shared across calls. The setters below re-initialise these same objects instead of
     * creating new ones, so a spec filled earlier sees the newest cell's values.
     */
    private StyleValue textAlignValue = 
        StyleValue.createIdentifier(StyleValue.Keyword.LEFT);	
    private StyleValue verticalAlignValue = 
        StyleValue.createIdentifier(StyleValue.Keyword.BASELINE);
    private StyleValue rowSpanValue = StyleValue.createNumber(1.0);
    private StyleValue columnSpanValue = StyleValue.createNumber(1.0);
    private StyleValue startColumnValue = StyleValue.createNumber(0.0);
    /**
     * Rewritten in place by parseColWidth and assigned to a spec only when a cell's colwidth
     * parses.
     */
    private StyleValue widthValue = StyleValue.createDimension(1.0, "*");
    
    /**
     * Style for suppressed borders, chosen once in the constructor from showGridlines and used by
     * every setBorder method.
     */
    private final StyleValue noneValue;
    
    private static final StyleValue solidValue = 
        StyleValue.createIdentifier(StyleValue.Keyword.SOLID);
    private static final StyleValue inheritValue = 
        StyleValue.createIdentifier(StyleValue.Keyword.INHERIT);
    private static final StyleValue boldValue = 
        StyleValue.createIdentifier(StyleValue.Keyword.BOLD);
    private static final StyleValue headerBgValue = 
        StyleValue.createColor(new Color(240, 240, 240));
    
    /////////////////////////////////////////////////////////////////////////
    // public protocol
    /////////////////////////////////////////////////////////////////////////
    
    public StyleSpecsImpl(ViewFactoryBase viewFactory, boolean showGridlines)
    {    
        this.viewFactory = viewFactory;
        this.showGridlines = showGridlines;
        if (showGridlines) {
            // With gridlines on, suppressed borders get the gridline identifier instead of none.
            noneValue = StyleValue.createIdentifier("gridline");
        } else {
            noneValue = StyleValue.createIdentifier(StyleValue.Keyword.NONE);
        }
        
        // Steps by two: DEPENDENCIES[i] is the element name and DEPENDENCIES[i+1] is its attribute
        // name.
        for (int i = 0; i < DEPENDENCIES.length; i += 2) {
            viewFactory.addDependency(null, DEPENDENCIES[i], 
                Namespace.NONE, DEPENDENCIES[i+1]);
        }
    }
    
    /**
     * Fills at most specs[0] and returns how many specs were filled, 0 or 1. Elements other than
     * entry, entrytbl, tgroup, tbody and row get 0.
     */
    public int findStyleSpec(Element element, StyleSpec[] specs)
    {
        String name = element.getLocalName();
        
        if ("entry".equals(name)) {
            // Returns 0 when addCellStyle fails because compute could not place the entry.
            return addCellStyle(element, false, specs[0]) ? 1 : 0;
        } else if ("tbody".equals(name) || "row".equals(name)) {
            // Background color is inherited from the enclosing element.
            specs[0].backgroundColor = inheritValue;
            return 1;
        } else if ("entrytbl".equals(name)) {
            return addCellStyle(element, true, specs[0]) ? 1 : 0;
        } else if ("tgroup".equals(name)) {
            return addTableGroupStyle(element, specs[0]) ? 1 : 0;
        } else {
            return 0;
        }
    }
    
    // --------------------------------------------------------------------
    // StyleSpecsImpl.
    // --------------------------------------------------------------------
    
    private boolean addTableGroupStyle(Element tableGroup, StyleSpec spec)
    {
        // Only a tgroup whose parent is table or informaltable gets frame borders; any other
        // parent returns false, so no spec is reported.
        Element table = tableGroup.getParentElement();
        if (table == null) {
            return false;
        }
        
        String name = table.getLocalName();
        if (!isTableLocalName(name)) {
            return false;
        }
        
        // A missing frame defaults to ALL, while an unrecognised value falls to NONE. The value is
        // compared without trimming, so " all" counts as unrecognised.
        Frame frame = Frame.ALL;
        String frameAttr = table.getAttribute(TableAttributeName.FRAME);
        if (frameAttr != null) {
            if (frameAttr.equals("all")) {
                frame = Frame.ALL;
            } else if (frameAttr.equals("none")) {
                frame = Frame.NONE;
            } else if (frameAttr.equals("topbot")) {
                frame = Frame.TOPBOT;
            } else if (frameAttr.equals("sides")) {
                frame = Frame.SIDES;
            } else if (frameAttr.equals("top")) {
                frame = Frame.TOP;
            } else if (frameAttr.equals("bottom")) {
                frame = Frame.BOTTOM;
            } else {
                frame = Frame.NONE;
            }
        }
        
        // Top and bottom frame edges go only on the first and last tgroup, so stacked tgroups get
        // no inner frame line. For example, frame="all" with three tgroups gives the middle one
        // only left and right borders.
        switch (frame) {
        case TOPBOT:
            setBorderTop(spec, isFirstTableGroup(tableGroup));
            setBorderRight(spec, false);
            setBorderBottom(spec, isLastTableGroup(tableGroup));
            setBorderLeft(spec, false);
            break;
        case TOP:
            setBorderTop(spec, isFirstTableGroup(tableGroup));
            setBorderRight(spec, false);
            setBorderBottom(spec, false);
            setBorderLeft(spec, false);
            break;
        case BOTTOM:
            setBorderTop(spec, false);
            setBorderRight(spec, false);
            setBorderBottom(spec, isLastTableGroup(tableGroup));
            setBorderLeft(spec, false);
            break;
        case ALL:
            setBorderTop(spec, isFirstTableGroup(tableGroup));
            setBorderRight(spec, true);
            setBorderBottom(spec, isLastTableGroup(tableGroup));
            setBorderLeft(spec, true);
            break;
        case SIDES:
            setBorderTop(spec, false);
            setBorderRight(spec, true);
            setBorderBottom(spec, false);
            setBorderLeft(spec, true);
            break;
        default: // NONE			
            setBorderTop(spec, false);
            setBorderRight(spec, false);
            setBorderBottom(spec, false);
            setBorderLeft(spec, false);
            break;
        }
        
        return true;
    }
    
    /**
     * Shared by the tgroup frame rule, the row header check and the separator lookups.
     */
    protected static final boolean isTableLocalName(String name)
    {
        return "table".equals(name) || "informaltable".equals(name);
    }
    
    private void setBorderTop(StyleSpec spec, boolean visible)
    {
        if (visible) {
            spec.borderTopStyle = solidValue;
        } else {
            spec.borderTopStyle = noneValue;
        }
    }
    
    private void setBorderBottom(StyleSpec spec, boolean visible)
    {
        if (visible) {
            spec.borderBottomStyle = solidValue;
        } else {
            spec.borderBottomStyle = noneValue;
        }
    }
    
    private void setBorderLeft(StyleSpec spec, boolean visible)
    {
        if (visible) {
            spec.borderLeftStyle = solidValue;
        } else {
            spec.borderLeftStyle = noneValue;
        }
    }
    
    private void setBorderRight(StyleSpec spec, boolean visible)
    {
        if (visible) {
            spec.borderRightStyle = solidValue;
        } else {
            spec.borderRightStyle = noneValue;
        }
    }
    
    /**
     * Scans preceding siblings for another tgroup element, skipping text and other nodes. A table
     * with a single tgroup counts as both first and last.
     */
    private static boolean isFirstTableGroup(Element tgroup)
    {
        for (Node n = tgroup.getPreviousSibling(); n != null; 
                n = n.getPreviousSibling()) {
            if ((n instanceof Element) &&
                    ((Element) n).getLocalName().equals("tgroup")) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Same scan as isFirstTableGroup, but over following siblings.
     */
    private static boolean isLastTableGroup(Element tgroup)
    {
        for (Node n = tgroup.getNextSibling(); n != null; 
            n = n.getNextSibling()) {
            if ((n instanceof Element) &&
                ((Element) n).getLocalName().equals("tgroup")) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns false, leaving spec untouched, when compute cannot resolve the cell. Otherwise it
     * sets alignment, header look, spans, start column, any width and all four borders, then
     * returns true.
     */
    private boolean addCellStyle(Element entry, boolean entrytbl, 
        StyleSpec spec)
    {										   
        // compute must run first: every later step reads the cellInfo and rowGroupInfo fields it
        // fills.
        if (!rowGroupInfo.compute(entry, cellInfo)) {
            return false;
        } 
        
        // Lookup order for align is the entry, then its spanspec, then the colspec of its start
        // column, then the tgroup.
        String align = entry.getAttribute(TableAttributeName.ALIGN);
        if (align == null) {
            if (cellInfo.spanSpec != null) {
                align = cellInfo.spanSpec.align;
            }
            
            if (align == null && cellInfo.startColSpec != null) {
                align = cellInfo.startColSpec.align;
            }
            
            if ((align == null) && (rowGroupInfo.tableGroup != null)) {
                align = rowGroupInfo.tableGroup.getAttribute(
                    TableAttributeName.ALIGN);
            }
        } 
        
        if (align != null) {
            align = align.trim();
            // justify and char have no matching keyword here and render as left. Unknown values
            // leave textAlign unset.
            if ("left".equals(align) || "justify".equals(align) 
                || "char".equals(align)) {
                setTextAlign(spec, StyleValue.Keyword.LEFT);
            } else if ("center".equals(align)) {
                setTextAlign(spec, StyleValue.Keyword.CENTER);
            } else if ("right".equals(align)) {
                setTextAlign(spec, StyleValue.Keyword.RIGHT);
            }
        }
        
        // entrytbl cells skip valign entirely.
        if (!entrytbl) {
            String valign = entry.getAttribute(TableAttributeName.VALIGN);
            if (valign == null) {
                // Inherit valign from the enclosing row, tbody, thead or
                // tfoot.
                for (Element e = entry.getParentElement(); e != null; 
                        e = e.getParentElement()) {
                    String localName = e.getLocalName();
                    if (!localName.equals("row") && 
                        !localName.equals("tbody") &&
                        !localName.equals("thead") &&
                        !localName.equals("tfoot")) {
                        break;
                    }
                    
                    valign = e.getAttribute(TableAttributeName.VALIGN);
                    if (valign != null) {
                        break;
                    }
                }
            }
			
            if (valign != null) {
                valign = valign.trim();
                if ("middle".equals(valign)) {
                    setVerticalAlign(spec, StyleValue.Keyword.MIDDLE);
                } else if ("top".equals(valign)) {
                    setVerticalAlign(spec, StyleValue.Keyword.TOP);
                } else if ("bottom".equals(valign)) {
                    setVerticalAlign(spec, StyleValue.Keyword.BOTTOM);
                }
            }
        }
        
        // The header look applies only to column-0 body cells of a table whose rowheader is
        // firstcol. Every other cell, and every entrytbl, inherits its background.
        if (!entrytbl && isRowHeader(rowGroupInfo, cellInfo)) {
            spec.fontWeight = boldValue;
            spec.backgroundColor = headerBgValue;
        } else {
            spec.backgroundColor = inheritValue;
        }
        
        // These three are always set, each reusing its shared number value.
        setRowSpan(spec, cellInfo.rowSpan);
        setColumnSpan(spec, cellInfo.columnSpan);
        setStartColumn(spec, cellInfo.column);
        
        if (cellInfo.startColSpec != null) {
            String colwidth = cellInfo.startColSpec.width;
            // A colwidth is applied only to cells spanning exactly one column. An unparsable value
            // leaves spec.width unset.
            if ((colwidth != null) && (cellInfo.columnSpan == 1) &&
                parseColWidth(colwidth, widthValue)) {
                spec.width = widthValue;
            }
        } 
        
        // Cells never draw top or left borders; each of those edges is drawn by the cell above or
        // to the left, or by the tgroup frame.
        setBorderTop(spec, false);
        setBorderLeft(spec, false);
		
        // At the table's right edge the tgroup frame owns the line, so no column separator is
        // drawn there; otherwise colsep decides.
        setBorderRight(spec, 
            spansLastColumn(cellInfo, rowGroupInfo.tableGroup) ? 
             false : hasColSep(cellInfo, rowGroupInfo.tableGroup));
        // Likewise, a cell reaching the last body row of the last tgroup leaves the bottom line to
        // the frame; otherwise rowsep decides.
        setBorderBottom(spec, 
            spansLastRow(cellInfo, rowGroupInfo.tableGroup, 
            rowGroupInfo.rowGroup) ? 
            false : hasRowSep(cellInfo, rowGroupInfo.tableGroup));
        
        return true;
    }
    
    /**
     * Needs column 0, a row group other than thead or tfoot, and rowheader="firstcol" after
     * trimming on the tgroup's parent. Any other rowheader value, or none, yields false.
     */
    private static boolean isRowHeader(RowGroupInfo rowInfo, CellInfo cell)
    {
        if (cell.column != 0) {
            return false;
        }
        
        String rowGroupLocalName = rowInfo.rowGroup.getLocalName();
        if ("thead".equals(rowGroupLocalName) || "tfoot".equals(rowGroupLocalName)) {
            return false;
        }
        
        Element table = rowInfo.tableGroup.getParentElement();
        if (table != null) {
            String rowheader = table.getAttribute(TableAttributeName.ROWHEADER);
            if (rowheader != null) {
                rowheader = rowheader.trim();
                return "firstcol".equals(rowheader);
            }
        }
        
        return false;
    }
    
    /**
     * Re-initialises the shared value, so every spec holding it changes together.
     */
    private void setTextAlign(StyleSpec spec, StyleValue.Keyword align)
    {
        textAlignValue.initIdentifier(align);
        spec.textAlign = textAlignValue;
    }
    
    private void setVerticalAlign(StyleSpec spec, StyleValue.Keyword align)
    {
        verticalAlignValue.initIdentifier(align);
        spec.verticalAlign = verticalAlignValue;
    }
    
    private void setRowSpan(StyleSpec spec, int rowSpan)
    {
        rowSpanValue.number = rowSpan;
        spec.rowSpan = rowSpanValue;
    }
    
    private void setColumnSpan(StyleSpec spec, int columnSpan)
    {
        columnSpanValue.number = columnSpan;
        spec.columnSpan = columnSpanValue;
    }
    
    private void setStartColumn(StyleSpec spec, int column)
    {
        startColumnValue.number = column;
        spec.startColumn = startColumnValue;
    }
    
    /**
     * Parses @width. Result is placed in width. If parse is successful, 
     * width is set and return true. Otherwise nothing is done, return is
     * false.
     */ 
    private static boolean parseColWidth(String w, StyleValue width)
    {
        StyleValue.Type lenType = StyleValue.Type.UNSPECIFIED;
        double len = 0;
        String lenUnit = null;
        
        StyleValue.Type relType = StyleValue.Type.UNSPECIFIED;
        double rel = 0;
        String relUnit = "*";
        		
        String wLen = null;
        String wRel = null;
        
        // Splits at the first '+': the part before it must be the proportional star term and the
        // part after it a fixed length. For example, "2*+3pt" gives wRel "2*" and wLen "3pt". A
        // star after the plus is rejected.
        w = w.trim();
        int plus = w.indexOf('+');
        
        if (plus < 0) {
            // Without '+', a trailing star marks a proportional width such as "*" or "1.5*";
            // anything else is a fixed length such as "72pt".
            if (w.endsWith("*")) {
                wRel = w;
            } else {
                wLen = w;
            }
        } else {
            wRel = w.substring(0, plus);
            wLen = w.substring(plus + 1);
            
            if (wLen.endsWith("*")) {
                return false;
            }
        }
        
        if (wLen != null) {
            // Units are two-letter suffixes, and pi maps to picas (LENGTH_PC). A bare number such
            // as "5" is taken as points.
            if (wLen.endsWith("pt")) {
                lenType = StyleValue.Type.LENGTH_PT;
                wLen = wLen.substring(0, wLen.length() - 2);
            } else if (wLen.endsWith("in")) {
                lenType = StyleValue.Type.LENGTH_IN;
                wLen = wLen.substring(0, wLen.length() - 2);
            } else if (wLen.endsWith("cm")) {
                lenType = StyleValue.Type.LENGTH_CM;
                wLen = wLen.substring(0, wLen.length() - 2);
            } else if (wLen.endsWith("mm")) {
                lenType = StyleValue.Type.LENGTH_MM;
                wLen = wLen.substring(0, wLen.length() - 2);
            } else if (wLen.endsWith("pi")) {
                lenType = StyleValue.Type.LENGTH_PC;
                wLen = wLen.substring(0, wLen.length() - 2);
            } else {
                lenType = StyleValue.Type.LENGTH_PT; // unspecified
            }
            
            // Unparsable text becomes -1, so the single check below rejects it together with zero
            // and negative lengths. For example, "3px" matches no suffix, fails to parse and the
            // whole width is refused.
            try {
                len = Double.parseDouble(wLen);
            } catch (NumberFormatException e) {
                len = -1.0;
            }
            
            if (len <= 0.0) {
                return false;
            }
        }
        
        if (wRel != null) {
            relType = StyleValue.Type.DIMENSION;
            	
            // Reached for the text before '+'. Without a trailing star there, as in "3pt+2pt", the
            // width is refused.
            if (!wRel.endsWith("*")) {
                return false;
            }
            
            // A lone "*" means one share.
            if ("*".equals(wRel)) {
                relUnit = "*";
                rel = 1;
            } else {
                relUnit = "*";
                wRel = wRel.substring(0, wRel.length() - 1);
            
                try {
                    rel = Double.parseDouble(wRel);
                } catch (NumberFormatException e) {
                    rel = -1.0;
                }
                
                if (rel <= 0.0) {
                    return false;
                }
            }
        }
        
        // When both parts are present the result is a two-item list, length first: "2*+3pt" yields
        // [3pt, 2*].
        if (lenType != StyleValue.Type.UNSPECIFIED) {
            if (relType != StyleValue.Type.UNSPECIFIED) {
                StyleValue lenValue = StyleValue.createNumber(0.0);
                initColWidthValue(lenValue, lenType, len, lenUnit);
                StyleValue relValue = StyleValue.createNumber(0.0);
                initColWidthValue(relValue, relType, rel, relUnit);
			
                width.initList(new StyleValue[] {lenValue, relValue});
            } else {
                initColWidthValue(width, lenType, len, lenUnit);
            }
        } else {
            if (relType == StyleValue.Type.UNSPECIFIED) {
                return false;
            }
        
            initColWidthValue(width, relType, rel, relUnit);
        }
        
        return true;
    }
    
    /**
     * Proportional parts become a dimension carrying the star unit. Fixed parts become a length
     * whose unit is the type itself, so the unit argument is ignored for them.
     */
    private final static void initColWidthValue(StyleValue value,
        StyleValue.Type type, double number, String unit)
    {
        if (type == StyleValue.Type.DIMENSION) {
            value.initDimension(number, unit);
        } else {
            value.initLength(number, type);
        }
    }
    
    //
    // Borders
    //
    
    private static boolean spansLastColumn(CellInfo cell, Element tableGroup)
    {
        // The cell must be the last entry or entrytbl among its siblings before its span is
        // compared with the column count.
        if (!isLastCell(cell.element)) {
            return false;
        }
        
        // cols is read with bounds 1 to Integer.MAX_VALUE and fallback -1, and a non-positive
        // result means no edge is detected. For example, cols="3", column 1 and span 2 give 1+2 ==
        // 3, which is the last column.
        int colnum = tableGroup.getIntAttribute(TableAttributeName.COLS, 
            1, Integer.MAX_VALUE, -1);
        if (colnum <= 0) {
            return false;
        }
        
        return (cell.column + cell.columnSpan) == colnum;
    }
    
    private static boolean isLastCell(Element cell)
    {
        for (Node n = cell.getNextSibling(); n != null; 
                n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = ((Element) n).getLocalName();
                if (name.equals("entry") || name.equals("entrytbl")) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * True only for a cell whose parent is a row in a tbody of the last tgroup and whose span
     * reaches that tbody's final row; thead and tfoot cells never count.
     */
    private static boolean spansLastRow(CellInfo cell, Element tableGroup, 
        Element rowGroup)
    {
        if ((tableGroup == null) || !isLastTableGroup(tableGroup)) {
            return false;
        }
		
        if ((rowGroup == null) || !rowGroup.getLocalName().equals("tbody")) {
            return false;
        }
        
        Element row = cell.element.getParentElement();
        if (row == null || !row.getLocalName().equals("row")) {
            return false;
        }

        // Passes the number of rows the cell spans beyond its own row.
        return isLastRow(row, cell.rowSpan - 1);
    }
    
    /**
     * Counts the following row siblings against rowSpan, and the cell reaches the end when no more
     * than rowSpan rows follow. For example, rowSpan 1 with two later rows: the first decrements
     * to 0 and the second returns false.
     */
    private static boolean isLastRow(Element row, int rowSpan)
    {
        for (Node n = row.getNextSibling(); n != null;
                n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (((Element) n).getLocalName().equals("row")) {
                    if (rowSpan == 0) {
                        return false;
                    }
				
                    rowSpan--;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Resolution order is the entry, then its spanspec, then its start colspec, then the tgroup or
     * entrytbl, then the enclosing table. An entrytbl or a table with no colsep defaults to true;
     * a tgroup outside table or informaltable gives false.
     */
    private boolean hasColSep(CellInfo cell, Element tableGroup)
    {
        String sep = cell.element.getAttribute(TableAttributeName.COLSEP);
		
        if (sep != null) {
            return parseSep(sep);
        }
              
        if (cell.spanSpec != null) {
            sep = cell.spanSpec.colSep;
			
            if (sep != null) {
                return parseSep(sep);
            }
        }

        if (cell.startColSpec != null) {
            sep = cell.startColSpec.colSep;
			
            if (sep != null) {
                return parseSep(sep);
            }
        }

        if (tableGroup != null) {
            sep = tableGroup.getAttribute(TableAttributeName.COLSEP);
            if (sep != null) {
                return parseSep(sep);
            }

            // A nested entrytbl without its own colsep turns separators on without consulting
            // anything above it.
            if (tableGroup.getLocalName().equals("entrytbl")) {
                return true;
            }
        }
		
        Element table = tableGroup.getParentElement();
        if (table == null) {
            return false;
        }
        
        String name = table.getLocalName();
        if (!isTableLocalName(name)) {
            return false;
        }
		
        sep = table.getAttribute(TableAttributeName.COLSEP);
        if (sep != null) {
            return parseSep(sep);
        }
			
        return true;
    }
    
    /**
     * Same chain as hasColSep, with the row inserted after the entry. A cell whose parent is not a
     * row gets no separator.
     */
    private boolean hasRowSep(CellInfo cell, Element tableGroup)
    {
        String sep = cell.element.getAttribute(TableAttributeName.ROWSEP);
			
        if (sep != null) {
            return parseSep(sep);
        }
		
        Element row = cell.element.getParentElement();
        if (row == null || !row.getLocalName().equals("row")) {
            return false;
        }
	
        sep = row.getAttribute(TableAttributeName.ROWSEP);
		
        if (sep != null) {
            return parseSep(sep);
        }
						
        if (cell.spanSpec != null) {
            sep = cell.spanSpec.rowSep;
			
            if (sep != null) {
                return parseSep(sep);
            }
        }

        if (cell.startColSpec != null) {
            sep = cell.startColSpec.rowSep;
			
            if (sep != null) {
                return parseSep(sep);
            }
        }
		
        if (tableGroup != null) {
            sep = tableGroup.getAttribute(TableAttributeName.ROWSEP);
            if (sep != null) {
                return parseSep(sep);
            }

            if (tableGroup.getLocalName().equals("entrytbl")) {
                return true;
            }
        }
		
        Element table = tableGroup.getParentElement();
        if (table == null) {
            return false;
        }
        
        String name = table.getLocalName();
        if (!isTableLocalName(name)) {
            return false;
        }
		
        sep = table.getAttribute(TableAttributeName.ROWSEP);
        if (sep != null) {
            return parseSep(sep);
        }
			
        return true;
    }
    	
    /**
     * Only the value "0", after trimming, turns a separator off; "1", "2" or any other text turns
     * it on.
     */
    private static boolean parseSep(String sep)
    {
        return !"0".equals(sep.trim());
    }
}
