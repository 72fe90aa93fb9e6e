/*
 * Extends the toolbar tool contract with two package-private callbacks that return nothing.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import java.awt.event.ActionEvent;

interface TextStyleTool extends ToolBarTool
{
    void toggleActionFailed(ActionEvent e);
    void menuCustomized();
}
