/*
 * Gives a table column's width value and says whether it is a percentage.
 */
package com.obdelio.xmledit.styled;

public interface TableColumnWidth
{
    public int getWidthSpec();
    public boolean isWidthSpecPercent();
}
