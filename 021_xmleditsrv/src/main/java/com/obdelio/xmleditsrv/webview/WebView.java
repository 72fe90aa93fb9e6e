/*
 * Web views give an HTML tag, a div by default, and a swappable rendering.
 */
package com.obdelio.xmleditsrv.webview;

public interface WebView
{
    default String getViewTag()
    {
	return "div";
    }

    HTMLRendering setHTMLRendering(HTMLRendering htmlRendering);
}
