package com.obdelio.xmleditext.paste_from_word.engine;

/**
 * Parses HTML which does not come from MS Word (web pages, other word processors) with the
 * settings of {@link HTMLParser} for plain HTML: whitespace-only text, which may separate inline
 * elements anywhere, is kept.
 */
final class OtherHTMLParser extends HTMLParser
{
    public OtherHTMLParser()
    {
    }
}
