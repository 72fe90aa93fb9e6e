/*
 * Shared constants for the unqualified attribute names that the table styling reads from table,
 * tgroup, row group, row and cell elements, so every lookup in this package uses the same Name
 * keys.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Package-private, so these constants are visible only inside this table package; interface fields
 * are implicitly public, static and final.
 */
interface TableAttributeName
{
    static final Name ALIGN   = Name.get(Namespace.NONE, "align");
    static final Name CHAR    = Name.get(Namespace.NONE, "char");
    static final Name CHAROFF = Name.get(Namespace.NONE, "charoff");
    
    static final Name COLNAME = Name.get(Namespace.NONE, "colname");
    static final Name COLNUM  = Name.get(Namespace.NONE, "colnum");
    
    /**
     * Read by spansLastColumn to find the table's right edge.
     */
    static final Name COLS    = Name.get(Namespace.NONE, "cols");
    static final Name COLSEP  = Name.get(Namespace.NONE, "colsep");
    static final Name COLWIDTH = Name.get(Namespace.NONE, "colwidth");
    
    static final Name FRAME   = Name.get(Namespace.NONE, "frame");
    
    static final Name MOREROWS = Name.get(Namespace.NONE, "morerows");
    
    static final Name NAMEEND  = Name.get(Namespace.NONE, "nameend");
    static final Name NAMEST   = Name.get(Namespace.NONE, "namest");
    
    static final Name ROTATE  = Name.get(Namespace.NONE, "rotate");
    
    // table, informaltable.
    static final Name ROWHEADER = Name.get(Namespace.NONE, "rowheader");
    
    static final Name ROWSEP   = Name.get(Namespace.NONE, "rowsep");
    
    static final Name SPANNAME = Name.get(Namespace.NONE, "spanname");
	
    static final Name VALIGN   = Name.get(Namespace.NONE, "valign");
}
