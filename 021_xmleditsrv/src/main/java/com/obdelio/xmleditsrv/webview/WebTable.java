/*
 * A type for table views; it adds nothing to WebView.
 */
package com.obdelio.xmleditsrv.webview;

public interface WebTable extends WebView
{
}
