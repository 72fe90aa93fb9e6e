package com.obdelio.xmleditsrv.webview;

/**
 * Table cell rendered as a td element. The start column counts from 0, spans count from 1.
 */
public interface WebCell extends WebView
{
    default String getViewTag() {
        return "td";
    }

    /**
     * @return In the range 0 .. number-of-grid-columns - 1.
     */
    int getStartColumn();

    /**
     * @return 1 .. number-of-grid-columns.
     */
    int getColumnSpan();

    /**
     * @return 1 .. number-of-grid-rows.
     */    
    int getRowSpan();
    /**
     * @return A <em>length</em> or a <em>percentage</em> (see 
     * <code>isWidthSpec1Percent()</code>) or -1 if not found.
     */
    int getWidthSpec1();    
    /**
     * @return	If <code>true</code>, <code>getWidthSpec1()</code> is a 
     * percentage.
     */
    boolean isWidthSpec1Percent();    
    /**
     * @return A <em>proportional value</em> or -1 if not found.
     */  
    int getWidthSpec2();
}
