/*
 * Converts CSS-style values, held as attributes in the style namespace on document elements, into
 * numbers: font sizes, line heights, vertical-align offsets, lengths in points or pixels and
 * multi-lengths, plus colors into hex strings and a font-family membership test. Relative forms
 * (em, ex, %, larger, smaller) are resolved by reading the parent's font-size attribute through
 * fontSize, so a chain of relative sizes climbs the tree until it meets an absolute value or a
 * missing attribute, which yields NaN. parseLength finds the unit letters and hands the number to
 * lengthToPt or lengthToPx. A number that fails to parse gives NaN, or null for colors, rather
 * than an exception.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssparser.FormatUtil;
import com.obdelio.xmledit.cssparser.ParseUtil;

import java.util.StringTokenizer;

final class CSSUtil
{
	private CSSUtil()
	{
	}

	/**
	 * Attribute read by fontSize; its value may be a keyword, a relative size or an absolute
	 * length.
	 */
	public static final Name FONT_SIZE_ATTR =
		Name.get(Constants.STYLE_NAMESPACE, "font-size");

	// One pt = 1/72 of an inch.
	// Default medium font-size value.
	public static final double MEDIUM_FONT_SIZE_PT = 12.0;
	// Ratio between two adjacent font-size keywords.
	public static final double FONT_SIZE_SCALE = 1.2;

	/**
	 * Yields NaN when the element is null or has no font-size attribute; otherwise the parsed
	 * value in points, which may itself depend on ancestors.
	 */
	public static double fontSize(Element element)
	{
		double val = Double.NaN;

		if (element != null)
		{
			String fontSize = element.getAttribute(FONT_SIZE_ATTR);

			if (fontSize != null)
				val = parseFontSize(fontSize, element);
		}

		return val;
	}

	/**
	 * The value must be non-null because it is trimmed at once; lowercasing lets "EM" or "Large"
	 * match the tests below.
	 */
	public static double parseFontSize(String fontSize, Element element)
	{
		double val = Double.NaN;

		fontSize = fontSize.trim().toLowerCase();

		// endsWith() rather than equals().

		if (fontSize.endsWith("em") || fontSize.endsWith("ex") ||
		    fontSize.endsWith("%"))
		{
			// em, ex and % are measured against the parent, not the element itself; calling
			// fontSize on the element here would re-enter this method on the same value without
			// end.
			Element parent = getParentElement(element);
			double parentVal = fontSize(parent);

			if (!Double.isNaN(parentVal))
			{
				if (fontSize.endsWith("em"))
				{
					fontSize = fontSize.substring(0, fontSize.length()-2);

					try
					{
						// Example: "1.5em" under a 12pt parent gives 1.5 * 12 = 18.0.
						val = java.lang.Double.parseDouble(fontSize) * parentVal;
					}
					catch (NumberFormatException ignored)
					{
					}
				}
				else if (fontSize.endsWith("ex"))
				{
					fontSize = fontSize.substring(0, fontSize.length()-2);

					try
					{
						// ex is taken as half the parent size: "2ex" under a 12pt parent gives 2 *
						// 6 = 12.0.
						val = java.lang.Double.parseDouble(fontSize) *
							(parentVal/2.0);
					}
					catch (NumberFormatException ignored)
					{
					}
				}
				else // fontSize.endsWith("%")
				{
					fontSize = fontSize.substring(0, fontSize.length()-1);

					try
					{
						// Example: "150%" under a 10pt parent gives 150 / 100 * 10 = 15.0.
						val = java.lang.Double.parseDouble(fontSize)/100.0 *
							parentVal;
					}
					catch (NumberFormatException ignored)
					{
					}
				}
			}
		}
		else if ("larger".equals(fontSize))
		{
			Element parent = getParentElement(element);
			double parentVal = fontSize(parent);

			if (!Double.isNaN(parentVal))
			{
				// One step up the keyword scale: a 12pt parent gives 14.4, and smaller gives 10.0.
				val = parentVal * FONT_SIZE_SCALE;
			}
		}
		else if ("smaller".equals(fontSize))
		{
			Element parent = getParentElement(element);
			double parentVal = fontSize(parent);

			if (!Double.isNaN(parentVal))
			{
				val = parentVal / FONT_SIZE_SCALE;
			}
		}
		else if ("medium".equals(fontSize))
		{
			val = MEDIUM_FONT_SIZE_PT;
		}
		else if ("large".equals(fontSize))
		{
			// Keyword sizes are powers of 1.2 around 12pt: large 14.4, x-large 17.28, xx-large
			// 20.736.
			val = MEDIUM_FONT_SIZE_PT * FONT_SIZE_SCALE;
		}
		else if ("x-large".equals(fontSize))
		{
			val = MEDIUM_FONT_SIZE_PT * FONT_SIZE_SCALE * FONT_SIZE_SCALE;
		}
		else if ("xx-large".equals(fontSize))
		{
			val = MEDIUM_FONT_SIZE_PT * FONT_SIZE_SCALE * FONT_SIZE_SCALE *
				FONT_SIZE_SCALE;
		}
		else if ("small".equals(fontSize))
		{
			// small 10.0, x-small about 8.33, xx-small about 6.94.
			val = MEDIUM_FONT_SIZE_PT / FONT_SIZE_SCALE;
		}
		else if ("x-small".equals(fontSize))
		{
			val = MEDIUM_FONT_SIZE_PT / (FONT_SIZE_SCALE * FONT_SIZE_SCALE);
		}
		else if ("xx-small".equals(fontSize))
		{
			val = MEDIUM_FONT_SIZE_PT / (FONT_SIZE_SCALE * FONT_SIZE_SCALE *
				FONT_SIZE_SCALE);
		}
		else
		{
			// Absolute units and unitless numbers end here, in points; a unitless "16" is read as
			// px and gives 12.0, while an unknown word gives NaN.
			val = parseLength(fontSize, element);
		}

		return val;
	}

	private static Element getParentElement(Element element)
	{
		return (element == null) ? null : element.getParentElement();
	}

	public static final Name LINE_HEIGHT_ATTR =
		Name.get(Constants.STYLE_NAMESPACE, "line-height");

	/**
	 * Same lookup as fontSize, for line-height.
	 */
	public static double lineHeight(Element element)
	{
		double val = Double.NaN;

		if (element != null)
		{
			String lineHeight = element.getAttribute(LINE_HEIGHT_ATTR);

			if (lineHeight != null)
				val = parseLineHeight(lineHeight, element);
		}

		return val;
	}

	/**
	 * A unit suffix is treated as a length; anything else is a multiple of this element's own font
	 * size, so "1.5" at 12pt gives 18.0 and "120%" at 10pt gives 12.0.
	 */
	public static double parseLineHeight(String lineHeight, Element element)
	{
		double val = Double.NaN;

		lineHeight = lineHeight.trim().toLowerCase();

		// endsWith() rather than equals().

		if (lineHeight.endsWith("pt") || lineHeight.endsWith("in") ||
		    lineHeight.endsWith("cm") || lineHeight.endsWith("mm") ||
		    lineHeight.endsWith("pc") || lineHeight.endsWith("px") ||
		    lineHeight.endsWith("em") || lineHeight.endsWith("ex"))
		{
			// Here em and ex go through lengthToPt, which measures them against this element's own
			// font size, not the parent's.
			val = parseLength(lineHeight, element);
		}
		else
		{
			// Without a resolvable font size, percentages and plain numbers stay NaN; a keyword
			// such as "normal" also stays NaN because the parse fails.
			double fontSize = fontSize(element);

			if (!Double.isNaN(fontSize))
			{
				if (lineHeight.endsWith("%"))
				{
					lineHeight = lineHeight.substring(0, lineHeight.length()-1);

					try
					{
						val = java.lang.Double.parseDouble(lineHeight)/100.0 *
							fontSize;
					}
					catch (NumberFormatException ignored)
					{
					}
				}
				else
				{
					try
					{
						val = java.lang.Double.parseDouble(lineHeight) *
							fontSize;
					}
					catch (NumberFormatException ignored)
					{
					}
				}
			}
		}

		return val;
	}

	public static final Name VERTICAL_ALIGN_ATTR =
		Name.get(Constants.STYLE_NAMESPACE, "vertical-align");

	public static double verticalAlign(Element element)
	{
		double val = Double.NaN;

		if (element != null)
		{
			String vAlign = element.getAttribute(VERTICAL_ALIGN_ATTR);

			if (vAlign != null)
				val = parseVerticalAlign(vAlign, element);
		}

		return val;
	}

	/**
	 * Only lengths and percentages produce a number; keywords and unitless numbers leave NaN.
	 */
	public static double parseVerticalAlign(String vAlign, Element element)
	{
		double val = Double.NaN;

		vAlign = vAlign.trim().toLowerCase();

		// endsWith() rather than equals().

		if (vAlign.endsWith("pt") || vAlign.endsWith("in") ||
		    vAlign.endsWith("cm") || vAlign.endsWith("mm") ||
		    vAlign.endsWith("pc") || vAlign.endsWith("px") ||
		    vAlign.endsWith("em") || vAlign.endsWith("ex"))
		{
			val = parseLength(vAlign, element);
		}
		else if (vAlign.endsWith("%"))
		{
			// Percentage refers to the 'line-height' of that line's
			// box rather than the 'line-height' of the element itself
			// (which is the line height of all its lines).

			// In fact, let's keep it simple. Let's return the height
			// of a line of text.

			double lineHeight = lineHeight(element);

			if (!Double.isNaN(lineHeight))
			{
				vAlign = vAlign.substring(0, vAlign.length()-1);

				try
				{
					// Example: "50%" with a 14pt line height gives 7.0.
					val = java.lang.Double.parseDouble(vAlign)/100.0 *
						lineHeight;
				}
				catch (NumberFormatException ignored)
				{
				}
			}
		}

		return val;
	}

	/**
	 * Units parseLength recognizes after its letter scan.
	 */
	private static enum LengthUnit
	{
		PT, IN, CM, MM, PC, PX, EM, EX
	};

	/**
	 * Shorthand for a result in points.
	 */
	public static double parseLength(String length, Element element)
	{
		return parseLength(false, length, element);
	}

	/**
	 * Takes the first run of ASCII letters as the unit, e.g. "12pt" gives unit "pt" and number
	 * "12"; null, empty and unknown units give NaN.
	 */
	public static double parseLength(boolean toPx, String length,
		Element element)
	{
		// toPx = true: return a value expressed in px.
		// toPx = false: return a value expressed in pt.

		int len;

		if (length != null && (len = length.length()) != 0)
		{
			// Isolate substring (if any) containing consecutive letters
			// (from the unit identifiers pt|in|cm|mm|pc|px|em|ex).

			// Note: Assume it is at the end of length string (although
			// that might not be the case for a malformed length string).

			String unit = null;

			// Only the first letter run is kept; the loop stops as soon as one is found.
			for (int i = 0; i < len; ++i)
			{
				char ch = length.charAt(i);

				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
				{
					int i1;

					for (i1 = i+1; i1 < len; ++i1)
					{
						ch = length.charAt(i1);

						if (!((ch >= 'a' && ch <= 'z') ||
						      (ch >= 'A' && ch <= 'Z')))
							break;
					}

					unit = length.substring(i, i1);
					break;
				}
			}

			final LengthUnit PT = LengthUnit.PT;
			final LengthUnit IN = LengthUnit.IN;
			final LengthUnit CM = LengthUnit.CM;
			final LengthUnit MM = LengthUnit.MM;
			final LengthUnit PC = LengthUnit.PC;
			final LengthUnit PX = LengthUnit.PX;
			final LengthUnit EM = LengthUnit.EM;
			final LengthUnit EX = LengthUnit.EX;

			// Trimming first means the two-character cut below is made from the end of the value
			// itself, so "12pt " still leaves "12".
			length = length.trim();
			LengthUnit lengthUnit = null;

			// Matched ignoring case because this path is also reached from parseMultiLength, which
			// does not lowercase.
			if ("pt".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = PT;
			}
			else if ("in".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = IN;
			}
			else if ("cm".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = CM;
			}
			else if ("mm".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = MM;
			}
			else if ("pc".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = PC;
			}
			else if ("px".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = PX;
			}
			else if ("em".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = EM;
			}
			else if ("ex".equalsIgnoreCase(unit))
			{
				length = length.trim().substring(0, length.length() - 2);
				lengthUnit = EX;
			}
			else if (unit == null)
			{
				// Unitless: treated as px.

				length = length.trim();
				// No letters at all: the number is read as px, so "16" gives 12.0 in points or
				// 16.0 in pixels.
				lengthUnit = PX;
			}

			// Null here means letters were found but named no known unit.
			if (lengthUnit != null)
			{
				if (toPx)
					return lengthToPx(length, lengthUnit, element);
				else
					return lengthToPt(length, lengthUnit, element);
			}
		}

		return Double.NaN;
	}

	/**
	 * Converts to points: in x72, cm /2.54 x72, mm /25.4 x72, pc x12, px x0.75 at 96 dpi; e.g.
	 * "2.54cm" gives 72.0 and "16px" gives 12.0.
	 */
	private static double lengthToPt(String length, LengthUnit lengthUnit,
		Element element)
	{
		double val = Double.NaN;

		try
		{
			val = java.lang.Double.parseDouble(length);

			switch (lengthUnit)
			{
			case PT:
				break;

			case IN:
				val *= 72.0;
				break;

			case CM:
				val = val / 2.54 * 72.0;
				break;

			case MM:
				val = val / 25.4 * 72.0;
				break;

			case PC:
				val *= 12.0;
				break;

			case PX:
				// 96 dpi.
				val *= 72.0/96.0;
				break;

			case EM:
				// Relative to dimension of font for this element.
				double fontSize = fontSize(element);

				// A missing font size makes the whole length NaN instead of leaving the bare
				// number.
				if (!Double.isNaN(fontSize))
					val *= fontSize;
				else
					val = Double.NaN;
				break;

			case EX:
				// Relative to dimension of font for this element.
				fontSize = fontSize(element);

				if (!Double.isNaN(fontSize))
					val *= fontSize / 2.0;
				else
					val = Double.NaN;
				break;
			}
		}
		catch (NumberFormatException ignored)
		{
		}

		return val;
	}

	/**
	 * Converts to pixels at 96 dpi: in x96, cm /2.54 x96, mm /25.4 x96, pc gives 16 px per unit,
	 * and pt uses 1.333, so "12pt" gives 15.996.
	 */
	private static double lengthToPx(String length, LengthUnit lengthUnit,
		Element element)
	{
		double val = Double.NaN;

		try
		{
			val = java.lang.Double.parseDouble(length);

			switch (lengthUnit)
			{
			case PT:
				// 96 dpi.
				val *= 1.333;
				break;

			case IN:
				val *= 96.0;
				break;

			case CM:
				val = val / 2.54 * 96.0;
				break;

			case MM:
				val = val / 25.4 * 96.0;
				break;

			case PC:
				val = val / 6.0 * 96.0;
				break;

			case PX:
				break;

			case EM:
				// Relative to dimension of font for this element.
				double fontSize = fontSize(element);

				// The font size is in points, so it is scaled by 1.333 to pixels before
				// multiplying.
				if (!Double.isNaN(fontSize))
					val = val * 1.333 * fontSize;
				else
					val = Double.NaN;
				break;

			case EX:
				// Relative to dimension of font for this element.
				fontSize = fontSize(element);

				if (!Double.isNaN(fontSize))
					val = val * 1.333 * (fontSize / 2.0);
				else
					val = Double.NaN;
				break;
			}
		}
		catch (NumberFormatException ignored)
		{
		}

		return val;
	}

	/**
	 * Returns a hex string from FormatUtil.toHexColor, or null for null, blank or unrecognized
	 * input; "#" forms and color names are delegated to ParseUtil.
	 */
	public static String parseColor(String color)
	{
		if (color != null)
		{
			color = color.trim().toLowerCase();

			if (color.length() != 0)
			{
				int[] rgb = null;

				if (color.startsWith("#"))
				{
					rgb = ParseUtil.lexemeToHexColor(color);
				}
				else if (color.startsWith("rgb("))
				{
					// The labeled block lets each failed check jump out with rgb still null, which
					// ends in the null return.
					len_rgb: {

					int len = color.length();

					// Rejects "rgb()" with nothing inside and any value not closed by ")".
					if (len == "rgb()".length() || color.charAt(len-1) != ')')
						break len_rgb;

					// Commas and whitespace both separate, so "rgb(1, 2, 3)" and "rgb(1 2 3)" each
					// give three tokens.
					StringTokenizer st =
						new StringTokenizer(color.substring(4, len-1),
							", \t\r\n");
					if (st.countTokens() != 3)
						break len_rgb;

					int r = -1;
					int g = -1;
					int b = -1;

					try
					{
						r = parseColorComponent(st.nextToken());
						g = parseColorComponent(st.nextToken());
						b = parseColorComponent(st.nextToken());
					}
					catch (NumberFormatException ignored)
					{
					}

					// A component that failed to parse comes back as -1, so it fails this range
					// test along with values such as 300; nothing is clamped.
					if (r < 0 || r > 255 ||
					    g < 0 || g > 255 ||
					    b < 0 || b > 255)
						break len_rgb;

					rgb = new int[] {r, g, b};

					} // len_rgb:
				}
				else
				{
					rgb = ParseUtil.nameToRGB(color);
				}

				if (rgb != null)
					return FormatUtil.toHexColor(rgb);
			}
		}

		return null;
	}

	/**
	 * Returns -1 when the text is not an integer; a percentage is scaled with integer division, so
	 * "50%" gives 127 and "100%" gives 255.
	 */
	private static int parseColorComponent(String rgb)
	{
		int comp = -1;

		if (rgb.endsWith("%"))
		{
			try
			{
				comp = Integer.parseInt(rgb.substring(0, rgb.length()-1));
				comp = (comp * 255)/100;
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		else
		{
			try
			{
				comp = Integer.parseInt(rgb);
			}
			catch (NumberFormatException ignored)
			{
			}
		}

		return comp;
	}

	/**
	 * Returns the number before the sign, not divided by 100: "25%" gives 25.0; no "%" gives NaN.
	 */
	public static double parsePercent(String percent)
	{
		double val = Double.NaN;

		percent = percent.trim();

		if (percent.endsWith("%"))
		{
			try
			{
				val = java.lang.Double.parseDouble(percent.substring(
					0, percent.length()-1));
			}
			catch (NumberFormatException ignored)
			{
			}
		}

		return val;
	}

	/**
	 * Writes '%' or '*' into lengthUnit[0] for those forms and 0 for an absolute length, which is
	 * returned in px; a lone "*" means 1.0 and "3*" means 3.0.
	 */
	public static double parseMultiLength(String length,
		boolean acceptPercent, boolean acceptRelativeLength,
		Element element, char[] lengthUnit)
	{
		// Reset first so no early return leaves a unit from an earlier call.
		lengthUnit[0] = 0;

		if (length == null)
			return Double.NaN;

		length = length.trim();

		int len = length.length();
		if (len == 0)
			return Double.NaN;

		double val = Double.NaN;

		if (length.endsWith("%") || length.endsWith("*"))
		{
			lengthUnit[0] = length.charAt(len-1);

			if (lengthUnit[0] == '*' && len == 1)
			{
				val = 1.0;
			}
			else
			{
				length = length.substring(0, len-1);

				try
				{
					val = java.lang.Double.parseDouble(length);
				}
				catch (NumberFormatException ignored)
				{
				}
			}
		}
		else
		{
			// Absolute length, converted to px.

			val = parseLength(true, length, element);
		}

		// NaN fails this test, so a parse failure stays NaN; a form that is not accepted also
		// becomes NaN while lengthUnit[0] still names it.
		if (val <= 0.0) // zero or negative
			val = Double.NaN;
		else if ((lengthUnit[0] == '%' && !acceptPercent) ||
			     (lengthUnit[0] == '*' && !acceptRelativeLength))
			val = Double.NaN;

		return val;
	}

	/**
	 * Case-insensitive test of whether name is one entry of a comma-separated family list, so
	 * "'Times New Roman', serif" contains "times new roman"; both arguments must be non-null.
	 */
	public static boolean containsFontFamily(String fontFamily, String name)
	{
		fontFamily = fontFamily.trim().toLowerCase();
		int len = fontFamily.length();
		if (len == 0)
			return false;

		name = name.trim().toLowerCase();
		if (name.length() == 0)
			return false;

		StringBuilder sb = new StringBuilder();
		// Holds the open quote character, 0 outside quotes.
		char quote = 0;

		for (int i = 0; i < len; ++i)
		{
			char ch = fontFamily.charAt(i);

			switch (ch)
			{
			case ',':
				// Inside quotes a comma belongs to the name; outside it ends the entry, which is
				// trimmed and compared before the buffer is cleared.
				if (quote != 0)
					sb.append(ch);
				else if (sb.length() > 0)
				{
					String family = sb.toString().trim();
					if (family.equals(name))
						return true;
					else
						sb.setLength(0);
				}
				break;

			case '\'':
			case '\"':
				if (quote == 0)
					quote = ch;
				else if (quote == ch)
					quote = 0;
				else // quote == (ch == '\'' ? '\"' : '\'')
					sb.append(ch);
				break;

			default:
				sb.append(ch);
				break;
			}
		}

		// The last entry has no trailing comma, so it is checked here.
		if (sb.length() > 0)
		{
			String family = sb.toString().trim();
			if (family.equals(name))
				return true;
		}

		return false;
	}
}
