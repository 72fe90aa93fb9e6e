package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.xmledit.edit.CommandEnv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Converts pasted Markdown text to the HTML which pasteFromWord imports.
 */
final class MarkdownSupport
{
    private MarkdownSupport() {}

    /**
     * Returns markdown converted to an HTML document, or null with the reason in errorRef[0] if
     * there is no Markdown text to convert.
     *
     * @param env the environment of the command (unused by this implementation)
     */
    public static String markdownToHTML(String markdown, CommandEnv env,
                                        String[] errorRef)
    {
        errorRef[0] = null;

        if (markdown == null || markdown.trim().length() == 0) {
            errorRef[0] = Msg.msg("noMarkdown");
            return null;
        }

        Parser parser = Parser.builder().build();
        String body = HtmlRenderer.builder().build().render(parser.parse(markdown));

        return "<html><head><meta charset=\"UTF-8\"/></head><body>\n" + body +
            "</body></html>";
    }

    private static final Pattern TAG = Pattern.compile("<\\s*/?\\s*([A-Za-z][A-Za-z0-9:]*)[^>]*>");
    private static final Pattern HEAD = Pattern.compile(
        "<head[\\s>].*?</head\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern LINE_END = Pattern.compile(
        "<\\s*(br|/p|/div|/pre)[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Elements which only carry plain text (lines) in the HTML that text and code editors put on
     * the clipboard.
     */
    private static final String[] PLAIN_TEXT_ELEMENTS = {
        "html", "head", "body", "meta", "title", "style", "div", "span", "p", "br",
        "pre", "code", "font"
    };

    /**
     * If html merely wraps plain text (only line-holding elements, no formatting) and this text
     * is Markdown, returns this Markdown converted to an HTML document. Returns null otherwise,
     * leaving errorRef[0] null.
     */
    public static String wrappedMarkdownToHTML(String html, CommandEnv env,
                                               String[] errorRef)
    {
        errorRef[0] = null;

        if (html == null) {
            return null;
        }

        Matcher m = TAG.matcher(html);
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            boolean plain = false;
            for (String e : PLAIN_TEXT_ELEMENTS) {
                if (e.equals(name)) {
                    plain = true;
                    break;
                }
            }
            if (!plain) {
                return null;
            }
        }

        String text = HEAD.matcher(html).replaceAll("");
        text = LINE_END.matcher(text).replaceAll("\n");
        text = TAG.matcher(text).replaceAll("");
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");

        if (!isMarkdown(text)) {
            return null;
        }
        return markdownToHTML(text, env, errorRef);
    }

    /**
     * Tells whether text uses Markdown: converted to HTML, it gives something else than plain
     * paragraphs.
     */
    private static boolean isMarkdown(String text)
    {
        if (text.trim().length() == 0) {
            return false;
        }

        Parser parser = Parser.builder().build();
        String body = HtmlRenderer.builder().build().render(parser.parse(text));

        Matcher m = TAG.matcher(body);
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            if (!name.equals("p") && !name.equals("br")) {
                return true;
            }
        }
        return false;
    }
}
