/*
 * Toggle for the horizontal split of the opened document tabs: selecting it turns vertical split
 * off.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.xmleditapp.desktop.ToggleOptionAction;

public class ToggleHorizontalSplitAction
    extends ToggleOptionAction
{
    public ToggleHorizontalSplitAction()
    {
        super("horizontalSplit", false);
    }

    @Override
    public void doIt()
    {
        super.doIt();

        // Reads the selection after super.doIt has toggled it, and applies the opposite as the
        // vertical split.
        app.getOpenedDocumentTabs().setVerticalSplit(!isSelected());
    }
}
