/*
 * Turns an XML string into HTML in one forward pass, wrapping each piece in a font tag whose color
 * depends on the kind of markup it is. The public colorize methods load the text into fields and
 * set one shared cursor, xmlOffset. Every private scanner reads from that cursor and advances it,
 * then appends escaped output to the shared builder. The main loop picks a scanner by looking at
 * the next one to three characters. Each scanner runs to its closing delimiter or to the end of
 * the input, then returns to that loop. The ten colors persist between calls; the scanning fields
 * hold values only during a call.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.util.XMLText;

final class XMLColorizer {
	public XMLColorizer() {
		resetColors();
	}

	/**
	 * Restores all ten colors to their "#RRGGBB" defaults. The constructor calls it, so no color
	 * is null until a setter assigns one.
	 */
	public void resetColors() {
		processingInstructionColor = "#8B26C9"; //139,38,201
		doctypeColor = "#0000FF"; //0,0,255
		elementColor = "#000096"; //0,0,150
		attributeNameColor = "#F5844C"; //245,132,76
		attributeValueColor = "#993300"; //153,51,0
		entityColor = "#969600"; //150,150,0
		textColor = "#000000"; //0,0,0
		cdataColor = "#008C00"; //0,140,0
		commentColor = "#006400"; //0,100,0
		unknownColor = "#FF0000"; //255,0,0
	}

	public String getProcessingInstructionColor() {
		return processingInstructionColor;
	}

	public void setProcessingInstructionColor(String color) {
		processingInstructionColor = color;
	}

	public String getDoctypeColor() {
		return doctypeColor;
	}

	public void setDoctypeColor(String color) {
		doctypeColor = color;
	}

	public String getElementColor() {
		return elementColor;
	}

	public void setElementColor(String color) {
		elementColor = color;
	}

	public String getAttributeNameColor() {
		return attributeNameColor;
	}

	public void setAttributeNameColor(String color) {
		attributeNameColor = color;
	}

	public String getAttributeValueColor() {
		return attributeValueColor;
	}

	public void setAttributeValueColor(String color) {
		attributeValueColor = color;
	}

	public String getEntityColor() {
		return entityColor;
	}

	public void setEntityColor(String color) {
		entityColor = color;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String color) {
		textColor = color;
	}

	public String getCdataColor() {
		return cdataColor;
	}

	public void setCdataColor(String color) {
		cdataColor = color;
	}

	public String getCommentColor() {
		return commentColor;
	}

	public void setCommentColor(String color) {
		commentColor = color;
	}

	public String getUnknownColor() {
		return unknownColor;
	}

	public void setUnknownColor(String color) {
		unknownColor = color;
	}

	/**
	 * Convenience form that colorizes into a fresh builder and returns its contents.
	 */
	public String colorize(String xml) {
		StringBuilder html = new StringBuilder();
		colorize(xml, html);
		return html.toString();
	}

	/**
	 * The input and output are kept in fields so the private scanners can share one cursor. They
	 * are cleared afterwards so the instance keeps no reference to the text or the builder. A null
	 * xml throws from toCharArray.
	 */
	public void colorize(String xml, StringBuilder html) {
		xmlChars = xml.toCharArray();
		xmlOffset = 0;
		xmlLength = xmlChars.length;

		this.html = html;
		colorize();

		xmlChars = null;
		this.html = null;
	}

	/**
	 * Each color is copied unescaped into a font color attribute, so it must be a string that can
	 * sit inside double quotes.
	 */
	private String processingInstructionColor;
	private String doctypeColor;
	private String elementColor;
	private String attributeNameColor;
	private String attributeValueColor;
	private String entityColor;
	private String textColor;
	private String cdataColor;
	private String commentColor;
	private String unknownColor;

	/**
	 * Input as characters; xmlOffset is the next unread index and xmlLength stays at the array
	 * length.
	 */
	private char[] xmlChars;
	private int xmlOffset;
	private int xmlLength;
	private StringBuilder html;

	/**
	 * Each scanner chosen here consumes at least one character, so the loop always makes progress.
	 * For example, "<!x" and a lone "<" at the end of the input both go to unknown().
	 */
	private void colorize() {
		while (xmlOffset < xmlLength) {
			whitespace();
			if (xmlOffset >= xmlLength) {
				break;
			}

			switch (xmlChars[xmlOffset]) {
			case '<':
				if (xmlOffset+1 < xmlLength) {
					switch (xmlChars[xmlOffset+1]) {
					case '?':
						processingInstruction();
						break;
					case '!':
						if (xmlOffset+2 < xmlLength) {
							switch (xmlChars[xmlOffset+2]) {
							// Only the third character is checked, so any "<!D…" is treated as a
							// doctype, any "<!-…" as a comment and any "<![…" as CDATA.
							case 'D':
								doctype();
								break;
							case '-':
								comment();
								break;
							case '[':
								cdata();
								break;
							default:
								unknown();
								break;
							}
						} else {
							unknown();
						}
						break;
					case '/':
						endTag();
						break;
					default:
						if (XMLText.isNameStartChar(xmlChars[xmlOffset+1])) {
							startTag();
						} else {
							unknown();
						}
						break;
					}
				} else { // xmlChars[i] == '<' && i+1 >= len
					unknown();
				}
				break;
			case '&':
				entity();
				break;
			default:
				text();
				break;
			}
		}
	}

	/**
	 * XML whitespace needs no HTML escaping, so it is copied as is and is never colored.
	 */
	private void whitespace() {
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			if (!XMLText.isXMLSpace(ch)) {
				break;
			}

			html.append(ch);
			++xmlOffset;
		}
	}

	/**
	 * Pre-condition: xmlOffset < xmlLength.
	 */
	private void text() {
		// Stops before '<' or '&' so that the main loop can send them to the tag or entity
		// scanner.
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			switch (ch) {
			case '<':
			case '&':
				return;
			default:
				break;
			}

			escapeHTML(ch);
			++xmlOffset;
		}
	}

	/**
	 * Pre-condition: xmlOffset < xmlLength.
	 */
	private void entity() {
		// Colors from the '&' through the first ';', including it; with no ';' it runs to the end
		// of the input. For example, "&amp;x" colors only "&amp;".
		beginColor(entityColor);

		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			if (ch == ';') {
				break;
			}
		}

		endColor();
	}

	/**
	 * Escapes the characters special in HTML as numeric references, e.g. '<' becomes "&#60;".
	 */
	private void escapeHTML(char ch) {
		// Uses decimal numeric references, so the output needs no named-entity support.
		switch (ch) {
		case '<':
			html.append("&#60;");
			break;
		case '>':
			html.append("&#62;");
			break;
		case '\'':
			html.append("&#39;");
			break;
		case '"':
			html.append("&#34;");
			break;
		case '&':
			html.append("&#38;");
			break;
		default:
			html.append(ch);
			break;
		}
	}

	private void beginColor(String color) {
		html.append("<font color=\"");
		html.append(color);
		html.append("\">");
	}

	private void endColor() {
		html.append("</font>");
	}

	/**
	 * Pre-condition: xmlOffset < xmlLength.
	 */
	private void unknown() {
		// Colors everything up to and including the next '>', or the rest of the input if there is
		// none.
		beginColor(unknownColor);

		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			if (ch == '>') {
				break;
			}
		}

		endColor();
	}

	/**
	 * Pre-condition: xmlOffset+1 < xmlLength.
	 */
	private void processingInstruction() {
		beginColor(processingInstructionColor);

		// prev1 holds the previous character, so the scan ends at the first "?>"; even "<?>"
		// counts as closed.
		char prev1 = 0;
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			if (ch == '>' && prev1 == '?') {
				break;
			}

			prev1 = ch;
		}

		endColor();
	}

	/**
	 * Pre-condition: xmlOffset+1 < xmlLength.
	 */
	private void doctype() {
		// DOCTYPE or DOCTYPE [...]
		beginColor(doctypeColor);

		// While prev2 is 0, any '>' ends the doctype. Once a '[' is seen, prev2 becomes ']' and a
		// '>' ends it only when the character just before it is ']'. For example, in "<!DOCTYPE a
		// [<!ENTITY x 'y'>]>" the inner '>' follows a quote, so the scan continues to the final
		// "]>".
		char prev1 = 0;
		int prev2 = 0;
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			if (ch == '[') {
				prev2 = ']';
			}

			if (ch == '>' && (prev1 == prev2 || prev2 == 0)) {
				break;
			}

			prev1 = ch;
		}

		endColor();
	}

	/**
	 * Pre-condition: xmlOffset+1 < xmlLength.
	 */
	private void cdata() {
		beginColor(cdataColor);

		char prev1 = 0;
		char prev2 = 0;
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			// Ends only at "]]>"; a lone ']' followed by '>' does not end it.
			if (ch == '>' && prev1 == ']' && prev2 == ']') {
				break;
			}

			prev2 = prev1;
			prev1 = ch;
		}

		endColor();
	}

	/**
	 * Pre-condition: xmlOffset+1 < xmlLength.
	 */
	private void comment() {
		beginColor(commentColor);

		char prev1 = 0;
		char prev2 = 0;
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			// Ends only at "-->", so a single "->" inside the comment does not end it.
			if (ch == '>' && prev1 == '-' && prev2 == '-') {
				break;
			}

			prev2 = prev1;
			prev1 = ch;
		}

		endColor();
	}

	/**
	 * Pre-condition: xmlOffset+1 < xmlLength.
	 */
	private void startTag() {
		// <name

		beginStartTag();
		// The tag name and the closing part both get the element color; between them, attributes()
		// colors names and values separately.
		attributes();
		endStartTag();
	}

	private void beginStartTag() {
		beginColor(elementColor);

		// Accepting '<' here lets the opening bracket be consumed together with the name.
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			if (ch == '<' || XMLText.isNameChar(ch)) {
				escapeHTML(ch);
				++xmlOffset;
			} else {
				break;
			}
		}

		endColor();
	}

	/**
	 * Entered at the '/' or '>' where attributes() stopped, so a trailing "/>" is colored as part
	 * of the element.
	 */
	private void endStartTag() {
		beginColor(elementColor);

		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			if (ch == '>') {
				break;
			}
		}

		endColor();
	}

	/**
	 * For `a = "v"`, the name scanner takes "a" and stops at the space. The next call takes "=" as
	 * a name piece, and the quote then starts the value. Stops without consuming at '/' or '>'.
	 */
	private void attributes() {
		// attr1="value" attr2=' ' attr3 ="fs" ...

		while (xmlOffset < xmlLength) {
			whitespace();
			if (xmlOffset >= xmlLength) {
				break;
			}

			char delim = 0;

			switch (xmlChars[xmlOffset]) {
			case '/':
			case '>':
				return;
			case '\'':
			case '"':
				delim = xmlChars[xmlOffset];
				break;
			default:
				break;
			}

			if (delim == 0) {
				attributeName();
			} else {
				attributeValue(delim);
			}
		}
	}

	/**
	 * Consumes at least one character, because attributes() already ruled out '/', '>' and
	 * whitespace; the '=' is included in the name color.
	 */
	private void attributeName() {
		// xml:lang

		beginColor(attributeNameColor);

		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			if (ch == '/' || ch == '>' || XMLText.isXMLSpace(ch)) {
				break;
			}

			escapeHTML(ch);
			++xmlOffset;

			if (ch == '=') {
				break;
			}
		}

		endColor();
	}

	/**
	 * Pre-condition: xmlChars[i] == delim && i < len.
	 */
	private void attributeValue(char delim) {
		// "string" or 'string'

		beginColor(attributeValueColor);
		// Consumes the opening quote, which the caller has checked is delim.
		escapeHTML(xmlChars[xmlOffset++]);

		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			
			// An entity inside a value closes the value color, is colored as an entity, and then
			// the value color resumes.
			if (ch == '&') {
				endColor();
				entity();
				beginColor(attributeValueColor);
			} else {
				escapeHTML(ch);
				++xmlOffset;
				// Only the same quote character ends the value, so a ' inside "…" is plain
				// content.
				if (ch == delim) {
					break;
				}
			}
		}

		endColor();
	}

	/**
	 * Pre-condition: xmlOffset+1 < xmlLength.
	 */
	private void endTag() {
		// </name>

		beginColor(elementColor);

		// Colors from "</" through the first '>', names and any spaces included.
		while (xmlOffset < xmlLength) {
			char ch = xmlChars[xmlOffset];
			escapeHTML(ch);
			++xmlOffset;

			if (ch == '>') {
				break;
			}
		}

		endColor();
	}
}
