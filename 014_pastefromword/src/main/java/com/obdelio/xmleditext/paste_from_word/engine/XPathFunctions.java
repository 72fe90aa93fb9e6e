package com.obdelio.xmleditext.paste_from_word.engine;

/**
 * The function table which {@link Engine} registers for the functions of
 * {@link Constants#FUNCTION_NAMESPACE}, called by the XED scripts of the engine: its public
 * methods are these functions. The engine's own code calls none of them.
 */
public final class XPathFunctions
{
    public XPathFunctions()
    {
    }

    /**
     * <code>alias(styleName)</code>: the element name which
     * <code>paste-from-word:xed/aliases.txt</code> gives to this MS Word style; the empty string
     * if none.
     */
    public String alias(String styleName)
    {
        String element = Aliases.get(styleName.trim());
        return (element == null) ? "" : element;
    }
}
