/*
 * Table column view rendered with the nav tag that also supplies column widths.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xmledit.styled.TableColumnWidth;

public interface WebColumn extends WebView, TableColumnWidth
{
    default String getViewTag() {
        return "nav";
    }
}
