/*
 * Turns the text of CSS declarations into values on a StyleSpec. parse() wraps the declarations in
 * a dummy rule and hands them to a ParserEx whose handler is this object. The parser reports each
 * declaration to property(), which looks the name up in a reflection table and invokes the
 * matching private handler. Each handler converts the components with StyleValue, checks them
 * against what that property accepts, writes the result into spec and records a Warning when the
 * value is rejected. baseURL, prefixToNS and spec are set only while parse() runs, and warnings
 * are kept until the next parse() call.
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
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class StyleParser extends HandlerBase {
    /**
     * Static and shared by every instance: filled once by the class initializer below and
     * afterwards only read by property(), keyed by the hyphenated property name.
     */
    private static HashMap<String, Method> propertyHandlers =
        new HashMap<String, Method>();

    // Maps each handleXxxYyy method to the CSS property name "xxx-yyy".
    static {
        // Every declared method whose name starts with "handle", has at least one more
        // character and takes exactly one parameter is registered as a CSS property handler.
        // Helpers with that prefix but other parameters are skipped. Renaming a handler renames
        // the property it serves, and property() passes each one a single ValueComponent[]
        // argument.
        Method[] rawPropertyHandlers = StyleParser.class.getDeclaredMethods();

        for (int i = 0; i < rawPropertyHandlers.length; i++) {
            Method rawHandler = rawPropertyHandlers[i];

            String handlerName = rawHandler.getName();
            int len = handlerName.length();

            // The length test rules out a method named exactly "handle", which would leave no
            // character to convert; indexOf(...) != 0 rejects names that merely contain "handle"
            // somewhere other than at the start.
            if (len <= 6 || handlerName.indexOf("handle") != 0 ||
                rawHandler.getParameterTypes().length != 1) {
                continue;
            }

            StringBuilder buffer = new StringBuilder();
            // Character 6 is the first one after "handle". It is lower-cased without a hyphen in
            // front, so handleMargin becomes "margin" and not "-margin".
            buffer.append(Character.toLowerCase(handlerName.charAt(6)));

            // Each later capital starts a new hyphenated word. For example handleBorderTopStyle
            // gives 'b' + "order" + "-t" + "op" + "-s" + "tyle", which is "border-top-style".
            for (int j = 7; j < len; j++) {
                char ch = handlerName.charAt(j);

                if (Character.isUpperCase(ch)) {
                    buffer.append('-');
                    buffer.append(Character.toLowerCase(ch));
                } else {
                    buffer.append(ch);
                }
            }

            // A later method that maps to the same name would replace the earlier entry, because
            // HashMap.put keeps only the last value for a key.
            propertyHandlers.put(buffer.toString(), rawHandler);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    protected Parser parser;
    /**
     * A one-element array passed to every StyleValue conversion as an out slot. getContent sets
     * slot 0 to null before converting, so a non-null entry read afterwards by handleContent or
     * handleListItemCounter was produced by that conversion.
     */
    protected String[] lastParseError;
    /**
     * Holds the warnings of the current parse() call only. parse() clears it at the start, and
     * error() and warning() append to it.
     */
    protected ArrayList<Warning> warnings;

    /**
     * Resolves relative URLs in url() and function values. Like prefixToNS and spec, it is set at
     * the start of parse() and reset to null at the end, so it holds a value only while the CSS
     * parser is calling back into this object.
     */
    protected URL baseURL;
    protected PrefixToNamespace prefixToNS;
    /**
     * The StyleSpec that handlers write into. Every handler dereferences it without a null check,
     * so property() works only during parse().
     */
    protected StyleSpec spec;

    ///////////////////////////////////////////////////////////////////////////

    public StyleParser() {
        // One ParserEx is created per StyleParser and registers this object as its handler.
        // Because the per-call state lives in fields, one instance can run only one parse at a
        // time.
        parser = new ParserEx();
        parser.setHandler(this);

        lastParseError = new String[1];
        warnings = new ArrayList<Warning>();
    }

    public void parse(String style, URL baseURL, PrefixToNamespace prefixToNS,
        StyleSpec spec) {
        // These are stored before parser.parse is called because the handlers that run during that
        // call read them from the fields, not from parameters.
        this.baseURL = baseURL;
        this.prefixToNS = prefixToNS;
        this.spec = spec;

        // Warnings from an earlier call are dropped here. Arrays already returned by getWarnings
        // are separate copies and are not affected.
        warnings.clear();

        // Wrap the declarations in a dummy rule so that the CSS parser
        // accepts them.

        StringBuilder buffer = new StringBuilder();
        // For example the style "margin: 0; color: red" becomes "x { margin: 0; color: red; }".
        // The selector is never used; only the declarations matter.
        buffer.append("x { ");
        buffer.append(style);
        buffer.append("; }");

        try {
            // Any exception that reaches this point is discarded, including the RuntimeException
            // property() throws when a handler fails. Values written into spec before the failure
            // stay, so a caller sees a partly filled spec and cannot tell from the return value
            // that parsing stopped.
            parser.parse(buffer.toString(), baseURL, null);
        } catch (Exception ignored) {

        }

        // Clearing these references keeps the parser from holding on to the caller's spec,
        // namespace map and URL between calls.
        this.baseURL = null;
        this.prefixToNS = null;
        this.spec = null;
    }

    /**
     * A location and message pair describing one problem found while converting a declaration. Its
     * text form puts the location before a localized "warning" label.
     */
    public static class Warning {
        public URL url;
        public int lineNumber;
        /**
         * A line or column of zero or less is treated as unknown by toString and left out of the
         * text.
         */
        public int columnNumber;
        public String message;

        @SuppressWarnings("hiding")
        public Warning(URL url, int lineNumber, int columnNumber,
            String message) {
            this.url = url;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }

        /**
         * The result looks like "label:12:5: <warning>: text". A missing URL leaves the label
         * empty and a non-positive line or column leaves its slot empty, so the colons always stay
         * in place, as in ":12:: <warning>: text".
         */
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            toString(url, lineNumber, columnNumber, message, buffer);

            return buffer.toString();
        }

        /**
         * Shared by the instance toString and by the static Element variant so that both produce
         * the same layout.
         */
        private static void toString(URL url, int line, int column, String message, StringBuilder buffer) {
            if (url != null) {
                // URLUtil.toLabel supplies the text used for the URL; the raw URL string is not
                // printed here.
                buffer.append(URLUtil.toLabel(url));
            }

            buffer.append(':');

            if (line > 0) {
                buffer.append(Integer.toString(line));
            }

            buffer.append(':');

            if (column > 0) {
                buffer.append(Integer.toString(column));
            }

            buffer.append(": ");

            buffer.append(Msg.msg("warning"));
            buffer.append(": ");
            buffer.append(message);
        }

        /**
         * Formats a warning about a document element instead of a parse position. When the element
         * has a source URL it is reported like a parse warning; otherwise the element's XPath
         * stands in for the location.
         */
        static public String toString(Element elem, String message) {
            StringBuilder buffer = new StringBuilder();

            URL url = elem.getSourceURL();

            if (url != null) {
                // -1 means unknown. If the element has no LINE_COLUMN_PROPERTY, both stay -1 and
                // toString prints empty line and column slots.
                int line = -1;
                int column = -1;
                // The property is cast to int[] and read as [line, column]; only index 0 and 1 are
                // used.
                int[] location =
                    (int[])elem.getProperty(Constants.LINE_COLUMN_PROPERTY);
                if (location != null) {
                    line = location[0];
                    column = location[1];
                }

                toString(url, line, column, message, buffer);
            } else {
                // With no source URL there is no line or column to show, so the XPath is what
                // identifies the element.
                buffer.append(elem.getXPath());

                buffer.append(": ");
                buffer.append(Msg.msg("warning"));
                buffer.append(": ");
                buffer.append(message);
            }

            return buffer.toString();
        }
    }

    /**
     * A single shared empty array, so getWarnings does not allocate when nothing was reported.
     */
    public static final Warning[] NO_WARNINGS = new Warning[0];

    /**
     * Returns a new array copied from the list when there are warnings. The list is cleared by the
     * next parse(), but the copy a caller holds keeps its contents.
     */
    public Warning[] getWarnings() {
        int count = warnings.size();

        if (count == 0) {
            return NO_WARNINGS;
        } else {
            Warning[] result = new Warning[count];
            warnings.toArray(result);

            return result;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    final public void property(String name, ValueComponent[] arguments,
        boolean isImportant) {
        // Names are matched exactly as the parser passes them against the hyphenated keys built in
        // the static block. An unknown name becomes a warning instead of an exception, and parsing
        // goes on with the next declaration.
        Method m = propertyHandlers.get(name);
        if (m == null) {
            unsupportedProperty(name);
            return;
        }

        try {
            // The array is wrapped in an Object[] because Method.invoke takes varargs. Passing the
            // ValueComponent[] itself would make its elements separate arguments, which fails for
            // any handler expecting one array parameter.
            m.invoke(this, new Object[]{ arguments });
        } catch (InvocationTargetException e) {
            // InvocationTargetException only wraps what the handler threw, so its target is
            // unwrapped and the message describes the handler's own exception.
            throw wrapException(e.getTargetException());
        } catch (Exception e) {
            // Covers the reflective failures themselves, such as an access or argument problem,
            // which are reported the same way.
            throw wrapException(e);
        }
    }
    /**
     * The new exception carries only the text from ThrowableUtil.reason; the original throwable is
     * not attached as its cause.
     */
    private static RuntimeException wrapException(Throwable t) {
        return new RuntimeException(ThrowableUtil.reason(t));
    }


    /**
     * Syntax errors reported by the CSS parser become ordinary warnings. They use the location the
     * parser supplies, and their message is wrapped in the localized "syntaxError" text.
     */
    @Override
    final public void error(URL url, int line, int column, String message) {
        warnings.add(new Warning(url, line, column, Msg.msg("syntaxError", message)));
    }

    /**
     * The location comes from the parser's current position, so it points at wherever the parser
     * is when the handler runs, which is normally the declaration being handled.
     */
    final protected void warning(String message) {
        warnings.add(new Warning(parser.getURL(), parser.getLineNumber(), parser.getColumnNumber(), message));
    }

    /**
     * Used when property() finds no handler for a name.
     */
    private void unsupportedProperty(String name) {
        warning(Msg.msg("unsupportedProperty", name));
    }

    /**
     * Used when a handler rejects a value and has no further detail to give.
     */
    private void unsupportedPropertyValue(String name) {
        warning(Msg.msg("unsupportedPropertyValue", name));
    }

    /**
     * Used when a conversion left an error message in lastParseError, so the warning can say why
     * the value was rejected.
     */
    private void unsupportedPropertyValue(String name, String message) {
        warning(Msg.msg("unsupportedPropertyValue2", name, message));
    }

    ///////////////////////////////////////////////////////////////////////////

    // ***** Box *****

    // margin-{side}

    private void handleMarginTop(ValueComponent[] arguments) {
        // Each single-side handler writes its result even when it is null, so an invalid value
        // clears a margin that an earlier declaration set, and then reports a warning.
        spec.marginTop = getMargin(arguments[0]);
        if (spec.marginTop == null) {
            unsupportedPropertyValue("margin-top");
        }
    }

    private void handleMarginRight(ValueComponent[] arguments) {
        spec.marginRight = getMargin(arguments[0]);
        if (spec.marginRight == null) {
            unsupportedPropertyValue("margin-right");
        }
    }

    private void handleMarginBottom(ValueComponent[] arguments) {
        spec.marginBottom = getMargin(arguments[0]);
        if (spec.marginBottom == null) {
            unsupportedPropertyValue("margin-bottom");
        }
    }

    private void handleMarginLeft(ValueComponent[] arguments) {
        spec.marginLeft = getMargin(arguments[0]);
        if (spec.marginLeft == null) {
            unsupportedPropertyValue("margin-left");
        }
    }

    // margin

    private void handleMargin(ValueComponent[] arguments) {
        // Expands the margin shorthand in the usual CSS order. One value sets all four sides. Two
        // set top/bottom and right/left. Three set top, right/left and bottom. Four go top, right,
        // bottom, left. For example "1px 2px 3px" gives top 1px, right 2px, bottom 3px and left
        // 2px, with left reusing the very same StyleValue object as right.
        int len = arguments.length;
        switch (len) {
            case 1:
                spec.marginTop = getMargin(arguments[0]);
                // The copied sides share one StyleValue instance rather than holding separate
                // copies.
                spec.marginRight = spec.marginTop;
                spec.marginBottom = spec.marginTop;
                spec.marginLeft = spec.marginTop;
                break;

            case 2:
                spec.marginTop = getMargin(arguments[0]);
                spec.marginRight = getMargin(arguments[1]);
                spec.marginBottom = spec.marginTop;
                spec.marginLeft = spec.marginRight;
                break;

            case 3:
                spec.marginTop = getMargin(arguments[0]);
                spec.marginRight = getMargin(arguments[1]);
                spec.marginBottom = getMargin(arguments[2]);
                spec.marginLeft = spec.marginRight;
                break;

            case 4:
                spec.marginTop = getMargin(arguments[0]);
                spec.marginRight = getMargin(arguments[1]);
                spec.marginBottom = getMargin(arguments[2]);
                spec.marginLeft = getMargin(arguments[3]);
                break;

            default:
                // Zero components or more than four are not a valid shorthand, so all four sides
                // are cleared and the check below reports the warning.
                spec.marginLeft = spec.marginBottom = spec.marginRight = spec.marginTop = null;
                break;
        }

        // All-or-nothing: if any side failed to convert, every side is cleared. A shorthand is
        // therefore never applied in part, but any earlier margin values are lost too.
        if (spec.marginTop == null || spec.marginRight == null ||
            spec.marginBottom == null || spec.marginLeft == null) {
            spec.marginLeft = spec.marginBottom = spec.marginRight = spec.marginTop = null;

            unsupportedPropertyValue("margin");
        }
    }

    /**
     * Bit flags for getColor's flags argument. ALLOW_TRANSPARENT is 1 and ALLOW_NORMAL is 2, so
     * passing both with | gives 3 and accepts both keywords.
     */
    private static final int ALLOW_TRANSPARENT = 1;
    private static final int ALLOW_NORMAL = 1 << 1;

    //--------------------------------------------------------------------------

    private StyleValue getMargin(ValueComponent arg) {
        // Returns null when the component cannot be converted or is not a valid margin. Function
        // values are kept once their URL is resolved, with no range check. Auto and inherit are
        // kept as keywords, and anything else must survive asPositiveLength.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS,
            lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case AUTO:
                        case INHERIT:
                            break;

                        default:
                            // asPositiveLength may hand back a different object or null; the
                            // handlers treat null as an invalid value.
                            result = result.asPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Box *****

    // padding-{side}

    private void handlePaddingTop(ValueComponent[] arguments) {
        // Same pattern as the margin sides: the field is overwritten even with null, and the
        // warning follows.
        spec.paddingTop = getPadding(arguments[0]);
        if (spec.paddingTop == null) {
            unsupportedPropertyValue("padding-top");
        }
    }

    private void handlePaddingRight(ValueComponent[] arguments) {
        spec.paddingRight = getPadding(arguments[0]);
        if (spec.paddingRight == null) {
            unsupportedPropertyValue("padding-right");
        }
    }

    private void handlePaddingBottom(ValueComponent[] arguments) {
        spec.paddingBottom = getPadding(arguments[0]);
        if (spec.paddingBottom == null) {
            unsupportedPropertyValue("padding-bottom");
        }
    }

    private void handlePaddingLeft(ValueComponent[] arguments) {
        spec.paddingLeft = getPadding(arguments[0]);
        if (spec.paddingLeft == null) {
            unsupportedPropertyValue("padding-left");
        }
    }

    // padding

    private void handlePadding(ValueComponent[] arguments) {
        // Uses the same one-to-four value expansion and the same all-or-nothing rule as
        // handleMargin, applied to padding. For example "4px 8px" gives top and bottom 4px and
        // right and left 8px.
        int len = arguments.length;
        switch (len) {
            case 1:
                spec.paddingTop = getPadding(arguments[0]);
                spec.paddingRight = spec.paddingTop;
                spec.paddingBottom = spec.paddingTop;
                spec.paddingLeft = spec.paddingTop;
                break;

            case 2:
                spec.paddingTop = getPadding(arguments[0]);
                spec.paddingRight = getPadding(arguments[1]);
                spec.paddingBottom = spec.paddingTop;
                spec.paddingLeft = spec.paddingRight;
                break;

            case 3:
                spec.paddingTop = getPadding(arguments[0]);
                spec.paddingRight = getPadding(arguments[1]);
                spec.paddingBottom = getPadding(arguments[2]);
                spec.paddingLeft = spec.paddingRight;
                break;

            case 4:
                spec.paddingTop = getPadding(arguments[0]);
                spec.paddingRight = getPadding(arguments[1]);
                spec.paddingBottom = getPadding(arguments[2]);
                spec.paddingLeft = getPadding(arguments[3]);
                break;

            default:
                spec.paddingLeft = spec.paddingBottom = spec.paddingRight = spec.paddingTop = null;
                break;
        }

        if (spec.paddingTop == null || spec.paddingRight == null ||
            spec.paddingBottom == null || spec.paddingLeft == null) {
            // Clears all four sides so that a bad shorthand leaves no padding side half-updated.
            spec.paddingLeft = spec.paddingBottom = spec.paddingRight = spec.paddingTop = null;

            unsupportedPropertyValue("padding");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getPadding(ValueComponent arg) {
        // Differs from getMargin only in not accepting auto. An auto keyword goes to
        // asPositiveLength like any other value that is not inherit.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS,
            lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case INHERIT:
                            break;

                        default:
                            result = result.asPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Box *****

    // border-{side}-style

    private void handleBorderTopStyle(ValueComponent[] arguments) {
        // The per-side border styles accept only the keyword list in getBorderStyle. A length or
        // color here is rejected and the side is set to null.
        spec.borderTopStyle = getBorderStyle(arguments[0]);
        if (spec.borderTopStyle == null) {
            unsupportedPropertyValue("border-top-style");
        }
    }

    private void handleBorderRightStyle(ValueComponent[] arguments) {
        spec.borderRightStyle = getBorderStyle(arguments[0]);
        if (spec.borderRightStyle == null) {
            unsupportedPropertyValue("border-right-style");
        }
    }

    private void handleBorderBottomStyle(ValueComponent[] arguments) {
        spec.borderBottomStyle = getBorderStyle(arguments[0]);
        if (spec.borderBottomStyle == null) {
            unsupportedPropertyValue("border-bottom-style");
        }
    }

    private void handleBorderLeftStyle(ValueComponent[] arguments) {
        spec.borderLeftStyle = getBorderStyle(arguments[0]);
        if (spec.borderLeftStyle == null) {
            unsupportedPropertyValue("border-left-style");
        }
    }

    // border-style

    private void handleBorderStyle(ValueComponent[] arguments) {
        // Applies the same one-to-four expansion as margin and padding to the four border styles,
        // so "solid dashed" gives solid top and bottom and dashed right and left.
        int len = arguments.length;
        switch (len) {
            case 1:
                spec.borderTopStyle = getBorderStyle(arguments[0]);
                spec.borderRightStyle = spec.borderTopStyle;
                spec.borderBottomStyle = spec.borderTopStyle;
                spec.borderLeftStyle = spec.borderTopStyle;
                break;

            case 2:
                spec.borderTopStyle = getBorderStyle(arguments[0]);
                spec.borderRightStyle = getBorderStyle(arguments[1]);
                spec.borderBottomStyle = spec.borderTopStyle;
                spec.borderLeftStyle = spec.borderRightStyle;
                break;

            case 3:
                spec.borderTopStyle = getBorderStyle(arguments[0]);
                spec.borderRightStyle = getBorderStyle(arguments[1]);
                spec.borderBottomStyle = getBorderStyle(arguments[2]);
                spec.borderLeftStyle = spec.borderRightStyle;
                break;

            case 4:
                spec.borderTopStyle = getBorderStyle(arguments[0]);
                spec.borderRightStyle = getBorderStyle(arguments[1]);
                spec.borderBottomStyle = getBorderStyle(arguments[2]);
                spec.borderLeftStyle = getBorderStyle(arguments[3]);
                break;

            default:
                spec.borderLeftStyle = spec.borderBottomStyle = spec.borderRightStyle = spec.borderTopStyle = null;
                break;
        }

        if (spec.borderTopStyle == null ||
            spec.borderRightStyle == null ||
            spec.borderBottomStyle == null ||
            spec.borderLeftStyle == null) {
            spec.borderLeftStyle = spec.borderBottomStyle = spec.borderRightStyle = spec.borderTopStyle = null;

            unsupportedPropertyValue("border-style");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getBorderStyle(ValueComponent arg) {
        // Accepts only the listed style keywords, inherit, or a function value whose URL is
        // resolved. Every other value, including lengths and colors, yields null and is never
        // converted.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS,
            lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case NONE:
                        case DOTTED:
                        case DASHED:
                        case SOLID:
                        case DOUBLE:
                        case GROOVE:
                        case RIDGE:
                        case INSET:
                        case OUTSET:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Box *****

    // border-{side}-width

    private void handleBorderTopWidth(ValueComponent[] arguments) {
        // The per-side widths accept thin, medium, thick, inherit or whatever asPositiveLength
        // accepts.
        spec.borderTopWidth = getBorderWidth(arguments[0]);
        if (spec.borderTopWidth == null) {
            unsupportedPropertyValue("border-top-width");
        }
    }

    private void handleBorderRightWidth(ValueComponent[] arguments) {
        spec.borderRightWidth = getBorderWidth(arguments[0]);
        if (spec.borderRightWidth == null) {
            unsupportedPropertyValue("border-right-width");
        }
    }

    private void handleBorderBottomWidth(ValueComponent[] arguments) {
        spec.borderBottomWidth = getBorderWidth(arguments[0]);
        if (spec.borderBottomWidth == null) {
            unsupportedPropertyValue("border-bottom-width");
        }
    }

    private void handleBorderLeftWidth(ValueComponent[] arguments) {
        spec.borderLeftWidth = getBorderWidth(arguments[0]);
        if (spec.borderLeftWidth == null) {
            unsupportedPropertyValue("border-left-width");
        }
    }

    // border-width

    private void handleBorderWidth(ValueComponent[] arguments) {
        // The same shorthand expansion applied to border widths. Three values such as "thin medium
        // thick" give top thin, right and left medium, bottom thick.
        int len = arguments.length;
        switch (len) {
            case 1:
                spec.borderTopWidth = getBorderWidth(arguments[0]);
                spec.borderRightWidth = spec.borderTopWidth;
                spec.borderBottomWidth = spec.borderTopWidth;
                spec.borderLeftWidth = spec.borderTopWidth;
                break;

            case 2:
                spec.borderTopWidth = getBorderWidth(arguments[0]);
                spec.borderRightWidth = getBorderWidth(arguments[1]);
                spec.borderBottomWidth = spec.borderTopWidth;
                spec.borderLeftWidth = spec.borderRightWidth;
                break;

            case 3:
                spec.borderTopWidth = getBorderWidth(arguments[0]);
                spec.borderRightWidth = getBorderWidth(arguments[1]);
                spec.borderBottomWidth = getBorderWidth(arguments[2]);
                spec.borderLeftWidth = spec.borderRightWidth;
                break;

            case 4:
                spec.borderTopWidth = getBorderWidth(arguments[0]);
                spec.borderRightWidth = getBorderWidth(arguments[1]);
                spec.borderBottomWidth = getBorderWidth(arguments[2]);
                spec.borderLeftWidth = getBorderWidth(arguments[3]);
                break;

            default:
                spec.borderLeftWidth = spec.borderBottomWidth = spec.borderRightWidth = spec.borderTopWidth = null;
                break;
        }

        if (spec.borderTopWidth == null ||
            spec.borderRightWidth == null ||
            spec.borderBottomWidth == null ||
            spec.borderLeftWidth == null) {
            spec.borderLeftWidth = spec.borderBottomWidth = spec.borderRightWidth = spec.borderTopWidth = null;

            unsupportedPropertyValue("border-width");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getBorderWidth(ValueComponent arg) {
        // Keeps the three width keywords and inherit unchanged. Other values go through
        // asPositiveLength, so a numeric width is checked the same way as a margin length.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS,
            lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case THIN:
                        case MEDIUM:
                        case THICK:
                        case INHERIT:
                            break;

                        default:
                            result = result.asPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Box *****

    // border-{side}-color

    private void handleBorderTopColor(ValueComponent[] arguments) {
        // Border colors pass ALLOW_TRANSPARENT only, so "transparent" is accepted here and
        // "normal" is rejected.
        spec.borderTopColor = getColor(arguments[0], ALLOW_TRANSPARENT);
        if (spec.borderTopColor == null) {
            unsupportedPropertyValue("border-top-color");
        }
    }

    private void handleBorderRightColor(ValueComponent[] arguments) {
        spec.borderRightColor = getColor(arguments[0], ALLOW_TRANSPARENT);
        if (spec.borderRightColor == null) {
            unsupportedPropertyValue("border-right-color");
        }
    }

    private void handleBorderBottomColor(ValueComponent[] arguments) {
        spec.borderBottomColor = getColor(arguments[0], ALLOW_TRANSPARENT);
        if (spec.borderBottomColor == null) {
            unsupportedPropertyValue("border-bottom-color");
        }
    }

    private void handleBorderLeftColor(ValueComponent[] arguments) {
        spec.borderLeftColor = getColor(arguments[0], ALLOW_TRANSPARENT);
        if (spec.borderLeftColor == null) {
            unsupportedPropertyValue("border-left-color");
        }
    }

    // border-color

    private StyleValue getColor(ValueComponent arg, int flags) {
        // COLOR values are kept as they are. Identifiers are checked for transparent and normal
        // against flags, inherit is kept, and any other identifier is handed to asColor. Values of
        // any other type, such as numbers or strings, yield null. For example, with flags
        // ALLOW_NORMAL only, as handleColor passes, "transparent" fails the mask test (1 & 2 is 0)
        // and yields null.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case COLOR:
                    break;

                case IDENTIFIER:
                    switch(result.keyword) {
                        case TRANSPARENT:
                            // The flag test is a bitwise mask, so flags value 3 passes both this
                            // test and the ALLOW_NORMAL test below.
                            if ((flags & ALLOW_TRANSPARENT) == 0) {
                                result = null;
                            }
                            break;

                        case NORMAL:
                            if ((flags & ALLOW_NORMAL) == 0) {
                                result = null;
                            }
                            break;

                        case INHERIT:
                            break;

                        default:
                            result = result.asColor();
                            break;
                    }
                    break;

                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    private void handleBorderColor(ValueComponent[] arguments) {
        // Uses the same one-to-four expansion with ALLOW_TRANSPARENT for each color, and clears
        // all four sides if any color is rejected.
        int len = arguments.length;

        switch (len) {
            case 1:
                spec.borderTopColor = getColor(arguments[0], ALLOW_TRANSPARENT);
                spec.borderRightColor = spec.borderTopColor;
                spec.borderBottomColor = spec.borderTopColor;
                spec.borderLeftColor = spec.borderTopColor;
                break;

            case 2:
                spec.borderTopColor = getColor(arguments[0], ALLOW_TRANSPARENT);
                spec.borderRightColor = getColor(arguments[1], ALLOW_TRANSPARENT);
                spec.borderBottomColor = spec.borderTopColor;
                spec.borderLeftColor = spec.borderRightColor;
                break;

            case 3:
                spec.borderTopColor = getColor(arguments[0], ALLOW_TRANSPARENT);
                spec.borderRightColor = getColor(arguments[1], ALLOW_TRANSPARENT);
                spec.borderBottomColor = getColor(arguments[2], ALLOW_TRANSPARENT);
                spec.borderLeftColor = spec.borderRightColor;
                break;

            case 4:
                spec.borderTopColor = getColor(arguments[0], ALLOW_TRANSPARENT);
                spec.borderRightColor = getColor(arguments[1], ALLOW_TRANSPARENT);
                spec.borderBottomColor = getColor(arguments[2], ALLOW_TRANSPARENT);
                spec.borderLeftColor = getColor(arguments[3], ALLOW_TRANSPARENT);
                break;

            default:
                spec.borderLeftColor = spec.borderBottomColor = spec.borderRightColor = spec.borderTopColor = null;
                break;
        }

        if (spec.borderTopColor == null ||
            spec.borderRightColor == null ||
            spec.borderBottomColor == null ||
            spec.borderLeftColor == null) {
            spec.borderLeftColor = spec.borderBottomColor = spec.borderRightColor = spec.borderTopColor = null;

            unsupportedPropertyValue("border-color");
        }

    }

    // ***** Box *****

    // border-{corner}-radius

    private void handleBorderTopRightRadius(ValueComponent[] arguments) {
        // The corner properties take the whole argument array, because a corner may have two
        // radii, horizontal then vertical, as well as one.
        spec.borderTopRightRadius = getBorderRadius(arguments);
        if (spec.borderTopRightRadius == null) {
            unsupportedPropertyValue("border-top-right-radius");
        }
    }

    private void handleBorderBottomRightRadius(ValueComponent[] arguments) {
        spec.borderBottomRightRadius = getBorderRadius(arguments);
        if (spec.borderBottomRightRadius == null) {
            unsupportedPropertyValue("border-bottom-right-radius");
        }
    }

    private void handleBorderBottomLeftRadius(ValueComponent[] arguments) {
        spec.borderBottomLeftRadius = getBorderRadius(arguments);
        if (spec.borderBottomLeftRadius == null) {
            unsupportedPropertyValue("border-bottom-left-radius");
        }
    }

    private void handleBorderTopLeftRadius(ValueComponent[] arguments) {
        spec.borderTopLeftRadius = getBorderRadius(arguments);
        if (spec.borderTopLeftRadius == null) {
            unsupportedPropertyValue("border-top-left-radius");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getBorderRadius(ValueComponent[] arg) {
        // fromValueComponents combines all arguments into one value. A LIST must have exactly two
        // items, each checked as a radius. A single value is checked directly. For example "4px
        // 8px" yields LIST[4px, 8px], while three components yield a LIST of length 3 and are
        // rejected.
        StyleValue result = StyleValue.fromValueComponents(arg, prefixToNS,
            lastParseError);
        if (result != null) {
            if (result.type == StyleValue.Type.LIST) {
                if (result.list.length == 2) {
                    result.list[0] = checkBorderRadius(result.list[0]);
                    result.list[1] = checkBorderRadius(result.list[1]);
                    if (result.list[0] == null || result.list[1] == null) {
                        result = null;
                    }
                } else {
                    result = null;
                }
            } else {
                result = checkBorderRadius(result);
            }
        }

        return result;
    }

    /**
     * May return a different object than it was given, or null. A negative percentage is rejected,
     * and a zero percentage is replaced by a 0px length, so "0%" comes back as LENGTH_PX 0. Other
     * percentages are kept as they are. Non-function values other than inherit go through
     * asPositiveLength.
     */
    private StyleValue checkBorderRadius(StyleValue sv) {
        switch(sv.type) {
            case FUNCTION:
                sv.resolveURL(baseURL);
                break;

            case PERCENTAGE:
                if (sv.number < 0) {
                    sv = null; // invalid
                } else if (sv.number == 0) {
                    sv = StyleValue.createLength(0, StyleValue.Type.LENGTH_PX);
                }
                break;

            default:
                switch(sv.keyword) {
                    case INHERIT:
                        break;

                    default:
                        sv = sv.asPositiveLength();
                        break;
                }
                break;
        }

        return sv;
    }

    // border-radius

    private void handleBorderRadius(ValueComponent[] arguments) {
        // Parses up to eight components: up to four horizontal radii, then optionally '/' and up
        // to four vertical radii. The slash is an operator on the first component after it, so
        // that component both switches sides and is read as a value. On any failure the method
        // returns before touching spec, so earlier corner values survive.
        int max = 8;
        int maxDiv = 4;

        StyleValue values[];
        int valueCount;

        int count = Math.min(max, arguments.length);
        if (count == 0) {
            unsupportedPropertyValue("border-radius");
            return;
        }

        // div records that the slash has been seen. A second slash, or a slash before any value,
        // is rejected just below.
        boolean div = false;
        values = new StyleValue[maxDiv];
        valueCount = 0;

        for (int i = 0; i < count; i++) {
            ValueComponent arg = arguments[i];

            if (arg.operator == '/') {
                if (div) {
                    unsupportedPropertyValue("border-radius");
                    return;
                } else if (valueCount == 0) {
                    unsupportedPropertyValue("border-radius");
                    return;
                } else {
                    div = true;
                    // At the slash the horizontal radii are completed with the CSS fallbacks and
                    // valueCount restarts at 0, so the vertical values pair up with the same
                    // corners in order.
                    valueCount = 0;
                    copyBorderRadius(values);
                }
            }

            StyleValue sv = StyleValue.fromValueComponent(arg, prefixToNS,
                lastParseError);
            if (sv != null) {
                sv = checkBorderRadius(sv);
            }

            // Also rejects a fifth value on either side of the slash, because values has only four
            // slots.
            if (sv == null || valueCount >= maxDiv) {
                unsupportedPropertyValue("border-radius");
                return;
            }

            // An empty slot can only be met before the slash; after it copyBorderRadius has filled
            // all four slots, which is what the assert relies on.
            if (values[valueCount] == null) {
                values[valueCount] = sv;
            } else {
                assert(div);
                values[valueCount] = setBorderRadiusPair(values[valueCount],
                        sv);

                // A vertical value is spread to the corners it stands for when fewer vertical
                // values are given. For example "10px 20px / 5px": the slash copies 10px to slot 2
                // and 20px to slot 3, then 5px at index 0 pairs with all four. The result is
                // TL(10,5), TR(20,5), BR(10,5) and BL(20,5). Adding "6px" pairs it with slots 1
                // and 3 only.
                switch(valueCount) {
                    case 0:
                        values[1] = setBorderRadiusPair(values[1], sv);
                        values[2] = setBorderRadiusPair(values[2], sv);
                        values[3] = setBorderRadiusPair(values[3], sv);
                        break;

                    case 1:
                        values[3] = setBorderRadiusPair(values[3], sv);
                        break;

                    default:
                        break;
                }
            }

            valueCount++;
        }

        // Completes the missing corners when no slash was given. After a slash this changes
        // nothing, because every slot is already filled.
        copyBorderRadius(values);

        // Slot order is top-left, top-right, bottom-right, bottom-left, the clockwise CSS order
        // for radii.
        spec.borderTopLeftRadius = values[0];
        spec.borderTopRightRadius = values[1];
        spec.borderBottomRightRadius = values[2];
        spec.borderBottomLeftRadius = values[3];
    }

    /**
     * Fills missing corners from given ones: one value gives four equal corners, two give
     * [0],[1],[0],[1], three give [0],[1],[2],[1]. Copies are made so each corner owns its
     * StyleValue. values[0] is always set by the time this runs, because a slash with no value
     * before it and an empty argument list are both rejected earlier.
     */
    private static final void copyBorderRadius(StyleValue values[]) {
        if (values[1] == null) {
            values[1] = values[0].copy();
        }
        if (values[2] == null) {
            values[2] = values[0].copy();
        }
        if (values[3] == null) {
            values[3] = values[1].copy();
        }
    }

    /**
     * A value that is already a LIST, from a previous pairing, has its second item replaced in
     * place. A plain value is wrapped as a new two-item LIST [horizontal, vertical].
     */
    private static final StyleValue setBorderRadiusPair(StyleValue sv, StyleValue next) {
        StyleValue result;

        if (sv.type == StyleValue.Type.LIST) {
            assert(sv.list.length == 2);
            sv.list[1] = next;

            result = sv;
        } else {
            result = StyleValue.createList(sv, next);
        }

        return result;
    }

    // ***** Box *****

    // border-{side}

    private void handleBorderTop(ValueComponent[] arguments) {
        // The boolean result of handleBorderSide is not needed for a single side, because that
        // method reports its own warning.
        handleBorderSide(arguments, StyleValue.Keyword.TOP, "border-top");
    }

    private void handleBorderRight(ValueComponent[] arguments) {
        handleBorderSide(arguments, StyleValue.Keyword.RIGHT, "border-right");
    }

    private void handleBorderBottom(ValueComponent[] arguments) {
        handleBorderSide(arguments, StyleValue.Keyword.BOTTOM, "border-bottom");
    }

    private void handleBorderLeft(ValueComponent[] arguments) {
        handleBorderSide(arguments, StyleValue.Keyword.LEFT, "border-left");
    }

    // border

    private boolean handleBorderSide(ValueComponent[] arguments,
        StyleValue.Keyword side,
        String propertyName) {
        // Parses a width, style and color given in any order, each at most once. For each
        // component the kinds not yet found are tried in the fixed order width, style, color, and
        // the component is taken by the first that accepts it. A component that no open kind
        // accepts changes nothing, which the count check below detects.
        boolean width;
        boolean style;
        boolean color;

        int count;

        StyleValue widthValue;
        StyleValue styleValue;
        StyleValue colorValue;

        width = false;
        widthValue = null;

        style = false;
        styleValue = null;

        color = false;
        colorValue = null;

        count = arguments.length;
        // One to three components are allowed, one for each part.
        if (count < 1 || count > 3) {
            unsupportedPropertyValue(propertyName);
            return false;
        }

        for (ValueComponent arg : arguments) {
            if (!width) {
                widthValue = getBorderWidth(arg);
                if (widthValue != null) {
                    width = true;
                } else if (!style) {
                    styleValue = getBorderStyle(arg);
                    if (styleValue != null) {
                        style = true;
                    } else if (!color) {
                        colorValue = getColor(arg, ALLOW_TRANSPARENT);
                        if (colorValue != null) {
                            color = true;
                        }
                    }
                } else if (!color) {
                    colorValue = getColor(arg, ALLOW_TRANSPARENT);
                    if (colorValue != null) {
                        color = true;
                    }
                }
            } else if (!style) {
                styleValue = getBorderStyle(arg);
                if (styleValue != null) {
                    style = true;
                } else if (!color) {
                    colorValue = getColor(arg, ALLOW_TRANSPARENT);
                    if (colorValue != null) {
                        color = true;
                    }
                }
            } else if (!color) {
                colorValue = getColor(arg, ALLOW_TRANSPARENT);
                if (colorValue != null) {
                    color = true;
                }
            }
        }

        // Each accepted component sets exactly one flag, so a count mismatch means at least one
        // component was accepted by no kind, or repeated a kind already set. For example three
        // components of which only two were accepted give 2 != 3, and the whole declaration is
        // rejected without touching spec.
        int specifiedCount = sum(width, style, color);
        if (specifiedCount == 0 || specifiedCount != count) {
            unsupportedPropertyValue(propertyName);
            return false;
        }

        StyleValue tmp = null;

        // tmp ends up holding the first part that is inherit. Missing parts receive the defaults
        // medium, none and the auto keyword for color.
        if (width) {
            tmp = asInherit(widthValue);
        } else {
            widthValue = StyleValue.createIdentifier(StyleValue.Keyword.MEDIUM);
        }

        if (style) {
            if (tmp == null) {
                tmp = asInherit(styleValue);
            }
        } else {
            styleValue = StyleValue.createIdentifier(StyleValue.Keyword.NONE);
        }

        if (color) {
            if (tmp == null) {
                tmp = asInherit(colorValue);
            }
        } else {
            colorValue = StyleValue.createIdentifier(StyleValue.Keyword.AUTO);
        }

        // inherit is valid only as the sole component. "inherit" alone is accepted as the width,
        // since getBorderWidth keeps inherit, and then all three parts become that same inherit
        // value.
        if (tmp != null) {
            if (count != 1) {
                unsupportedPropertyValue(propertyName);
                return false;
            }

            widthValue = styleValue = colorValue = tmp;
        }

        switch (side) {
            case TOP:
                spec.borderTopWidth = widthValue;
                spec.borderTopStyle = styleValue;
                spec.borderTopColor = colorValue;
                break;

            case RIGHT:
                spec.borderRightWidth = widthValue;
                spec.borderRightStyle = styleValue;
                spec.borderRightColor = colorValue;
                break;

            case BOTTOM:
                spec.borderBottomWidth = widthValue;
                spec.borderBottomStyle = styleValue;
                spec.borderBottomColor = colorValue;
                break;

            case LEFT:
                spec.borderLeftWidth = widthValue;
                spec.borderLeftStyle = styleValue;
                spec.borderLeftColor = colorValue;
                break;

            default:
                break;
        }

        // The return value lets handleBorder stop after the first side is rejected.
        return true;
    }

    /**
     * Counts the true arguments; the shorthand handlers compare this with the number of components
     * they were given.
     */
    private static final int sum(boolean... values) {
        int result = 0;
        for (boolean value : values) {
            if (value) {
                result++;
            }
        }

        return result;
    }

    /**
     * Returns the value itself only when it is the inherit keyword, and null otherwise, so callers
     * can test for inherit and keep the value in one step.
     */
    private static final StyleValue asInherit(StyleValue sv) {
        if (sv.keyword == StyleValue.Keyword.INHERIT) {
            return sv;
        } else {
            return null;
        }
    }

    private void handleBorder(ValueComponent[] arguments) {
        String propertyName = "border";

        // The top side is parsed first and decides for all four: if it is rejected, the other
        // sides are skipped, so only one warning appears and no side changes. If it is accepted,
        // the same arguments are parsed again for each of the remaining sides.
        if (handleBorderSide(arguments, StyleValue.Keyword.TOP, propertyName)) {
            handleBorderSide(arguments, StyleValue.Keyword.RIGHT,
                    propertyName);
            handleBorderSide(arguments, StyleValue.Keyword.BOTTOM,
                    propertyName);
            handleBorderSide(arguments, StyleValue.Keyword.LEFT, propertyName);
        }
    }

    // ***** Box *****

    // background-color

    private void handleBackgroundColor(ValueComponent[] arguments) {
        // background-color passes both flags, so "transparent" and "normal" are both accepted,
        // unlike border and text colors.
        spec.backgroundColor = getColor(arguments[0], ALLOW_NORMAL | ALLOW_TRANSPARENT);
        if (spec.backgroundColor == null) {
            unsupportedPropertyValue("background-color");
        }
    }

    // background-image

    private void handleBackgroundImage(ValueComponent[] arguments) {
        // A single image component: a url() or a function, none or inherit.
        spec.backgroundImage = getBackgroundImage(arguments[0]);
        if (spec.backgroundImage == null) {
            unsupportedPropertyValue("background-image");
        }
    }

    // background-repeat

    private void handleBackgroundRepeat(ValueComponent[] arguments) {
        spec.backgroundRepeat = getBackgroundRepeat(arguments[0]);
        if (spec.backgroundRepeat == null) {
            unsupportedPropertyValue("background-repeat");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getBackgroundImage(ValueComponent arg) {
        // URI and function values are resolved against baseURL so that a relative image path
        // refers to the stylesheet's location. Of the identifiers, only none and inherit are kept;
        // anything else yields null.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                case URI:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case NONE:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    private StyleValue getBackgroundRepeat(ValueComponent arg) {
        // Only the four repeat keywords and inherit are accepted; any other value yields null.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case REPEAT:
                        case REPEAT_X:
                        case REPEAT_Y:
                        case NO_REPEAT:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    private StyleValue getBackgroundAttachment(ValueComponent arg) {
        // scroll and fixed are checked by comparing the identifier text, not by keyword enum
        // constants, so any other identifier yields null in this branch.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case IDENTIFIER:
                    if (!"scroll".equals(result.string) && !"fixed".equals(result.string)) {
                        result = null;
                    }
                    break;

                default:
                    switch(result.keyword) {
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // background-position

    private void handleBackgroundPosition(ValueComponent[] arguments) {
        // Passing null for valueCount selects the strict mode of getBackgroundPosition: if a
        // second component exists it must also be a position, or the whole value is rejected.
        spec.backgroundPosition = getBackgroundPosition(arguments, 0, null);
        if (spec.backgroundPosition == null) {
            unsupportedPropertyValue("background-position");
        }
    }

    /**
     * Reads arg[index] as the horizontal component and, if present, arg[index + 1] as the vertical
     * one. When valueCount is non-null, for the background shorthand, a second component that is
     * not a position is left for other parts, and valueCount[0] reports whether 1 or 2 components
     * were used. The result is inherit, a two-item LIST of percentages for keyword pairs, a LIST
     * of numeric values, or null.
     */
    private StyleValue getBackgroundPosition(ValueComponent[] arg, int index,
        int[] valueCount) {
        StyleValue result = null;

        StyleValue horizontal = doGetBackgroundPosition(arg[index]);
        if (horizontal == null) {
            return null;
        }

        StyleValue vertical = null;

        if (index + 1 < arg.length) {
            vertical = doGetBackgroundPosition(arg[index + 1]);
            if (vertical == null) {
                if (valueCount == null) {
                    return null;
                } else {
                    // Only the first component was used; the caller goes on to classify the next
                    // component itself.
                    valueCount[0] = 1;
                }
            } else {
                if (valueCount != null) {
                    valueCount[0] = 2;
                }
            }
        } else {
            if (valueCount != null) {
                valueCount[0] = 1;
            }
        }

        if (vertical == null) {
            // A single keyword takes center as its partner, so "left" alone gives (0%, 50%).
            if (horizontal.type == StyleValue.Type.IDENTIFIER) {
                vertical = StyleValue.createIdentifier(StyleValue.Keyword.CENTER);
            } else {
                // A single non-keyword value gives the horizontal position;
                // the vertical position defaults to 50%.
                vertical = StyleValue.createPercentage(50);
            }
        }

        // Keyword pairs are accepted in either order and turned into [horizontal%, vertical%].
        // Both "top right" and "right top" give (100%, 0%). Pairs on the same axis, such as "top
        // bottom" or "left left", give null.
        switch(horizontal.keyword) {
            case INHERIT:
                // inherit in the first position is returned as it is, without looking at the
                // second component.
                result = horizontal;
                break;

            case TOP:
                switch(vertical.keyword) {
                    case TOP:
                        result = null;
                        break;

                    case RIGHT:
                        result = createPercentage(100, 0);
                        break;

                    case BOTTOM:
                        result = null;
                        break;

                    case LEFT:
                        result = createPercentage(0, 0);
                        break;

                    case CENTER:
                        result = createPercentage(50, 0);
                        break;

                    default:
                        break;
                }
                break;

            case RIGHT:
                switch(vertical.keyword) {
                    case TOP:
                        result = createPercentage(100, 0);
                        break;

                    case RIGHT:
                        result = null;
                        break;

                    case BOTTOM:
                        result = createPercentage(100, 100);
                        break;

                    case LEFT:
                        result = null;
                        break;

                    case CENTER:
                        result = createPercentage(100, 50);
                        break;

                    default:
                        break;
                }
                break;

            case BOTTOM:
                switch(vertical.keyword) {
                    case TOP:
                        result = null;
                        break;

                    case RIGHT:
                        result = createPercentage(100, 100);
                        break;

                    case BOTTOM:
                        result = null;
                        break;

                    case LEFT:
                        result = createPercentage(0, 100);
                        break;

                    case CENTER:
                        result = createPercentage(50, 100);
                        break;

                    default:
                        break;
                }
                break;

            case LEFT:
                switch(vertical.keyword) {
                    case TOP:
                        result = createPercentage(0, 0);
                        break;

                    case RIGHT:
                        result = null;
                        break;

                    case BOTTOM:
                        result = createPercentage(0, 100);
                        break;

                    case LEFT:
                        result = null;
                        break;

                    case CENTER:
                        result = createPercentage(0, 50);
                        break;

                    default:
                        break;
                }
                break;

            case CENTER:
                switch(vertical.keyword) {
                    case TOP:
                        result = createPercentage(50, 0);
                        break;

                    case RIGHT:
                        result = createPercentage(100, 50);
                        break;

                    case BOTTOM:
                        result = createPercentage(50, 100);
                        break;

                    case LEFT:
                        result = createPercentage(0, 50);
                        break;

                    case CENTER:
                        result = createPercentage(50, 50);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Reached for a pair in which at least one side is not a keyword. Both sides are converted
        // with asNumericBackgroundPosition, and the pair fails if either side is a keyword on the
        // wrong axis. For example "10px top" gives [10px, 0%], while "top 10px" gives null because
        // top cannot be horizontal.
        if (result == null && (horizontal.type != StyleValue.Type.IDENTIFIER ||
            vertical.type != StyleValue.Type.IDENTIFIER)) {
            horizontal = asNumericBackgroundPosition(horizontal, false);
            vertical = asNumericBackgroundPosition(vertical, true);

            if (horizontal != null && vertical != null) {
                result = StyleValue.createList(horizontal, vertical);
            }
        }

        return result;
    }

    /**
     * Builds the two-item LIST [horizontal%, vertical%] that all keyword positions are stored as.
     */
    private static final StyleValue createPercentage(int horizontal, int vertical) {
        return StyleValue.createList(StyleValue.createPercentage(horizontal),
                StyleValue.createPercentage(vertical));
    }

    /**
     * Converts a position keyword to a percentage only on its own axis: top and bottom are 0% and
     * 100% only when vertical, left and right are 0% and 100% only when horizontal, and center is
     * 50% on either axis. Other identifiers, including inherit, become null. Values that are not
     * identifiers come back unchanged.
     */
    private static final StyleValue asNumericBackgroundPosition(StyleValue value, boolean vertical) {
        if (value.type == StyleValue.Type.IDENTIFIER) {
            switch(value.keyword) {
                case TOP:
                    value = null;
                    if (vertical) {
                        value = StyleValue.createPercentage(0);
                    }
                    break;

                case RIGHT:
                    value = null;
                    if (!vertical) {
                        value = StyleValue.createPercentage(100);
                    }
                    break;

                case BOTTOM:
                    value = null;
                    if (vertical) {
                        value = StyleValue.createPercentage(100);
                    }
                    break;

                case LEFT:
                    value = null;
                    if (!vertical) {
                        value = StyleValue.createPercentage(0);
                    }
                    break;

                case CENTER:
                    value = StyleValue.createPercentage(50);
                    break;

                default:
                    value = null;
                    break;
            }
        }

        return value;
    }

    /**
     * Percentages and the position keywords are kept. Other values go through asLength, not the
     * asPositiveLength used for margins.
     */
    private StyleValue doGetBackgroundPosition(ValueComponent arg) {
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case PERCENTAGE:
                    break;

                default:
                    switch(result.keyword) {
                        case TOP:
                        case RIGHT:
                        case BOTTOM:
                        case LEFT:
                        case CENTER:
                        case INHERIT:
                            break;

                        default:
                            result = result.asLength();
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // background

    private void handleBackground(ValueComponent[] arguments) {
        // Parses color, image, repeat, attachment and position in any order, up to six components,
        // because a position may take two. For each component, the kinds not yet found are tried
        // in the order color, image, repeat, attachment, position, and the component goes to the
        // first that accepts it. position2 counts the second position component so that the sum of
        // flags can be compared with the number of components.
        boolean color;
        boolean image;
        boolean repeat;
        boolean attachment;
        boolean position;
        boolean position2;

        int count;

        StyleValue colorValue;
        StyleValue imageValue;
        StyleValue repeatValue;
        StyleValue attachmentValue;
        StyleValue positionValue;
        color = false;
        colorValue = null;

        image = false;
        imageValue = null;

        repeat = false;
        repeatValue = null;

        attachment = false;
        attachmentValue = null;

        position = false;
        positionValue = null;

        position2 = false;

        count = arguments.length;
        if (count < 1 || count > 6) {
            unsupportedPropertyValue("background");
            return;
        }

        int[] valueCount = new int[1];

        for (int i = 0; i < count; i++) {
            ValueComponent arg = arguments[i];

            // The assignment inside the condition is intended: a component the color test accepts
            // is used at once, and the other kinds are not tried for it.
            if (!color && (colorValue = getColor(arg, ALLOW_TRANSPARENT | ALLOW_NORMAL)) != null) {
                color = true;
            } else {
                if (!image) {
                    imageValue = getBackgroundImage(arg);
                    if (imageValue != null) {
                        image = true;
                        continue;
                    }
                }

                if (!repeat) {
                    repeatValue = getBackgroundRepeat(arg);
                    if (repeatValue != null) {
                        repeat = true;
                        continue;
                    }
                }

                if (!attachment) {
                    attachmentValue = getBackgroundAttachment(arg);
                    if (attachmentValue != null) {
                        attachment = true;
                        continue;
                    }
                }

                if (!position) {
                    // Called with valueCount so that a following component that is not a position
                    // stays available for the other kinds in the next iteration.
                    positionValue = getBackgroundPosition(arguments, i, valueCount);
                    if (positionValue != null) {
                        position = true;

                        if (valueCount[0] == 2) {
                            position2 = true;
                            // Skips the vertical component that getBackgroundPosition has already
                            // used, so it is not classified a second time.
                            i++;
                        }
                    }
                }
            }
        }

        //----

        int specifiedCount = sum(color, image, repeat, attachment, position, position2);
        // Rejects the declaration when some component was accepted by no kind. For example "red
        // url(a.png) no-repeat left top", with each component accepted only by its intended kind,
        // sets five flags (position and position2 for "left top") against five components and
        // passes.
        if (specifiedCount == 0 || specifiedCount != count) {
            unsupportedPropertyValue("background");
            return;
        }

        StyleValue tmp = null;

        if (color) {
            tmp = asInherit(colorValue);
        } else {
            // Parts that were not given get defaults: transparent color, no image, repeat, scroll
            // attachment and position 0% 0%.
            colorValue = StyleValue.createIdentifier(StyleValue.Keyword.TRANSPARENT);
        }

        if (image) {
            tmp = asInherit(imageValue);
        } else {
            imageValue = StyleValue.createIdentifier(StyleValue.Keyword.NONE);
        }

        if (repeat) {
            tmp = asInherit(repeatValue);
        } else {
            repeatValue = StyleValue.createIdentifier(StyleValue.Keyword.REPEAT);
        }

        if (attachment) {
            tmp = asInherit(attachmentValue);
        } else {
            attachmentValue = StyleValue.createIdentifier("scroll");
        }

        if (position) {
            tmp = asInherit(positionValue);
        } else {
            positionValue = createPercentage(0, 0);
        }

        // As in the other shorthands, inherit is accepted only as the sole component, and it is
        // then copied to every part.
        if (tmp != null) {
            if (count != 1) {
                unsupportedPropertyValue("background");
                return;
            }

            colorValue = imageValue = repeatValue = attachmentValue = positionValue = tmp;
        }

        spec.backgroundColor = colorValue;
        spec.backgroundImage = imageValue;
        spec.backgroundRepeat = repeatValue;
        spec.backgroundPosition = positionValue;
    }

    // ***** Text *****

    // color

    private void handleColor(ValueComponent[] arguments) {
        // The text color passes only ALLOW_NORMAL, so "normal" is accepted and "transparent" is
        // rejected.
        spec.color = getColor(arguments[0], ALLOW_NORMAL);
        if (spec.color == null) {
            unsupportedPropertyValue("color");
        }
    }

    // ***** Text *****

    // font-family

    private void handleFontFamily(ValueComponent[] arguments) {
        // Family values of unsupported types are dropped without a warning; a warning appears only
        // when nothing at all is kept.
        spec.fontFamily = getFontFamily(arguments, 0);
        if (spec.fontFamily == null) {
            unsupportedPropertyValue("font-family");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getFontFamily(ValueComponent[] arg, int start) {
        // Collects the family names from start onward: strings and plain identifiers are kept, and
        // values of other types are skipped. A function, inherit or normal returns at once as the
        // whole value, and the remaining components are ignored. For example "Times New Roman"
        // followed by serif yields a LIST of a STRING and an IDENTIFIER, and a single name is
        // returned alone rather than as a one-item LIST.
        int len = arg.length;
        // Sized for all components, even when start is past 0, so there is always room; trimToSize
        // cuts it to the number actually kept.
        StyleValue[] tmp = new StyleValue[len];

        int count = 0;

        for (int k = start; k < len; k++) {
            StyleValue fam = StyleValue.fromValueComponent(arg[k], prefixToNS,
                lastParseError);
            if (fam != null) {
                switch(fam.type) {
                    case FUNCTION:
                        fam.resolveURL(baseURL);
                        return fam;

                    case IDENTIFIER:
                        switch(fam.keyword) {
                            case INHERIT:
                            case NORMAL:
                                return fam;

                            default:
                                break;
                        }
                        break;

                    case STRING:
                        break;

                    default:
                        fam = null;
                        break;
                }

                if (fam != null) {
                    tmp[count++] = fam;
                }
            }
        }

        if (count == 0) {
            return null;
        } else if (count == 1) {
            return tmp[0];
        } else {
            return StyleValue.createList(ArrayUtil.trimToSize(tmp, count));
        }
    }

    // ***** Text *****

    // font-style

    private void handleFontStyle(ValueComponent[] arguments) {
        spec.fontStyle = getFontStyle(arguments[0]);
        if (spec.fontStyle == null) {
            unsupportedPropertyValue("font-style");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getFontStyle(ValueComponent arg) {
        // Only normal, italic and inherit pass; every other value yields null.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case NORMAL:
                        case ITALIC:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Text *****

    // font-weight

    private void handleFontWeight(ValueComponent[] arguments) {
        spec.fontWeight = getFontWeight(arguments[0]);
        if (spec.fontWeight == null) {
            unsupportedPropertyValue("font-weight");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getFontWeight(ValueComponent arg) {
        // Only the keywords normal, bold and inherit pass; any other value yields null.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case NORMAL:
                        case BOLD:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Text *****

    // font-size

    private void handleFontSize(ValueComponent[] arguments) {
        spec.fontSize = getFontSize(arguments[0]);
        if (spec.fontSize == null) {
            unsupportedPropertyValue("font-size");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getFontSize(ValueComponent arg) {
        // Percentages must be greater than zero, so "0%" yields null. The size keywords, including
        // larger and smaller, are kept. Other values must pass asStrictlyPositiveLength.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case PERCENTAGE:
                    if (result.number <= 0) {
                        result = null;
                    }
                    break;

                default:
                    switch(result.keyword) {
                        case XX_SMALL:
                        case X_SMALL:
                        case SMALL:
                        case MEDIUM:
                        case LARGE:
                        case X_LARGE:
                        case XX_LARGE:
                        case LARGER:
                        case SMALLER:
                        case INHERIT:
                            break;

                        default:
                            result = result.asStrictlyPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Text *****

    // font ( [ <font-style> || <font-variant> || <font-weight> ]? <font-size> [ <line-height> ]? <font-family> )

    private StyleValue getFontVariant(ValueComponent arg) {
        // small-caps is recognised by the identifier's text, while normal and inherit are
        // recognised by keyword. Other identifiers yield null.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case IDENTIFIER:
                    if (!"small-caps".equals(result.string) &&
                        result.keyword != StyleValue.Keyword.NORMAL &&
                        result.keyword != StyleValue.Keyword.INHERIT) {
                        result = null;
                    }
                    break;

                default:
                    switch(result.keyword) {
                        case NORMAL:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Follows the grammar in the comment above. Up to three leading components are read as style,
     * variant or weight in any order. Then comes a required size, an optional line-height right
     * after it, and the family names from there to the end. The components the parts used must add
     * up to the number given; otherwise the whole value is rejected and spec is not changed.
     */
    private void handleFont(ValueComponent[] arguments) {
        boolean style;
        boolean variant;
        boolean weight;
        boolean size;
        boolean lineHeight;
        boolean family;

        int count;

        StyleValue styleValue;
        StyleValue variantValue;
        StyleValue weightValue;
        StyleValue sizeValue;
        StyleValue lineHeightValue;
        StyleValue familyValue;
        style = false;
        styleValue = null;

        variant = false;
        variantValue = null;

        weight = false;
        weightValue = null;

        size = false;
        sizeValue = null;

        lineHeight = false;
        lineHeightValue = null;

        family = false;
        familyValue = null;

        count = arguments.length;
        // Only the first three components can be style, variant or weight, one for each of the
        // three parts.
        int max = Math.min(3, count);

        for (int i = 0; i < max; i++) {
            ValueComponent arg = arguments[i];
            // Style is tried first, so a leading "normal" is taken as the style and the next
            // "normal" falls to variant.
            if (!style && (styleValue = getFontStyle(arg)) != null) {
                style = true;
            } else {
                if (!variant) {
                    variantValue = getFontVariant(arg);
                    if (variantValue != null) {
                        variant = true;
                        continue;
                    }
                }

                // A second weight candidate, or a component that is none of the three, ends the
                // leading group at once.
                if (weight) {
                    break;
                }

                weightValue = getFontWeight(arg);
                if (weightValue == null) {
                    break;
                }
                weight = true;
            }
        }

        //----

        int styleVariantWeightCount = sum(style, variant, weight);

        // The leading group is always a prefix of the components, because the loop stops at the
        // first one that does not fit. Its length is therefore the index of the size. For example
        // "italic bold 12px 1.5 serif" gives 2, so the size is read at index 2.
        int index = styleVariantWeightCount;

        // font-size

        int lineHeightCount = 0;

        if (index < count) {
            sizeValue = getFontSize(arguments[index]);
            if (sizeValue != null) {
                size = true;

                if (index + 1 < count) {
                    // index moves past the size before line-height is tried. If the next component
                    // is not a line-height, index already points at the first family component.
                    index++;
                    // The component right after the size is tried as a line-height and keeps its
                    // place only if getLineHeight accepts it. In the example above, 1.5 is a
                    // positive NUMBER and is accepted, so the family starts at index 4.
                    lineHeightValue = getLineHeight(arguments[index]);
                    if (lineHeightValue != null) {
                        lineHeight = true;
                        lineHeightCount = 1;

                        index++;
                    }
                }
            }
        }

        // font-family

        int familyCount = 0;

        if (index < count) {
            familyValue = getFontFamily(arguments, index);
            if (familyValue != null) {
                family = true;
                // Only the values getFontFamily kept are counted as family, so the count check
                // below passes only if it accepted each value left after the size and line-height.
                familyCount = (familyValue.type == StyleValue.Type.LIST) ?
                    familyValue.list.length : 1;
            }
        }

        StyleValue tmp = null;

        if (style) {
            tmp = asInherit(styleValue);
        } else {
            styleValue = StyleValue.createIdentifier(StyleValue.Keyword.NORMAL);
        }

        if (variant) {
            if (tmp == null) {
                tmp = asInherit(variantValue);
            }
        } else {
            variantValue = StyleValue.createIdentifier(StyleValue.Keyword.NORMAL);
        }

        if (weight) {
            if (tmp == null) {
                tmp = asInherit(weightValue);
            }
        } else {
            weightValue = StyleValue.createIdentifier(StyleValue.Keyword.NORMAL);
        }

        // Size and family have no defaults, because both are required. They are only checked for
        // inherit here.
        if (size && tmp == null) {
            tmp = asInherit(sizeValue);
        }

        if (lineHeight) {
            if (tmp == null) {
                tmp = asInherit(lineHeightValue);
            }
        } else {
            lineHeightValue = StyleValue.createIdentifier(StyleValue.Keyword.NORMAL);
        }

        if (family && tmp == null) {
            tmp = asInherit(familyValue);
        }

        // A lone "inherit" is taken as the style by the loop, makes tmp inherit, passes the count
        // of 1, and is then copied to every part.
        if (tmp != null) {
            if (count != 1) {
                unsupportedPropertyValue("font");
                return;
            }

            styleValue = variantValue = weightValue = sizeValue = lineHeightValue = familyValue = tmp;
        } else if (!size || !family ||
                   styleVariantWeightCount + 1 + lineHeightCount + familyCount != count) {
            unsupportedPropertyValue("font");
            return;
        }

        // font-variant is parsed but not stored.
        spec.fontStyle = styleValue;
        spec.fontWeight = weightValue;
        spec.fontSize = sizeValue;
        spec.lineHeight = lineHeightValue;
        spec.fontFamily = familyValue;
    }

    // ***** Text *****

    // text-decoration

    private void handleTextDecoration(ValueComponent[] arguments) {
        // Accepts exactly one keyword: none, underline, overline, line-through or inherit; only
        // the first argument is read.
        spec.textDecoration = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.textDecoration != null) {
            switch(spec.textDecoration.type) {
                case FUNCTION:
                    spec.textDecoration.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.textDecoration.keyword) {
                        case NONE:
                        case UNDERLINE:
                        case OVERLINE:
                        case LINE_THROUGH:
                        case INHERIT:
                            break;

                        default:
                            spec.textDecoration = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.textDecoration == null) {
            unsupportedPropertyValue("text-decoration");
        }
    }

    // ***** Text *****

    // text-align

    private void handleTextAlign(ValueComponent[] arguments) {
        // Only left, right, center and inherit pass; any other keyword, or a value of another
        // type, leaves null and produces the warning.
        spec.textAlign = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.textAlign != null) {
            switch(spec.textAlign.type) {
                case FUNCTION:
                    spec.textAlign.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.textAlign.keyword) {
                        case LEFT:
                        case RIGHT:
                        case CENTER:
                        case INHERIT:
                            break;

                        default:
                            spec.textAlign = null;
                            break;
                    }
                    break;
            }
        }
        if (spec.textAlign == null) {
            unsupportedPropertyValue("text-align");
        }
    }

    // ***** Text *****

    // text-indent

    private void handleTextIndent(ValueComponent[] arguments) {
        // Non-keyword values go through asLength rather than asPositiveLength, like background
        // positions.
        spec.textIndent = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.textIndent != null) {
            switch(spec.textIndent.type) {
                case FUNCTION:
                    spec.textIndent.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.textIndent.keyword) {
                        case INHERIT:
                            break;

                        default:
                            spec.textIndent = spec.textIndent.asLength();
                            break;
                    }
                    break;
            }
        }

        if (spec.textIndent == null) {
            unsupportedPropertyValue("text-indent");
        }
    }

    // ***** Text *****

    // vertical-align ( baseline | sub | super | top | text-top | middle
    // | bottom | text-bottom | inherit )

    private void handleVerticalAlign(ValueComponent[] arguments) {
        // Only the keyword list above is accepted; lengths and percentages are not part of it and
        // yield null.
        spec.verticalAlign = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.verticalAlign != null) {
            switch(spec.verticalAlign.type) {
                case FUNCTION:
                    spec.verticalAlign.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.verticalAlign.keyword) {
                        case BASELINE:
                        case SUB:
                        case SUPER:
                        case TOP:
                        case TEXT_TOP:
                        case MIDDLE:
                        case BOTTOM:
                        case TEXT_BOTTOM:
                        case INHERIT:
                            break;

                        default:
                            spec.verticalAlign = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.verticalAlign == null) {
            unsupportedPropertyValue("vertical-align");
        }
    }

    // ***** Text *****

    // line-height

    private void handleLineHeight(ValueComponent[] arguments) {
        // Shared with handleFont, which uses getLineHeight for the component after the font size.
        spec.lineHeight = getLineHeight(arguments[0]);
        if (spec.lineHeight == null) {
            unsupportedPropertyValue("line-height");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getLineHeight(ValueComponent arg) {
        // Plain numbers and percentages must be greater than zero, so "0" and "0%" yield null.
        // normal and inherit are kept. Other values must pass asStrictlyPositiveLength.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case PERCENTAGE:
                    if (result.number <= 0) {
                        result = null;
                    }
                    break;

                case NUMBER:
                    if (result.number <= 0) {
                        result = null;
                    }
                    break;

                default:
                    switch(result.keyword) {
                        case INHERIT:
                        case NORMAL:
                            break;

                        default:
                            result = result.asStrictlyPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Text *****

    // white-space ( normal | pre | nowrap | inherit )

    private void handleWhiteSpace(ValueComponent[] arguments) {
        // Only normal, pre, nowrap and inherit pass; every other value yields null.
        spec.whiteSpace = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.whiteSpace != null) {
            switch(spec.whiteSpace.type) {
                case FUNCTION:
                    spec.whiteSpace.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.whiteSpace.keyword) {
                        case NORMAL:
                        case PRE:
                        case NOWRAP:
                        case INHERIT:
                            break;

                        default:
                            spec.whiteSpace = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.whiteSpace == null) {
            unsupportedPropertyValue("white-space");
        }
    }

    // ***** Text *****

    // list-style-type

    private void handleListStyleType(ValueComponent[] arguments) {
        // Accepts none, the marker shapes, the decimal, alpha and roman styles, or inherit, as
        // listed in getListStyleType.
        spec.listStyleType = getListStyleType(arguments[0]);
        if (spec.listStyleType == null) {
            unsupportedPropertyValue("list-style-type");
        }
    }

    // ***** Text *****

    // list-style-position

    private void handleListStylePosition(ValueComponent[] arguments) {
        // Accepts only inside, outside or inherit.
        spec.listStylePosition = getListStylePosition(arguments[0]);
        if (spec.listStylePosition == null) {
            unsupportedPropertyValue("list-style-position");
        }
    }

    // ***** Text *****

    // list-style-image

    private void handleListStyleImage(ValueComponent[] arguments) {
        // Accepts a url() or function resolved against baseURL, none, or inherit.
        spec.listStyleImage = getListStyleImage(arguments[0]);
        if (spec.listStyleImage == null) {
            unsupportedPropertyValue("list-style-image");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getListStyleType(ValueComponent arg) {
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case NONE:
                        case DISC:
                        case CIRCLE:
                        case SQUARE:
                        case DECIMAL:
                        case LOWER_ALPHA:
                        case UPPER_ALPHA:
                        case LOWER_ROMAN:
                        case UPPER_ROMAN:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    private StyleValue getListStylePosition(ValueComponent arg) {
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case INSIDE:
                        case OUTSIDE:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    private StyleValue getListStyleImage(ValueComponent arg) {
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                case URI:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case NONE:
                        case INHERIT:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Text *****

    // list-style

    private void handleListStyle(ValueComponent[] arguments) {
        // Classifies one to three components as type, position and image, with the same
        // first-open-kind rule as handleBorderSide. Unlike the border and background shorthands,
        // parts that are not given keep their current spec values instead of receiving defaults.
        boolean type;
        boolean position;
        boolean image;

        int count;

        StyleValue typeValue;
        StyleValue positionValue;
        StyleValue imageValue;
        type = false;
        typeValue = null;

        position = false;
        positionValue = null;

        image = false;
        imageValue = null;

        count = arguments.length;
        if (count < 1 || count > 3) {
            unsupportedPropertyValue("list-style");
            return;
        }

        for (ValueComponent arg : arguments) {
            // Type is tried first, so "none" is always taken as the type when the type is still
            // open.
            if (!type) { 
                typeValue = getListStyleType(arg);
                if (typeValue != null) {
                    type = true;
                } else if (!position) {
                    positionValue = getListStylePosition(arg);
                    if (positionValue != null) {
                        position = true;
                    } else if (!image) {
                        imageValue = getListStyleImage(arg);
                        if (imageValue != null) {
                            image = true;
                        }
                    }
                } else if (!image) {
                    imageValue = getListStyleImage(arg);
                    if (imageValue != null) {
                        image = true;
                    }
                }
            } else if (!position) {
                positionValue = getListStylePosition(arg);
                if (positionValue != null) {
                    position = true;
                } else if (!image) {
                    imageValue = getListStyleImage(arg);
                    if (imageValue != null) {
                        image = true;
                    }
                }
            } else if (!image) {
                imageValue = getListStyleImage(arg);
                if (imageValue != null) {
                    image = true;
                }
            }
        }

        //----

        int specifiedCount = sum(type, position, image);

        // Same check as the other shorthands: every component must have been accepted by exactly
        // one part.
        if (specifiedCount == 0 || specifiedCount != count) {
            unsupportedPropertyValue("list-style");
            return;
        }

        StyleValue tmp = null;

        // A "none" that reaches the image, because the type was already taken, also sets the type
        // to none. In the other direction, a type of none with no image sets the image to none. So
        // "list-style: none" sets both type and image to none and leaves the position unchanged.
        if (type) {
            tmp = asInherit(typeValue);
        } else if (image && imageValue.keyword == StyleValue.Keyword.NONE) {
            typeValue = StyleValue.createIdentifier(StyleValue.Keyword.NONE);
            type = true;
        }

        if (position) {
            tmp = asInherit(positionValue);
        }

        if (image) {
            tmp = asInherit(imageValue);
        } else if (type && typeValue.keyword == StyleValue.Keyword.NONE) {
            imageValue = StyleValue.createIdentifier(StyleValue.Keyword.NONE);
            image = true;
        }
        
        // inherit is accepted only as the sole component; all three parts then become inherit.
        if (tmp != null) {
            if (count != 1) {
                unsupportedPropertyValue("list-style");
                return;
            }

            typeValue = positionValue = imageValue = tmp;
            type = position = image = true;
        }

        // Only parts that were given, or added by the none rule, are written; the others in spec
        // are left as they were.
        if (type) {
            spec.listStyleType = typeValue;
        }

        if (position) {
            spec.listStylePosition = positionValue;
        }

        if (image) {
            spec.listStyleImage = imageValue;
        }
    }

    // ***** Text *****

    // display

    private void handleDisplay(ValueComponent[] arguments) {
        // Accepts one keyword from the list, which includes the table, tree and subtable display
        // types, or inherit; anything else yields null and a warning.
        spec.display = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.display != null) {
            switch(spec.display.type) {
                case FUNCTION:
                    spec.display.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.display.keyword) {
                        case NONE:
                        case LIST_ITEM:
                        case MARKER:
                        case BLOCK:
                        case INLINE:
                        case TABLE:
                        case TABLE_ROW_GROUP:
                        case TABLE_HEADER_GROUP:
                        case TABLE_FOOTER_GROUP:
                        case TABLE_CELL:
                        case TABLE_COLUMN_GROUP:
                        case TABLE_COLUMN:
                        case SUBTABLE:

                        case TREE:
                        case TABLE_ROW:

                        case INLINE_TABLE:
                        case INLINE_BLOCK:
                        case TABLE_CAPTION:

                        case INHERIT:
                            break;

                        default:
                            spec.display = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.display == null) {
            unsupportedPropertyValue("display");
        }
    }

    // list-item-counter

    private void handleListItemCounter(ValueComponent[] arguments) {
        // Uses the same rules as content. When the conversion left an error message, it is added
        // to the warning.
        spec.listItemCounter = getContent(arguments);

        if (spec.listItemCounter == null) {
            if (lastParseError[0] != null) {
                unsupportedPropertyValue("list-item-counter", lastParseError[0]);
            } else {
                unsupportedPropertyValue("list-item-counter");
            }
        }
    }

    // counter-reset

    private void handleCounterReset(ValueComponent[] arguments) {
        // Passes 0 as the default, so a counter name with no value, as in "counter-reset: a",
        // becomes [a, 0].
        spec.counterReset = getCounterAction(arguments, 0);
        if (spec.counterReset == null) {
            unsupportedPropertyValue("counter-reset");
        }
    }

    // ***** Text *****

    // counter-increment

    private void handleCounterIncrement(ValueComponent[] arguments) {
        // Passes 1 as the default, so "counter-increment: a b 2" becomes [a, 1, b, 2].
        spec.counterIncrement = getCounterAction(arguments, 1);
        if (spec.counterIncrement == null) {
            unsupportedPropertyValue("counter-increment");
        }
    }

    /**
     * Parses a sequence of counter names, each optionally followed by a value: a NUMBER, ATTRIBUTE
     * or XPATH. The result is a flat LIST alternating name and value, with defaultNumber filling
     * in for names that have no value. none, inherit and function values are valid only as the
     * first component and return at once, ignoring the rest. Any other value, or a value that does
     * not follow a name, rejects the whole declaration.
     */
    private StyleValue getCounterAction(ValueComponent[] arg, int defaultNumber) {
        StyleValue result;

        // At most one counter name plus one value per argument.
        StyleValue[] tmp = new StyleValue[arg.length * 2];

        int count = 0;
        // identifier is true while the last name added still has no value, so the next name or the
        // end of input must add defaultNumber first.
        boolean identifier = false;

        for (int j = 0; j < arg.length; j++) {
            StyleValue v = StyleValue.fromValueComponent(arg[j], prefixToNS,
                lastParseError);
            if (v == null) {
                return null;
            }

            switch(v.type) {
                case FUNCTION:
                    if (j != 0) {
                        return null;
                    }

                    result = v;
                    result.resolveURL(baseURL);

                    return result;

                case IDENTIFIER:
                    switch(v.keyword) {
                        case NONE:
                        case INHERIT:
                            if (j != 0) {
                                return null;
                            }

                            result = v;
                            return result;

                        default:
                            break;
                    }

                    // A name directly after another name closes the previous one with the default
                    // value. For example "a b" fills four slots: [a, default, b, default].
                    if (identifier) {
                        tmp[count++] = StyleValue.createNumber(defaultNumber);
                    }

                    tmp[count++] = v;
                    identifier = true;
                    break;

                case ATTRIBUTE:
                case NUMBER:
                case XPATH:
                    // A value without a name before it, as in "2 a", or a second value in a row,
                    // as in "a 1 2", returns null.
                    if (!identifier) {
                        return null;
                    }

                    tmp[count++] = v;
                    identifier = false;
                    break;

                default:
                    return null;
            }
        }

        if (count == 0) {
            return null;
        }

        // The last name, if it has no value yet, gets the default here, so the LIST always has an
        // even length.
        if (identifier) {
            tmp[count++] = StyleValue.createNumber(defaultNumber);
        }

        return StyleValue.createList(ArrayUtil.trimToSize(tmp, count));
    }

    // ***** Text *****

    // content

    private void handleContent(ValueComponent[] arguments) {
        // Fails as a whole when any item is unsupported. The warning includes the conversion's
        // error text when there is one.
        spec.content = getContent(arguments);

        if (spec.content == null) {
            if (lastParseError[0] != null) {
                unsupportedPropertyValue("content", lastParseError[0]);
            } else {
                unsupportedPropertyValue("content");
            }
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getContent(ValueComponent[] arg) {
        // Converts all arguments together into one value or a LIST. Each item must be a function
        // or URI, which is resolved against baseURL, an attribute, counter, counters, string or
        // xpath, or one of the marker and quote keywords. A single unsupported item makes the
        // whole result null. For example a string followed by counter(c) passes as a two-item
        // LIST.
        StyleValue result;

        // Cleared first so that the content handlers see only an error left by this conversion,
        // not one from an earlier declaration.
        lastParseError[0] = null;
        result = StyleValue.fromValueComponents(arg, prefixToNS, lastParseError);

        if (result != null) {
            StyleValue[] concatenation;
            int len;

            if (result.type == StyleValue.Type.LIST) {
                concatenation = result.list;
                len = concatenation.length;
            } else {
                concatenation = new StyleValue[] { result };
                len = 1;
            }

            for (int i = 0; i < len; i++) {
                // This local variable hides the field spec. Inside the loop, spec means the
                // current item, not the StyleSpec being filled.
                StyleValue spec = concatenation[i];

                switch(spec.type) {
                    case FUNCTION:
                    case URI:
                        spec.resolveURL(baseURL);
                        continue;

                    case ATTRIBUTE:
                    case COUNTER:
                    case COUNTERS:
                    case STRING:
                    case XPATH:
                        continue;

                    default:
                        break;
                }

                switch(spec.keyword) {
                    case DISC:
                    case CIRCLE:
                    case SQUARE:
                    case OPEN_QUOTE:
                    case CLOSE_QUOTE:
                    case NO_OPEN_QUOTE:
                    case NO_CLOSE_QUOTE:
                        break;

                    default:
                        result = null;
                        return result;
                }
            }

        }

        return result;
    }

    // marker-offset

    private void handleMarkerOffset(ValueComponent[] arguments) {
        // auto is kept, and fill is turned into a NUMBER holding Integer.MAX_VALUE, so fill is
        // stored as the largest int rather than as a keyword. Other identifiers are rejected, and
        // values that are not identifiers must pass asPositiveLength.
        spec.markerOffset = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.markerOffset != null) {
            switch(spec.markerOffset.type) {
                case FUNCTION:
                    spec.markerOffset.resolveURL(baseURL);
                    break;

                case IDENTIFIER:
                    switch(spec.markerOffset.keyword) {
                        case AUTO:
                            break;

                        case FILL:
                            spec.markerOffset = StyleValue.createNumber(Integer.MAX_VALUE);
                            break;

                        default:
                            spec.markerOffset = null;
                            break;
                    }
                    break;

                default:
                    spec.markerOffset = spec.markerOffset.asPositiveLength();
                    break;
            }
        }

        if (spec.markerOffset == null) {
            unsupportedPropertyValue("marker-offset");
        }
    }

    // ***** Box *****

    // width ( <length> | Percentage | auto )

    private void handleWidth(ValueComponent[] arguments) {
        // Accepts the forms in the comment above; inherit is not accepted, because getSize has no
        // case for it.
        spec.width = getSize(arguments[0]);
        if (spec.width == null) {
            unsupportedPropertyValue("width");
        }
    }

    // height ( <length> | Percentage | auto )

    private void handleHeight(ValueComponent[] arguments) {
        spec.height = getSize(arguments[0]);
        if (spec.height == null) {
            unsupportedPropertyValue("height");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getSize(ValueComponent arg) {
        // auto is kept. Percentages must be above zero. Every other value must pass
        // asStrictlyPositiveLength, so "0%" and a zero length are both rejected.
        StyleValue result = StyleValue.fromValueComponent(arg,
                prefixToNS,
                lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case PERCENTAGE:
                    if (result.number <= 0) {
                        result = null;
                    }
                    break;

                default:
                    switch(result.keyword) {
                        case AUTO:
                            break;

                        default:
                            result = result.asStrictlyPositiveLength();
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Table and TablePart *****

    // caption-side ( top | bottom )

    private void handleCaptionSide(ValueComponent[] arguments) {
        // Only top and bottom pass; inherit is not in the list.
        spec.captionSide = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.captionSide != null) {
            switch(spec.captionSide.type) {
                case FUNCTION:
                    spec.captionSide.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.captionSide.keyword) {
                        case TOP:
                        case BOTTOM:
                            break;

                        default:
                            spec.captionSide = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.captionSide == null) {
            unsupportedPropertyValue("caption-side");
        }
    }

    // border-spacing ( [ <length> ]{1,2} )

    private void handleBorderSpacing(ValueComponent[] arguments) {
        // One value sets both spacings to the same StyleValue. Two values are taken as horizontal
        // then vertical, so "2px 4px" gives horizontal 2px and vertical 4px. Any other count
        // clears both.
        switch (arguments.length) {
            case 1:
                spec.borderVerticalSpacing = getBorderSpacing(arguments[0]);
                spec.borderHorizontalSpacing = spec.borderVerticalSpacing;
                break;

            case 2:
                spec.borderHorizontalSpacing = getBorderSpacing(arguments[0]);
                spec.borderVerticalSpacing = getBorderSpacing(arguments[1]);
                break;

            default:
                spec.borderVerticalSpacing = spec.borderHorizontalSpacing = null;
                break;
        }

        // All-or-nothing, as with the four-side shorthands: if either spacing is invalid, both are
        // cleared before the warning.
        if (spec.borderVerticalSpacing == null || spec.borderHorizontalSpacing == null) {
            spec.borderVerticalSpacing = spec.borderHorizontalSpacing = null;

            unsupportedPropertyValue("border-spacing");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getBorderSpacing(ValueComponent arg) {
        // Every value that is not a function, keywords included, is passed to asPositiveLength, so
        // only what that conversion accepts remains.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    result = result.asPositiveLength();
                    break;
            }
        }

        return result;
    }

    // column-count

    private void handleColumnCount(ValueComponent[] arguments) {
        // Uses the same check as row-span and column-span: a NUMBER of at least 1 after truncation
        // to int.
        spec.columnCount = getPositiveCount(arguments[0]);
        if (spec.columnCount == null) {
            unsupportedPropertyValue("column-count");
        }
    }

    // ***** Table and TablePart *****

    // row-span ( Integer > 0 )

    private void handleRowSpan(ValueComponent[] arguments) {
        spec.rowSpan = getPositiveCount(arguments[0]);
        if (spec.rowSpan == null) {
            unsupportedPropertyValue("row-span");
        }
    }

    // column-span ( Integer > 0 )

    private void handleColumnSpan(ValueComponent[] arguments) {
        spec.columnSpan = getPositiveCount(arguments[0]);
        if (spec.columnSpan == null) {
            unsupportedPropertyValue("column-span");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getPositiveCount(ValueComponent arg) {
        // Only NUMBER values and functions pass. The number is truncated to int before the test,
        // so 0.5 gives 0 and is rejected. The returned StyleValue itself is not changed by the
        // test.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case NUMBER:
                    if (((int)result.number) <= 0) {
                        result = null;
                    }
                    break;

                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    // start-column ( Integer >= 0 )

    private void handleStartColumn(ValueComponent[] arguments) {
        spec.startColumn = getCount(arguments[0]);
        if (spec.startColumn == null) {
            unsupportedPropertyValue("start-column");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getCount(ValueComponent arg) {
        // Like getPositiveCount, but zero is allowed. Truncation toward zero means -0.5 gives 0
        // and is accepted, while -1 is rejected.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                case NUMBER:
                    if (((int)result.number) < 0) {
                        result = null;
                    }
                    break;

                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    // show-row-column-labels

    private void handleShowRowColumnLabels(ValueComponent[] arguments) {
        // Accepts only the yes and no keywords, through getBoolean.
        spec.showRowColumnLabels = getBoolean(arguments[0]);
        if (spec.showRowColumnLabels == null) {
            unsupportedPropertyValue("show-row-column-labels");
        }
    }

    // ***** Table and TablePart *****

    // collapsible ( no | yes )

    private void handleCollapsible(ValueComponent[] arguments) {
        spec.collapsible = getBoolean(arguments[0]);
        if (spec.collapsible == null) {
            unsupportedPropertyValue("collapsible");
        }
    }

    // ***** Table and TablePart *****

    // collapsed ( no | yes )

    private void handleCollapsed(ValueComponent[] arguments) {
        spec.collapsed = getBoolean(arguments[0]);
        if (spec.collapsed == null) {
            unsupportedPropertyValue("collapsed");
        }
    }

    //--------------------------------------------------------------------------

    private StyleValue getBoolean(ValueComponent arg) {
        // Only yes and no pass; inherit and other keywords yield null.
        StyleValue result = StyleValue.fromValueComponent(arg, prefixToNS, lastParseError);
        if (result != null) {
            switch(result.type) {
                case FUNCTION:
                    result.resolveURL(baseURL);
                    break;

                default:
                    switch(result.keyword) {
                        case YES:
                        case NO:
                            break;

                        default:
                            result = null;
                            break;
                    }
                    break;
            }
        }

        return result;
    }

    // ***** Table and TablePart *****

    // not-collapsible-head ( Integer >= 0 )

    private void handleNotCollapsibleHead(ValueComponent[] arguments) {
        // A head count of zero or more after truncation, checked by getCount.
        spec.notCollapsibleHead = getCount(arguments[0]);
        if (spec.notCollapsibleHead == null) {
            unsupportedPropertyValue("not-collapsible-head");
        }
    }

    // ***** Table and TablePart *****

    // not-collapsible-foot ( Integer >= 0 )

    private void handleNotCollapsibleFoot(ValueComponent[] arguments) {
        spec.notCollapsibleFoot = getCount(arguments[0]);
        if (spec.notCollapsibleFoot == null) {
            unsupportedPropertyValue("not-collapsible-foot");
        }
    }

    // ***** Table and TablePart *****

    // collapsed-content (label() and indicator() are rejected)

    private void handleCollapsedContent(ValueComponent[] arguments) {
        // Parsed with the general content rules first. If label() or indicator() appears anywhere,
        // even nested inside another function, the whole value is replaced by a string holding the
        // localized hint text. checkCollapsedContent has already reported the warning in that
        // case.
        spec.collapsedContent = getContent(arguments);

        if (spec.collapsedContent == null) {
            unsupportedPropertyValue("collapsed-content");
        } else if (!checkCollapsedContent(spec.collapsedContent)) {
            // Replace with a hint message.
            spec.collapsedContent = StyleValue.createString(Msg.msg("replaceLabelByXPath"));
        }
    }

    /**
     * Walks the value tree and returns false at the first label() or indicator(), after issuing
     * one warning. A function's list field is walked as its arguments and a LIST's items are
     * walked in order; values of all other types pass.
     */
    private boolean checkCollapsedContent(StyleValue content) {
        switch(content.type) {
            case FUNCTION:
                if ("label".equals(content.string) || "indicator".equals(content.string)) {
                    unsupportedPropertyValue("collapsed-content", Msg.msg("replaceLabelByXPath"));
                    return false;
                }
                // Other functions: check their arguments.
                break;

            case LIST:
                break;

            default:
                return true;
        }

        // Reached only for FUNCTION and LIST values; the recursion stops at the first failing
        // item, so at most one warning is issued per declaration.
        for (StyleValue item : content.list) {
            if (!checkCollapsedContent(item)) {
                return false;
            }
        }

        return true;
    }

    // ***** Table and TablePart *****

    // collapsed-content-align ( auto | left | center | right )

    private void handleCollapsedContentAlign(ValueComponent[] arguments) {
        // Only auto, left, center and right pass; any other value yields null and a warning.
        spec.collapsedContentAlign = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.collapsedContentAlign != null) {
            switch(spec.collapsedContentAlign.type) {
                case FUNCTION:
                    spec.collapsedContentAlign.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.collapsedContentAlign.keyword) {
                        case AUTO:
                        case LEFT:
                        case CENTER:
                        case RIGHT:
                            break;

                        default:
                            spec.collapsedContentAlign = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.collapsedContentAlign == null) {
            unsupportedPropertyValue("collapsed-content-align");
        }
    }

    // ***** Table and TablePart *****

    // attribute-content-left

    private void handleAttributeContentLeft(ValueComponent[] arguments) {
        // Uses getContent like the content property, but the warning here carries no extra error
        // text even when the conversion left one in lastParseError.
        spec.attributeContentLeft = getContent(arguments);

        if (spec.attributeContentLeft == null) {
            unsupportedPropertyValue("attribute-content-left");
        }
    }

    // ***** Table and TablePart *****

    // attribute-content-middle

    private void handleAttributeContentMiddle(ValueComponent[] arguments) {
        spec.attributeContentMiddle = getContent(arguments);

        if (spec.attributeContentMiddle == null) {
            unsupportedPropertyValue("attribute-content-middle");
        }
    }

    // ***** Table and TablePart *****

    // attribute-content-right

    private void handleAttributeContentRight(ValueComponent[] arguments) {
        spec.attributeContentRight = getContent(arguments);

        if (spec.attributeContentRight == null) {
            unsupportedPropertyValue("attribute-content-right");
        }
    }

    // ***** Table and TablePart *****

    // show-attribute ( never | always | when-added )

    private void handleShowAttribute(ValueComponent[] arguments) {
        // Only never, always and when-added pass; any other value yields null and a warning.
        spec.showAttribute = StyleValue.fromValueComponent(arguments[0], prefixToNS, lastParseError);

        if (spec.showAttribute != null) {
            switch(spec.showAttribute.type) {
                case FUNCTION:
                    spec.showAttribute.resolveURL(baseURL);
                    break;

                default:
                    switch(spec.showAttribute.keyword) {
                        case NEVER:
                        case ALWAYS:
                        case WHEN_ADDED:
                            break;

                        default:
                            spec.showAttribute = null;
                            break;
                    }
                    break;
            }
        }

        if (spec.showAttribute == null) {
            unsupportedPropertyValue("show-attribute");
        }
    }
}
