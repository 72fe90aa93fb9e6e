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
}
