/*
 * Table support for DocBook that plugs in style specs handling both CALS and HTML-style tables and
 * provides a bgcolor style function. createStyleSpecs is the hook through which the base class
 * obtains this package's StyleSpecsImpl. bgcolor resolves an element's background color from the
 * places SetCellColor writes to and returns it as a color StyleValue, falling back to its first
 * argument.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

// CAUTION: differences between DocBook and CEPAGES
//     <table>
//         <tgroup>
//             <thead>
//                 <row>
//                         <entry></entry>
//                 <row>
//             <tbody>
//                 <row>
//                         <entry></entry>
//                 <row>
//
//     <table>
//             <thead>
//                 <tr>
//                         <td></td>
//                 <tr>
//             <tbody>
//                 <tr>
//                         <td></td>
//                         <td></td>
//                 <tr>
//          </table>

public final class TableSupport
    extends com.obdelio.xmleditext.docbook.table.TableSupport
{
    public TableSupport(String[] args, ViewFactoryBase viewFactory)
    {
        super(args, viewFactory);
    }

    protected StyleSpecs createStyleSpecs(ViewFactoryBase viewFactory, boolean showGridlines)
    {
        return new StyleSpecsImpl(viewFactory, showGridlines);
    }
    
    ////////////////////////////////////////////////////////////////////////////

    private static final Name STYLE_ATTR = Name.get(Namespace.NONE, "style");
    private static final Name BGCOLOR_ATTR = Name.get(Namespace.NONE, "bgcolor");

    // See com.obdelio.xmleditext.docbook.SetCellColor
    public StyleValue bgcolor(
        StyleValue[] args, Node contextNode, ViewFactoryBase viewFactory)
    {
        // Sources are tried in order: background-color in the style attribute, the bgcolor
        // attribute, then the first dbhtml or dbfo child PI with a bgcolor pseudo-attribute.
        // Unlike SetCellColor, every element reads all three sources and both PI targets.
        String bgcolor = null;
        if (contextNode.getType() == Node.Type.ELEMENT) {
            Element element = (Element) contextNode;
            String style = element.getAttribute(STYLE_ATTR);
            if (style != null) {
                // Example: style="border:0; background-color: #ff0000;" gives the text between the
                // colon and the next ';', " #ff0000", which is trimmed below to "#ff0000"; without
                // a ';' the value runs to the end.
                int idx = style.indexOf("background-color:");
                if (idx >= 0) {
                    idx += "background-color:".length();
                    int idx2 = style.indexOf(';', idx);
                    if (idx2 < 0) {
                        bgcolor = style.substring(idx);
                    } else {
                        bgcolor = style.substring(idx, idx2);
                    }
                }
            }
            
            if (bgcolor == null) {
                bgcolor = element.getAttribute(BGCOLOR_ATTR);
            }
            
            // Reached only when neither attribute supplied a value; the first PI holding a bgcolor
            // pair ends the outer loop.
            if (bgcolor == null) {
                // pi : dbfo or dbhtml
                for (Node child = element.getFirstChild(); child != null;
                     child = child.getNextSibling()) {
                    if (child.getType() ==
                        Node.Type.PROCESSING_INSTRUCTION) {
                        ProcessingInstruction pi = (ProcessingInstruction) child;
                        String target = pi.getTarget();
                        if ("dbhtml".equals(target) || "dbfo".equals(target)) {
                            String[] pinames = pi.getPseudoAttributes();
                            if (pinames != null) {
                                for (int i = 0; i < pinames.length; i += 2) {
                                    if ("bgcolor".equals(pinames[i])) {
                                        bgcolor = pinames[i+1];
                                        break;
                                    }
                                }
                                
                                if (bgcolor != null) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Once any source yields a string, later sources are not tried, so a blank or unparseable
        // value leads to the default rather than to the next source.
        if (bgcolor != null) {
            bgcolor = bgcolor.trim();
            if (bgcolor.length() > 0) {
                Color c = StyleValue.parseColor(bgcolor);
                if (c != null) {
                    return StyleValue.createColor(c);
                }
            }
        }

        // Default: the function's first argument, or null when there is none; non-element context
        // nodes always get this.
        return (args != null && args.length > 0? args[0] : null);
    }
}
