package com.obdelio.xmledit.cssparser;

/**
 * Component which appears in a declaration's value. 
 * 
 * <p>
 * Syntax:
 * <blockquote>
 * <pre>
 * component_value : 
 *     '-'?
 *     numeric_value?
 *     identifier?
 *     str?
 *     uri?
 *     unicode_range?
 *     hex_color?
 *     function?
 * 
 * numeric_value : 
 *     NUMBER
 *     LENGTH
 *     ANGLE
 *     TIME
 *     FREQUENCY
 *     DIMENSION
 *     PERCENTAGE
 * identifier : 
 *     IDENT
 *     qualified_name
 * qualified_name : 
 *     IDENT ? '|' IDENT
 *     '|' IDENT
 *     '*' '|' IDENT
 * str : 
 *     STRING
 *     STRING+
 * uri :  
 *     'url(' STRING ')'
 *     'url(' STRING+ ')'
 * unicode_range : 
 *     'U' NUMBER? '-' NUMBER?
 * hex_color : 
 *     '#' HEX HEX 
 *     '#' HEX HEX HEX 
 * function : 
 *     FUNCTION_NAME '(' function_argument_list? ')'
 * function_argument_list :
 *     component_value (COMMA? component_value)*
 * </pre>
 * </blockquote>
 */

public class ValueComponent implements Cloneable
{
    /**
     * "No operator".
     */
    public static final char NONE = '\0';

    /**
     * {@link #numericValue} used with digit sequence or
     * '.' digit sequence.
     */
    public static final int NUMBER = -25;
    /**
     * {@link #numericValue} used with digit sequence or
     * '.' digit sequence, followed by "em", "ex", "px", "in", "cm", "mm",
     * "pt", "pc".
     */
    public static final int LENGTH = -19;
    /**
     * {@link #numericValue} used with digit sequence or
     * '.' digit sequence, followed by "deg", "rad", "grad".
     */
    public static final int ANGLE = -20;
    /**
     * {@link #numericValue} used with digit sequence or
     * '.' digit sequence, followed by "ms", "s".
     */
    public static final int TIME = -21;
    /**
     * {@link #numericValue} used with digit sequence or
     * '.' digit sequence, followed by "Hz", "kHz".
     */
    public static final int FREQUENCY = -22;
    /**
     * {@link #numericValue} and {@link #unit} used with digit sequence or
     * '.' digit sequence, followed by identifier.
     */
    public static final int DIMENSION = -23;
    /**
     * {@link #numericValue} used with digit sequence or
     * '.' digit sequence, followed by '%'.
     */
    public static final int PERCENTAGE = -24;
    /**
     * {@link #stringValue} is the identifier.
     */
    public static final int IDENTIFIER = -8;
    /**
     * {@link #stringValue} is the string.
     */
    public static final int STRING = -7;
    /**
     * {@link #stringValue} used with 'url(' spaces * STRING spaces* ')'.
     */
    public static final int URI = -26;
    /**
     * {@link #unicodeRange}.
     */
    public static final int UNICODE_RANGE = -29;
    /**
     * {@link #functionName} and {@link #functionArguments} used with
     * '-'? IDENT '(' *.
     */
    public static final int FUNCTION = -28;
    
    /**
     * {@link #hexColor}.
     */
    public static final int HEX_COLOR = -9;
    /**
     * {@link #stringValue} and {@link #prefix}.
     */
    public static final int QUALIFIED_NAME = -32;

    /**
     * Operator (a character: '/', '+', '-', ',') which precedes
     * this component, or {@link #NONE}. 
     */
    public char operator;

    /**
     * Type of component value.
     */
    public int type;
    
    /**
     * Numeric value for type {@link #NUMBER}, {@link #LENGTH}, {@link #ANGLE}, 
     * {@link #TIME}, {@link #FREQUENCY}, {@link #PERCENTAGE} or {@link #DIMENSION}.
     */
    public double numericValue;

    /**
     * Unit (without number) for type {@link #LENGTH}, {@link #ANGLE}, {@link #TIME}, 
     * {@link #FREQUENCY} or {@link #DIMENSION}.
     */
    public String unit;

    /**
     * String for type {@link #STRING}, identifier for
     * type {@link #IDENTIFIER}, URI for type {@link #URI},
     * or local name for type {@link #QUALIFIED_NAME}.
     */
    public String stringValue;

    /**
     * Namespace prefix for type {@link #QUALIFIED_NAME}.
     */
    public String prefix;
    
    /**
     * Unicode range consisting of a pair of two integers
     * for type {@link #UNICODE_RANGE}.
     */
    public int[] unicodeRange;

    /**
     * Function name for type {@link #FUNCTION}.
     */
    public String functionName;

    /**
     * Arguments for a function for type {@link #FUNCTION}.
     */
    public ValueComponent[] functionArguments;
    
    /**
     * RGB color for type {@link #HEX_COLOR}.
     */
    public int[] hexColor;
    
    /**
     * A new component is the NUMBER 0 with no preceding operator until the parser sets its fields.
     */
    public ValueComponent()
    {
        operator = NONE;
        type = NUMBER;
    }
    
    /**
     * The class does not override clone, so the copy is shallow unless a subclass overrides it.
     * The unicodeRange, hexColor and functionArguments arrays are shared with the original, so
     * change them only after replacing them. Since the class implements Cloneable, the null return
     * is not expected.
     */
    public ValueComponent copy() 
    {
        try {
            return (ValueComponent) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }
    
    /**
     * The operator, if set, is written directly before the value with no space, e.g. '/' then 2. A
     * type not listed below writes only the operator.
     */
    public void toString(StringBuilder buffer)
    {
        if (operator != NONE) {
            buffer.append(operator);
        }
        
        switch (type) {
        case ValueComponent.HEX_COLOR:
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.toHexColor(hexColor));
            break;
        case ValueComponent.NUMBER:
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.toString(numericValue));
            break;
        case ValueComponent.PERCENTAGE:
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.toString(numericValue));
            buffer.append('%');
            break;
        case ValueComponent.LENGTH:
        case ValueComponent.ANGLE:
        case ValueComponent.TIME:
        case ValueComponent.FREQUENCY:
        case ValueComponent.DIMENSION:
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.toString(numericValue));
            // The unit is appended verbatim after the formatted number, with no separator or
            // escaping.
            buffer.append(unit);
            break;
        case ValueComponent.IDENTIFIER:
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.escapeIdent(stringValue));
            break;
        case ValueComponent.STRING:
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.quote(stringValue));
            break;
        case ValueComponent.URI:
            buffer.append("url(");
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.quote(stringValue));
            buffer.append(')');
            break;
        case ValueComponent.UNICODE_RANGE:
            {
                // unicodeRange must hold at least two ints, start then end, written as
                // "U+start-end".
                buffer.append("U+");
                buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.toHexString(unicodeRange[0], 4));
                buffer.append('-');
                buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.toHexString(unicodeRange[1], 4));
            }
            break;
        case ValueComponent.FUNCTION:
        	{
        		// Write rgb() as a hexadecimal color when its arguments allow it.
        		int[] rgbColor;
        		if (functionName.equals("rgb") &&
        		    (rgbColor = ParseUtil.functionArgumentsToRGB(functionArguments)) != null) {
        			buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.toHexColor(rgbColor));
        		} else {
        			buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.escapeIdent(functionName));
        			buffer.append('(');
        			// An empty argument list gives "name()". The length check is required because
        			// the list writer reads element 0 unconditionally. functionArguments must not
        			// be null for a FUNCTION.
        			if (functionArguments.length > 0) {
        				toString(functionArguments, buffer);
        			}
        			buffer.append(')');
        		}
        	}
            break;
        case ValueComponent.QUALIFIED_NAME:
            // The prefix may be "*", hence escapeIdentOrStar, e.g. "*|title". The local name is
            // always escaped as an identifier.
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.escapeIdentOrStar(prefix));
            buffer.append('|');
            buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.escapeIdent(stringValue));
            break;
        default:
            break;
        }
    }
    
    /**
     * list must contain at least one component.
     */
    public static String toString(ValueComponent[] list)
    {
        StringBuilder buffer = new StringBuilder();
        toString(list, buffer);
        return buffer.toString();
    }
    
    /**
     * Precondition: list is non-empty, otherwise list[0] throws ArrayIndexOutOfBoundsException. A
     * space is inserted only before components with no operator, so 1, '/'2 and 3 give "1/2 3".
     * The first component's own operator is still written.
     */
    public static void toString(ValueComponent[] list, StringBuilder buffer)
    {
        list[0].toString(buffer);
        
        for (int i = 1; i < list.length; ++i) {
            if (list[i].operator == NONE) {
                buffer.append(' ');
            }
            list[i].toString(buffer);
        }
    }
}
