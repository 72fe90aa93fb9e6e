/*
 * A subtable view type, treated as a kind of WebCell.
 */
package com.obdelio.xmleditsrv.webview;

public interface WebSubtable extends WebCell
{
}
