/*
 * Wraps whatever handler it is given in ListHandler, so every callback of the base parser passes
 * through that wrapper before reaching the real handler. Everything except <code>@list</code>
 * at-rules is relayed unchanged. For an <code>@list</code> rule reaching a Styles target, the
 * prelude is split into id, optional level and optional lfo, and the block is parsed by a second,
 * throwaway Parser. Errors in such a block are reported at the position of the <code>@list</code>
 * rule in the outer style sheet.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.XMLText;
import com.obdelio.xmledit.cssparser.Handler;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

/**
 * Parses the style sheet of MS Word HTML. Besides the rules, it reports to a {@link Styles}
 * handler the "<code>@list</code> <i>id</i>[<code>:</code><i>level</i>] [<i>lfo</i>]
 * <code>{</code> <i>declarations</i> <code>}</code>" blocks of Word: beginList, then the
 * declarations as properties, then endList.
 */
final class CSSParser extends Parser
{
    public CSSParser()
    {
    }

    public void setHandler(Handler handler)
    {
        // A new wrapper is made on each call, so setting another handler replaces the previous
        // one, and callers never receive the raw callbacks of the base parser.
        super.setHandler(new ListHandler(handler));
    }

    /**
     * Forwards everything to the handler of this parser, and turns <code>@list</code> rules into
     * calls to beginList, property and endList when this handler is a {@link Styles}.
     */
    private final class ListHandler implements Handler
    {
        private final Handler target;

        public ListHandler(Handler target)
        {
            this.target = target;
        }

        public void atRule(String name, String prelude, String block)
        {
            // A handler that is not a Styles receives <code>@list</code> like any other at-rule,
            // so ordinary handlers keep working with this parser.
            if (!"list".equals(name) || !(target instanceof Styles)) {
                target.atRule(name, prelude, block);
                return;
            }

            // A null prelude counts as empty, which gives zero parts and hence the error below;
            // more than two parts is also rejected.
            String[] parts = XMLText.splitList((prelude == null)? "" : prelude);
            if (parts.length == 0 || parts.length > 2) {
                target.error(getURL(), getLineNumber(), getColumnNumber(),
                             Msg.msg("invalidListRule", prelude));
                return;
            }

            String id = parts[0];
            String level = null;
            // Only the first colon splits: parts {"l0:level1", "lfo2"} give id "l0", level
            // "level1", lfo "lfo2"; "a:b:c" gives id "a", level "b:c"; without a colon, level
            // stays null.
            int colon = id.indexOf(':');
            if (colon >= 0) {
                level = id.substring(colon + 1);
                id = id.substring(0, colon);
            }
            String lfo = (parts.length > 1)? parts[1] : null;

            final Styles styles = (Styles) target;
            // When beginList returns false, the block is skipped and endList is not called, so
            // endList follows only a beginList that returned true.
            if (!styles.beginList(id, level, lfo)) {
                return;
            }

            if (block != null) {
                // The position is captured before the nested parse because the nested parser only
                // sees the synthetic "x {...}" text, whose line and column mean nothing in the
                // outer style sheet.
                final URL url = getURL();
                final int line = getLineNumber();
                final int column = getColumnNumber();

                // The declarations are wrapped in a dummy rule so that the CSS parser accepts
                // them; only the properties are passed on.
                Parser declarations = new Parser();
                // Only beginProperties, property and error are overridden; the other callbacks of
                // the dummy rule go to HandlerBase and are not relayed to styles.
                declarations.setHandler(new HandlerBase() {
                    public void beginProperties() {
                        styles.beginProperties();
                    }

                    public void property(String name, ValueComponent[] value,
                                         boolean important) {
                        styles.property(name, value, important);
                    }

                    public void error(URL u, int l, int c, String message) {
                        styles.error(url, line, column, message);
                    }
                });
                declarations.parse("x {" + block + "}", url, null);
            }

            // Called even when the block is null, and after all the relayed properties.
            styles.endList();
        }

        /**
         * This method and the ones after it relay to the target unchanged, return values included,
         * so the target still decides whether style sheets, media, pages and font faces are
         * entered.
         */
        public URL resolveURI(String uri, URL base) {
            return target.resolveURI(uri, base);
        }

        public boolean beginStyleSheet(URL url, String href, String[] commaList) {
            return target.beginStyleSheet(url, href, commaList);
        }

        public void endStyleSheet(URL url, String href, String[] commaList) {
            target.endStyleSheet(url, href, commaList);
        }

        public boolean beginMedia(String[] commaList) {
            return target.beginMedia(commaList);
        }

        public void endMedia() {
            target.endMedia();
        }

        public boolean beginPage(String selector, String pseudoClass) {
            return target.beginPage(selector, pseudoClass);
        }

        public void endPage() {
            target.endPage();
        }

        public boolean beginFontFace() {
            return target.beginFontFace();
        }

        public void endFontFace() {
            target.endFontFace();
        }

        public void namespace(String prefix, String uri) {
            target.namespace(prefix, uri);
        }

        public void script(String type, String charset, String textContent,
                           URL url, int lineInUrl, int colInUrl) {
            target.script(type, charset, textContent, url, lineInUrl, colInUrl);
        }

        public void beginRule() {
            target.beginRule();
        }

        public void endRule() {
            target.endRule();
        }

        public void beginSelectors() {
            target.beginSelectors();
        }

        public void selector(SelectorComponent[] components) {
            target.selector(components);
        }

        public void endSelectors() {
            target.endSelectors();
        }

        public void beginProperties() {
            target.beginProperties();
        }

        public void property(String name, ValueComponent[] components,
                             boolean important) {
            target.property(name, components, important);
        }

        public void endProperties() {
            target.endProperties();
        }

        public void error(URL url, int line, int column, String message) {
            target.error(url, line, column, message);
        }
    }
}
