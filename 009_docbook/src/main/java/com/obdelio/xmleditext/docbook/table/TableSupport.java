package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleSpecs;

/**
 * Hooks CALS table handling into a view factory by registering a TableObserver for the table
 * elements and adding intrinsic style specs.
 */
public class TableSupport {

    // args[0] equal to "true" sets the flag passed to the style specs.
    public TableSupport(String[] args, ViewFactoryBase viewFactory) {
        // Observe tables (tgroups).
        viewFactory.getCustomViewManager().add(
            new TableObserver(viewFactory),
            new CustomViewManager.NamePattern [] {
                new CustomViewManager.NamePattern(null, "tgroup"),
                new CustomViewManager.NamePattern(null, "entrytbl"), 
                new CustomViewManager.NamePattern(null, "thead"),
                new CustomViewManager.NamePattern(null, "tfoot"),
                new CustomViewManager.NamePattern(null, "tbody"),
                new CustomViewManager.NamePattern(null, "row"),
                new CustomViewManager.NamePattern(null, "colspec"),
                new CustomViewManager.NamePattern(null, "spanspec")
            }
        );
        
        // showGridlines stays false when args is empty or args[0] is anything but exactly "true",
        // compared case-sensitively.
        boolean showGridlines = false;
        if (args.length > 0) {
            if ("true".equals(args[0])) {
                showGridlines = true;
            }
        }

        viewFactory.addIntrinsicStyleSpecs(
            createStyleSpecs(viewFactory, showGridlines)
        );

    }

    /**
     * This is called from the constructor, so an overriding subclass runs it before its own fields
     * are initialized.
     */
    protected StyleSpecs createStyleSpecs(ViewFactoryBase viewFactory, boolean showGridlines) {
        return new StyleSpecsImpl(viewFactory, showGridlines);
    }
}
