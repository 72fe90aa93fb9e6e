package com.obdelio.xmledit.styledview;

/**
 * Marks an element view that can be collapsed.
 *
 */
public interface CollapsibleView
{
    
}
