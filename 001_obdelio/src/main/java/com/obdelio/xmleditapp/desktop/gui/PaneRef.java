/*
 * A named pane reference with placement and selection flags. Equality and the merge item name use
 * only the name, so references that differ only in atBottom or selected are equal.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.config.MergeItem;

final class PaneRef implements MergeItem
{
    public final String name;
    public final boolean atBottom;
    public final boolean selected;

    public PaneRef(String name, boolean atBottom, boolean selected)
    {
	this.name = name;
	this.atBottom = atBottom;
	this.selected = selected;
    }

    // MergeItem
    
    public String getMergeItemName()
    {
	return name;
    }

    public boolean equals(Object o)
    {
	if (o == null || !(o instanceof PaneRef))
	    return false;

	PaneRef mr = (PaneRef) o;

	return name.equals(mr.name);
    }
}
