/*
 * A view drawn as an HTML table row; tr is its default view tag.
 */
package com.obdelio.xmleditsrv.webview;

public interface WebRow extends WebView
{

    public default String getViewTag()
    {
        return "tr";
    }

}
