/*
 * Merge list that also accepts ToolBarRef children through addToolBar.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.config.MergeList;

interface ToolBarList extends MergeList {
    public void addToolBar(ToolBarRef toolBar);
}
