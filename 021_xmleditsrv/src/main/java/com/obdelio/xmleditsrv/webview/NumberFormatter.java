/*
 * Converts number strings for a form field of one number type, fixed at construction, in both
 * directions. formatValue turns a schema-typed lexical value into Java's number text.
 * unformatValue turns edited text back into the schema type's lexical form, or gives null when the
 * text does not fit the type.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.wxs.datatype.ByteValue;
import com.obdelio.xml.wxs.datatype.DoubleValue;
import com.obdelio.xml.wxs.datatype.FloatValue;
import com.obdelio.xml.wxs.datatype.IntValue;
import com.obdelio.xml.wxs.datatype.LongValue;
import com.obdelio.xml.wxs.datatype.ShortValue;
import com.obdelio.xmledit.cssext.form.NumberType;
import com.obdelio.xmledit.cssext.form.ValueFormatter;

final class NumberFormatter implements ValueFormatter
{
    private NumberType numberType;
    
    public NumberFormatter(String typeName)
    {
        numberType = NumberType.fromString(typeName);
        // An unrecognized type name falls back to DOUBLE, so both conversions still work on any
        // numeric text.
        if (numberType == null)
        {
            numberType = NumberType.DOUBLE;
        }
    }
    
    @Override
    public String formatValue(String value)
    {
        // Starts as the untouched input, so a parse failure for any type returns the value exactly
        // as given, untrimmed.
        String ret = value;
        
        String trimmed = value.trim();
        try
        {
            switch (numberType)
            {
            case BYTE:
                ret = Byte.toString(ByteValue.parseByte(trimmed).getByte());
                break;
            case SHORT:
                ret = Short.toString(ShortValue.parseShort(trimmed).getShort());
                break;
            case INT:
                ret = Integer.toString(IntValue.parseInt(trimmed).getInt());
                break;
            case LONG:
                ret = Long.toString(LongValue.parseLong(trimmed).getLong());
                break;
            // Integer types print without a fraction, while FLOAT and DOUBLE use Java's notation,
            // which always has a decimal point or an exponent.
            case FLOAT:
                ret = Float.toString(FloatValue.parseFloat(trimmed).getFloat());
                break;
            case DOUBLE:
            default:
                ret = Double.toString(DoubleValue.parseDouble(trimmed).getDouble());
                break;
            }
        }
        catch (Exception e)
        {
        }
        
        return ret;
    }

    /**
     * Parses with Double.valueOf and then narrows to the type. For example, INT "2.9" gives 2, and
     * BYTE "300", outside the type's range, gives null. Longs are also read through a double, so
     * values beyond 2^53 lose precision. Unparsable input gives null.
     */
    @Override
    public String unformatValue(String value)
    {
        String ret = null;
        
        try
        {
            // Double.valueOf ignores surrounding whitespace, so no trim is needed here, unlike in
            // formatValue.
            Number num = Double.valueOf(value);
            switch (numberType)
            {
            case BYTE:
                if (inRange(num, Byte.MIN_VALUE, Byte.MAX_VALUE))
                {
                    ret = new ByteValue(num.byteValue()).toString();
                }
                break;
            case SHORT:
                if (inRange(num, Short.MIN_VALUE, Short.MAX_VALUE))
                {
                    ret = new ShortValue(num.shortValue()).toString();
                }
                break;
            case INT:
                if (inRange(num, Integer.MIN_VALUE, Integer.MAX_VALUE))
                {
                    ret = new IntValue(num.intValue()).toString();
                }
                break;
            case LONG:
                if (inRange(num, Long.MIN_VALUE, Long.MAX_VALUE))
                {
                    ret = new LongValue(num.longValue()).toString();
                }
                break;
            // FLOAT and DOUBLE skip the range check, so any parsed value, NaN and infinities
            // included, is converted.
            case FLOAT:
                ret = new FloatValue(num.floatValue()).toString();
                break;
            case DOUBLE:
            default:
                ret = new DoubleValue(num.doubleValue()).toString();
                break;
            }
        }
        catch (Exception e)
        {
        }
        
        return ret;
    }

    /**
     * Whether num, its fraction dropped, lies within min and max.
     */
    private static boolean inRange(Number num, long min, long max)
    {
        double d = num.doubleValue();
        // Truncates toward zero, as the narrowing casts do: 2.9 becomes 2 and -2.9 becomes -2. For
        // BYTE, 127.9 passes and 128.0 fails, and NaN fails both comparisons.
        d = (d < 0) ? Math.ceil(d) : Math.floor(d);
        return d >= min && d <= max;
    }

}
