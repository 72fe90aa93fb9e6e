/*
 * Checks MarkdownSupport's two conversions. Each call receives a one-slot array through which it
 * can report an error message. markdownToHTML turns Markdown text into HTML, and for blank input
 * it returns null and stores a message. wrappedMarkdownToHTML converts only HTML that is plain
 * text wrapping Markdown, such as lines in divs. It returns null for formatted HTML or for text
 * without Markdown, and it does not report that as an error.
 */
package com.obdelio.xmleditext.paste_from_word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MarkdownSupportTest
{
    @Test
    void markdownBecomesHTML()
    {
        String[] error = new String[1];
        String html = MarkdownSupport.markdownToHTML("# Title\n\n- *one*\n- two\n", null, error);
        assertTrue(html.contains("<h1>Title</h1>") && html.contains("<li><em>one</em></li>"));

        // Whitespace-only input counts as no Markdown at all: the result is null and the
        // "noMarkdown" message is stored in the error slot.
        assertNull(MarkdownSupport.markdownToHTML("  \n", null, error));
        assertEquals(Msg.msg("noMarkdown"), error[0]);
    }

    @Test
    void onlyPlainTextWrappingMarkdownIsConverted()
    {
        String[] error = new String[1];

        // Copied from a text editor: lines of Markdown in divs.
        String html = MarkdownSupport.wrappedMarkdownToHTML(
            "<html><body><div>## Part</div><div>Some **bold** text</div></body></html>",
            null, error);
        assertTrue(html.contains("<h2>Part</h2>") && html.contains("<strong>bold</strong>"));

        // Formatted HTML, or plain text which is not Markdown, is left alone.
        assertNull(MarkdownSupport.wrappedMarkdownToHTML(
            "<html><body><p>## <b>Part</b></p></body></html>", null, error));
        // Plain text with no Markdown syntax has nothing to convert, so null is returned here as
        // well.
        assertNull(MarkdownSupport.wrappedMarkdownToHTML(
            "<html><body><p>Just text.</p></body></html>", null, error));
        // The two refusals above left the slot untouched, which shows that declining to convert is
        // not an error.
        assertNull(error[0]);
    }
}
