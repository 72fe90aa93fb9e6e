/*
 * Parses HTML bearing the word namespace or mso- styles: input without these markers is refused,
 * the markup is rewritten with regular expressions, and the result goes through the HTMLParser
 * machinery. Unlike the base defaults, it removes soft hyphens, keeps foreign-namespace elements
 * and keeps whitespace-only text inside p and style. Because the rewriting works on a string,
 * InputSource input is first read fully into memory.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class MSWordHTMLParser
    extends HTMLParser
{
    public MSWordHTMLParser()
    {
        filterHyphens = true;
        
        discardForeignAttributes = true;
        discardForeignElements = false;
        whitespaceContainers = WHITESPACE_CONTAINERS;
    }
    
    public Document parse(InputSource source)
        throws IOException, SAXException
    {
        String html = loadSource(source);
        return parse(html, source.getSystemId());
    }

    private static final String[] WHITESPACE_CONTAINERS = {
        "p", "style"
    };

    /**
     * Either the namespace declaration or a noNSRegex match suffices: an empty o:p element, or a
     * style attribute, in double or single quotes, holding an "mso-" property.
     */
    public static boolean isHTMLFromMSWord(String html)
    {
        int i = html.indexOf("xmlns:w=\"urn:schemas-microsoft-com:office:word\"");
        
        if (i >= 0) {
            return true;
        }
        
        // Without the Word namespace declaration, look for Word-specific
        // markup.
        if (noNSRegex.matcher(html).find()) {
            return true;
        }
        
        return false;
    }
    
    public Document parse(String html, String systemId)
        throws IOException, SAXException
    {
        if (!isHTMLFromMSWord(html)) {
            throw new UnknownFileFormatException(Msg.msg("notMSWordHTML"));
        }
        
        return super.parse(preParse(html), systemId);
    }
    
    private static final Pattern noNSRegex = Pattern.compile(
        "(<o:p></o:p>)|" +
        "(style=\"[^\\\"]*(mso-[^:]+:)[^\\\"]*\")|" +
        "(style='[^']*(mso-[^:]+:)[^']*')",
        Pattern.DOTALL
    );
    
    /**
     * Drops any header before the markup, unwraps table cells wrapped in conditional spans or
     * w:Sdt elements, and removes anything between a row start or cell end and the next cell or
     * row end. Example: "<tr>x<td>" becomes "<tr>\n<td", and the next pattern reduces
     * "</td>\n<td>" to "</td><td>".
     */
    private static String preParse(String html)
    {
        html = HTMLParser.trimCF_HTML(html, null);

        html = Pattern.compile(
            "<span([^>])*>\\s*<!\\[if([^>])*>\\s*(<td([^>]*)>.*?</td>)\\s*<!\\[endif\\]>\\s*</span>", 
            Pattern.DOTALL
        ).matcher(html).replaceAll("$3"); // $3 must be <td>.

        html = Pattern.compile(
            "<w:Sdt([^>])*>\\s*(<td([^>]*)>.*?</td>)\\s*</w:Sdt>", 
            Pattern.DOTALL
        ).matcher(html).replaceAll("$2"); // $2 must be <td>.

        html = Pattern.compile(
            "((<tr([^>]*)>)|</td>).*?(<td|</tr>)", 
            Pattern.DOTALL
        ).matcher(html).replaceAll("$1\n$4");

        html = Pattern.compile(
            "/td>.*?((<td([^>]*)>)|</tr>)", 
            Pattern.DOTALL
        ).matcher(html).replaceAll("/td>$1");
        
        // A hidden conditional such as "<!--[if gte mso 9]>" becomes an if:if element with
        // comment="true"; the revealed form "<![if ...]>" gets comment="false", and both end
        // markers close it.
        html = Pattern.compile(
            "<!--\\[if ([^\\]]*)\\]>"
        ).matcher(html).replaceAll("<if:if test=\"$1\" comment=\"true\">");
        
        html = html.replace("<![endif]-->", "</if:if>");
        
        html = Pattern.compile(
            "<!\\[if ([^\\]]*)\\]>"
        ).matcher(html).replaceAll("<if:if test=\"$1\" comment=\"false\">");

        html = html.replace("<![endif]>", "</if:if>");

        return html;
    }
}
