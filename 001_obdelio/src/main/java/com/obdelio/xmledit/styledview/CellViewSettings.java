/*
 * Plain holder for one table cell's two width specs, percent flag, start column, column span and
 * row span. All fields are filled once by the constructor; CellView creates one when a cell has
 * non-default values and reads the fields through its getters.
 */
package com.obdelio.xmledit.styledview;

final class CellViewSettings {

    /**
     * The cellIndex argument is stored as startColumn.
     */
    public CellViewSettings(int widthSpec1, boolean widthIsPercent, int widthSpec2, int cellIndex, int columnSpan, int rowSpan) {
        this.widthSpec1 = widthSpec1;
        this.widthSpec1IsPercent = widthIsPercent;
        this.widthSpec2 = widthSpec2;
        this.startColumn = cellIndex;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
    }

    public int widthSpec1;
    public boolean widthSpec1IsPercent;
    public int widthSpec2;
    public int startColumn;
    public int columnSpan;
    public int rowSpan;
}
