/*
 * Declares a gadget contract that reports whether collapsing is supported and sets or reads the
 * collapsed state.
 */
package com.obdelio.xmledit.gadget;

public interface CollapsibleGadget
{
    boolean isCollapsible();

    void setCollapsed(boolean collapsed);
    boolean isCollapsed();
}
