/*
 * Extends the DocBook CALS table style specs so that HTML-style tables inside DocBook documents
 * are styled too. findStyleSpec asks the base class first; when it finds nothing for an element
 * that looks like part of an HTML table, it builds a nested set of XHTML table style specs. It
 * then registers their dependencies and a table observer with the view factory, and answers from
 * those specs. This extra support is created at most once per instance, on the first HTML table
 * element met, and the enclosing table is then rebuilt in a later event.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditext.xhtml.table.TableObserver;

public final class StyleSpecsImpl extends com.obdelio.xmleditext.docbook.table.StyleSpecsImpl
{
    /**
     * Null until the first HTML table element is styled; also marks that the dependencies and
     * observer have been registered.
     */
    private HTMLStyleSpecs htmlStyleSpecs;

    ////////////////////////////////////////////////////////////////////////////

    public StyleSpecsImpl(ViewFactoryBase viewFactory, boolean showGridlines)
    {
        super(viewFactory, showGridlines);
    }

    ////////////////////////////////////////////////////////////////////////////

    public int findStyleSpec(Element element, StyleSpec[] rarray)
    {
        // CALS specs win; the HTML specs are consulted only when the base returns no spec.
        int nspecs = super.findStyleSpec(element, rarray);

        // See "CAUTION: differences between DocBook and CEPAGES" in
        // com.obdelio.xmleditext.docbook.TableSupport.

        if (nspecs == 0) {
            String nn = element.getLocalName();
            
            // td, th and tr are HTML-only names. tbody, thead and tfoot exist in both models, so
            // they count only directly under a table-named parent (in CALS they sit under tgroup).
            // A table-named element counts only if it directly holds tr, tbody, thead or tfoot,
            // since a CALS table holds tgroup.
            if (nn.equals("td") || nn.equals("th") || nn.equals("tr") ||
                (((nn.equals("tbody") || nn.equals("thead") || 
                  nn.equals("tfoot")) && hasTableParent(element)) ||
                 (isTableLocalName(nn) && containsRows(element)))) {
                if (htmlStyleSpecs == null) {
                    addHTMLTableSupport();
    
                    // Rebuild the table (this is executed asynchronously, i.e.
                    // in another event, after the current one finishes).
                    final DocumentView docView = viewFactory.getDocumentView();
                    // Walks up from the element to the nearest table or informaltable and rebuilds
                    // its view; if none is found, nothing is rebuilt.
                    docView.getCommandEnv().invokeLater(new Runnable() {
                            public void run() {
                                Element e = element;
                                while (e != null) {
                                    String n = e.getLocalName();
                                    if ("table".equals(n) ||
                                        "informaltable".equals(n)) {
                                        break;
                                    }
                                    e = e.getParentElement();
                                }
    
                                if (e != null) {
                                    docView.rebuildView(e);
                                }
                            }
                        });
                }
                
                // From here on, every matching element is answered by the HTML specs.
                nspecs = htmlStyleSpecs.findStyleSpec(element, rarray);
            }
        }

        return nspecs;
    }

    /**
     * True only when the direct parent has a table name; grandparents are not checked.
     */
    private static final boolean hasTableParent(Element element)
    {
        Element parent = element.getParentElement();
        return (parent != null && isTableLocalName(parent.getLocalName()));
    }

    /**
     * Looks at direct child elements only; text and other nodes are skipped.
     */
    private static final boolean containsRows(Element element)
    {
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child instanceof Element) {
                String nn = ((Element) child).getLocalName();
                if ("tr".equals(nn) || "tbody".equals(nn) || 
                    "thead".equals(nn) || "tfoot".equals(nn)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void addHTMLTableSupport()
    {
        htmlStyleSpecs = new HTMLStyleSpecs(viewFactory, showGridlines);

        // The dependency array is read as pairs: an element name at an even index and its
        // dependency value at the next.
        String[] dependencies = HTMLStyleSpecs.getDependencies();
        for (int i = 0; i < dependencies.length; i += 2) {
            viewFactory.addDependency(null,
                                      dependencies[i], Namespace.NONE,
                                      dependencies[i+1]);
            // "informaltable" gets the same dependencies as "table".
            if ("table".equals(dependencies[i])) {
                viewFactory.addDependency(null,
                                          "informaltable", Namespace.NONE,
                                          dependencies[i+1]);
            }
        }

        // The observer is attached to table, informaltable, colgroup and col elements.
        viewFactory.getCustomViewManager().add(
            new HTMLTableObserver(viewFactory), 
            new CustomViewManager.NamePattern[] {
                new CustomViewManager.NamePattern(null, "table"),
                new CustomViewManager.NamePattern(null, "informaltable"),
                new CustomViewManager.NamePattern(null, "colgroup"),
                new CustomViewManager.NamePattern(null, "col")
        });
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Reuses the XHTML table style specs for HTML-style tables found in
     * DocBook documents.
     */
    private static final class HTMLStyleSpecs
        extends com.obdelio.xmleditext.xhtml.table.StyleSpecsImpl
    {
        public HTMLStyleSpecs(ViewFactoryBase viewFactory, boolean showGridlines)
        {
            super(viewFactory, showGridlines, false);
        }

        /**
         * Makes the XHTML specs accept the table names of isTableLocalName instead of their own.
         */
        protected boolean isTableName(String localName)
        {
            return StyleSpecsImpl.isTableLocalName(localName);
        }

        public static String[] getDependencies()
        {
            return com.obdelio.xmleditext.xhtml.table.StyleSpecsImpl.DEPENDENCIES;
        }
    }

    private static final class HTMLTableObserver
        extends TableObserver
    {
        public HTMLTableObserver(ViewFactoryBase viewFactory)
        {
            super(viewFactory);
        }

        /**
         * Adds tr, tbody, tgroup, mediaobject and graphic to the names the base observer treats as
         * affecting table style.
         */
        protected boolean isTableStyleModifierName(String localName)
        {
            return (super.isTableStyleModifierName(localName) ||
                    localName.equals("tr") ||
                    localName.equals("tbody") ||
                    localName.equals("tgroup") ||
                    localName.equals("mediaobject") ||
                    localName.equals("graphic"));
        }

        protected boolean isTableName(String localName)
        {
            return StyleSpecsImpl.isTableLocalName(localName);
        }
    }
}
