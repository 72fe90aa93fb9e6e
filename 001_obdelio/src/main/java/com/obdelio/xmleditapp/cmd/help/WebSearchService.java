/*
 * Holds a named web search service and turns its request URI template into a concrete URL. The
 * constructor records which of the placeholders ${lang}, ${lang2}, ${locale}, ${locale2} and
 * ${searched} the template contains, and expandRequestURI replaces only those. The searched text
 * is percent-encoded, and language and locale are cut to their first component for the 2 variants.
 */
package com.obdelio.xmleditapp.cmd.help;

import com.obdelio.util.StringUtil;

import java.io.UnsupportedEncodingException;

public final class WebSearchService {
    public WebSearchService(String name, String requestURI) {
        this.name = name;
        this.requestURI = requestURI;

        // The flags are computed once, so each expansion skips placeholders the template lacks.
        this.hasLang    = requestURI.indexOf("${lang}") >= 0;
        this.hasLang2   = requestURI.indexOf("${lang2}") >= 0;
        this.hasLocale  = requestURI.indexOf("${locale}") >= 0;
        this.hasLocale2 = requestURI.indexOf("${locale2}") >= 0;
        this.hasSearched = requestURI.indexOf("${searched}") >= 0;
    }

    /**
     * ${searched} is replaced last and its dollar signs and braces are percent-encoded, so typed
     * text is never expanded. For example, lang "fr-CA" fills ${lang} with fr-CA and ${lang2} with
     * fr.
     */
    public String expandRequestURI(String searched, String lang, String locale) {
        // "lang" may be in "xx" or "xx-YY" form.
        // In both cases we want only the "xx" part for ${lang2}.

        String encodedSearched = encode(searched);
        String lang2 = toLangCode(lang);
        String locale2 = toLangCode(locale);

        String str = requestURI;

        // ---------------------------------------------------------------

        if (hasLang) {
            str = StringUtil.replaceAll(str, "${lang}", lang);
        }

        if (hasLang2) {
            str = StringUtil.replaceAll(str, "${lang2}", lang2);
        }

        if (hasLocale) {
            str = StringUtil.replaceAll(str, "${locale}", locale);
        }

        if (hasLocale2) {
            str = StringUtil.replaceAll(str, "${locale2}", locale2);
        }

        if (hasSearched) {
            str = StringUtil.replaceAll(str, "${searched}", encodedSearched);
        }

        // ---------------------------------------------------------------

        return str;
    }

    /**
     * Keeps ASCII letters, digits and -._*()!~' as they are, and percent-encodes every other char
     * as its UTF-8 bytes in two-digit uppercase hex: a space becomes %20 and é becomes %C3%A9.
     */
    private static String encode(String str) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0, len = str.length(); i < len; ++i) {
            char ch = str.charAt(i);

            switch (ch) {
            case '-':
            case '.':
            case '*':
            case '_':
            case '(':
            case ')':
            case '!':
            case '~':
            case '\'':
                buffer.append(ch);
                break;
            default:
                if ((ch >= 0x30 && ch <= 0x39)
                    || (ch >= 0x41 && ch <= 0x5A)
                    || (ch >= 0x61 && ch <= 0x7A)
                    ) {
                    buffer.append(ch);
                } else {
                    // Percent-encode the UTF-8 bytes of ch (together with its low surrogate, if paired).
                    String chars = Character.toString(ch);
                    // A high surrogate followed by a low one is encoded as one code point of four
                    // UTF-8 bytes, and the index skips the low half.
                    if (Character.isHighSurrogate(ch) && i + 1 < len
                        && Character.isLowSurrogate(str.charAt(i + 1))) {
                        chars = str.substring(i, i + 2);
                        ++i;
                    }
                    byte[] utf8buffer;
                    try {
                        utf8buffer = chars.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException details) {
                        // Unlikely, but...
                        details.printStackTrace();
                        return null;
                    }
                      
                    for (byte b0 : utf8buffer) {
                        int byte_ = (b0 & 0xFF);
                        String hex = Integer.toHexString(byte_);
                        buffer.append('%');
                        // Bytes below 0x10 are padded to two hex digits; a newline gives %0A.
                        if (hex.length() == 1) {
                            buffer.append('0');
                        }
                        buffer.append(hex.toUpperCase());
                    }
                }

                break;
            }
        }

        return buffer.toString();
    }

    /**
     * Cuts at the first '-', or at the first '_' when there is no '-', but only when that
     * separator is not the first character; "pt_BR" gives "pt" and "en" stays "en".
     */
    private static String toLangCode(String lang) {
        int index = lang.indexOf('-');
        
        if (index < 0) {
            index = lang.indexOf('_');
        }
        
        if (index > 0) {
            return lang.substring(0, index);
        }
        
        return lang;
    }

    public final String name;
    public final String requestURI;

    private final boolean hasLang;
    private final boolean hasLang2;
    private final boolean hasLocale;
    private final boolean hasLocale2;
    private final boolean hasSearched;
}
