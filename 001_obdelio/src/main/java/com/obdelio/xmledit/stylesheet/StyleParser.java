/*
 * Turns a string of CSS declarations into field values on a StyleSpec and collects warnings for
 * anything it cannot use. parse wraps the text in a dummy rule and runs the CSS parser with this
 * object as its handler, so the parser calls property once per declaration and error once per
 * syntax error. property looks the name up in a table built by reflection from the handle methods
 * at class load, falls back to the shorthand handler, and otherwise records a warning. Each handle
 * method converts the components to StyleValue and filters them through a helper that returns null
 * for values it cannot accept, then stores the result in spec or warns. baseURL, prefixToNS and
 * spec are set only while parse runs, and the scratch arrays invokeArgs, singleValueList and
 * lastParseError are shared, so one instance serves one parse at a time.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the CSS parser's handler. property and error are final, so a subclass cannot change
 * how declarations are dispatched or how syntax errors are recorded.
 */
public class StyleParser extends HandlerBase
{
    /**
     * One diagnostic with the location it refers to. Line and column values of zero or less are
     * printed as empty slots.
     */
    public static class Warning
    {
        public URL url;
        public int lineNumber;
        public int columnNumber;
        public String message;

        public Warning(URL url, int lineNumber, int columnNumber, 
                       String message)
        {
            this.url = url;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }

        @Override public String toString()
        {
            StringBuilder buf = new StringBuilder();
            // Delegates to the static formatter so a Warning prints the same way as text built
            // from loose position values.
            toString(url, lineNumber, columnNumber, message, buf);
            return buf.toString();
        }

        public static void toString(URL url, int lineNumber, int columnNumber, 
                                    String message, StringBuilder buf)
        {
            if (url != null) {
                buf.append(URLUtil.toLabel(url));
            }

            buf.append(':');
            if (lineNumber > 0) {
                buf.append(Integer.toString(lineNumber));
            }

            buf.append(':');
            if (columnNumber > 0) {
                buf.append(Integer.toString(columnNumber));
            }

            buf.append(": ");
            buf.append(message);
        }

        /**
         * Builds the same kind of text for a document element instead of a parser position. With a
         * source URL it uses that URL plus the element's recorded line and column. Without one it
         * falls back to the element's XPath, then ": " and the message.
         */
        public static String toString(Element elem, String message)
        {
            StringBuilder buf = new StringBuilder();

            URL url = elem.getSourceURL();

            if (url != null) {
                // -1 is not positive, so when the element has no recorded position both slots
                // print empty, as in "label::: message".
                int lineNumber = -1;
                int columnNumber = -1;

                // The property is read as an int array, with the line at index 0 and the column at
                // index 1. A value of any other type fails the cast with a ClassCastException.
                int[] lineColumn = (int[])
                    elem.getProperty(Constants.LINE_COLUMN_PROPERTY);

                if (lineColumn != null) {
                    lineNumber = lineColumn[0];
                    columnNumber = lineColumn[1];
                }

                toString(url, lineNumber, columnNumber, message, buf);
            } else {
                // Without a source URL the element's XPath serves as its location, and no
                // colon-separated line and column are written.
                buf.append(elem.getXPath());
                buf.append(": ");
                buf.append(message);
            }

            return buf.toString();
        }
    }

    /*------------------------------------------------------------------*\
     *                             Initialization
    \*------------------------------------------------------------------*/

    private static final HashMap<String, Method> propertyHandlers =
        new HashMap<String, Method>();

    static {
        // Builds the name-to-method table once per class load. Every declared method whose name
        // starts with "handle" and has at least one more character becomes the handler of a
        // property name derived from the rest of its name. Renaming a handle method therefore
        // changes the property it serves, and any new method with that prefix is registered
        // whether or not it is meant as a handler. Each registered method must take exactly one
        // ValueComponent[] parameter, because property invokes it with a one-element argument
        // array.
        for (Method meth : StyleParser.class.getDeclaredMethods()) {
            String methName = meth.getName();

            int methNameLength = methName.length();

            // indexOf returning 0 is a prefix test. The length check guarantees that charAt(6)
            // exists, so a method named exactly "handle" is skipped.
            if (methNameLength > 6 && methName.indexOf("handle") == 0) {
                StringBuilder buf = new StringBuilder();

                // The first letter of the suffix is lowered, and each later capital becomes a
                // hyphen plus its lowercase form. For example, handleBorderTopLeftRadius yields
                // "border-top-left-radius" and handleSrc yields "src". Digits and lowercase
                // letters are copied unchanged.
                buf.append(Character.toLowerCase(methName.charAt(6)));

                for (int i = 7; i < methNameLength; ++i) {
                    char c = methName.charAt(i);

                    if (Character.isUpperCase(c)) {
                        buf.append('-');
                        buf.append(Character.toLowerCase(c));
                    } else {
                        buf.append(c);
                    }
                }

                // Two methods that derive the same name overwrite each other. getDeclaredMethods
                // returns methods in no particular order, so which one wins is not fixed, and
                // derived names must stay unique.
                propertyHandlers.put(buf.toString(), meth);
            }
        }
    }

    /**
     * Shared zero-length result of getWarnings, so an empty result needs no allocation.
     */
    public static final Warning[] NO_WARNINGS = new Warning[0];

    /*------------------------------------------------------------------*\
     *                             Public Variables
    \*------------------------------------------------------------------*/

    public static final String PARSE_PREFIX = "x { ";
    /**
     * parse places the declarations between this prefix and this suffix, so the parser sees a
     * single rule with selector x. The "; " before the closing brace ends a last declaration
     * written without its semicolon; for example, "color: red" becomes "x { color: red; }".
     * Positions the parser reports refer to this wrapped text, not to the caller's string.
     */
    public static final String PARSE_SUFFIX = "; }";

    /*------------------------------------------------------------------*\
     *                             Protected Variables
    \*------------------------------------------------------------------*/

    protected Parser parser;
    /**
     * Receives any property name that has no handle method. Its boolean result says whether it
     * accepted the name, and false leads to an unsupported-property warning.
     */
    protected ShorthandHandler shorthand;
    /**
     * One-slot out-parameter passed to every StyleValue.fromValueComponent(s) call, so a
     * conversion can leave a reason there. getContent and getFontFaceSrc clear slot 0 before
     * converting, so the reason their callers read afterwards comes from that same conversion.
     */
    protected String[] lastParseError;
    /**
     * Filled by error and warning during a parse, and cleared at the start of the next one.
     */
    protected ArrayList<Warning> warnings;

    /*------------------------------------------------------------------*\
     *                             Public Methods
    \*------------------------------------------------------------------*/

    public StyleParser()
    {
        parser = new ParserEx();
        // Registering this object as the handler routes every declaration to property and every
        // syntax error to error.
        parser.setHandler(this);

        // The shorthand handler is built around this parser. "auto" as its initial border color is
        // a value the border-*-color handlers also keep, since they pass ALLOW_AUTO to getColor.
        shorthand = new ShorthandHandlerEx(this);
        shorthand.setInitialBorderColor("auto");
        shorthand.setAllowIcon(true);
        shorthand.setAllowGradient(true);

        // Slot 0 is the only slot any code here reads or clears.
        lastParseError = new String[1];
        warnings = new ArrayList<Warning>();
    }

    /*------------------------------------------------------------------*\
     *                             Local Variables
    \*------------------------------------------------------------------*/

    protected URL baseURL;
    protected PrefixToNamespace prefixToNS;
    /**
     * baseURL, prefixToNS and spec hold the arguments of the parse call in progress and are null
     * otherwise. The handle methods read them, so those methods must run only from parser
     * callbacks inside parse.
     */
    protected StyleSpec spec;

    /**
     * Applies each declaration in style to spec. An accepted value overwrites the matching spec
     * field, while a rejected or unknown one leaves spec as it was and adds a warning readable
     * through getWarnings. When two accepted declarations name the same property, the one
     * processed last remains.
     */
    public void parse(String style, URL baseURL,
                      PrefixToNamespace prefixToNS, StyleSpec spec)
    {
        // Set before parsing starts, because the callbacks made during parser.parse read these
        // fields.
        this.baseURL = baseURL;
        this.prefixToNS = prefixToNS;
        this.spec = spec;

        // Clearing here makes getWarnings report only this call's problems.
        warnings.clear();

        StringBuilder buf = new StringBuilder();
        buf.append(PARSE_PREFIX);
        buf.append(style);
        buf.append(PARSE_SUFFIX);
        
        try {
            // Any exception from the parser is swallowed here, including the RuntimeException that
            // property throws when a handler fails. Parsing stops at that declaration with no
            // warning for it, and values already stored in spec remain.
            parser.parse(buf.toString(), baseURL, null);
        } catch (Exception e) {
        }

        // Reset after the try, so even when parsing was cut short this object keeps no reference
        // to the caller's spec, namespace map or base URL.
        this.baseURL = null;
        this.prefixToNS = null;
        this.spec = null;
    }

    /**
     * Returns a new array holding this parse's warnings in the order they were added, or the
     * shared NO_WARNINGS array when there are none.
     */
    public Warning[] getWarnings()
    {
        int n = warnings.size();

        if (n == 0) {
            return NO_WARNINGS;
        }

        Warning[] array = new Warning[n];
        warnings.toArray(array);

        return array;
    }

    /*------------------------------------------------------------------*\
     *                            Parser Callbacks
    \*------------------------------------------------------------------*/

    @Override public final void property(String name, ValueComponent[] value, 
                                         boolean important)
    {
        // Looks the name up exactly as the parser passes it. The table keys are all lowercase, so
        // a name in another case misses and is handed to the shorthand handler instead. The
        // important flag reaches only the shorthand handler, never a handle method.
        Method handler = propertyHandlers.get(name);

        if (handler != null) {
            // Wrapping value in the one-element invokeArgs array makes Method.invoke pass the
            // whole ValueComponent[] as the single argument. Passing value directly would be taken
            // as the argument list itself and spread its components. The array is reused across
            // calls.
            invokeArgs[0] = value;

            try {
                handler.invoke(this, invokeArgs);
            } catch (InvocationTargetException e) {
                // A handler's own exception arrives wrapped in InvocationTargetException. It is
                // unwrapped and turned into a RuntimeException carrying only the reason text,
                // which parse then swallows.
                throw wrapException(e.getTargetException());
            } catch (Exception e) {
                // IllegalAccessException
                throw wrapException(e);
            }
        } else if (!shorthand.property(name, value, important)) {
            // Reached only when neither a handle method nor the shorthand handler claims the name.
            unsupportedProperty(name);
        }
    }

    /**
     * Scratch argument array for property. Its slot still references the last value array after a
     * call returns.
     */
    private Object[] invokeArgs = new Object[1];

    private static RuntimeException wrapException(Throwable e)
    {
        // Only the reason text is kept; the new exception gets no cause, so the original type and
        // stack trace are dropped.
        return new RuntimeException(ThrowableUtil.reason(e));
    }

    /**
     * Records a syntax error at the position the parser gives, with the message built from the
     * "syntaxError" key.
     */
    @Override public final void error(URL url, int lineNumber, int columnNumber,
                                      String errorMessage)
    {
        warnings.add(new Warning(url, lineNumber, columnNumber, 
                                 Msg.msg("syntaxError", errorMessage)));
    }

    /**
     * Tags the message with the parser's current URL, line and column, so it is meaningful only
     * while a parser callback is running.
     */
    protected final void warning(String message)
    {
        warnings.add(new Warning(parser.getURL(), 
                                 parser.getLineNumber(),
                                 parser.getColumnNumber(),
                                 message));
    }

    private void unsupportedProperty(String name)
    {
        warning(Msg.msg("unsupportedProperty", name));
    }

    /**
     * Warning for a property that is known but whose value was rejected.
     */
    private void unsupportedPropertyValue(String name)
    {
        warning(Msg.msg("unsupportedPropertyValue", name));
    }

    /**
     * Variant that also carries a reason; it is used when lastParseError holds one after
     * getContent or getFontFaceSrc.
     */
    private void unsupportedPropertyValue(String name, String reason)
    {
        warning(Msg.msg("unsupportedPropertyValue2", name, reason));
    }

    /*------------------------------------------------------------------*\
     *                            Value Transformation
    \*------------------------------------------------------------------*/

    private static final int ALLOW_TRANSPARENT = 1 << 0;
    /**
     * Bit flags for getColor's allow argument, combined with |. For example,
     * ALLOW_TRANSPARENT|ALLOW_AUTO is 1|4 = 5, which admits transparent and auto; 5 & ALLOW_NORMAL
     * is 0, so normal is rejected.
     */
    private static final int ALLOW_NORMAL = 1 << 1;
    private static final int ALLOW_AUTO = 1 << 2;

    /*------------------------------------------------------------------*\
     *                             reference.css
    \*------------------------------------------------------------------*/

    /*--- 5.2.1. the internal border edge of an element */

    private void handleMarginTop(ValueComponent[] value)
    {
        // The handle methods share this shape: a helper returns null for anything it cannot
        // accept, null produces a warning, and any other result replaces the spec field. Only
        // value[0] is read, so components after the first are ignored without a warning. value is
        // assumed to hold at least one component.
        StyleValue marginTop = getMargin(value[0]);

        if (marginTop == null) {
            unsupportedPropertyValue("margin-top");
        } else {
            spec.marginTop = marginTop;
        }
    }

    private void handleMarginRight(ValueComponent[] value)
    {
        StyleValue marginRight = getMargin(value[0]);

        if (marginRight == null) {
            unsupportedPropertyValue("margin-right");
        } else {
            spec.marginRight = marginRight;
        }
    }

    private void handleMarginBottom(ValueComponent[] value)
    {
        StyleValue marginBottom = getMargin(value[0]);

        if (marginBottom == null) {
            unsupportedPropertyValue("margin-bottom");
        } else {
            spec.marginBottom = marginBottom;
        }
    }

    private void handleMarginLeft(ValueComponent[] value)
    {
        StyleValue marginLeft = getMargin(value[0]);

        if (marginLeft == null) {
            unsupportedPropertyValue("margin-left");
        } else {
            spec.marginLeft = marginLeft;
        }
    }

    /**
     * Keeps auto, inherit and any FUNCTION value, and hands every other value to asPositiveLength,
     * whose null result rejects the declaration. A null from the conversion itself passes through
     * as null.
     */
    private StyleValue getMargin(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= <length> 
         * | <percentage> 
         * | auto
         * | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            // A FUNCTION value is kept without checking what it computes, once resolveURL has
            // resolved it against the current baseURL. The same branch recurs in nearly every
            // helper below.
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                // Switching on keyword for every non-FUNCTION value relies on StyleValue giving
                // each value a non-null keyword, since a switch on a null enum throws
                // NullPointerException.
                switch (value.keyword) {
                case AUTO :
                case INHERIT :
                    break;
                default :
                    value = value.asPositiveLength();
                    break;
                }
                break;
            }
        }

        return value;
    }

    /*--- 5.2.2. the padding edge of an element */

    private void handlePaddingTop(ValueComponent[] value)
    {
        StyleValue paddingTop = getPadding(value[0]);

        if (paddingTop == null) {
            unsupportedPropertyValue("padding-top");
        } else {
            spec.paddingTop = paddingTop;
        }
    }

    private void handlePaddingRight(ValueComponent[] value)
    {
        StyleValue paddingRight = getPadding(value[0]);

        if (paddingRight == null) {
            unsupportedPropertyValue("padding-right");
        } else {
            spec.paddingRight = paddingRight;
        }
    }

    private void handlePaddingBottom(ValueComponent[] value)
    {
        StyleValue paddingBottom = getPadding(value[0]);

        if (paddingBottom == null) {
            unsupportedPropertyValue("padding-bottom");
        } else {
            spec.paddingBottom = paddingBottom;
        }
    }

    private void handlePaddingLeft(ValueComponent[] value)
    {
        StyleValue paddingLeft = getPadding(value[0]);

        if (paddingLeft == null) {
            unsupportedPropertyValue("padding-left");
        } else {
            spec.paddingLeft = paddingLeft;
        }
    }

    /**
     * Same as getMargin except that auto is not kept, so "padding-left: auto" goes to
     * asPositiveLength instead.
     */
    private StyleValue getPadding(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= <length> 
         * | <percentage> 
         * | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT :
                    break;
                default :
                    value = value.asPositiveLength();
                    break;
                }
                break;
            }
        }

        return value;
    }

    /*--- 5.2.3. the border edge of an element */

    private void handleBorderTopStyle(ValueComponent[] value)
    {
        StyleValue borderTopStyle = getBorderStyle(value[0]);

        if (borderTopStyle == null) {
            unsupportedPropertyValue("border-top-style");
        } else {
            spec.borderTopStyle = borderTopStyle;
        }
    }

    private void handleBorderRightStyle(ValueComponent[] value)
    {
        StyleValue borderRightStyle = getBorderStyle(value[0]);

        if (borderRightStyle == null) {
            unsupportedPropertyValue("border-right-style");
        } else {
            spec.borderRightStyle = borderRightStyle;
        }
    }

    private void handleBorderBottomStyle(ValueComponent[] value)
    {
        StyleValue borderBottomStyle = getBorderStyle(value[0]);

        if (borderBottomStyle == null) {
            unsupportedPropertyValue("border-bottom-style");
        } else {
            spec.borderBottomStyle = borderBottomStyle;
        }
    }

    private void handleBorderLeftStyle(ValueComponent[] value)
    {
        StyleValue borderLeftStyle = getBorderStyle(value[0]);

        if (borderLeftStyle == null) {
            unsupportedPropertyValue("border-left-style");
        } else {
            spec.borderLeftStyle = borderLeftStyle;
        }
    }

    /**
     * Keeps only the listed border style keywords and inherit. There is no numeric conversion, so
     * a length or any other keyword yields null and a warning.
     */
    private StyleValue getBorderStyle(ValueComponent valueComp)
    {
        /*
         * [0].${suffix} 
         * ::= none 
         * | dotted 
         * | dashed 
         * | solid 
         * | double 
         * | groove 
         * | ridge 
         * | inset
         * | outset 
         * | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT :
                case NONE :
                case DOTTED:
                case DASHED:
                case SOLID:
                case DOUBLE:
                case GROOVE:
                case RIDGE:
                case INSET:
                case OUTSET:
                    break;
                default :
                    value = null;
                    break;
                }
                break;
            }
        }

        return value;
    }

    private void handleBorderTopWidth(ValueComponent[] value)
    {
        StyleValue borderTopWidth = getBorderWidth(value[0]);

        if (borderTopWidth == null) {
            unsupportedPropertyValue("border-top-width");
        } else {
            spec.borderTopWidth = borderTopWidth;
        }
    }

    private void handleBorderRightWidth(ValueComponent[] value)
    {
        StyleValue borderRightWidth = getBorderWidth(value[0]);

        if (borderRightWidth == null) {
            unsupportedPropertyValue("border-right-width");
        } else {
            spec.borderRightWidth = borderRightWidth;
        }
    }

    private void handleBorderBottomWidth(ValueComponent[] value)
    {
        StyleValue borderBottomWidth = getBorderWidth(value[0]);

        if (borderBottomWidth == null) {
            unsupportedPropertyValue("border-bottom-width");
        } else {
            spec.borderBottomWidth = borderBottomWidth;
        }
    }

    private void handleBorderLeftWidth(ValueComponent[] value)
    {
        StyleValue borderLeftWidth = getBorderWidth(value[0]);

        if (borderLeftWidth == null) {
            unsupportedPropertyValue("border-left-width");
        } else {
            spec.borderLeftWidth = borderLeftWidth;
        }
    }

    /**
     * Keeps the thin, medium and thick keywords and inherit, and hands everything else to
     * asPositiveLength.
     */
    private StyleValue getBorderWidth(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= <border-width>
         * <border-width> ::= thin 
         * | medium 
         * | thick 
         * | <length> 
         * | inherit 
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT:
                case THIN:
                case MEDIUM:
                case THICK:
                    break;
                default :
                    value = value.asPositiveLength();
                    break;
                }
                break;
            }
        }

        return value;
    }

    private void handleBorderTopColor(ValueComponent[] value)
    {
        // Border colors pass ALLOW_TRANSPARENT|ALLOW_AUTO, so transparent and auto are kept but
        // normal is rejected.
        StyleValue borderTopColor = 
            getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);

        if (borderTopColor == null) {
            unsupportedPropertyValue("border-top-color");
        } else {
            spec.borderTopColor = borderTopColor;
        }
    }

    private void handleBorderRightColor(ValueComponent[] value)
    {
        StyleValue borderRightColor = 
            getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);

        if (borderRightColor == null) {
            unsupportedPropertyValue("border-right-color");
        } else {
            spec.borderRightColor = borderRightColor;
        }
    }

    private void handleBorderBottomColor(ValueComponent[] value)
    {
        StyleValue borderBottomColor = 
            getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);

        if (borderBottomColor == null) {
            unsupportedPropertyValue("border-bottom-color");
        } else {
            spec.borderBottomColor = borderBottomColor;
        }
    }

    private void handleBorderLeftColor(ValueComponent[] value)
    {
        StyleValue borderLeftColor = 
            getColor(value[0], ALLOW_TRANSPARENT|ALLOW_AUTO);

        if (borderLeftColor == null) {
            unsupportedPropertyValue("border-left-color");
        } else {
            spec.borderLeftColor = borderLeftColor;
        }
    }

    /**
     * Unlike the other helpers, this one dispatches on type before keyword. COLOR values are kept,
     * identifiers are checked against the allow flags or converted with asColor, FUNCTION values
     * are resolved, and every other type, such as a number or a string, is rejected. inherit is
     * kept whatever allow holds. For example, with allow equal to ALLOW_NORMAL (2), transparent
     * tests 2 & 1 = 0 and becomes null.
     */
    private StyleValue getColor(ValueComponent valueComp, int allow)
    {
        /*
         * [0].${suffix}
         * ::= <color>
         * | transparent (if ALLOW_TRANSPARENT)
         * | auto (if ALLOW_AUTO)
         * | normal (if ALLOW_NORMAL)
         * | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case COLOR :
                break;
            case IDENTIFIER :
                switch (value.keyword) {
                case INHERIT :
                    break;
                case AUTO:
                    if ((allow & ALLOW_AUTO) == 0) {
                        value = null;
                    }
                    break;
                case TRANSPARENT:
                    if ((allow & ALLOW_TRANSPARENT) == 0) {
                        value = null;
                    }
                    break;
                case NORMAL:
                    if ((allow & ALLOW_NORMAL) == 0) {
                        value = null;
                    }
                    break;
                default:
                    // Any identifier other than the four special keywords goes through asColor,
                    // and a null result means the name is not usable as a color.
                    value = value.asColor();
                    break;
                }
                break;
            case FUNCTION:
                value.resolveURL(baseURL);
                break;
            default :
                value = null;
                break;
            }
        }

        return value;
    }

    /*--- 5.3. nonstandard css3 properties */

    /*--- 5.3.1. border corner radius properties */

    private void handleBorderTopRightRadius(ValueComponent[] value)
    {
        // Passes the whole component array, not just value[0], because a corner radius may consist
        // of two values.
        StyleValue borderTopRightRadius = getBorderRadius(value);

        if (borderTopRightRadius == null) {
            unsupportedPropertyValue("border-top-right-radius");
        } else {
            spec.borderTopRightRadius = borderTopRightRadius;
        }
    }

    private void handleBorderBottomRightRadius(ValueComponent[] value)
    {
        StyleValue borderBottomRightRadius = getBorderRadius(value);

        if (borderBottomRightRadius == null) {
            unsupportedPropertyValue("border-bottom-right-radius");
        } else {
            spec.borderBottomRightRadius = borderBottomRightRadius;
        }
    }

    private void handleBorderBottomLeftRadius(ValueComponent[] value)
    {
        StyleValue borderBottomLeftRadius = getBorderRadius(value);

        if (borderBottomLeftRadius == null) {
            unsupportedPropertyValue("border-bottom-left-radius");
        } else {
            spec.borderBottomLeftRadius = borderBottomLeftRadius;
        }
    }

    private void handleBorderTopLeftRadius(ValueComponent[] value)
    {
        StyleValue borderTopLeftRadius = getBorderRadius(value);

        if (borderTopLeftRadius == null) {
            unsupportedPropertyValue("border-top-left-radius");
        } else {
            spec.borderTopLeftRadius = borderTopLeftRadius;
        }
    }

    /**
     * Converts all components into one StyleValue. A single value is checked with checkSize. A
     * LIST must have exactly two entries and both must pass checkSize, so a three-entry list
     * yields null. The checked entries are written back into radius.list in place.
     */
    private StyleValue getBorderRadius(ValueComponent[] value)
    {
        /*
         *  value.$
         * ::= <length> | <percentage>
         *     
         * value.$.$
         * ::= <length> | <percentage>
         */

        StyleValue radius = StyleValue.fromValueComponents(value, prefixToNS, 
                                                           lastParseError);

        if (radius != null) {
            if (radius.type == StyleValue.Type.LIST) {
                if (radius.list.length == 2) {
                    radius.list[0] = checkSize(radius.list[0]);
                    radius.list[1] = checkSize(radius.list[1]);
                    if (radius.list[0] == null || radius.list[1] == null) {
                        radius = null;
                    }
                } else {
                    radius = null;
                }
            } else {
                radius = checkSize(radius);
            }
        }

        return radius;
    }

    /**
     * Validates one radius value. A negative percentage is rejected, 0% becomes the length 0px, a
     * positive percentage is kept, inherit is kept, FUNCTION values are resolved, and anything
     * else goes through asPositiveLength. The argument must not be null.
     */
    private StyleValue checkSize(StyleValue value)
    {
        switch (value.type) {
        case FUNCTION :
            value.resolveURL(baseURL);
            break;
        case PERCENTAGE :
            if (value.number < 0) {
                value = null;
            } else if (value.number == 0) {
                value = StyleValue.createLength(0.0, StyleValue.Type.LENGTH_PX);
            }
            break;
        default :
            switch (value.keyword) {
            case INHERIT :
                break;
            default :
                value = value.asPositiveLength();
                break;
            }
            break;
        }

        return value;
    }

    /*--- 5.3.3. background properties */

    private void handleBackgroundColor(ValueComponent[] value)
    {
        // Background color admits transparent and normal but not auto, the reverse of the
        // auto/normal choice made for border colors.
        StyleValue backgroundColor = 
            getColor(value[0], ALLOW_TRANSPARENT|ALLOW_NORMAL);

        if (backgroundColor == null) {
            unsupportedPropertyValue("background-color");
        } else {
            spec.backgroundColor = backgroundColor;
        }
    }

    private void handleBackgroundImage(ValueComponent[] value)
    {
        StyleValue backgroundImage = getBackgroundImage(value[0]);

        if (backgroundImage == null) {
            unsupportedPropertyValue("background-image");
        } else {
            spec.backgroundImage = backgroundImage;
        }
    }

    /**
     * Keeps none and inherit. Both URI and FUNCTION values are resolved, so a relative image
     * reference follows the base URL given to parse. Other values yield null.
     */
    private StyleValue getBackgroundImage(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= none | <url>
         * | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION:
            case URI:
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT:
                case NONE:
                    break;
                default :
                    value = null;
                    break;
                }
                break;
            }
        }

        return value;
    }

    private void handleBackgroundRepeat(ValueComponent[] value)
    {
        StyleValue backgroundRepeat = getBackgroundRepeat(value[0]);

        if (backgroundRepeat == null) {
            unsupportedPropertyValue("background-repeat");
        } else {
            spec.backgroundRepeat = backgroundRepeat;
        }
    }

    /**
     * Keeps only the four repeat keywords and inherit; anything else, including a length, yields
     * null.
     */
    private StyleValue getBackgroundRepeat(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= repeat | repeat-x | repeat-y | no-repeat
         * | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT :
                case REPEAT:
                case REPEAT_X:
                case REPEAT_Y:
                case NO_REPEAT:
                    break;
                default :
                    value = null;
                    break;
                }
                break;
            }
        }

        return value;
    }

    /**
     * This empty method puts "background-attachment" in the handler table. The declaration is
     * therefore accepted silently: it changes nothing in spec, produces no warning and never
     * reaches the shorthand handler.
     */
    private void handleBackgroundAttachment(ValueComponent[] value)
    {
        // Not implemented.
    }

    private void handleBackgroundPosition(ValueComponent[] value)
    {
        // Position 0 and a null usedValues select the strict mode, in which an invalid second
        // component rejects the whole declaration.
        StyleValue backgroundPosition = getBackgroundPosition(value, 0, null);

        if (backgroundPosition == null) {
            unsupportedPropertyValue("background-position");
        } else {
            spec.backgroundPosition = backgroundPosition;
        }
    }

    /**
     * Reads value[position] and, if present, value[position + 1], ignoring any later components.
     * Each component is validated by doGetBackgroundPosition. Keyword pairs are mapped to
     * percentage pairs by the table below, and pairs that involve a number go through
     * asNumericBackgroundPosition.
     */
    private StyleValue getBackgroundPosition(ValueComponent[] value, int position, int[] usedValues)
    {
        /*
         * One or two values, each one of
         * left | center | right | top | bottom
         * | <percentage> | <length> | inherit
         *
         * The result is a list of two values (horizontal, vertical)
         * or inherit. When usedValues is not null, usedValues[0] receives
         * the number of components consumed.
         */

        StyleValue h = doGetBackgroundPosition(value[position]);

        // An invalid first component rejects the value in both modes.
        if (h == null) {
            return null;
        }

        StyleValue v = null;

        if (position + 1 < value.length) {
            v = doGetBackgroundPosition(value[position + 1]);

            if (v == null) {
                // In lenient mode an invalid second component is not an error: only one component
                // counts as used, and the vertical value is defaulted below.
                if (usedValues != null) {
                    usedValues[0] = 1;
                } else {
                    return null;
                }
            } else if (usedValues != null) {
                usedValues[0] = 2;
            }
        } else if (usedValues != null) {
            usedValues[0] = 1;
        }

        // Single value: the other one defaults to center.
        if (v == null) {
            // A keyword gets center as its partner and stays in keyword form, while a number gets
            // 50%. For example, "left" becomes the pair left center, and "10px" becomes 10px 50%.
            if (h.type == StyleValue.Type.IDENTIFIER) {
                v = StyleValue.createIdentifier(StyleValue.Keyword.CENTER);
            } else {
                v = StyleValue.createPercentage(50.0);
            }
        }

        StyleValue value2 = null;
        // Maps keyword pairs to percentage pairs in horizontal, vertical order, accepting the two
        // keywords in either order, so "top left" and "left top" both give 0% 0%. A pair on one
        // axis, such as "left right" or "top top", falls to a default branch and leaves value2
        // null. When h is inherit, h itself is returned and v is ignored.
        switch (h.keyword) {
        case INHERIT:
            value2 = h;
            break;
        case CENTER:
            switch (v.keyword) {
            case CENTER:
                value2 = createPercentage(50, 50);
                break;
            case TOP:
                value2 = createPercentage(50, 0);
                break;
            case BOTTOM:
                value2 = createPercentage(50, 100);
                break;
            case LEFT:
                value2 = createPercentage(0, 50);
                break;
            case RIGHT:
                value2 = createPercentage(100, 50);
                break;
            default:
                break;
            }
            break;
        case TOP:
            switch (v.keyword) {
            case CENTER:
                value2 = createPercentage(50, 0);
                break;
            case LEFT:
                value2 = createPercentage(0, 0);
                break;
            case RIGHT:
                value2 = createPercentage(100, 0);
                break;
            default:
                break;
            }
            break;
        case BOTTOM:
            switch (v.keyword) {
            case CENTER:
                value2 = createPercentage(50, 100);
                break;
            case LEFT:
                value2 = createPercentage(0, 100);
                break;
            case RIGHT:
                value2 = createPercentage(100, 100);
                break;
            default:
                break;
            }
            break;
        case LEFT:
            switch (v.keyword) {
            case CENTER:
                value2 = createPercentage(0, 50);
                break;
            case TOP:
                value2 = createPercentage(0, 0);
                break;
            case BOTTOM:
                value2 = createPercentage(0, 100);
                break;
            default:
                break;
            }
            break;
        case RIGHT:
            switch (v.keyword) {
            case CENTER:
                value2 = createPercentage(100, 50);
                break;
            case TOP:
                value2 = createPercentage(100, 0);
                break;
            case BOTTOM:
                value2 = createPercentage(100, 100);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        // Two identifiers that are not in the table stay null. Otherwise each side is converted by
        // position, the first as horizontal and the second as vertical. For example, "left 10px"
        // gives 0% and 10px, "10px top" gives 10px and 0%, and "top 10px" is rejected because top
        // cannot be horizontal.
        if (value2 == null && (h.type != StyleValue.Type.IDENTIFIER || v.type != StyleValue.Type.IDENTIFIER)) {
            StyleValue hh = asNumericBackgroundPosition(h, false);
            StyleValue vv = asNumericBackgroundPosition(v, true);
            if (hh != null && vv != null) {
                value2 = StyleValue.createList(hh, vv);
            }
        }
        return value2;
    }
    
    /**
     * Builds a two-entry list of percentages. Despite sharing its name with
     * StyleValue.createPercentage, it returns a list, not a single percentage.
     */
    private static final StyleValue createPercentage(int a, int b)
    {
        return StyleValue.createList(StyleValue.createPercentage(a), StyleValue.createPercentage(b));
    }
    
    /**
     * Converts one side of a position to a number. Non-identifiers are returned unchanged, and
     * center gives 50% on either axis. top and bottom give 0% and 100% only when isV is true, and
     * left and right do so only when it is false. Any other keyword, inherit included, gives null.
     */
    private static final StyleValue asNumericBackgroundPosition(StyleValue value, boolean isV)
    {
        if (value.type == StyleValue.Type.IDENTIFIER) {
            StyleValue.Keyword keyword = value.keyword;
            value = null;
            switch (keyword) {
            case CENTER:
                value = StyleValue.createPercentage(50.0);
                break;
            case TOP:
                if (isV) {
                    value = StyleValue.createPercentage(0.0);
                }
                break;
            case LEFT:
                if (!isV) {
                    value = StyleValue.createPercentage(0.0);
                }
                break;
            case BOTTOM:
                if (isV) {
                    value = StyleValue.createPercentage(100.0);
                }
                break;
            case RIGHT:
                if (!isV) {
                    value = StyleValue.createPercentage(100.0);
                }
                break;
            default:
                break;
            }
        }
        return value;
    }
    
    /**
     * Keeps percentages of any sign, the five position keywords and inherit, and resolves FUNCTION
     * values. Everything else goes to asLength, not to the asPositiveLength that margins use.
     */
    private StyleValue doGetBackgroundPosition(ValueComponent valueComp)
    {
        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            case PERCENTAGE:
                break;
            default :
                switch (value.keyword) {
                case INHERIT :
                case CENTER:
                case TOP:
                case BOTTOM:
                case LEFT:
                case RIGHT:
                    break;
                default :
                    value = value.asLength();
                    break;
                }
                break;
            }
        }

        return value;
    }

    /*------------------------------------------------------------------*\
     *                           fonts.css
    \*------------------------------------------------------------------*/

    /*--- 5.4. font properties */

    private void handleColor(ValueComponent[] value)
    {
        // Text color admits normal but neither transparent nor auto.
        StyleValue color = getColor(value[0], ALLOW_NORMAL);

        if (color == null) {
            unsupportedPropertyValue("color");
        } else {
            spec.color = color;
        }
    }

    private void handleFontFamily(ValueComponent[] value)
    {
        StyleValue fontFamily = getFontFamily(value, 0);

        if (fontFamily == null) {
            unsupportedPropertyValue("font-family");
        } else {
            spec.fontFamily = fontFamily;
        }
    }

    /**
     * Collects strings and identifiers from position onward. A component that fails conversion is
     * skipped rather than rejecting the declaration, and a component of any other type is dropped
     * silently. inherit, normal or a FUNCTION value ends the scan at once and is returned alone,
     * discarding families already collected. One family is returned as itself and two or more as a
     * LIST; for example, a STRING followed by the identifier serif gives a two-entry list.
     */
    private StyleValue getFontFamily(ValueComponent[] value, int position)
    {
        /*
         * [0].${suffix}
         * ::= [ [ <family-name> | <generic-family> ] [, <family-name>  
         * | <generic-family> ]* ] | normal | inherit
         * 
         * <family-name> ::= <identifier> | <string> 
         * <generic-family> ::= serif | sans-serif | cursive 
         * | fantasy | monospace 
         */

        StyleValue[] fontFamilies = new StyleValue[value.length];
        // The array is sized by value.length because each component adds at most one entry. nb
        // counts the filled slots.
        int nb = 0;
        for (int i = position; i < value.length; i++) {
            StyleValue comp = StyleValue.fromValueComponent(value[i], prefixToNS, lastParseError);
            if (comp == null) {
                continue;
            }
            switch (comp.type) {
            case STRING:
                break;
            case IDENTIFIER:
                switch (comp.keyword) {
                case INHERIT:
                    return comp;
                case NORMAL:
                    return comp;
                default:
                    break;
                }
                break;
            case FUNCTION:
                comp.resolveURL(baseURL);
                return comp;
            default:
                comp = null;
                break;
            }
            if (comp != null) {
                fontFamilies[nb++] = comp;
            }
        }
        // If nothing usable was found among the components, the declaration is rejected.
        if (nb == 0) {
            return null;
        } else if (nb == 1) {
            return fontFamilies[0];
        }
        // Trimming to nb keeps the unfilled tail of the array out of the list.
        return StyleValue.createList(ArrayUtil.trimToSize(fontFamilies, nb));
    }

    private void handleFontStyle(ValueComponent[] value)
    {
        StyleValue fontStyle = getFontStyle(value[0]);

        if (fontStyle == null) {
            unsupportedPropertyValue("font-style");
        } else {
            spec.fontStyle = fontStyle;
        }
    }

    /**
     * Keeps normal, italic and inherit; any other keyword yields null.
     */
    private StyleValue getFontStyle(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= normal | italic 
         * | inherit
         */

        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT:
                case NORMAL:
                case ITALIC:
                    break;
                default:
                    value = null;
                    break;
                }
                break;
            }
        }

        return value;
    }

    private void handleFontWeight(ValueComponent[] value)
    {
        StyleValue fontWeight = getFontWeight(value[0]);

        if (fontWeight == null) {
            unsupportedPropertyValue("font-weight");
        } else {
            spec.fontWeight = fontWeight;
        }
    }

    /**
     * Keeps normal, bold and inherit; every other value, numbers included, yields null.
     */
    private StyleValue getFontWeight(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= normal | bold 
         * | inherit
         */

        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT:
                case NORMAL:
                case BOLD:
                    break;
                default :
                    value = null;
                    break;
                }
            }
        }

        return value;
    }

    private void handleFontSize(ValueComponent[] value)
    {
        StyleValue fontSize = getFontSize(value[0]);

        if (fontSize == null) {
            unsupportedPropertyValue("font-size");
        } else {
            spec.fontSize = fontSize;
        }
    }

    /**
     * Keeps the size keywords and inherit, requires a percentage above zero, and passes other
     * values to asStrictlyPositiveLength. For example, 120% is kept, while 0% and -10% yield null.
     */
    private StyleValue getFontSize(ValueComponent valueComp)
    {
        /*
         * [0].${suffix} 
         * ::= xx-small | x-small | small | medium
         * | large | x-large | xx-large
         * | larger | smaller
         * | <length> | <percentage>
         * | inherit
         */

        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            case PERCENTAGE:
                if (value.number <= 0) {
                    value = null;
                }
                break;
            default :
                switch (value.keyword) {
                case INHERIT:
                case MEDIUM:
                case SMALL:
                case LARGE:
                case X_SMALL:
                case X_LARGE:
                case XX_SMALL:
                case XX_LARGE:
                case LARGER:
                case SMALLER:
                    break;
                default :
                    value = value.asStrictlyPositiveLength();
                    break;
                }
                break;
            }
        }

        return value;
    }

    /**
     * Empty like handleBackgroundAttachment, so "font-variant" is accepted silently with no effect
     * on spec and no warning.
     */
    private void handleFontVariant(ValueComponent[] value)
    {
        // Not implemented.
    }

    /*------------------------------------------------------------------*\
     *                            text.css
    \*------------------------------------------------------------------*/

    /*--- 5.5. text properties */

    private void handleTextDecoration(ValueComponent[] value)
    {
        /*
         * [0].${suffix} 
         * ::= none 
         * | underline | overline | line-through 
         * | inherit
         */

        StyleValue textDecoration = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        // Only value[0] is read, so a combination such as "underline overline" keeps underline and
        // drops the rest without a warning.
        if (textDecoration != null) {
            switch (textDecoration.type) {
            case FUNCTION :
                textDecoration.resolveURL(baseURL);
                break;
            default :
                switch (textDecoration.keyword) {
                case INHERIT:
                case NONE:
                case UNDERLINE:
                case OVERLINE:
                case LINE_THROUGH:
                    break;
                default :
                    textDecoration = null;
                    break;
                }
                break;
            }
        }

        if (textDecoration == null) {
            unsupportedPropertyValue("text-decoration");
        } else {
            spec.textDecoration = textDecoration;
        }
    }

    /**
     * Only left, center, right and inherit pass; any other keyword yields null and a warning.
     */
    private void handleTextAlign(ValueComponent[] value)
    {
        /*
         * [0].${suffix} 
         * ::= left | center | right | inherit
         */

        StyleValue textAlign = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        if (textAlign != null) {
            switch (textAlign.type) {
            case FUNCTION :
                textAlign.resolveURL(baseURL);
                break;
            default :
                switch (textAlign.keyword) {
                case INHERIT:
                case CENTER:
                case LEFT:
                case RIGHT:
                    break;
                default :
                    textAlign = null;
                    break;
                }
            }
        }

        if (textAlign == null) {
            unsupportedPropertyValue("text-align");
        } else {
            spec.textAlign = textAlign;
        }
    }

    /**
     * Lengths go through asLength, not the asPositiveLength that margins and padding use.
     */
    private void handleTextIndent(ValueComponent[] value)
    {
        /*
         * [0].${suffix} 
         * ::= <length> | <percentage> | inherit
         */

        StyleValue textIndent = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        if (textIndent != null) {
            switch (textIndent.type) {
            case FUNCTION :
                textIndent.resolveURL(baseURL);
                break;
            default :
                switch (textIndent.keyword) {
                case INHERIT:
                    break;
                default:
                    textIndent = textIndent.asLength();
                    break;
                }
            }
        }

        if (textIndent == null) {
            unsupportedPropertyValue("text-indent");
        } else {
            spec.textIndent = textIndent;
        }
    }

    /**
     * Only keywords pass; a length or a percentage falls to the default branch and is rejected.
     */
    private void handleVerticalAlign(ValueComponent[] value)
    {
        /*
         * [0].${suffix} 
         * ::= baseline | sub | super | top 
         * | text-top | middle | bottom | text-bottom 
         * | inherit
         */

        StyleValue verticalAlign = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        if (verticalAlign != null) {
            switch (verticalAlign.type) {
            case FUNCTION :
                verticalAlign.resolveURL(baseURL);
                break;
            default :
                switch (verticalAlign.keyword) {
                case INHERIT:
                case TOP:
                case BOTTOM:
                case BASELINE:
                case SUB:
                case SUPER:
                case TEXT_TOP:
                case MIDDLE:
                case TEXT_BOTTOM:
                    break;
                default :
                    verticalAlign = null;
                    break;
                }
            }
        }

        if (verticalAlign == null) {
            unsupportedPropertyValue("vertical-align");
        } else {
            spec.verticalAlign = verticalAlign;
        }
    }

    private void handleLineHeight(ValueComponent[] value)
    {
        StyleValue lineHeight = getLineHeight(value[0]);

        if (lineHeight == null) {
            unsupportedPropertyValue("line-height");
        } else {
            spec.lineHeight = lineHeight;
        }
    }

    /**
     * A bare number, a percentage and a length must each be above zero. For example, 1.5 is kept
     * as a NUMBER, 0 and 0% yield null, and lengths go through asStrictlyPositiveLength.
     */
    private StyleValue getLineHeight(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= normal | <number> | <length>
         * | <percentage> 
         * | inherit
         */

        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            case PERCENTAGE:
                if (value.number <= 0) {
                    value = null;
                }
                break;
            case NUMBER:
                if (value.number <= 0) {
                    value = null;
                }
                break;
            default :
                switch (value.keyword) {
                case INHERIT:
                case NORMAL:
                    break;
                default :
                    value = value.asStrictlyPositiveLength();
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Keeps normal, pre, nowrap and inherit; other keywords yield null.
     */
    private void handleWhiteSpace(ValueComponent[] value)
    {
        StyleValue whiteSpace = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        if (whiteSpace != null) {
            switch (whiteSpace.type) {
            case FUNCTION :
                whiteSpace.resolveURL(baseURL);
                break;
            default :
                switch (whiteSpace.keyword) {
                case INHERIT:
                case NORMAL:
                case PRE:
                case NOWRAP:
                    break;
                default :
                    whiteSpace = null;
                    break;
                }
            }
        }

        if (whiteSpace == null) {
            unsupportedPropertyValue("white-space");
        } else {
            spec.whiteSpace = whiteSpace;
        }
    }

    /*------------------------------------------------------------------*\
     *                             lists.css
    \*------------------------------------------------------------------*/

    /*--- 5.6. list properties */

    private void handleListStyleType(ValueComponent[] value)
    {
        StyleValue listStyleType = getListStyleType(value[0]);

        if (listStyleType == null) {
            unsupportedPropertyValue("list-style-type");
        } else {
            spec.listStyleType = listStyleType;
        }
    }

    /**
     * Keeps the listed marker type keywords, none and inherit; anything else yields null.
     */
    private StyleValue getListStyleType(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * : disc | circle | square
         * | decimal | lower-alpha | upper-alpha
         * | lower-roman | upper-roman | none
         * | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case INHERIT:
                case NONE:
                case DISC:
                case CIRCLE:
                case SQUARE:
                case DECIMAL:
                case LOWER_ALPHA:
                case UPPER_ALPHA:
                case LOWER_ROMAN:
                case UPPER_ROMAN:
                    break;
                default :
                    value = null;
                    break;
                }
                break;
            }
        }

        return value;
    }

    private void handleListStylePosition(ValueComponent[] value)
    {
        StyleValue listStylePosition = getListStylePosition(value[0]);

        if (listStylePosition == null) {
            unsupportedPropertyValue("list-style-position");
        } else {
            spec.listStylePosition = listStylePosition;
        }
    }

    /**
     * Keeps inside, outside and inherit.
     */
    private StyleValue getListStylePosition(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * : inside | outside | inherit
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default:
                switch (value.keyword) {
                case INHERIT:
                case OUTSIDE:
                case INSIDE:
                    break;
                default :
                    value = null;
                    break;
                }
            }
        }

        return value;
    }

    private void handleListStyleImage(ValueComponent[] value)
    {
        StyleValue listStyleImage = getListStyleImage(value[0]);

        if (listStyleImage == null) {
            unsupportedPropertyValue("list-style-image");
        } else {
            spec.listStyleImage = listStyleImage;
        }
    }

    /**
     * Same rules as getBackgroundImage: URI and FUNCTION values are resolved, none and inherit are
     * kept, and anything else is rejected.
     */
    private StyleValue getListStyleImage(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= none | <url>
         * | inherit
         */

        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION:
            case URI:
                value.resolveURL(baseURL);
                break;
            default:
                switch (value.keyword) {
                case INHERIT:
                case NONE:
                    break;
                default:
                    value = null;
                    break;
                }
                break;
            }
        }

        return value;
    }

    /*------------------------------------------------------------------*\
     *                      generated-and-replaced.css
    \*------------------------------------------------------------------*/

    /*--- 5.7. generated content properties */

    private void handleDisplay(ValueComponent[] value)
    {
        /*
         * [0].${suffix}
         * ::= none | inline | block | marker
         * | table | inline-table
         * | table-column-group | table-column
         * | table-header-group | table-footer-group
         * | table-row-group | table-row
         * | table-cell | table-caption
         * | inline-block | tree | inline-tree
         * | subtable | list-item
         * | inherit
         */

        StyleValue display = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        // Only value[0] is read. It must be one of the listed display keywords, inherit, or a
        // FUNCTION value.
        if (display != null) {
            switch (display.type) {
            case FUNCTION :
                display.resolveURL(baseURL);
                break;
            default :
                switch (display.keyword) {
                case INHERIT:
                case NONE:
                case INLINE:
                case BLOCK:
                case MARKER:
                case TABLE:
                case INLINE_TABLE:
                case TABLE_COLUMN_GROUP:
                case TABLE_COLUMN:
                case TABLE_HEADER_GROUP:
                case TABLE_FOOTER_GROUP:
                case TABLE_ROW_GROUP:
                case TABLE_ROW:
                case TABLE_CELL:
                case TABLE_CAPTION:
                case INLINE_BLOCK:
                case TREE:
                case INLINE_TREE:
                case SUBTABLE:
                case LIST_ITEM :
                    break;
                default :
                    display = null;
                    break;
                }
                break;
            }
        }

        if (display == null) {
            unsupportedPropertyValue("display");
        } else {
            spec.display = display;
        }
    }

    /**
     * Reuses the content grammar. getContent clears lastParseError first, so a reason found after
     * a null result comes from this declaration and is added to the warning.
     */
    private void handleListItemCounter(ValueComponent[] value)
    {
        StyleValue listItemCounter = getContent(value);

        if (listItemCounter == null) {
            if (lastParseError[0] != null) {
                unsupportedPropertyValue("list-item-counter", lastParseError[0]);
            } else {
                unsupportedPropertyValue("list-item-counter");
            }
        } else {
            spec.listItemCounter = listItemCounter;
        }
    }

    private void handleCounterReset(ValueComponent[] value)
    {
        // The second argument is the number given to a counter named without one: counter-reset
        // passes 0 here, and counter-increment below passes 1.
        StyleValue counterReset = getCounterAction(value, 0);

        if (counterReset == null) {
            unsupportedPropertyValue("counter-reset");
        } else {
            spec.counterReset = counterReset;
        }
    }

    private void handleCounterIncrement(ValueComponent[] value)
    {
        StyleValue counterIncrement = getCounterAction(value, 1);

        if (counterIncrement == null) {
            unsupportedPropertyValue("counter-increment");
        } else {
            spec.counterIncrement = counterIncrement;
        }
    }

    /**
     * Produces a flat LIST of name and number entries, inserting dft wherever a name has no
     * number. For example, with dft 1 the components a, b, 5 give [a, 1, b, 5]: a is stored and
     * awaits a number, b first stores the default 1 for a, and 5 completes b. inherit, none or a
     * FUNCTION value is returned alone, but only as the first component.
     */
    private StyleValue getCounterAction(ValueComponent[] value, int dft)
    {
        /*
         * [0].${suffix}
         * ::= [ <identifier> <integer>?  ]+
         * | none | inherit
         *
         * [0].${suffix}.[0]
         * ::= <identifier>
         * | <integer>
         */

        StyleValue[] idValues = new StyleValue[value.length * 2];
        // idValues holds up to two entries per component, which is enough when every component is
        // a name that needs a default number.
        int nb = 0;
        // True when the last identifier is still waiting for its number.
        boolean awaitingNumber = false;
        for (int i = 0; i < value.length; i++) {
            StyleValue comp = StyleValue.fromValueComponent(value[i], prefixToNS, lastParseError);
            if (comp == null) {
                // Unlike in getFontFamily, a component that fails conversion rejects the whole
                // value.
                return null;
            }
            switch (comp.type) {
            case IDENTIFIER:
                switch (comp.keyword) {
                case INHERIT:
                case NONE:
                    // As the first component, none or inherit is returned at once and later
                    // components are ignored; after a name, as in "a none", it is rejected.
                    if (i == 0) {
                        return comp;
                    } else {
                        return null;
                    }
                default:
                    if (awaitingNumber) {
                        idValues[nb++] = StyleValue.createNumber(dft);
                    }
                    idValues[nb++] = comp;
                    awaitingNumber = true;
                    break;
                }
                break;
            case NUMBER:
            // An ATTRIBUTE or XPATH value can take the number's place after a name.
            case ATTRIBUTE:
            case XPATH:
                if (!awaitingNumber) {
                    // A number with no name waiting for it, as in "5 a" or "a 1 2", rejects the
                    // value.
                    return null;
                }
                idValues[nb++] = comp;
                awaitingNumber = false;
                break;
            case FUNCTION:
                if (i == 0) {
                    comp.resolveURL(baseURL);
                    return comp;
                }
                return null;
            default:
                return null;
            }
        }
        // nb is zero here only when value is empty, since the first component either returns or
        // stores an entry.
        if (nb == 0) {
            return null;
        }
        if (awaitingNumber) {
            // A trailing name gets the default too, so "a" alone with dft 0 gives the two-entry
            // list [a, 0]. The result is a LIST even for a single pair.
            idValues[nb++] = StyleValue.createNumber(dft);
        }
        return StyleValue.createList(ArrayUtil.trimToSize(idValues, nb));
    }

    private void handleContent(ValueComponent[] value)
    {
        // Reports like list-item-counter: the conversion's reason, when present, is added to the
        // warning.
        StyleValue content = getContent(value);

        if (content == null) {
            if (lastParseError[0] != null) {
                unsupportedPropertyValue("content", lastParseError[0]);
            } else {
                unsupportedPropertyValue("content");
            }
        } else {
            spec.content = content;
        }
    }

    /**
     * Converts all components at once, then checks each resulting item and resolves URI and
     * FUNCTION items in place. The first unlisted keyword rejects the value and stops the scan. On
     * success the converted value itself is returned, not the scratch array.
     */
    private StyleValue getContent(ValueComponent[] value)
    {
        /*
         * [0].${suffix}
         * ::= [ <string> | attr() | xpath()
         * | <counter> | <counters>
         * | <url> | <function>
         * | disc | circle | square
         * | open-quote | close-quote
         * | no-open-quote | no-close-quote
         * ]+
         * | none | normal (both give an empty string)
         */

        lastParseError[0] = null;
        StyleValue content = StyleValue.fromValueComponents(value, prefixToNS, 
                                                            lastParseError);

        if (content != null) {
            StyleValue[] list;
            int nb;

            if (content.type == StyleValue.Type.LIST) {
                list = content.list;
                nb = list.length;
            } else {
                // A single value is placed in the reused singleValueList, so one loop serves both
                // shapes without allocating an array.
                singleValueList[0] = content;
                list = singleValueList;
                nb = 1;
            }

            for (int i = 0; i < nb; ++i) {
                StyleValue comp = list[i];

                switch (comp.type) {
                case STRING:
                case ATTRIBUTE:
                case XPATH:
                case COUNTER:
                case COUNTERS:
                    break;
                case FUNCTION:
                case URI:
                    comp.resolveURL(baseURL);
                    break;
                default:
                    switch (comp.keyword) {
                    case NONE :
                    case NORMAL:
                        // A none or normal at any position, not only when it stands alone,
                        // replaces the whole value with an empty string. Returning here discards
                        // every other item, even strings that came before it.
                        return StyleValue.createString("");
                    case DISC:
                    case CIRCLE:
                    case SQUARE:
                    case OPEN_QUOTE:
                    case CLOSE_QUOTE:
                    case NO_OPEN_QUOTE:
                    case NO_CLOSE_QUOTE:
                        break;
                    default:
                        // Items earlier in the list may already have been resolved in place when a
                        // later item rejects the value.
                        content = null;
                        break;
                    }
                    break;
                }

                if (content == null) {
                    break;
                }
            }
        }

        return content;
    }

    /**
     * Scratch array shared by getContent and getFontFaceSrc. It still references the last single
     * value after they return.
     */
    private StyleValue[] singleValueList = new StyleValue[1];

    /* 6.1. Paged Media */

    private void handleMarkerOffset(ValueComponent[] value)
    {
        /*
        * [0].${suffix}
        * ::= <length> | auto | fill
        */

        StyleValue markerOffset = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        // Dispatches on type first. Identifiers must be auto or fill, so inherit is rejected, and
        // other non-FUNCTION values go through asPositiveLength.
        if (markerOffset != null) {
            switch (markerOffset.type) {
            case FUNCTION :
                markerOffset.resolveURL(baseURL);
                break;
            case IDENTIFIER:
                switch (markerOffset.keyword) {
                case AUTO:
                case FILL:
                    break;
                default :
                    markerOffset = null;
                    break;
                }
                break;
            default :
                markerOffset = markerOffset.asPositiveLength();
                break;
            }
        }

        if (markerOffset == null) {
            unsupportedPropertyValue("marker-offset");
        } else {
            spec.markerOffset = markerOffset;
        }
    }

    /* 7.2.1. The width and height properties */

    private void handleWidth(ValueComponent[] value)
    {
        // width and height share getDimension and differ only in the spec field they set.
        StyleValue width = getDimension(value[0]);

        if (width == null) {
            unsupportedPropertyValue("width");
        } else {
            spec.width = width;
        }
    }

    private void handleHeight(ValueComponent[] value)
    {
        StyleValue height = getDimension(value[0]);

        if (height == null) {
            unsupportedPropertyValue("height");
        } else {
            spec.height = height;
        }
    }

    /**
     * Keeps auto, requires a percentage above zero, and resolves FUNCTION values. The rest,
     * inherit included, goes to asStrictlyPositiveLength. For example, 50% is kept while 0% yields
     * null.
     */
    private StyleValue getDimension(ValueComponent valueComp)
    {
        /*
         * [0].${suffix}
         * ::= <length> | <percentage>
         * | auto
         */

        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            case PERCENTAGE:
                if (value.number <= 0) {
                    value = null;
                }
                break;
            default:
                switch (value.keyword) {
                case AUTO:
                    break;
                default :
                    value = value.asStrictlyPositiveLength();
                    break;
                }
                break;
            }
        }

        return value;
    }

    /*------------------------------------------------------------------*\
     *                             tables.css
    \*------------------------------------------------------------------*/

    /* 17.1. Table display */

    private void handleCaptionSide(ValueComponent[] value)
    {
        /*
           [0].${suffix}
           ::= top | bottom
         */

        StyleValue captionSide = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        // Only top and bottom pass; inherit falls to the default branch and is rejected.
        if (captionSide != null) {
            switch (captionSide.type) {
            case FUNCTION :
                captionSide.resolveURL(baseURL);
                break;
            default :
                switch (captionSide.keyword) {
                case TOP:
                case BOTTOM:
                    break;
                default :
                    captionSide = null;
                    break;
                }
                break;
            }
        }

        if (captionSide == null) {
            unsupportedPropertyValue("caption-side");
        } else {
            spec.captionSide = captionSide;
        }
    }

    /* 17.5. Borders */

    private void handleBorderCollapse(ValueComponent[] value)
    {
        StyleValue borderCollapse = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        if (borderCollapse != null) {
            switch (borderCollapse.type) {
            case FUNCTION :
                borderCollapse.resolveURL(baseURL);
                break;
            case IDENTIFIER:
                // Compares the identifier's string field with equals instead of testing its
                // keyword, so only the exact lowercase spellings inherit, collapse and separate
                // match. Values of any type other than identifier or FUNCTION are rejected.
                if (!"inherit".equals(borderCollapse.string)
                    && !"collapse".equals(borderCollapse.string)
                    && !"separate".equals(borderCollapse.string))
                {
                    borderCollapse = null;
                }
                break;
            default:
                borderCollapse = null;
                break;
            }
        }

        if (borderCollapse == null) {
            unsupportedPropertyValue("border-collapse");
        } else {
            spec.borderCollapse = borderCollapse;
        }
    }

    private void handleBorderSpacing(ValueComponent[] value)
    {
        /*
         * inherit is currently not handled
         */

        StyleValue horizontalSpacing, verticalSpacing;

        // One component sets both spacings, and two set horizontal then vertical. Any other count
        // is rejected, and so is the declaration if either side fails.
        switch (value.length) {
        case 1:
            // Both fields then reference the same StyleValue object, so a change made through one
            // is seen through the other.
            horizontalSpacing = verticalSpacing = getBorderSpacing(value[0]);
            break;

        case 2:
            horizontalSpacing = getBorderSpacing(value[0]);
            verticalSpacing = getBorderSpacing(value[1]);
            break;

        default:
            horizontalSpacing = null;
            verticalSpacing = null;
            break;
        }

        if (horizontalSpacing == null || verticalSpacing == null) {
            unsupportedPropertyValue("border-spacing");
        } else {
            spec.borderHorizontalSpacing = horizontalSpacing;
            spec.borderVerticalSpacing = verticalSpacing;
        }
    }

    /**
     * Every non-FUNCTION value, keywords included, goes through asPositiveLength.
     */
    private StyleValue getBorderSpacing(ValueComponent valueComp)
    {
        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                value = value.asPositiveLength();
                break;
            }
        }

        return value;
    }

    /*------------------------------------------------------------------*\
     *                      xmledit-addons.css
    \*------------------------------------------------------------------*/

    /*--- 2. table columns */

    private void handleColumnCount(ValueComponent[] value)
    {
        // column-count, row-span and column-span all require a count of at least one.
        StyleValue columnCount = getPositiveCount(value[0]);

        if (columnCount == null) {
            unsupportedPropertyValue("column-count");
        } else {
            spec.columnCount = columnCount;
        }
    }

    /*--- 3. table cells */

    private void handleRowSpan(ValueComponent[] value)
    {
        StyleValue rowSpan = getPositiveCount(value[0]);

        if (rowSpan == null) {
            unsupportedPropertyValue("row-span");
        } else {
            spec.rowSpan = rowSpan;
        }
    }

    private void handleColumnSpan(ValueComponent[] value)
    {
        StyleValue columnSpan = getPositiveCount(value[0]);

        if (columnSpan == null) {
            unsupportedPropertyValue("column-span");
        } else {
            spec.columnSpan = columnSpan;
        }
    }

    /**
     * Accepts FUNCTION values and any NUMBER whose truncated integer part is at least 1;
     * everything else is rejected. The cast truncates toward zero, so 0.9 becomes 0 and is
     * rejected, while 1.9 becomes 1 and passes, though the stored value keeps 1.9.
     */
    private StyleValue getPositiveCount(ValueComponent valueComp)
    {
        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            case NUMBER:
                if (((int) value.number) <= 0) {
                    value = null;
                }
                break;
            default :
                value = null;
            }
        }

        return value;
    }

    /*--- 5. startjumps for table columns */

    private void handleStartColumn(ValueComponent[] value)
    {
        StyleValue startColumn = getCount(value[0]);

        if (startColumn == null) {
            unsupportedPropertyValue("start-column");
        } else {
            spec.startColumn = startColumn;
        }
    }

    /**
     * Like getPositiveCount, but zero is allowed. Because of truncation toward zero, -0.5 becomes
     * 0 and passes, while -1 is rejected.
     */
    private StyleValue getCount(ValueComponent valueComp)
    {
        StyleValue value = StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            case NUMBER:
                if (((int) value.number) < 0) {
                    value = null;
                }
                break;
            default :
                value = null;
            }
        }

        return value;
    }

    /*--- 5. resizable table columns */

    private void handleResizableColumns(ValueComponent[] value)
    {
        // resizable-columns, collapsible, collapsed and hide-tags all go through getBoolean.
        StyleValue resizableColumns = getBoolean(value[0]);

        if (resizableColumns == null) {
            unsupportedPropertyValue("resizable-columns");
        } else {
            spec.resizableColumns = resizableColumns;
        }
    }

    /*--- 5. collapsible elements */

    private void handleCollapsible(ValueComponent[] value)
    {
        StyleValue collapsible = getBoolean(value[0]);

        if (collapsible == null) {
            unsupportedPropertyValue("collapsible");
        } else {
            spec.collapsible = collapsible;
        }
    }

    private void handleCollapsed(ValueComponent[] value)
    {
        StyleValue collapsed = getBoolean(value[0]);

        if (collapsed == null) {
            unsupportedPropertyValue("collapsed");
        } else {
            spec.collapsed = collapsed;
        }
    }

    /**
     * Keeps only yes, no and FUNCTION values; inherit and every other keyword yield null.
     */
    private StyleValue getBoolean(ValueComponent valueComp)
    {
        StyleValue value = 
            StyleValue.fromValueComponent(valueComp, prefixToNS, lastParseError);

        if (value != null) {
            switch (value.type) {
            case FUNCTION :
                value.resolveURL(baseURL);
                break;
            default :
                switch (value.keyword) {
                case NO:
                case YES:
                    break;
                default:
                    value = null;
                }
            }
        }

        return value;
    }

    /*--- 5.1. unlockable content */

    private void handleNotCollapsibleHead(ValueComponent[] value)
    {
        // The head and foot counts use getCount, so zero is allowed.
        StyleValue notCollapsibleHead = getCount(value[0]);

        if (notCollapsibleHead == null) {
            unsupportedPropertyValue("not-collapsible-head");
        } else {
            spec.notCollapsibleHead = notCollapsibleHead;
        }
    }

    private void handleNotCollapsibleFoot(ValueComponent[] value)
    {
        StyleValue notCollapsibleFoot = getCount(value[0]);

        if (notCollapsibleFoot == null) {
            unsupportedPropertyValue("not-collapsible-foot");
        } else {
            spec.notCollapsibleFoot = notCollapsibleFoot;
        }
    }

    /*--- 5.2. collapsed content */

    private void handleCollapsedContent(ValueComponent[] value)
    {
        // A content value is stored only if it also passes checkStaticContent, which issues its
        // own warning when it fails.
        StyleValue collapsedContent = getContent(value);

        if (collapsedContent == null) {
            if (lastParseError[0] != null) {
                unsupportedPropertyValue("collapsed-content", lastParseError[0]);
            } else {
                unsupportedPropertyValue("collapsed-content");
            }
        } else if (checkStaticContent(collapsedContent, "collapsed-content")) {
            spec.collapsedContent = collapsedContent;
        }
    }

    /**
     * Walks a content value recursively, descending into the list of each LIST and FUNCTION value.
     * A FUNCTION named label or indicator warns with a suggestion and returns false, so the caller
     * stores nothing. A COUNTER or COUNTERS item warns but returns true, so the value is still
     * stored, and each such item warns separately. Other item types pass without a warning. The
     * walk relies on every LIST and FUNCTION value having a non-null list.
     */
    private boolean checkStaticContent(StyleValue value, String name)
    {
        switch (value.type) {
        case LIST :
            // Keep checking children.
            break;
        case FUNCTION:
            if ("label".equals(value.string) || "indicator".equals(value.string)) {
                // The suggestion text comes from the "suggestReplaceLabelByXPath" message, filled
                // in with the property name.
                unsupportedPropertyValue(name, Msg.msg("suggestReplaceLabelByXPath", name));
                return false;
            }
            // Keep checking arguments.
            break;
        case COUNTER:
        case COUNTERS:
            unsupportedPropertyValue(name);
            return true;
        default:
            // Ignore silently.
            return true;
        }

        StyleValue[] children = value.list;

        for (StyleValue child : children) {
            if (!checkStaticContent(child, name)) {
                return false;
            }
        }

        return true;
    }

    /*--- 5.3. content alignment */

    private void handleCollapsedContentAlign(ValueComponent[] value)
    {
        // Accepts auto, left, center and right besides FUNCTION values; inherit is rejected.
        StyleValue collapsedContentAlign = StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        if (collapsedContentAlign != null) {
            switch (collapsedContentAlign.type) {
            case FUNCTION :
                collapsedContentAlign.resolveURL(baseURL);
                break;
            default :
                switch (collapsedContentAlign.keyword) {
                case AUTO:
                case LEFT:
                case CENTER:
                case RIGHT:
                    break;
                default :
                    collapsedContentAlign = null;
                    break;
                }
            }
        }

        if (collapsedContentAlign == null) {
            unsupportedPropertyValue("collapsed-content-align");
        } else {
            spec.collapsedContentAlign = collapsedContentAlign;
        }
    }

    /*--- 6. attribute presentation control */

    private void handleAttributeContentLeft(ValueComponent[] value)
    {
        // The three attribute-content properties reuse getContent. Unlike content, they add no
        // reason from lastParseError to the warning and skip checkStaticContent.
        StyleValue attributeContentLeft = getContent(value);

        if (attributeContentLeft == null) {
            unsupportedPropertyValue("attribute-content-left");
        } else {
            spec.attributeContentLeft = attributeContentLeft;
        }
    }

    private void handleAttributeContentMiddle(ValueComponent[] value)
    {
        StyleValue attributeContentMiddle = getContent(value);

        if (attributeContentMiddle == null) {
            unsupportedPropertyValue("attribute-content-middle");
        } else {
            spec.attributeContentMiddle = attributeContentMiddle;
        }
    }

    private void handleAttributeContentRight(ValueComponent[] value)
    {
        StyleValue attributeContentRight = getContent(value);

        if (attributeContentRight == null) {
            unsupportedPropertyValue("attribute-content-right");
        } else {
            spec.attributeContentRight = attributeContentRight;
        }
    }

    /**
     * Accepts only never, always and when-added besides FUNCTION values; inherit is rejected.
     */
    private void handleShowAttribute(ValueComponent[] value)
    {
        /*
           [0].${suffix}
           ::= never | always | when-added
         */

        StyleValue showAttribute = 
            StyleValue.fromValueComponent(value[0], prefixToNS, lastParseError);

        if (showAttribute != null) {
            switch (showAttribute.type) {
            case FUNCTION:
                showAttribute.resolveURL(baseURL);
                break;
            default :
                switch (showAttribute.keyword) {
                case NEVER:
                case ALWAYS:
                case WHEN_ADDED:
                    break;
                default:
                    showAttribute = null;
                    break;
                }
                break;
            }
        }

        if (showAttribute == null) {
            unsupportedPropertyValue("show-attribute");
        } else {
            spec.showAttribute = showAttribute;
        }
    }

    /*--- 7. tag presentation control */

    private void handleHideTags(ValueComponent[] value)
    {
        // hide-tags follows the yes/no rules of getBoolean.
        StyleValue hideTags = getBoolean(value[0]);

        if (hideTags == null) {
            unsupportedPropertyValue("hide-tags");
        } else {
            spec.hideTags = hideTags;
        }
    }

    /*--- 8. tooltips */

    private void handleTooltipContent(ValueComponent[] value)
    {
        // Takes the same path as collapsed-content, getContent and then checkStaticContent, and is
        // stored in spec.toolTipContent only when both pass.
        StyleValue toolTipContent = getContent(value);

        if (toolTipContent == null) {
            if (lastParseError[0] != null) {
                unsupportedPropertyValue("tooltip-content", lastParseError[0]);
            } else {
                unsupportedPropertyValue("tooltip-content");
            }
        } else if (checkStaticContent(toolTipContent, "tooltip-content")) {
            spec.toolTipContent = toolTipContent;
        }
    }

    /*------------------------------------------------------------------*\
     *                              xmledit.css
    \*------------------------------------------------------------------*/

    private void handleSrc(ValueComponent[] value)
    {
        /*
         * [0].${suffix}
         * ::= [ <url> | <function> ]+
         */

        StyleValue src = getFontFaceSrc(value);

        // As for content, a reason found in lastParseError is added to the warning.
        if (src == null) {
            if (lastParseError[0] != null) {
                unsupportedPropertyValue("src", lastParseError[0]);
            } else {
                unsupportedPropertyValue("src");
            }
        } else {
            spec.fontFaceSrc = src;
        }
    }

    /**
     * Has the same structure as getContent, but every item must be a URI or FUNCTION value, which
     * is resolved against baseURL. Any other item rejects the whole list. A single value is
     * wrapped in singleValueList so the same loop applies.
     */
    private StyleValue getFontFaceSrc(ValueComponent[] value)
    {
        lastParseError[0] = null;
        StyleValue content = StyleValue.fromValueComponents(value, prefixToNS, 
                                                            lastParseError);

        if (content != null) {
            StyleValue[] list;
            int nb;

            if (content.type == StyleValue.Type.LIST) {
                list = content.list;
                nb = list.length;
            } else {
                singleValueList[0] = content;
                list = singleValueList;
                nb = 1;
            }

            for (int i = 0; i < nb; ++i) {
                StyleValue comp = list[i];

                switch (comp.type) {
                case URI:
                case FUNCTION:
                    comp.resolveURL(baseURL);
                    break;
                default:
                    // <local-font> not supported.
                    content = null;
                    break;
                }

                if (content == null) {
                    break;
                }
            }
        }

        return content;
    }
}
