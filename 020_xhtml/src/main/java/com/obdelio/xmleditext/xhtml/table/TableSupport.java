package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ViewFactoryBase;

/**
 * Hooks HTML table handling into a view factory (the @extension of the XHTML style sheet): a
 * {@link TableObserver} rebuilds the view of a table when what its style depends on changes,
 * and {@link StyleSpecsImpl} gives the styles of the table attributes.
 */
public final class TableSupport
{
    public TableSupport(String[] args, ViewFactoryBase viewFactory)
    {
        viewFactory.getCustomViewManager().add(
            new TableObserver(viewFactory),
            new CustomViewManager.NamePattern[] {
                new CustomViewManager.NamePattern(null, "table"),
                new CustomViewManager.NamePattern(null, "colgroup"),
                new CustomViewManager.NamePattern(null, "col")
            });

        viewFactory.addIntrinsicStyleSpecs(new StyleSpecsImpl(viewFactory, false, true));
    }
}
