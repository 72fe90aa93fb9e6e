package com.obdelio.xmledit.cssparser;

/**
 * The parser of the editor's style sheets: a {@link Parser} which also
 * accepts qualified names (<code>prefix|name</code>, <code>*|name</code>,
 * <code>|name</code>) in property values and in the arguments of
 * functions and pseudo-classes, e.g. <code>attr(xlink|href)</code>.
 */
public class ParserEx extends Parser
{
    public ParserEx()
    {
        allowQualifiedNames = true;
    }
}
