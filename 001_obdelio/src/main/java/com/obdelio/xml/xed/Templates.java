package com.obdelio.xml.xed;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;

/**
 * Templates are text, attribute values or text nodes, containing XPath expressions between
 * braces, as in XSLT attribute value templates: <code>{expr}</code> is replaced by the string
 * value of expr; <code>{{</code> and <code>}}</code> stand for <code>{</code> and
 * <code>}</code>.
 */
public final class Templates
{
    private static final Name PREFIXES_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "templatePrefixes");

    private Templates()
    {}

    /**
     * Returns a copy of node, ready for {@link #expand(Node, XNode, ExprContext)}, whose
     * expressions use the prefixes of prefixToNS. Throws a ParseException if one of the
     * templates of node is not well-formed.
     */
    public static Node prepare(Node node, PrefixToNamespace prefixToNS)
        throws ParseException
    {
        Node prepared = node.copy();
        try {
            expand(prepared, prefixToNS, null, null, false);
        } catch (EvalException cannotHappen) {
        }
        prepared.putProperty(PREFIXES_PROPERTY, prefixToNS);
        return prepared;
    }

    /**
     * Returns a copy of prepared, the result of {@link #prepare}, whose templates are replaced
     * by their values, the expressions being evaluated with contextNode as their context node.
     */
    public static Node expand(Node prepared, XNode contextNode, ExprContext context)
        throws ParseException, EvalException
    {
        PrefixToNamespace prefixToNS =
            (PrefixToNamespace) prepared.getProperty(PREFIXES_PROPERTY);
        Node expanded = prepared.copy();
        expanded.removeProperty(PREFIXES_PROPERTY);
        expand(expanded, prefixToNS, contextNode, context, true);
        return expanded;
    }

    private static void expand(Node node, PrefixToNamespace prefixToNS, XNode contextNode,
                               ExprContext context, boolean evaluate)
        throws ParseException, EvalException
    {
        if (node instanceof Text) {
            Text text = (Text) node;
            String value = text.getText();
            if (value.indexOf('{') >= 0 || value.indexOf('}') >= 0) {
                value = expand(value, prefixToNS, contextNode, context, evaluate);
                if (evaluate) {
                    text.setText(value);
                }
            }
        } else if (node instanceof Element) {
            Element element = (Element) node;
            for (Attribute attribute : element.getAllAttributes()) {
                String value = attribute.value;
                if (value.indexOf('{') >= 0 || value.indexOf('}') >= 0) {
                    value = expand(value, prefixToNS, contextNode, context, evaluate);
                    if (evaluate) {
                        element.putAttribute(attribute.name, value);
                    }
                }
            }
            for (Node child : element.getChildren()) {
                expand(child, prefixToNS, contextNode, context, evaluate);
            }
        }
    }

    /**
     * Returns template whose expressions are replaced by their values, evaluated with
     * contextNode as their context node.
     */
    public static String expand(String template, PrefixToNamespace prefixToNS,
                                XNode contextNode, ExprContext context)
        throws ParseException, EvalException
    {
        return expand(template, prefixToNS, contextNode, context, true);
    }

    private static String expand(String template, PrefixToNamespace prefixToNS,
                                 XNode contextNode, ExprContext context, boolean evaluate)
        throws ParseException, EvalException
    {
        StringBuilder result = new StringBuilder();
        int length = template.length();
        int i = 0;
        while (i < length) {
            char c = template.charAt(i);
            if ((c == '{' || c == '}') && i+1 < length && template.charAt(i+1) == c) {
                result.append(c);
                i += 2;
            } else if (c == '}') {
                throw new ParseException(Msg.msg("unmatchedBrace", template));
            } else if (c == '{') {
                int end = i+1;
                char quote = 0;
                while (end < length && (quote != 0 || template.charAt(end) != '}')) {
                    char d = template.charAt(end);
                    if (quote != 0) {
                        if (d == quote) {
                            quote = 0;
                        }
                    } else if (d == '"' || d == '\'') {
                        quote = d;
                    }
                    ++end;
                }
                if (end >= length) {
                    throw new ParseException(Msg.msg("unmatchedBrace", template));
                }
                String expr = template.substring(i+1, end);
                StringExpr parsed = ExprParser.parseStringExpr(expr, prefixToNS);
                if (evaluate) {
                    result.append(parsed.eval(contextNode, context));
                }
                i = end + 1;
            } else {
                result.append(c);
                ++i;
            }
        }
        return result.toString();
    }
}
