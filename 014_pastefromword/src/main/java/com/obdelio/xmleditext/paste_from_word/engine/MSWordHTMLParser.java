package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class MSWordHTMLParser extends HTMLParser {
    /**
     * Matches an empty o:p element or a double- or single-quoted style attribute holding an mso- property;
     * used when the Word namespace is not declared.
     */
    private final static Pattern NO_NS_REGEX;
    static {
        StringBuilder buf = new StringBuilder();
        buf.append("(<o:p></o:p>)|(style=\"[^\\\"]*(mso-[^:]+:)[^\\\"]*\")|(style='[^']*(mso-[^:]+:)[^']*')");

        Pattern regex = Pattern.compile(buf.toString(), Pattern.DOTALL);
        NO_NS_REGEX = regex;
    }


    private final static String[] WHITESPACE_CONTAINERS = {"p", "style"};

    public MSWordHTMLParser()
    {
        filterHyphens = true;
        discardForeignAttributes = true;
        discardForeignElements = false; // Keep the if:if elements made by preParse.
        whitespaceContainers = WHITESPACE_CONTAINERS;
    }

    public Document parse(InputSource source)
        throws IOException, SAXException
    {
        String html;

        html = loadSource(source);
        return parse(html, source.getSystemId());
    }

    public static boolean isHTMLFromMSWord(String html)
    {
        if (html.indexOf("xmlns:w=\"urn:schemas-microsoft-com:office:word\"") >= 0) {
            return true;
        }

        // For example: "style='mso-bidi-font-size:10.0pt'"

        Matcher m = NO_NS_REGEX.matcher(html);
        if (m.find()) {
            return true;
        }

        return false;
    }

    public Document parse(String html, String systemId)
        throws IOException, SAXException
    {
        // Non-Word HTML is rejected with UnknownFileFormatException.
        if (!isHTMLFromMSWord(html)) {
            throw new UnknownFileFormatException(
                Msg.msg("notMSWordHTML"));
        }

        html = preParse(html);

        return super.parse(html, systemId);
    }

    private static String preParse(String html)
    {
        html = trimCF_HTML(html, null);

        // Unwrap table cells from:
        // <span><![if ...]><td>...</td><![endif]></span>

        String regex = "<span([^>])*>\\s*" +
            "<!\\[if([^>])*>\\s*" +
            "(<td([^>]*)>.*?</td>)\\s*" +
            "<!\\[endif\\]>\\s*" +
            "</span>";
        Pattern pat1 = Pattern.compile(regex, Pattern.DOTALL);
        // These unwraps must run before the cleanup below, which discards whatever lies between
        // cells.
        html = pat1.matcher(html).replaceAll("$3");

        // Unwrap table cells from:
        // <w:Sdt><td>content inside table cell</td></w:Sdt>

        regex = "<w:Sdt([^>])*>\\s*" +
            "(<td([^>]*)>.*?</td>)\\s*" +
            "</w:Sdt>";
        pat1 = Pattern.compile(regex, Pattern.DOTALL);
        html = pat1.matcher(html).replaceAll("$2");

        // Replace anything found after <tr> or </td> and before the next
        // <td or </tr> by a newline.

        regex = "((<tr([^>]*)>)|</td>).*?(<td|</tr>)";
        pat1 = Pattern.compile(regex, Pattern.DOTALL);
        // Comments and conditional blocks between cells are dropped here, so they never become
        // if:if elements.
        html = pat1.matcher(html).replaceAll("$1\n$4");

        // put all <td> elements of the same row to the same line

        regex = "/td>.*?((<td([^>]*)>)|</tr>)";
        pat1 = Pattern.compile(regex, Pattern.DOTALL);
        // Removes the newlines just inserted, leaving each row's cells on one line.
        html = pat1.matcher(html).replaceAll("/td>$1");

        // Save <!--[if...]--> blocks by using application custom
        // element <if:if> instead of comment.

        pat1 = Pattern.compile("<!--\\[if ([^\\]]*)\\]>");
        html = pat1.matcher(html).replaceAll(
            "<if:if test=\"$1\" comment=\"true\">");
        html = html.replace("<![endif]-->", "</if:if>");

        // Convert <![if ...]>...<![endif]> blocks to application custom
        // element <if:if>.

        Pattern pat2 = Pattern.compile("<!\\[if ([^\\]]*)\\]>");
        html = pat2.matcher(html).replaceAll(
            "<if:if test=\"$1\" comment=\"false\">");
        html = html.replace("<![endif]>", "</if:if>");

        return html;
    }
}
