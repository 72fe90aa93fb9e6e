package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;

/**
 * Base of the steps which rewrite each XHTML table of the document, outer tables first.
 * <p>Parameters:
 * <dl>
 * <dt><code>tables.cals-compatible</code>
 * <dd><code>no</code> (default), <code>yes</code> or <code>simplified</code>: make the tables
 * convertible to CALS tables (one tbody, footer rows moved after the body rows when simplified).
 * <dt><code>tables.column-number-pi</code>
 * <dd>boolean, default false: insert a <code>&lt;?column-number N?&gt;</code> processing
 * instruction at the start of each cell.
 * </dl>
 */
abstract class EditTablesStep extends EditStep
{
    /**
     * How the tables are made convertible to CALS tables.
     */
    protected enum CALSCompatible
    {
        NO,
        YES,
        SIMPLIFIED
    }

    protected CALSCompatible calsCompat = CALSCompatible.NO;
    protected boolean columnNumberPI;

    protected void edit(Document doc, ExprContext ctx, Console console)
        throws Exception
    {
        String compat = getStringParam(ctx, "tables.cals-compatible", "no").trim();
        if ("yes".equals(compat) || "true".equals(compat)) {
            calsCompat = CALSCompatible.YES;
        } else if ("simplified".equals(compat)) {
            calsCompat = CALSCompatible.SIMPLIFIED;
        } else {
            calsCompat = CALSCompatible.NO;
        }
        columnNumberPI = getBooleanParam(ctx, "tables.column-number-pi", false);

        ArrayList<Element> tables = new ArrayList<Element>();
        Element root = doc.getRootElement();
        if (root != null) {
            collectTables(root, tables);
        }
        for (Element table : tables) {
            processTable(table);
        }
    }

    private static void collectTables(Element element, ArrayList<Element> tables)
    {
        if (element.getName() == TABLE_ELEM) {
            tables.add(element);
        }
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectTables((Element) child, tables);
            }
        }
    }

    /**
     * Rewrites specified XHTML table.
     */
    protected abstract void processTable(Element table);
}
