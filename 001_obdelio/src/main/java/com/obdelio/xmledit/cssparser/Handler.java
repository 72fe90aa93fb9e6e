/*
 * Callbacks that a CSS parser reports to while reading a style sheet. Paired begin and end calls
 * bracket style sheets, media blocks, page blocks, font-face blocks and each rule's selector and
 * property lists. Single calls report namespaces, scripts, other at-rules, each selector and
 * property, and errors with their location. resolveURI lets the implementer turn a reference into
 * a URL against a base.
 */
package com.obdelio.xmledit.cssparser;

import java.net.URL;

public interface Handler {
    URL resolveURI(String uri, URL base);

    boolean beginStyleSheet(URL url, String href, String[] commaList);
    void endStyleSheet(URL url, String href, String[] commaList);

    boolean beginMedia(String[] commaList);
    void endMedia();

    boolean beginPage(String selector, String pseudoClass);
    void endPage();

    boolean beginFontFace();
    void endFontFace();

    void namespace(String prefix, String uri);

    void script(String type, String charset, String textContent,
                URL url, int lineInUrl, int colInUrl);

    void atRule(String name, String prelude, String block);

    void beginRule();
    void endRule();

    void beginSelectors();

    void selector(SelectorComponent[] components);

    void endSelectors();

    void beginProperties();

    void property(
        String name, ValueComponent[] components, boolean important);

    void endProperties();

    void error(URL url, int line, int column, String message);
}
