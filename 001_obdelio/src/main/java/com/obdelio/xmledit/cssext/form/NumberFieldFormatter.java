/*
 * Converts between attribute values in XML Schema number syntax and the locale text shown in a
 * number field. The constructor fixes the number type, a NumberFormat and a column count.
 * formatValue parses a stored value with the matching schema datatype and formats it for display.
 * unformatValue parses display text with the NumberFormat and writes it back in schema syntax,
 * rejecting integers outside the type's range.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.wxs.datatype.ByteValue;
import com.obdelio.xml.wxs.datatype.DoubleValue;
import com.obdelio.xml.wxs.datatype.FloatValue;
import com.obdelio.xml.wxs.datatype.IntValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.LongValue;
import com.obdelio.xml.wxs.datatype.ShortValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public final class NumberFieldFormatter implements ValueFormatter
{
    public NumberFieldFormatter(String pattern, Locale locale, 
				String dataType, int columns)
    {
	NumberType numberType = NumberType.fromString(dataType);
	// An unknown or null data type falls back to DOUBLE.
	if (numberType == null)
	    numberType = NumberType.DOUBLE;
	this.numberType = numberType;

	if (pattern == null) {
	    // Sensible default patterns.
	    switch (numberType) {
	    case BYTE:
	    case SHORT:
	    case INT:
	    case LONG:
		numberFormat = NumberFormat.getIntegerInstance(locale);
		break;

	    default:
		numberFormat = NumberFormat.getNumberInstance(locale);
		break;
	    }
	} else {
	    numberFormat = new DecimalFormat(pattern, 
				new DecimalFormatSymbols(locale));
	}
	// For integer types parsing stops at the decimal separator, so "12.7" parses as 12.
	numberFormat.setParseIntegerOnly(numberType.isInteger());

	// Integer.MAX_VALUE asks for an automatic width: the larger of a fixed width per type and the
	// length of zero formatted with the pattern. For example, INT with a 15-digit zero-padded
	// pattern gives max(12, 15) = 15.
	if (columns == Integer.MAX_VALUE) {
	    // Width needed by the data type versus width of a formatted zero.
	    int colsFromDataType = 0;
	    int colsFromPattern = 0;
	    
	    switch (numberType) {
	    case BYTE:
		colsFromDataType = 5;
		colsFromPattern = numberFormat.format(0L).length();
		break;

	    case SHORT:
		colsFromDataType = 8;
		colsFromPattern = numberFormat.format(0L).length();
		break;

	    case INT:
		colsFromDataType = 12;
		colsFromPattern = numberFormat.format(0L).length();
		break;

	    case LONG:
		colsFromDataType = 20;
		colsFromPattern = numberFormat.format(0L).length();
		break;

	    default:
		colsFromDataType = 20;
		colsFromPattern = numberFormat.format(0.0).length();
		break;
	    }

	    columnCount = Math.max(colsFromDataType, colsFromPattern);
	} else {
	    // Zero or negative widths fall back to 20 columns.
	    columnCount = (columns <= 0) ? 20 : columns;
	}
    }

    // ValueFormatter ////////////////////////////////////////////////////////

    public String formatValue(String value)
    {
	// Kept untrimmed, so a value that fails to parse is returned exactly as given: "abc" stays
	// "abc".
	String result = value;

	boolean isFloatingPoint = false;
	boolean isInteger = false;
	double vd = 0;
	long vi = 0;

	value = value.trim();

	switch (numberType) {
	case BYTE:
	    try {
		ByteValue b = ByteValue.parseByte(value);
		vi = b.getByte();
		isInteger = true;
	    } catch (InvalidDataException e) {
	    }
	    break;

	case SHORT:
	    try {
		ShortValue b = ShortValue.parseShort(value);
		vi = b.getShort();
		isInteger = true;
	    } catch (InvalidDataException e) {
	    }
	    break;

	case INT:
	    try {
		IntValue b = IntValue.parseInt(value);
		vi = b.getInt();
		isInteger = true;
	    } catch (InvalidDataException e) {
	    }
	    break;

	case LONG:
	    try {
		LongValue b = LongValue.parseLong(value);
		vi = b.getLong();
		isInteger = true;
	    } catch (InvalidDataException e) {
	    }
	    break;

	case FLOAT:
	    try {
		FloatValue f = FloatValue.parseFloat(value);
		vd = f.getFloat();
		isFloatingPoint = true;
	    } catch (InvalidDataException e) {
	    }
	    break;

	default:
	    try {
		DoubleValue d = DoubleValue.parseDouble(value);
		vd = d.getDouble();
		isFloatingPoint = true;
	    } catch (InvalidDataException e) {
	    }
	    break;
	}

	// Each case sets at most one flag; if neither is set, the parse failed and the original text
	// is kept.
	if (isFloatingPoint)
	    result = numberFormat.format(vd);
	else if (isInteger)
	    result = numberFormat.format(vi);

	return result;
    }

    /**
     * Returns null when parsing fails. Parsing may stop before trailing text, so "12abc" gives 12.
     * Out-of-range numbers for the integer types also give null: 300 as BYTE gives null.
     */
    public String unformatValue(String value)
    {
	String result = null;

	try {
	    Number n = numberFormat.parse(value.trim());

	    switch (numberType) {
	    case BYTE:
		if (inRange(n, Byte.MIN_VALUE, Byte.MAX_VALUE))
		    result = new ByteValue(n.byteValue()).toString();
		break;
	    case SHORT:
		if (inRange(n, Short.MIN_VALUE, Short.MAX_VALUE))
		    result = new ShortValue(n.shortValue()).toString();
		break;
	    case INT:
		if (inRange(n, Integer.MIN_VALUE, Integer.MAX_VALUE))
		    result = new IntValue(n.intValue()).toString();
		break;
	    case LONG:
		if (inRange(n, Long.MIN_VALUE, Long.MAX_VALUE))
		    result = new LongValue(n.longValue()).toString();
		break;
	    case FLOAT:
		result = new FloatValue(n.floatValue()).toString();
		break;
	    default:
		result = new DoubleValue(n.doubleValue()).toString();
		break;
	    }
	} catch (ParseException e) {
	}

	return result;
    }

    private static boolean inRange(Number n, long min, long max)
    {
	// DecimalFormat.parse returns a Long when the number fits a long and has no fraction; such
	// results are compared exactly.
	if (n instanceof Long)
	    return n.longValue() >= min && n.longValue() <= max;
	// Other results, such as a Double for a number too large for a long, are compared as doubles
	// against bounds widened by one. BYTE therefore accepts values strictly between -129 and 128.
	double d = n.doubleValue();
	return d > min - 1.0 && d < max + 1.0;
    }

    // ///////////////////////////////////////////////////////////////////////

    public final NumberFormat numberFormat;
    public final NumberType numberType;
    /**
     * Preferred field width in characters; never zero or negative.
     */
    public final int columnCount;
}
