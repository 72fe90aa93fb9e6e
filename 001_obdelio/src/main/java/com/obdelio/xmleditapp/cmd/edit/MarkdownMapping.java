/*
 * Turns a per-configuration text property into XML element templates for Markdown inline styles
 * and block types, and keeps the result on each document. get first checks the document property;
 * if it is absent, get reads the document's configuration name and fetches the system property
 * "<config> markdownMapping" through the document's CommandEnv. get then parses that property line
 * by line as name=template and stores the result back on the document for later calls. Each
 * template string is tokenized, then run through a small state machine that builds a nested chain
 * of elements. getTemplate later picks the template that matches a parsed span or block.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Instances are built only by parse; callers reach them through get.
 */
final
class MarkdownMapping
{
    /**
     * Key under which the parsed mapping is stored on a Document, so a document's mapping is
     * parsed at most once while it stays there.
     */
    private static final Name MARKDOWN_MAPPING_PROPERTY = Name.get(
	Constants.PROPERTY_NAMESPACE, "markdownMapping");

    /**
     * Each template field stays null unless its line parsed. A non-null template is a chain of
     * nested elements whose innermost element holds a "???" text placeholder; image is the
     * exception, because that placeholder is removed from it.
     */
    public Element italic;
    public Element bold;
    public Element boldItalic;
    public Element code;
    public Element strikethrough;
    public Element highlight;

    public Element subscript;
    public Element superscript;

    public Element link;
    public Element internalLink;
    
    public Element image;

    public Element heading1;
    public Element heading2;
    public Element heading3;
    public Element heading4;
    public Element heading5;
    public Element heading6;

    public Element listItem;
    public Element orderedListItem;

    /**
     * Names from the "paragraph" line, null when that line is absent; unlike the templates, this
     * sets no bit in parsedElements.
     */
    public Name[] paragraphNames;

    // One bit per successfully parsed Markdown element template.
    public int parsedElements;

    private
    MarkdownMapping()
    {
    }

    /**
     * Returns null for any span that is not styled text, a link or an image, and for any style
     * whose template field is null.
     */
    public Element
    getTemplate(MarkdownParser.Span span)
    {
	if (span instanceof MarkdownParser.StyledText) {
	    MarkdownParser.StyledText text =
		(MarkdownParser.StyledText) span;

	    switch (text.style) {
		case ITALIC:
		    return italic;
		case BOLD:
		    return bold;
		case BOLD_ITALIC:
		    return boldItalic;
		case CODE:
		    return code;
		case STRIKETHROUGH:
		    return strikethrough;
		case HIGHLIGHT:
		    return highlight;
		case SUBSCRIPT:
		    return subscript;
		case SUPERSCRIPT:
		    return superscript;
		default:
		    break;
	    }
	} else if (span instanceof MarkdownParser.Link) {
	    MarkdownParser.Link link = (MarkdownParser.Link) span;
	    
	    // Locations beginning with "#" prefer internalLink but fall back to link when internalLink
	    // is unset; for example, "#intro" with no internalLink line returns the link template.
	    if (link.location.startsWith("#") &&
		    internalLink != null) {
		return internalLink;
	    } else {
		return this.link;
	    }		
	} else if (span instanceof MarkdownParser.Image) {
	    return image;
	}

	return null;
    }

    /**
     * Only heading and list-item blocks have templates; every other block type, or an unconfigured
     * one, yields null.
     */
    public Element
    getTemplate(MarkdownParser.Block block)
    {
	switch (block.type) {
	    case HEADING1:
		return heading1;
	    case HEADING2:
		return heading2;
	    case HEADING3:
		return heading3;
	    case HEADING4:
		return heading4;
	    case HEADING5:
		return heading5;
	    case HEADING6:
		return heading6;
	    case LIST_ITEM:
		return listItem;
	    case ORDERED_LIST_ITEM:
		return orderedListItem;
	    default:
		break;
	}

	return null;
    }

    /**
     * Returns null when doc is null, when the document has no configuration name, when the system
     * property is missing, or when parsing fails. For configuration "foo" the property key is "foo
     * markdownMapping".
     */
    public static MarkdownMapping
    get(Document doc)
    {
	if (doc == null) {
	    return null;
	}

	MarkdownMapping mapping = (MarkdownMapping)
	    doc.getProperty(MARKDOWN_MAPPING_PROPERTY);

	if (mapping == null) {
	    String config = (String)
		doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

	    if (config == null) {
		return null;
	    }

	    CommandEnv env = DocumentView.getCommandEnv(doc, true);
	    String key = config + " " + "markdownMapping";
	    String value = env.getSystemProperty(key);

	    if (value == null) {
		return null;
	    }

	    // parse returns null on the first bad line; that null is still stored and then returned.
	    mapping = parse(value, config, env);

	    doc.putProperty(MARKDOWN_MAPPING_PROPERTY, mapping);
	}

	return mapping;
    }

    /**
     * Stops at the first bad line, reports one error that quotes the property and the line, and
     * returns null, so everything parsed so far is discarded. Blank lines and lines starting with
     * "#" are skipped. A repeated name overwrites the earlier template.
     */
    private static MarkdownMapping
    parse(String value, String config, CommandEnv env)
    {
	MarkdownMapping mapping = new MarkdownMapping();

	String[] lines = StringUtil.split(value.trim(), '\n');

	for (String line : lines) {
	    line = line.trim();

	    if (line.length() == 0 || line.startsWith("#")) {
		continue;
	    }

	    String propName = null;
	    String template = null;

	    int i = line.indexOf('=');

	    // i > 0 requires a name before '=', and i + 1 < length requires text after it. For
	    // example, "bold=" has i = 4 and length 5, and "=b" has i = 0, so both fall through to the
	    // warning.
	    if (i > 0 && i + 1 < line.length()) {
		propName = line.substring(0, i).trim();
		template = line.substring(i+1).trim();
	    }

	    String warn = null;

	    if (propName == null || template == null ||
		    propName.length() == 0 ||
		    template.length() == 0) {
		warn = "should be: Markdown_element_name=target_element_template";
	    } else if ("paragraph".equals(propName)) {
		mapping.paragraphNames = parseNames(template);
		if (mapping.paragraphNames == null) {
		    warn = "should be: element_name [ S element_name ]*";
		}
	    } else if ("italic".equals(propName)) {
		mapping.italic = parseTemplate(template);
		if (mapping.italic == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    // The bit is set only when the template parsed; MarkdownParser can then tell which
		    // constructs have a target element.
		    mapping.parsedElements |= MarkdownParser.PARSE_ITALIC;
		}
	    } else if ("bold".equals(propName)) {
		mapping.bold = parseTemplate(template);
		if (mapping.bold == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_BOLD;
		}
	    } else if ("boldItalic".equals(propName)) {
		mapping.boldItalic = parseTemplate(template);
		if (mapping.boldItalic == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_BOLD_ITALIC;
		}
	    } else if ("code".equals(propName)) {
		mapping.code = parseTemplate(template);
		if (mapping.code == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_CODE;
		}
	    } else if ("strikethrough".equals(propName)) {
		mapping.strikethrough = parseTemplate(template);
		if (mapping.strikethrough == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_STRIKETHROUGH;
		}
	    } else if ("highlight".equals(propName)) {
		mapping.highlight = parseTemplate(template);
		if (mapping.highlight == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_HIGHLIGHT;
		}
	    } else if ("subscript".equals(propName)) {
		mapping.subscript = parseTemplate(template);
		if (mapping.subscript == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_SUBSCRIPT;
		}
	    } else if ("superscript".equals(propName)) {
		mapping.superscript = parseTemplate(template);
		if (mapping.superscript == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_SUPERSCRIPT;
		}
	    } else if ("link".equals(propName)) {
		mapping.link = parseTemplate(template);
		if (mapping.link == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_LINK;
		}
	    } else if ("internalLink".equals(propName)) {
		mapping.internalLink = parseTemplate(template);
		if (mapping.internalLink == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    // internalLink sets the same PARSE_LINK bit as link, so either line enables link
		    // parsing.
		    mapping.parsedElements |= MarkdownParser.PARSE_LINK;
		}
	    } else if ("image".equals(propName)) {
		mapping.image = parseTemplate(template);
		if (mapping.image == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    // Image templates keep no text content: the "???" placeholder in the innermost element
		    // is removed.
		    discardTextPlaceholder(mapping.image);
		    mapping.parsedElements |= MarkdownParser.PARSE_IMAGE;
		}
	    } else if ("heading1".equals(propName)) {
		mapping.heading1 = parseTemplate(template);
		if (mapping.heading1 == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_HEADING1;
		}
	    } else if ("heading2".equals(propName)) {
		mapping.heading2 = parseTemplate(template);
		if (mapping.heading2 == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_HEADING2;
		}
	    } else if ("heading3".equals(propName)) {
		mapping.heading3 = parseTemplate(template);
		if (mapping.heading3 == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_HEADING3;
		}
	    } else if ("heading4".equals(propName)) {
		mapping.heading4 = parseTemplate(template);
		if (mapping.heading4 == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_HEADING4;
		}
	    } else if ("heading5".equals(propName)) {
		mapping.heading5 = parseTemplate(template);
		if (mapping.heading5 == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_HEADING5;
		}
	    } else if ("heading6".equals(propName)) {
		mapping.heading6 = parseTemplate(template);
		if (mapping.heading6 == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_HEADING6;
		}
	    } else if ("listItem".equals(propName)) {
		mapping.listItem = parseTemplate(template);
		if (mapping.listItem == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_LIST_ITEM;
		}
	    } else if ("orderedListItem".equals(propName)) {
		mapping.orderedListItem = parseTemplate(template);
		if (mapping.orderedListItem == null) {
		    warn = "should be: element_name [ '[' " +
			"attribute_name '=' quoted_attribute_value " +
			"[ S attribute_name '=' quoted_attribute_value ]* " +
			"']' ]?";
		} else {
		    mapping.parsedElements |= MarkdownParser.PARSE_ORDERED_LIST_ITEM;
		}
	    } else {
		warn = "'" + propName + "', unknown Markdown element";
	    }

	    if (warn != null) {
		env.reportError("Property \"" + config + " markdownMapping\": " +
				"line \"" + line + "\": " + warn);
		return null;
	    }
	}

	return mapping;
    }

    /**
     * Follows first children downward, descending into each element, and removes the first text
     * node it reaches. In templates from parseTemplate, each element's only child is either the
     * next nested element or the "???" text, so the walk ends at that text.
     */
    private static void
    discardTextPlaceholder(Element tmpl)
    {
        Node node = tmpl.getFirstChild();
	
	while (true) {
	    if (node == null) {
		break;
	    }
	    
	    switch (node.getType()) {
		case ELEMENT:
		    tmpl = (Element) node;
		    node = tmpl.getFirstChild();
		    break;
		    
		case TEXT:
		    tmpl.removeChild(node);
		    return;
		    
		default:
		    break;
	    }
	}
    }

    /**
     * Returns null when the value splits into nothing or when any item is not a valid Name, so one
     * bad name rejects the whole paragraph line.
     */
    private static Name[]
    parseNames(String value)
    {
	String[] l = StringUtil.split(value);
	int nv = l.length;

	if (nv == 0) {
	    return null;
	}

	Name[] names = new Name[nv];

	for (int i = 0; i < nv; ++i) {
	    names[i] = Name.fromString(l[i]);

	    if (names[i] == null) {
		return null;
	    }
	}

	return names;
    }

    /**
     * Accepts a path such as div[class='note']/span. Tokens: div [ class = 'note' ] / span.
     * OPEN_ELEMENT builds div and sees "[", so the state becomes PARSE_TAG. There, class is
     * followed by "=", the quotes around 'note' are stripped, and "]" switches the state to
     * CLOSE_ELEMENT. "/" makes div the parent, and span then replaces div's placeholder. The
     * result is div holding span, which holds "???".
     */
    private static Element
    parseTemplate(String value)
    {
	String[] tokens = tokenizeTemplate(value);

	if (tokens == null) {
	    return null;
	}

	int ntokens = tokens.length;

	if (ntokens == 0) {
	    return null;
	}

	final int OPEN_ELEMENT   = 0;
	final int PARSE_TAG      = 1;
	final int CLOSE_ELEMENT  = 2;

	int state;
	Element tmpl = null;
	Element parent = null;
	Element node = null;

	state = OPEN_ELEMENT;

	for (int i = 0; i < ntokens; ++i) {
	    String token = tokens[i];

	    switch (state) {
		case OPEN_ELEMENT:
		    {
			Name qname = Name.fromString(token);

			if (qname == null) {
			    return null;
			}

			node = new Element(qname);
			// Every new element gets the placeholder, but a nested element replaces it, so only
			// the innermost element keeps its text.
			node.appendChild(new Text("???"));

			if (parent == null) {
			    tmpl = node;
			} else {
			    // The parent's first child is its "???" placeholder, so the new element takes its
			    // place.
			    parent.replaceChild(parent.getFirstChild(), node);
			}

			if (i+1 < ntokens && "[".equals(tokens[i+1])) {
			    ++i;
			    state = PARSE_TAG;
			} else {
			    state = CLOSE_ELEMENT;
			}
		    }
		    break;

		case PARSE_TAG:
		    {
			// The check needs name, "=", value and one more token, either "]" or the next
			// attribute name. A bracket list that ends without "]" therefore returns null. After i
			// += 2, the loop's ++i lands on the next attribute name.
			if (i+3 < ntokens && "=".equals(tokens[i+1])) {
			    Name qname = Name.fromString(token);

			    if (qname == null) {
				return null;
			    }

			    token = tokens[i+2];
			    int n = token.length();

			    // The tokenizer keeps quote characters inside the token, so one pair of matching
			    // outer quotes is stripped here. Unquoted values are stored as they stand, braces
			    // included.
			    if (n >= 2 &&
				    ((token.charAt(0) == '"' &&
				      token.charAt(n-1) == '"') ||
				     (token.charAt(0) == '\'' &&
				      token.charAt(n-1) == '\''))) {
				token = token.substring(1, n-1);
			    }

			    node.putAttribute(qname, token);

			    if ("]".equals(tokens[i+3])) {
				i += 3;
				state = CLOSE_ELEMENT;
			    } else {
				i += 2;
			    }
			} else {
			    return null;
			}
		    }
		    break;

		case CLOSE_ELEMENT:
		    {
			// After an element is complete, only "/" may follow; any other token, such as a second
			// element name, rejects the template.
			if ("/".equals(token)) {
			    if (node == null) {
				return null;
			    }

			    parent = node;
			    node = null;

			    state = OPEN_ELEMENT;
			} else {
			    return null;
			}
		    }
		    break;
	    }
	}

	// Ending in OPEN_ELEMENT (a trailing "/") or in PARSE_TAG (an unclosed bracket list) rejects
	// the template.
	if (state != CLOSE_ELEMENT) {
	    return null;
	}

	return tmpl;
    }

    /**
     * Splits on spaces and tabs and emits each of = [ ] / as a one-character token. Inside a
     * quoted or braced region these characters join the current token. For example, a[b="x y"]
     * gives a, [, b, =, "x y", ]. The quote and brace characters themselves stay in the tokens.
     */
    private static String[]
    tokenizeTemplate(String value)
    {
	StringBuilder sb = new StringBuilder();
	char quote = 0;
	ArrayList<String> tokens = new ArrayList<String>();

	for (int i = 0, n = value.length(); i < n; ++i) {
	    char c = value.charAt(i);

	    switch (c) {
		case '=':
		case '[':
		case ']':
		case '/':
		    if (quote != 0) {
			sb.append(c);
		    } else {
			if (sb.length() > 0) {
			    tokens.add(sb.toString());
			    sb.setLength(0);
			}

			tokens.add(Character.toString(c));
		    }
		    break;
		case ' ':
		case '\t':
		    if (quote != 0) {
			sb.append(c);
		    } else {
			if (sb.length() > 0) {
			    tokens.add(sb.toString());
			    sb.setLength(0);
			}
		    }
		    break;
		// A quote opens a region only when none is open and closes only the region that the same
		// character opened, so the other quote character inside it is plain text.
		case '"':
		    sb.append(c);

		    if (quote == 0) {
			quote = '"';
		    } else if (quote == '"') {
			quote = 0;
		    }
		    break;
		case '\'':
		    sb.append(c);

		    if (quote == 0) {
			quote = '\'';
		    } else if (quote == '\'') {
			quote = 0;
		    }
		    break;
		// A brace region starts only outside quotes; nested braces are not counted, so the first
		// '}' closes the region.
		case '{':
		    sb.append(c);

		    if (quote == 0) {
			quote = '{';
		    }
		    break;
		case '}':
		    sb.append(c);

		    if (quote == '{') {
			quote = 0;
		    }
		    break;
		default:
		    sb.append(c);
		    break;
	    }
	}

	// An unclosed quote or brace makes the whole template invalid, and parseTemplate then returns
	// null.
	if (quote != 0) {
	    return null;
	}

	// Flushes the last word, which has no delimiter after it.
	if (sb.length() > 0) {
	    tokens.add(sb.toString());
	}

	return tokens.toArray(StringUtil.EMPTY_LIST);
    }
}
