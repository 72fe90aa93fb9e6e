/*
 * Turns one line of Markdown-like text into a Block (heading, list item or paragraph) holding a
 * tree of inline spans, each recording its start and end offsets in the source char array, and
 * renders either as HTML. parseBlock finds a leading tag with regexes and passes the rest of the
 * line to parseInlines. parseInlines scans character by character, hands marker characters to
 * parseStyledText, parseImageOrLink or parseSimpleLink, and collects unmatched text into PlainText
 * spans. The opt bit mask of PARSE_* flags switches each construct on; a block whose type is
 * switched off is turned back into a paragraph with its tag kept as text.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple Markdown parser.
 */
final class MarkdownParser {
	/**
	 * Only static members are used, so the private constructor blocks instantiation.
	 */
	private MarkdownParser() {
	}
	
	/**
	 * Inline element.
	 */
	public static abstract class Span {
		/**
		 * start is inclusive and end exclusive in the source array; parseInlines resumes scanning
		 * exactly at a returned span's end.
		 */
		public Span(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		/**
		 * Renders the span as HTML rather than a debug form.
		 */
		public String toString() {
			StringBuilder buf = new StringBuilder();
			toHTML(buf);
			return buf.toString();
		}
		
		public abstract void toHTML(StringBuilder buf);
		
		public final int start;
		public final int end;
	}
	
	/**
	 * Passed to toArray only to fix the array type; an empty result returns it unchanged.
	 */
	public static final Span[] EMPTY_SPAN_LIST = new Span[0];
	
	/**
	 * Each flag is a distinct power of two, so callers OR them into opt; a construct is recognised
	 * only when its bit is set, otherwise its markers stay literal text.
	 */
	public static final int PARSE_ITALIC             =  1;
	public static final int PARSE_BOLD               =  2;
	public static final int PARSE_BOLD_ITALIC        =  4;
	public static final int PARSE_CODE               =  8;
	public static final int PARSE_STRIKETHROUGH      = 16;
	public static final int PARSE_HIGHLIGHT          = 32;
	public static final int PARSE_SUBSCRIPT          = 64;
	public static final int PARSE_SUPERSCRIPT        = 128;
	public static final int PARSE_LINK               = 256;
	public static final int PARSE_IMAGE              = 512;
	public static final int PARSE_HEADING1           = 1024;
	public static final int PARSE_HEADING2           = 2048;
	public static final int PARSE_HEADING3           = 4096;
	public static final int PARSE_HEADING4           = 8192;
	public static final int PARSE_HEADING5           = 16384;
	public static final int PARSE_HEADING6           = 32768;
	public static final int PARSE_LIST_ITEM          = 65536;
	public static final int PARSE_ORDERED_LIST_ITEM  = 131072;
	
	/**
	 * Plain, unstyled text.
	 */
	public static final class PlainText extends Span {
		/**
		 * Holds the text with escapes resolved, so its length can be shorter than end - start:
		 * "a\*b" spans 4 chars but holds "a*b"; containsMarkdown relies on this difference.
		 */
		public final String value;
		
		public PlainText(int start, int end, String value) {
			super(start, end);
			this.value = value;
		}
		
		public void toHTML(StringBuilder buf) {
	    	XMLText.escapeXML(value, buf);
		}
	}
	
	public static enum TextStyle {
		ITALIC,
		BOLD,
		BOLD_ITALIC,
		CODE,
		STRIKETHROUGH,
		HIGHLIGHT,
		SUBSCRIPT,
		SUPERSCRIPT;
		
		public String toHTMLStartTag() {
			switch (this) {
			case ITALIC:
				return "<em>";
			case BOLD:
				return "<strong>";
			case BOLD_ITALIC:
				// The opening tags and the end tag "</em></strong>" nest in reverse order, so the
				// output stays well formed.
				return "<strong><em>";
			case CODE:
				return "<code>";
			case STRIKETHROUGH:
				return "<del>";
			case HIGHLIGHT:
				return "<mark>";
			case SUBSCRIPT:
				return "<sub>";
			case SUPERSCRIPT:
				return "<sup>";
			default:
				return ("<" + name() + ">");
			}
		}
		
		public String toHTMLEndTag() {
			switch (this) {
			case ITALIC:
				return "</em>";
			case BOLD:
				return "</strong>";
			case BOLD_ITALIC:
				return "</em></strong>";
			case CODE:
				return "</code>";
			case STRIKETHROUGH:
				return "</del>";
			case HIGHLIGHT:
				return "</mark>";
			case SUBSCRIPT:
				return "</sub>";
			case SUPERSCRIPT:
				return "</sup>";
			default:
				return ("</" + name() + ">");
			}
		}
	}
	
	/**
	 * Text with a character style.
	 */
	public static final class StyledText extends Span {
		public final TextStyle style;
		/**
		 * For CODE this is one PlainText with escapes resolved; for the other styles it is the
		 * inner range parsed again with parseInlines.
		 */
		public final Span[] content;
		
		public StyledText(int start, int end, TextStyle style, Span[] content) {
			super(start, end);
			this.style = style;
			this.content = content;
		}
		
		public void toHTML(StringBuilder buf) {
			buf.append(style.toHTMLStartTag());
	    	for (Span part : content) {
	    		part.toHTML(buf);
	    	}
	    	buf.append(style.toHTMLEndTag());
		}
	}
	
	public static abstract class LinkBase extends Span {
		protected LinkBase(int start, int end,
				Span[] text, String location, String title)
		{
			super(start, end);
			this.text = text;
			this.location = location;
			this.title = title;
		}
		
		/**
		 * text is null when the label is empty; location is the trimmed string that parsed as a
		 * URI; title is null unless it was quoted.
		 */
		public final Span[] text;
		public final String location;
		public final String title;
	}
	
	/**
	 * Link.
	 */
	public static final class Link extends LinkBase {
		public Link(int start, int end,
				Span[] text, String location, String title)
		{
			super(start, end, text, location, title);
		}
		
		public void toHTML(StringBuilder buf) {
			buf.append("<a href=");
			
			// quoteXML writes the attribute value with its quotes, so no quote characters are
			// appended here.
			XMLText.quoteXML(location, buf);
			
			if (title != null) {
				buf.append(" title=");
				XMLText.quoteXML(title, buf);
			}
			
			buf.append('>');
			
			if (text != null) {
		    	for (Span part : text) {
		    		part.toHTML(buf);
		    	}
			}
			
			buf.append("</a>");
		}
	}
	
	/**
	 * Image.
	 */
	public static final class Image extends LinkBase {
		public Image(int start, int end,
				Span[] text, String location, String title)
		{
			super(start, end, text, location, title);
		}
		
		public void toHTML(StringBuilder buf) {
			buf.append("<img src=");
			XMLText.quoteXML(location, buf);
			
			// parseImageOrLink always gives an image either null or a single PlainText, so alt is
			// written whenever the alt text was non-blank.
			if (text != null && text.length == 1 && text[0] instanceof PlainText) {
				String alt = ((PlainText) text[0]).value;
				buf.append(" alt=");
				XMLText.quoteXML(alt, buf);
			}
			
			if (title != null) {
				buf.append(" title=");
				XMLText.quoteXML(title, buf);
			}
			
			buf.append(" />");
		}
	}
	
	/**
	 * List item tags open and close their own ul or ol, so consecutive items render as separate
	 * one-item lists.
	 */
	public static enum BlockType {
		HEADING1,
		HEADING2,
		HEADING3,
		HEADING4,
		HEADING5,
		HEADING6,
		LIST_ITEM,
		ORDERED_LIST_ITEM,
		
		PARAGRAPH;
		
		public String toHTMLStartTag() {
			switch (this) {
			case HEADING1:
				return "<h1>";
			case HEADING2:
				return "<h2>";
			case HEADING3:
				return "<h3>";
			case HEADING4:
				return "<h4>";
			case HEADING5:
				return "<h5>";
			case HEADING6:
				return "<h6>";
			case LIST_ITEM:
				return "<ul><li>";
			case ORDERED_LIST_ITEM:
				return "<ol><li>";
			case PARAGRAPH:
				return "<p>";
			default:
				return ("<" + name() + ">");
			}
		}
		
		public String toHTMLEndTag() {
			switch (this) {
			case HEADING1:
				return "</h1>";
			case HEADING2:
				return "</h2>";
			case HEADING3:
				return "</h3>";
			case HEADING4:
				return "</h4>";
			case HEADING5:
				return "</h5>";
			case HEADING6:
				return "</h6>";
			case LIST_ITEM:
				return "</li></ul>";
			case ORDERED_LIST_ITEM:
				return "</li></ol>";
			case PARAGRAPH:
				return "</p>";
			default:
				return ("</" + name() + ">");
			}
		}
	}
	
	/**
	 * Block.
	 */
	public static final class Block {
		/**
		 * tagStart and tagEnd bound the leading tag text such as "## "; they are equal when there
		 * is no tag.
		 */
		public Block(BlockType type, int tagStart, int tagEnd, Span[] content) {
			this.type = type;
			this.tagStart = tagStart;
			this.tagEnd = tagEnd;
			this.content = content;
		}
		
		public String toString() {
			StringBuilder buf = new StringBuilder();
			toHTML(buf);
			return buf.toString();
		}
		
	    public void toHTML(StringBuilder buf) {
	    	buf.append(type.toHTMLStartTag());
	    	for (Span part : content) {
	    		part.toHTML(buf);
	    	}
	    	buf.append(type.toHTMLEndTag());
	    }
	    
	    public final BlockType type;
	    public final int tagStart;
	    public final int tagEnd;
	    public final Span[] content;
	}
	
	public static Span[] parseInlines(char[] chars, int start, int end, int opt) {
		ArrayList<Span> _spans = new ArrayList<Span>();
		parseInlines(chars, start, end, opt, _spans);
		return _spans.toArray(EMPTY_SPAN_LIST);
	}
	
	/**
	 * Literal text since mark builds up in buf; when a span is found, buf is flushed as
	 * PlainText(mark, i) before the span. Example with PARSE_BOLD: "a **b** c" yields
	 * PlainText(0,2,"a "), StyledText(2,7,BOLD) and, from the final flush, PlainText(7,9," c").
	 */
	private static void parseInlines(char[] chars, int start, int end, int opt,
			List<Span> spans)
	{
		StringBuilder buf = new StringBuilder();
		int mark = start;
    	int i = start;
    	
    	while (i < end) {
    		char c = chars[i];
    		
    		Span span = null;
    		
    		switch (c) {
    		case '`':
    			{
        			// Only a run of exactly the marker length is tried; any other run, e.g. three
        			// backticks, is copied literally and skipped whole by i += n - 1, so the next
        			// pass never sees a shorter tail of the run and misreads it as a marker.
        			int n = countChar(chars, i, end, '`');
        			switch (n) {
        			case 1:
        				if ((opt & PARSE_CODE) != 0) {
        					span = parseStyledText(chars, i, end, opt, "`", TextStyle.CODE);
        				}
        				break;
        			case 2:
        				if ((opt & PARSE_CODE) != 0) {
        					span = parseStyledText(chars, i, end, opt, "``", TextStyle.CODE);
        				}
        				break;
        			}
        			if (span == null) {
        				appendChar(buf, '`', n);
        				i += (n - 1);
        			}
    			}
    			break;
    		case '*':
    			{
        			// Runs of four or more asterisks, or a run whose flag is off, end up as
        			// literal text.
        			int n = countChar(chars, i, end, '*');
        			switch (n) {
        			case 1:
        				if ((opt & PARSE_ITALIC) != 0) {
        					span = parseStyledText(chars, i, end, opt, "*", TextStyle.ITALIC);
        				}
        				break;
        			case 2:
        				if ((opt & PARSE_BOLD) != 0) {
        					span = parseStyledText(chars, i, end, opt, "**", TextStyle.BOLD);
        				}
        				break;
        			case 3:
        				if ((opt & PARSE_BOLD_ITALIC) != 0) {
        					span = parseStyledText(chars, i, end, opt, "***", TextStyle.BOLD_ITALIC);
        				}
        				break;
        			}
        			if (span == null) {
        				appendChar(buf, '*', n);
        				i += (n - 1);
        			}
    			}
    			break;
    		case '_':
    			{
        			int n = countChar(chars, i, end, '_');
        			switch (n) {
        			case 1:
        				if ((opt & PARSE_ITALIC) != 0) {
        					span = parseStyledText(chars, i, end, opt, "_", TextStyle.ITALIC);
        				}
        				break;
        			case 2:
        				if ((opt & PARSE_BOLD) != 0) {
        					span = parseStyledText(chars, i, end, opt, "__", TextStyle.BOLD);
        				}
        				break;
        			case 3:
        				if ((opt & PARSE_BOLD_ITALIC) != 0) {
        					span = parseStyledText(chars, i, end, opt, "___", TextStyle.BOLD_ITALIC);
        				}
        				break;
        			}
        			if (span == null) {
        				appendChar(buf, '_', n);
        				i += (n - 1);
        			}
    			}
    			break;
    		case '~':
    			{
        			int n = countChar(chars, i, end, '~');
        			// One tilde means subscript and two mean strikethrough.
        			switch (n) {
        			case 1:
        				if ((opt & PARSE_SUBSCRIPT) != 0) {
        					span = parseStyledText(chars, i, end, opt, "~", TextStyle.SUBSCRIPT);
        				}
        				break;
        			case 2:
        				if ((opt & PARSE_STRIKETHROUGH) != 0) {
        					span = parseStyledText(chars, i, end, opt, "~~", TextStyle.STRIKETHROUGH);
        				}
        				break;
        			}
        			if (span == null) {
        				appendChar(buf, '~', n);
        				i += (n - 1);
        			}
    			}
    			break;
    		case '^':
    			{
        			int n = countChar(chars, i, end, '^');
        			switch (n) {
        			case 1:
        				if ((opt & PARSE_SUPERSCRIPT) != 0) {
        					span = parseStyledText(chars, i, end, opt, "^", TextStyle.SUPERSCRIPT);
        				}
        				break;
        			}
        			if (span == null) {
        				appendChar(buf, '^', n);
        				i += (n - 1);
        			}
    			}
    			break;
    		case '=':
    			{
        			// Only exactly two '=' highlight; a single '=' or a longer run is literal.
        			int n = countChar(chars, i, end, '=');
        			switch (n) {
        			case 2:
        				if ((opt & PARSE_HIGHLIGHT) != 0) {
        					span = parseStyledText(chars, i, end, opt, "==", TextStyle.HIGHLIGHT);
        				}
        				break;
        			}
        			if (span == null) {
        				appendChar(buf, '=', n);
        				i += (n - 1);
        			}
    			}
    			break;
    		case '!':
    			{
    				// '\0' stands for "no next character" at the end of the range.
    				char next = ((i + 1 < end) ? chars[i + 1] : '\0');
    				if (next == '[') {
    					if ((opt & PARSE_IMAGE) != 0) {
    						span = parseImageOrLink(chars, i, end, opt, true);
    					}
    					// On failure "![" is emitted and i skips the '[', so the bracket is not
    					// retried as a plain link.
    					if (span == null) {
    						buf.append("![");
    						++i;
    					}
    				} else {
    					buf.append('!');
    				}
    			}
    			break;
    		case '[':
    			if ((opt & PARSE_LINK) != 0) {
    				span = parseImageOrLink(chars, i, end, opt, false);
    			}
    			if (span == null) {
    				buf.append('[');
    			}
    			break;
    		case '<':
    			if ((opt & PARSE_LINK) != 0) {
    				span = parseSimpleLink(chars, i, end);
    			}
    			if (span == null) {
    				buf.append('<');
    			}
    			break;
    		case '\\':
    			{
    				// Only characters from isEscapedChar are unescaped; any other backslash is
    				// kept and the following character is handled normally on the next pass.
    				char next = ((i + 1 < end) ? chars[i + 1] : '\0');
    				if (isEscapedChar(next)) {
    					buf.append(next);
    					++i;
    				} else {
    					buf.append('\\');
    				}
    			}
    			break;
    		default:
    			buf.append(c);
    			break;
    		}
    		
    		if (span != null) {
    			if (buf.length() > 0) {
    				spans.add(new PlainText(mark, i, buf.toString()));
    				buf.setLength(0);
    			}
    			
    			spans.add(span);
    			
    			// Setting i to mark - 1 lets the loop's ++i land exactly on span.end.
    			mark = span.end;
    			i = (mark - 1);
    		}
    		
    		++i;
    	}
    	
    	// Flushes trailing literal text, covering the case where the range holds no spans at all.
    	if (buf.length() > 0) {
    		spans.add(new PlainText(mark, end, buf.toString()));
    	}
	}
	
	/**
	 * These are the characters a backslash may escape; the escape drops the backslash and takes
	 * the character literally.
	 */
	private static boolean isEscapedChar(char c) {
		switch (c) {
		case '!':
		case '#':
		case '(':
		case ')':
		case '*':
		case '+':
		case '-':
		case '.':
		case '<':
		case '>':
		case '[':
		case '\\':
		case ']':
		case '_':
		case '`':
		case '{':
		case '|':
		case '}':
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns the length of the run of c starting at i, 0 if chars[i] is not c, stopping at end.
	 */
	private static int countChar(char[] chars, int i, int end, char c) {
		int count = 0;
		
		while (i < end && chars[i] == c) {
			++count;
			++i;
		}
		
		return count;
	}
	
	private static void appendChar(StringBuilder buf, char c, int n) {
		while (n > 0) {
			buf.append(c);
			--n;
		}
	}
	
	/**
	 * Scans from just after the opening marker for the first full occurrence of end_tag, skipping
	 * escaped characters so "\*" cannot close "*". The closing marker is matched as a prefix: in
	 * "*a**" italic closes at the first '*' of "**" and the second star stays text. Returns null
	 * when no closing marker exists or the content is empty.
	 */
	private static StyledText parseStyledText(char[] chars, int start, int end,
			int opt, String end_tag, TextStyle style)
	{
		int end_tag_len = end_tag.length();
		
		int i = (start + end_tag_len);
		StringBuilder buf = new StringBuilder();
		char end_tag_first = end_tag.charAt(0);
		boolean found_end_tag = false;
		
		while (i < end) {
			char c = chars[i];
			
			if (c == '\\') {
				char next = ((i + 1 < end) ? chars[i + 1] : '\0');
				if (isEscapedChar(next)) {
					buf.append(next);
					++i;
				} else {
					buf.append('\\');
				}
			} else if (c == end_tag_first) {
				if (startsWith(chars, i, end, end_tag)) {
					found_end_tag = true;
					break;
				} else {
					buf.append(end_tag_first);
				}
			} else {
				buf.append(c);
			}
			
			++i;
		}
		
		// i <= start + end_tag_len means the closing marker directly follows the opening one, as
		// in "``", which would give empty content.
		if (!found_end_tag || i <= (start + end_tag_len)) {
			return null;
		} else {
			Span[] content;
			
			// Code content is the escape-resolved buffer, never reparsed, so markers inside code
			// stay literal; other styles reparse the raw chars recursively.
			if (style == TextStyle.CODE) {
				content = new Span[] {
					new PlainText(start + end_tag_len, i, buf.toString())
				};
			} else {
				content = parseInlines(chars, start + end_tag_len, i, opt);
			}
			
			// The span ends just past the closing marker.
			return new StyledText(start, i + end_tag_len, style, content);
		}
	}
	
	/**
	 * Returns false if tag would run past end.
	 */
	private static boolean startsWith(char[] chars, int start, int end, String tag) {
		int len = tag.length();
		for (int i = 0, j = start; i < len; ++i, ++j) {
			if (j >= end || chars[j] != tag.charAt(i)) {
				return false;
			}
		}
		
		return true;
	}
	
	private static LinkBase parseImageOrLink(
			char[] chars, int start, int end, int opt, boolean image)
	 {
		int text_start = (start + (image ? 2 : 1));
    	int paren_nesting = 0;
		
		StringBuilder buf = new StringBuilder();
		String text = null;
		int text_end = -1;
		
		for (int i = text_start; i < end; ++i) {
			char c = chars[i];
			
			if (c == '[') {
				++paren_nesting;
				buf.append('[');
			} else if (c == ']') {
				if (paren_nesting > 0) {
					--paren_nesting;
					buf.append(']');
				} else {
					char next = ((i + 1 < end) ? chars[i + 1] : '\0');
					if (next == '(') {
						text = buf.toString();
						text_end = i;
						break;
					} else {
						buf.append(']');
					}
				}
			} else if (c == '\\') {
				char next = ((i + 1 < end) ? chars[i + 1] : '\0');
				if (isEscapedChar(next)) {
					buf.append(next);
					++i;
				} else {
					buf.append('\\');
				}
			} else {
				buf.append(c);
			}
		}
		
		if (text == null) {
			// No closing ']' followed by '(' was found. No link.
			return null;
		}
		
		// Let's parse the location and the title.
		
		// Skip the ']('.
		int location_start = (text_end + 2);
		
		// The location stops before a quote or ')', and the title pass starts on that same
		// character, so a quote becomes part of the raw title and a bare ')' gives an empty title.
		int i = location_start;
		String location = null;
		while (i < end) {
			char c = chars[i];
			if (c == '"' || c == '\'' || c == ')') {
				location = (new String(chars, location_start, i - location_start));
				break;
			}
			
			++i;
		}
		
		if (location == null) {
			// Neither '"', single quote or ')' was found. No link.
			return null;
		}
		
		buf.setLength(0);
		String title = null;
		for (; i < end; ++i) {
			char c = chars[i];
			
			if (c == '\\') {
				char next = ((i + 1 < end) ? chars[i + 1] : '\0');
				if (isEscapedChar(next)) {
					buf.append(next);
					++i;
				} else {
					buf.append('\\');
				}
			} else if (c == ')') {
				title = buf.toString();
				break;
			} else {
				buf.append(c);
			}
		}
		
		if (title == null) {
			// ')' was not found. No link.
			return null;
		}
		
		// A blank location or a URISyntaxException both mean no link; nothing is thrown to the
		// caller.
		URI uri = null;
		location = location.trim();
		if (location.length() > 0) {
			try {
				uri = (new URI(location));
			} catch (URISyntaxException ignored) {
				// Ignored.
			}
		}
		if (uri == null) {
			// Not a proper URI. No link.
			return null;
		}
		
		// The title must be quoted, otherwise it is dropped.
		title = title.trim();
		int title_len = title.length();
		// The title is kept only if wrapped in matching quotes: 'x' gives x, while "x' or unquoted
		// text is dropped, and a blank inner title becomes null.
		if (title_len >= 2) {
			char open = title.charAt(0);
			char close = title.charAt(title_len - 1);
			if (open == close && (open == '"' || open == '\'')) {
				title = title.substring(1, title_len - 1).trim();
				if (title.length() == 0) {
					title = null;
				}
			} else {
				title = null;
			}
		} else {
			title = null;
		}
		
		// Image alt text is the escape-resolved label taken as plain text, while a link label is
		// parsed again as inlines from the raw chars; both become null when empty, and both spans
		// end just past the ')'.
		if (image) {
			Span[] alt = null;
			String alt_text = text.trim();
			if (alt_text.length() > 0) {
				alt = new Span[] { new PlainText(text_start, text_end, alt_text) };
			}
			
			return new Image(start, i + 1, alt, location, title);
		} else {
			Span[] content =
				(text_end > text_start) ?
					parseInlines(chars, text_start, text_end, opt) : null;
			
			return new Link(start, i + 1, content, location, title);
		}
	}
	
	/**
	 * Matches "<" plus a lowercase scheme, "://" and a run without whitespace or '>', then ">".
	 */
	private static final Pattern LINK_REGEX =
		Pattern.compile("<[a-z]+://[^\\s>]+>");
	
	/**
	 * Matches an address containing '@' with an optional "mailto:" prefix and no whitespace.
	 */
	private static final Pattern MAILTO_REGEX =
		Pattern.compile("<(mailto:)?[^\\s@]+@[^\\s>]+>");
	
	private static Link parseSimpleLink(char[] chars, int start, int end) {
		boolean close_found = false;
		
		StringBuilder buf = new StringBuilder();
		buf.append(chars[start]);
		
		int i = start + 1;
		while (i < end) {
			char c = chars[i];
			buf.append(c);
			
			if (c == '>') {
				close_found = true;
				break;
			}
			
			++i;
		}
		
		if (close_found) {
			if (LINK_REGEX.matcher(buf).matches()) {
				String location = buf.substring(1, buf.length() - 1);
				Span[] content = { new PlainText(start + 1, i, location) };
				return new Link(start, i + 1, content, location, null);
			} else if (MAILTO_REGEX.matcher(buf).matches()) {
				String address = buf.substring(1, buf.length() - 1);
				String location = address;
				if (!location.startsWith("mailto:")) {
					location = ("mailto:" + location);
				}
				Span[] content = { new PlainText(start + 1, i, address) };
				return new Link(start, i + 1, content, location, null);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Each tag pattern takes leading whitespace, the marker and at least one whitespace; the full
	 * match length becomes the tag length, so "-x" or "#x" stay paragraphs.
	 */
	private static final Pattern LIST_ITEM_TAG =
		Pattern.compile("^\\s*[\\+\\*\\-]\\s+");
	
	/**
	 * The number may not start with 0: "1. " and "10) " match, "0. " does not.
	 */
	private static final Pattern ORDERED_LIST_ITEM_TAG =
		Pattern.compile("^\\s*[1-9]\\d*[\\.\\)]\\s+");
	
	private static final Pattern HEADING_TAG =
		Pattern.compile("^\\s*([#]+)\\s+");
	
	/**
	 * Tests list, ordered list and heading tags in that order, the first match winning. A run of
	 * more than six '#' leaves the type PARAGRAPH and content_start unmoved, so the hashes become
	 * text. Inlines are parsed before the opt check, and convertToParagraph then puts the tag text
	 * back.
	 */
	public static Block parseBlock(char[] chars, int start, int end, int opt) {
		String line = (new String(chars, start, end - start));
		
		BlockType type = BlockType.PARAGRAPH;
		int content_start = start;
		
		Matcher m = LIST_ITEM_TAG.matcher(line);
		if (m.find()) {
			type = BlockType.LIST_ITEM;
			content_start += m.group().length();
		} else {
			m = ORDERED_LIST_ITEM_TAG.matcher(line);
			if (m.find()) {
				type = BlockType.ORDERED_LIST_ITEM;
				content_start += m.group().length();
			} else {
				m = HEADING_TAG.matcher(line);
				if (m.find()) {
					int level = m.group(1).length();
					if (level >= 1 && level <= 6) {
						switch (level) {
						case 1:
							type = BlockType.HEADING1;
							break;
						case 2:
							type = BlockType.HEADING2;
							break;
						case 3:
							type = BlockType.HEADING3;
							break;
						case 4:
							type = BlockType.HEADING4;
							break;
						case 5:
							type = BlockType.HEADING5;
							break;
						case 6:
							type = BlockType.HEADING6;
							break;
						}
						content_start += m.group().length();
					}
				}
			}
		}
		
		Block block = new Block(type, start, content_start,
				parseInlines(chars, content_start, end, opt));
		
		// See if we must convert this block to a paragraph.
		
		boolean convert = false;
		
		// PARAGRAPH has no flag and is never converted.
		switch (type) {
		case HEADING1:
			convert = ((opt & PARSE_HEADING1) == 0);
			break;
		case HEADING2:
			convert = ((opt & PARSE_HEADING2) == 0);
			break;
		case HEADING3:
			convert = ((opt & PARSE_HEADING3) == 0);
			break;
		case HEADING4:
			convert = ((opt & PARSE_HEADING4) == 0);
			break;
		case HEADING5:
			convert = ((opt & PARSE_HEADING5) == 0);
			break;
		case HEADING6:
			convert = ((opt & PARSE_HEADING6) == 0);
			break;
		case LIST_ITEM:
			convert = ((opt & PARSE_LIST_ITEM) == 0);
			break;
		case ORDERED_LIST_ITEM:
			convert = ((opt & PARSE_ORDERED_LIST_ITEM) == 0);
			break;
		}
		
		if (convert) {
			block = convertToParagraph(block, chars);
		}
		
		return block;
	}
	
	/**
	 * Converts the given block to a paragraph.
	 */
	public static Block convertToParagraph(Block block, char[] chars) {
		if (block.tagEnd > block.tagStart) {
			String tag = (new String(chars, block.tagStart, block.tagEnd - block.tagStart));
			Span[] content = block.content;
			if (content.length > 0) {
				if (content[0] instanceof PlainText) {
					PlainText first = (PlainText) content[0];
					content[0] = new PlainText(block.tagStart, first.end,
							tag + first.value);
				} else {
					content = ArrayUtil.prepend(content,
							new PlainText(block.tagStart, block.tagEnd, tag));
				}
			} else {
				content = new Span[] {
					new PlainText(block.tagStart, block.tagEnd, tag)
				};
			}
			
			block = new Block(BlockType.PARAGRAPH,
					block.tagStart, block.tagStart, content);
		}
		
		return block;
	}
	
	/**
	 * Returns true if the given block is not a plain paragraph
	 * or if its content contains Markdown.
	 */
	public static boolean containsMarkdown(Block block) {
		if (block.type == BlockType.PARAGRAPH) {
			return containsMarkdown(block.content);
		} else {
			return true;
		}
	}
	
	/**
	 * Returns false only for no content, or a single PlainText whose value is as long as its
	 * source range; "a\*b" has 3 chars over 4 source chars and so returns true, as does any
	 * content of two or more spans.
	 */
	public static boolean containsMarkdown(Span[] content) {
		int count = content.length;
		
		if (count == 0) {
			return false;
		} else if (count == 1) {
			if (content[0] instanceof PlainText) {
				PlainText plain = (PlainText) content[0];
				if (plain.value.length() == plain.end - plain.start) {
					return false;
				}
			}
		}
		
		return true;
	}
}
