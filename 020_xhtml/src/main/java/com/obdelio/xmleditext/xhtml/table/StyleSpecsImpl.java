package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Intrinsic styles of HTML tables: the row and column spans of cells (rowspan, colspan), their
 * alignment (align, valign, inherited from the row and the row group) and the borders given by
 * the border, frame and rules attributes of the table. Elements are recognized by their local
 * names, whatever their namespace. The StyleValue fields are reused by every call.
 */
public class StyleSpecsImpl extends StyleSpecsBase
{
    /**
     * Flattened pairs of element local name and attribute name: the attributes the styles of
     * these elements depend on.
     */
    public static final String[] DEPENDENCIES = {
        "table", "border",
        "table", "frame",
        "table", "rules",
        "thead", "align",
        "thead", "valign",
        "tbody", "align",
        "tbody", "valign",
        "tfoot", "align",
        "tfoot", "valign",
        "tr", "align",
        "tr", "valign",
        "td", "align",
        "td", "valign",
        "td", "rowspan",
        "td", "colspan",
        "th", "align",
        "th", "valign",
        "th", "rowspan",
        "th", "colspan"
    };

    private static final Name BORDER = Name.get(Namespace.NONE, "border");
    private static final Name FRAME = Name.get(Namespace.NONE, "frame");
    private static final Name RULES = Name.get(Namespace.NONE, "rules");
    private static final Name ALIGN = Name.get(Namespace.NONE, "align");
    private static final Name VALIGN = Name.get(Namespace.NONE, "valign");
    private static final Name ROWSPAN = Name.get(Namespace.NONE, "rowspan");
    private static final Name COLSPAN = Name.get(Namespace.NONE, "colspan");

    private final boolean showGridlines;

    private final StyleValue noneValue;
    private static final StyleValue solidValue =
        StyleValue.createIdentifier(StyleValue.Keyword.SOLID);

    private StyleValue textAlignValue =
        StyleValue.createIdentifier(StyleValue.Keyword.LEFT);
    private StyleValue verticalAlignValue =
        StyleValue.createIdentifier(StyleValue.Keyword.MIDDLE);
    private StyleValue rowSpanValue = StyleValue.createNumber(1.0);
    private StyleValue columnSpanValue = StyleValue.createNumber(1.0);

    /**
     * @param showGridlines the hidden borders of tables and cells are drawn as gridlines
     * @param addDependencies registers {@link #DEPENDENCIES} with viewFactory; false when the
     * caller registers them itself
     */
    public StyleSpecsImpl(ViewFactoryBase viewFactory, boolean showGridlines,
                          boolean addDependencies)
    {
        this.showGridlines = showGridlines;
        noneValue = showGridlines?
            StyleValue.createIdentifier("gridline") :
            StyleValue.createIdentifier(StyleValue.Keyword.NONE);

        if (addDependencies) {
            for (int i = 0; i < DEPENDENCIES.length; i += 2) {
                viewFactory.addDependency(null, DEPENDENCIES[i],
                                          Namespace.NONE, DEPENDENCIES[i+1]);
            }
        }
    }

    /**
     * Tells whether an element having this local name is a table.
     */
    protected boolean isTableName(String localName)
    {
        return "table".equals(localName);
    }

    public int findStyleSpec(Element element, StyleSpec[] specs)
    {
        String name = element.getLocalName();
        if ("td".equals(name) || "th".equals(name)) {
            addCellStyle(element, specs[0]);
            return 1;
        } else if (isTableName(name)) {
            return addTableStyle(element, specs[0])? 1 : 0;
        } else {
            return 0;
        }
    }

    // -----------------------------------------------------------------------

    private boolean addTableStyle(Element table, StyleSpec spec)
    {
        String frame = getFrame(table);
        if (frame == null) {
            return fillGridlines(spec);
        }

        boolean box = frame.equals("box") || frame.equals("border");
        setBorders(spec,
                   box || frame.equals("above") || frame.equals("hsides"),
                   box || frame.equals("rhs") || frame.equals("vsides"),
                   box || frame.equals("below") || frame.equals("hsides"),
                   box || frame.equals("lhs") || frame.equals("vsides"));
        return true;
    }

    private void addCellStyle(Element cell, StyleSpec spec)
    {
        rowSpanValue.number = getSpan(cell, ROWSPAN);
        spec.rowSpan = rowSpanValue;
        columnSpanValue.number = getSpan(cell, COLSPAN);
        spec.columnSpan = columnSpanValue;

        String align = lookupRowAttribute(cell, ALIGN);
        if (align != null) {
            if ("left".equals(align) || "justify".equals(align) ||
                "char".equals(align)) {
                setTextAlign(spec, StyleValue.Keyword.LEFT);
            } else if ("center".equals(align)) {
                setTextAlign(spec, StyleValue.Keyword.CENTER);
            } else if ("right".equals(align)) {
                setTextAlign(spec, StyleValue.Keyword.RIGHT);
            }
        }

        String valign = lookupRowAttribute(cell, VALIGN);
        if (valign != null) {
            if ("top".equals(valign)) {
                setVerticalAlign(spec, StyleValue.Keyword.TOP);
            } else if ("middle".equals(valign)) {
                setVerticalAlign(spec, StyleValue.Keyword.MIDDLE);
            } else if ("bottom".equals(valign)) {
                setVerticalAlign(spec, StyleValue.Keyword.BOTTOM);
            } else if ("baseline".equals(valign)) {
                setVerticalAlign(spec, StyleValue.Keyword.BASELINE);
            }
        }

        Element table = findTable(cell);
        String rules = (table == null)? null : getRules(table);
        if (rules == null) {
            fillGridlines(spec);
        } else {
            boolean all = rules.equals("all");
            boolean rows = all || rules.equals("rows");
            boolean cols = all || rules.equals("cols");
            setBorders(spec, rows, cols, rows, cols);
        }
    }

    /**
     * Returns the trimmed value of attribute on cell, or else on its row, or else on the row
     * group of its row; null if none of them has it.
     */
    private static String lookupRowAttribute(Element cell, Name attribute)
    {
        Element e = cell;
        for (int i = 0; i < 3 && e != null; ++i, e = e.getParentElement()) {
            String localName = e.getLocalName();
            if (i > 0 && !"tr".equals(localName) && !"thead".equals(localName) &&
                !"tbody".equals(localName) && !"tfoot".equals(localName)) {
                break;
            }
            String value = e.getAttribute(attribute);
            if (value != null) {
                return value.trim().toLowerCase();
            }
        }
        return null;
    }

    private static int getSpan(Element cell, Name attribute)
    {
        return cell.getIntAttribute(attribute, 1, Integer.MAX_VALUE, 1);
    }

    private Element findTable(Element cell)
    {
        for (Element e = cell.getParentElement(); e != null; e = e.getParentElement()) {
            if (isTableName(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    /**
     * The frame of the table: its frame attribute, else "border" when its border attribute is
     * a width other than 0, else "void" when it has a border or rules attribute; null when it
     * has none of these attributes.
     */
    private static String getFrame(Element table)
    {
        String frame = table.getAttribute(FRAME);
        if (frame != null) {
            return frame.trim().toLowerCase();
        }
        String border = table.getAttribute(BORDER);
        if (border != null) {
            border = border.trim();
            return (border.equals("0"))? "void" : "border";
        }
        return table.hasAttribute(RULES)? "void" : null;
    }

    /**
     * The rules of the table: its rules attribute, else "all" when its border attribute is a
     * width other than 0, else "none" when it has a border or frame attribute; null when it has
     * none of these attributes.
     */
    private static String getRules(Element table)
    {
        String rules = table.getAttribute(RULES);
        if (rules != null) {
            return rules.trim().toLowerCase();
        }
        String border = table.getAttribute(BORDER);
        if (border != null) {
            return (border.trim().equals("0"))? "none" : "all";
        }
        return table.hasAttribute(FRAME)? "none" : null;
    }

    private void setBorders(StyleSpec spec, boolean top, boolean right,
                            boolean bottom, boolean left)
    {
        spec.borderTopStyle = top? solidValue : noneValue;
        spec.borderRightStyle = right? solidValue : noneValue;
        spec.borderBottomStyle = bottom? solidValue : noneValue;
        spec.borderLeftStyle = left? solidValue : noneValue;
    }

    /**
     * When gridlines are shown, gives them to the sides whose border the style sheet does not
     * specify.
     */
    private boolean fillGridlines(StyleSpec spec)
    {
        if (!showGridlines) {
            return false;
        }
        if (spec.borderTopStyle == null) {
            spec.borderTopStyle = noneValue;
        }
        if (spec.borderRightStyle == null) {
            spec.borderRightStyle = noneValue;
        }
        if (spec.borderBottomStyle == null) {
            spec.borderBottomStyle = noneValue;
        }
        if (spec.borderLeftStyle == null) {
            spec.borderLeftStyle = noneValue;
        }
        return true;
    }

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
}
