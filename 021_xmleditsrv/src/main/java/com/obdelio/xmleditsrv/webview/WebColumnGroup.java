/*
 * Column view that groups columns. It adds no members of its own.
 */
package com.obdelio.xmleditsrv.webview;

public interface WebColumnGroup extends WebColumn {
}
