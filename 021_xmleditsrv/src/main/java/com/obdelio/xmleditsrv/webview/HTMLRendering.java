/*
 * Holds the stored HTML of a view as a start tag, an optional end tag and CSS rules, and rebuilds
 * the full markup of a subtree while detaching those renderings from their views. eraseRendering
 * takes the rendering off the view. erase then writes htmlStart through erasing, the children
 * through eraseElement, and finally htmlEnd. The CSS rules of every rendering visited go into
 * removeClasses. When htmlEnd is null or children are not wanted, discardRendering detaches the
 * child renderings without writing HTML, and subclasses override erasing and eraseElement to
 * adjust the start tag or wrap children.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.view.NodeView;

import java.util.Collections;
import java.util.List;

/*
 * The HTML rendering of a WebView object.
 */
public class HTMLRendering
{
    // Opening tag and its attributes.
    // Example: "<div class='id5209140 box' role='paragraph'>".
    public String htmlStart;
    
    // HTML to insert after the rendering of the children. Example: "</div>".
    // If not null the rendering of the children is inserted between
    // 'htmlStart' and 'htmlEnd'. Otherwise the child renderings are
    // discarded.
    public String htmlEnd;
    
    // Custom CSS rules.
    public String[] cssRules;
    
    public HTMLRendering()
    {
        this(null, null);
    }

    public HTMLRendering(String start, String end)
    {
        htmlStart = start;
        htmlEnd = end;
    }
    
    /**
     * Starts a one-element array for the first rule and appends through StringList after that.
     */
    public void addCSSRule(String rule)
    {
        if (cssRules == null)
        {
            cssRules = new String[] {rule};
        }
        else
        {
            cssRules = StringList.append(cssRules, rule);
        }
    }

    /*
     * PARAMETERS:
     * - node: must have WebView as listener data.
     * - withChildren: if false children are discarded.
     */
    static void eraseRendering(Node node, int docListener, boolean withChildren,
                               StringBuilder html,
                               List<String> removeClasses)
    {
        final NodeView view = (NodeView) node.getDocumentListenerData(docListener);
        
        if (view == null) // discarded-children.
        {
            // NOP
            return;
        }
        
        // This overload is for callers that already hold the view.
        eraseRendering(view, node, docListener, withChildren, html, removeClasses);
    }

    static void eraseRendering(NodeView view, Node node, int docListener, boolean withChildren,
                               StringBuilder html,
                               List<String> removeClasses)
    {
        // setHTMLRendering(null) returns the previous rendering and detaches it in the same step,
        // so a second erase of the same view finds null and throws below.
        final HTMLRendering rendering =
            ((WebView) view).setHTMLRendering(null);
        
        if (rendering == null)
        {
            throw new RuntimeException("node " + node.getXPath() +
                                       " has no HTMLRendering");
        }
        
        rendering.erase(view, node, docListener, withChildren,
                        html, removeClasses);
    }

    protected void erase(NodeView view, Node node, int docListener, boolean withChildren,
                         StringBuilder html,
                         List<String> removeClasses)
    {
        // The order keeps the nesting: start tag first, then the child HTML, then htmlEnd.
        erasing(view, node, docListener, withChildren, html, removeClasses);
        
        if (htmlEnd != null)
        {
            if (node.getType() == Node.Type.ELEMENT)
            {
                eraseElement(view, (Element) node, docListener, withChildren, html, removeClasses);
            }
            
            html.append(htmlEnd);
        }
        else if (node.getType() == Node.Type.ELEMENT)
        {
            // Without an end tag the children have no place in the output, but their renderings
            // are still detached and their CSS rules collected.
            discardChildRenderings((Element) node, docListener, removeClasses);
        }
    }
    
    protected void erasing(NodeView view, Node node, int docListener, boolean withChildren,
                           StringBuilder html,
                           List<String> removeClasses)
    {
        // Collect the custom CSS rules to be unregistered.
        
        if (cssRules != null)
        {
            Collections.addAll(removeClasses, cssRules);
        }
        
        html.append(htmlStart);
    }
    
    /*
     * PARAMETERS:
     * - withChildren:
     *     If false, children of 'element' are discarded.
     *     If true, the renderings of the children are erased too.
     */
    protected void eraseElement(NodeView view, Element element,
                                int docListener,
                                boolean withChildren, 
                                StringBuilder html,
                                List<String> removeClasses)
    {
        Node child = element.getFirstChild();
        
        if (child != null)
        {
            if (withChildren)
            {
                while (child != null)
                {
                    eraseRendering(child, docListener, withChildren, html, removeClasses);
                    child = child.getNextSibling();
                }
            }
            else
            {
                // A slot element takes the children's place in the markup, while their renderings
                // are detached and their CSS rules collected.
                html.append("<slot></slot>");
                
                discardChildRenderings(element, docListener, removeClasses);
            }
        }
    }

    // Recursively clear HTMLRendering and cssRules.
    protected static void discardChildRenderings(Element element, int docListener,
                                                 List<String> removeClasses)
    {
        Node child = element.getFirstChild();
        while (child != null)
        {
            discardRendering(child, docListener, removeClasses);
            child = child.getNextSibling();
        }
    }

    protected static void discardRendering(Node node, int docListener, 
                                           List<String> removeClasses)
    {
        final NodeView view = (NodeView) node.getDocumentListenerData(docListener);
        
        if (view == null) // discarded-children.
        {
            // NOP
            return;
        }
        
        final HTMLRendering rendering =
            ((WebView) view).setHTMLRendering(null);
        
        if (rendering == null) // discarded-children.
        {
            return;
        }
        
        rendering.discard(node, docListener, removeClasses);
    }

    /**
     * Unlike erase, writes no HTML: it only collects CSS rules and recurses into element children.
     */
    protected void discard(Node node, int docListener, List<String> removeClasses)
    {
        if (cssRules != null)
        {
            Collections.addAll(removeClasses, cssRules);
        }
        
        if (node.getType() == Node.Type.ELEMENT)
        {
            discardChildRenderings((Element) node, docListener, removeClasses);
        }
    }

    protected static final String getNodeUID(Node node)
    {
        return (String) node.getProperty(DocumentNodes.NODE_UID_PROPERTY);
    }

    /**
     * The data-cw attribute carries the UID of the node that owns the wrapped child, for example a
     * tr wrapper tagged with its row group's UID.
     */
    protected static final void startChildWrapperTag(String tag, String nodeUID,
                                                     StringBuilder html)
    {
        html.append('<');
        html.append(tag);
        html.append(" data-cw=\"");
        html.append(nodeUID);
        html.append("\">");
    }

    protected static final void endChildWrapperTag(String tag, StringBuilder html)
    {
        html.append("</");
        html.append(tag);
        html.append('>');
    }
}
