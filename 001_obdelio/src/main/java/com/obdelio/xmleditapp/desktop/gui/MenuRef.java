/*
 * A menu bar's reference to a menu by name. The name is its merge item name, and two references
 * are equal when their names match.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.config.MergeItem;

class MenuRef implements MergeItem
{
    public final String name;

    public MenuRef(String name)
    {
	this.name = name;	
    }

    public String getMergeItemName()
    {
	return name;
    }

    public boolean equals(Object o)
    {
	if (o == null || !(o instanceof MenuRef))
	    return false;

	MenuRef mr = (MenuRef) o;

	return name.equals(mr.name);
    }
}
