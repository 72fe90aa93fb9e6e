/*
 * A view drawn as a table row group, whose header flag chooses its view tag.
 */
package com.obdelio.xmleditsrv.webview;

public interface WebRowGroup extends WebView
{

    public void setHeaderRole(boolean yesno);


    public boolean hasHeaderRole();

    public default String getViewTag()
    {
        // Example: with the header role set, a row group's view tag is tbody[header].
        return hasHeaderRole() ? "tbody[header]" : "tbody";
    }

}
