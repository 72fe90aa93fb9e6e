/*
 * Handles the xpointer() scheme by parsing its scheme data as an XPath node-set expression,
 * resolving prefixes through the map passed in. The parsed expression is wrapped, together with
 * its source text, in an XPointerXPointer so it can be printed again later. Parse failures are
 * turned into XPointerException carrying the reason text, so callers deal with one exception type.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;

public final class XPointerScheme implements SimpleXPointerScheme
{
    public static final Name[] SCHEME_NAMES = new Name[] {
        Name.get("xpointer")
    };

    public XPointerScheme()
    {
    }

    public Name[] getSchemeNames()
    {
        return SCHEME_NAMES;
    }
    
    public XPointerXPointer parseXPointer(Name schemeName, String schemeData,
                                          PrefixToNamespace prefixToNamespace)
        throws XPointerException 
    {
        // NOTE
        // It doesn't handle the crazy special casing of 4.4.8 XPath Expressions
        // in XPointer.
        
        NodeSetExpr nodeSetExpr;
            
        try {
            nodeSetExpr = ExprParser.parseNodeSetExpr(
                schemeData, prefixToNamespace, false);
        } catch (ParseException ex) {
            String reason = ThrowableUtil.reason(ex);
            throw new XPointerException(reason);
        }

        return new XPointerXPointer(nodeSetExpr, schemeData);
    }
}
