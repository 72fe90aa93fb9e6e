package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A basic value within a style declaration. It is similar to
 * ValueComponent and may also represent a list of values.
 **/
public final class StyleValue {
    /* Lexical value: string, identifier, URI, unit of a dimension,
     * function or counter name. */
    public String string;
    /* Name value (NAME and ATTRIBUTE types). */
    public Name name;
    /* Arguments of a function, counter or counters, or items of a list. */
    public StyleValue[] list;
    /* Color value of the current basic value (Color type). */
    public Color color;
    /* Compiled XPath expression of the current basic value (XPath type). */
    public StringExpr xpath;
    /* Specifies the type of this StyleValue. Type.UNSPECIFIED by
     * default. */
    public Type type;
    /* Keyword of an identifier; Keyword.UNSPECIFIED if the identifier is
     * not a known keyword. */
    public Keyword keyword;
    /* Numeric value of a basic value. */
    public double number;
    /* Base URL which was used to resolve a relative url(); see
     * resolveURL. */
    public URL baseURL;

    /**
     * Each constant tells which of the public fields carry data: NUMBER, the length, angle, time
     * and frequency types, and PERCENTAGE use number; DIMENSION uses number and string; COLOR uses
     * color; XPATH uses xpath; NAME and ATTRIBUTE use name; LIST, COUNTER, COUNTERS and FUNCTION
     * use list.
     */
    public enum Type {
        /* Number or integer. */
        NUMBER,
        /* Quoted string. */
        STRING,
        /* Identifier; see keyword. */
        IDENTIFIER,
        /* Qualified name. */
        NAME,
        /* List of values. */
        LIST,
        /* Lengths. */
        LENGTH_PX,
        LENGTH_IN,
        LENGTH_CM,
        LENGTH_MM,
        LENGTH_PT,
        LENGTH_PC,
        LENGTH_EM,
        LENGTH_EX,
        /* Angles. */
        ANGLE_DEG,
        ANGLE_GRAD,
        ANGLE_RAD,
        /* Times. */
        TIME_MS,
        TIME_S,
        /* Frequencies. */
        FREQUENCY_HZ,
        FREQUENCY_KHZ,
        /* Percentage. */
        PERCENTAGE,
        /* Number followed by an unknown unit, which is stored in string. */
        DIMENSION,
        /* url(); the URI is stored in string. */
        URI,
        /* attr(); the attribute name is stored in name. */
        ATTRIBUTE,
        /* xpath(); the compiled expression is stored in xpath. */
        XPATH,
        /* counter(counter-name) or counter(counter-name, list-style). The
           counter name is stored in string and the list style in the first
           element of list. */
        COUNTER,
        /* counters(counter-name, separator) or counters(counter-name,
           separator, list-style). The counter name is stored in string, the
           separator in the first element of list and the list style in the
           second element of list. */
        COUNTERS,
        /* Color, stored as a java.awt.Color. */
        COLOR,
        /* Other functions: the name is stored in string and the arguments
           in list. */
        FUNCTION,
        /* No type. */
        UNSPECIFIED
    }

    /**
     * Recognised identifier values; UNSPECIFIED marks an identifier absent from
     * identifierToKeyword, and that table is built from toString below, so toString and fromString
     * must stay in step.
     */
    public enum Keyword {
        INHERIT,
        AUTO,
        NORMAL,
        NONE,
        DOTTED,
        DASHED,
        SOLID,
        DOUBLE,
        GROOVE,
        RIDGE,
        INSET,
        OUTSET,
        THIN,
        MEDIUM,
        THICK,
        TRANSPARENT,
        SERIF,
        SANS_SERIF,
        MONOSPACE,
        ITALIC,
        BOLD,
        SMALL,
        LARGE,
        X_SMALL,
        X_LARGE,
        XX_SMALL,
        XX_LARGE,
        LARGER,
        SMALLER,
        UNDERLINE,
        OVERLINE,
        LINE_THROUGH,
        LEFT,
        RIGHT,
        CENTER,
        BASELINE,
        TOP,
        MIDDLE,
        BOTTOM,
        SUB,
        SUPER,
        TEXT_TOP,
        TEXT_BOTTOM,
        PRE,
        NOWRAP,
        INLINE,
        BLOCK,
        MARKER,
        TABLE,
        INLINE_TABLE,
        TABLE_COLUMN_GROUP,
        TABLE_COLUMN,
        TABLE_ROW_GROUP,
        TABLE_HEADER_GROUP,
        TABLE_FOOTER_GROUP,
        TABLE_ROW,
        TABLE_CELL,
        TABLE_CAPTION,
        INLINE_BLOCK,
        TREE,
        INLINE_TREE,
        SUBTABLE,
        LIST_ITEM,
        CUSTOM,
        OPEN_QUOTE,
        CLOSE_QUOTE,
        NO_OPEN_QUOTE,
        NO_CLOSE_QUOTE,
        /* List-Style. */
        DISC,
        CIRCLE,
        SQUARE,
        DECIMAL,
        LOWER_ALPHA,
        UPPER_ALPHA,
        LOWER_ROMAN,
        UPPER_ROMAN,
        NO,
        YES,
        NEVER,
        ALWAYS,
        WHEN_ADDED,
        /* list-style-position */
        OUTSIDE,
        INSIDE,
        FILL,
        /* background-repeat. */
        REPEAT,
        REPEAT_X,
        REPEAT_Y,
        NO_REPEAT,
        UNSPECIFIED;

        /**
         * Gives the CSS spelling, with underscores turned into hyphens (LIST_ITEM becomes
         * "list-item"). A new constant with no case here falls to "???", which the static block
         * removes from the lookup table, so fromString could never return that constant.
         */
        public String toString() {
            switch (this) {
            case INHERIT: return "inherit";
            case AUTO: return "auto";
            case NORMAL: return "normal";
            case NONE: return "none";
            case DOTTED: return "dotted";
            case DASHED: return "dashed";
            case SOLID: return "solid";
            case DOUBLE: return "double";
            case GROOVE: return "groove";
            case RIDGE: return "ridge";
            case INSET: return "inset";
            case OUTSET: return "outset";
            case THIN: return "thin";
            case MEDIUM: return "medium";
            case THICK: return "thick";
            case TRANSPARENT: return "transparent";
            case SERIF: return "serif";
            case SANS_SERIF: return "sans-serif";
            case MONOSPACE: return "monospace";
            case ITALIC: return "italic";
            case BOLD: return "bold";
            case SMALL: return "small";
            case LARGE: return "large";
            case X_SMALL: return "x-small";
            case X_LARGE: return "x-large";
            case XX_SMALL: return "xx-small";
            case XX_LARGE: return "xx-large";
            case LARGER: return "larger";
            case SMALLER: return "smaller";
            case UNDERLINE: return "underline";
            case OVERLINE: return "overline";
            case LINE_THROUGH: return "line-through";
            case LEFT: return "left";
            case RIGHT: return "right";
            case CENTER: return "center";
            case BASELINE: return "baseline";
            case TOP: return "top";
            case MIDDLE: return "middle";
            case BOTTOM: return "bottom";
            case SUB: return "sub";
            case SUPER: return "super";
            case TEXT_TOP: return "text-top";
            case TEXT_BOTTOM: return "text-bottom";
            case PRE: return "pre";
            case NOWRAP: return "nowrap";
            case INLINE: return "inline";
            case BLOCK: return "block";
            case MARKER: return "marker";
            case TABLE: return "table";
            case INLINE_TABLE: return "inline-table";
            case TABLE_COLUMN_GROUP: return "table-column-group";
            case TABLE_COLUMN: return "table-column";
            case TABLE_ROW_GROUP: return "table-row-group";
            case TABLE_HEADER_GROUP: return "table-header-group";
            case TABLE_FOOTER_GROUP: return "table-footer-group";
            case TABLE_ROW: return "table-row";
            case TABLE_CELL: return "table-cell";
            case TABLE_CAPTION: return "table-caption";
            case INLINE_BLOCK: return "inline-block";
            case TREE: return "tree";
            case INLINE_TREE: return "inline-tree";
            case SUBTABLE: return "subtable";
            case LIST_ITEM: return "list-item";
            case CUSTOM: return "custom";
            case OPEN_QUOTE: return "open-quote";
            case CLOSE_QUOTE: return "close-quote";
            case NO_OPEN_QUOTE: return "no-open-quote";
            case NO_CLOSE_QUOTE: return "no-close-quote";
            case DISC: return "disc";
            case CIRCLE: return "circle";
            case SQUARE: return "square";
            case DECIMAL: return "decimal";
            case LOWER_ALPHA: return "lower-alpha";
            case UPPER_ALPHA: return "upper-alpha";
            case LOWER_ROMAN: return "lower-roman";
            case UPPER_ROMAN: return "upper-roman";
            case NO: return "no";
            case YES: return "yes";
            case NEVER: return "never";
            case ALWAYS: return "always";
            case WHEN_ADDED: return "when-added";
            case OUTSIDE: return "outside";
            case INSIDE: return "inside";
            case FILL: return "fill";
            case REPEAT: return "repeat";
            case REPEAT_X: return "repeat-x";
            case REPEAT_Y: return "repeat-y";
            case NO_REPEAT: return "no-repeat";
            default: return "???";
            }
        }

        /**
         * Case-sensitive lookup: "bold" gives BOLD, but "Bold" gives UNSPECIFIED. An unknown or
         * null key yields UNSPECIFIED rather than null, so switches over the result need no null
         * check.
         */
        public static Keyword fromString(String s) {
            Keyword keyword = identifierToKeyword.get(s);
            return keyword == null ? UNSPECIFIED : keyword;
        }
    }

    /* Convert an identifier to the corresponding Keyword. */
    private static HashMap<String,Keyword> identifierToKeyword =
        new HashMap<String,Keyword>();

    static {
        // Used by Keyword.fromString().
        for (Keyword k : Keyword.values()) { 
            // Every constant is registered under its toString spelling; UNSPECIFIED and any
            // constant without a toString case all land on the key "???".
            identifierToKeyword.put(k.toString(),  k);
        }
        // Dropping "???" keeps that placeholder spelling from ever looking up a keyword.
        identifierToKeyword.remove("???");

        // Aliases.

        identifierToKeyword.put("justify",  Keyword.LEFT);
        identifierToKeyword.put("oblique",  Keyword.ITALIC);
        identifierToKeyword.put("bolder",  Keyword.BOLD);
        identifierToKeyword.put("lighter",  Keyword.NORMAL);
        identifierToKeyword.put("lower-latin",  Keyword.LOWER_ALPHA);
        identifierToKeyword.put("upper-latin",  Keyword.UPPER_ALPHA);
    }

    /**
     * Private, so instances come only from the create* factories, copy, fromValueComponent and
     * NO_VALUE; every instance starts as UNSPECIFIED type and keyword with all other fields at
     * Java defaults.
     */
    private StyleValue() {
        type = Type.UNSPECIFIED;
        keyword = Keyword.UNSPECIFIED;
    }

    /**
     * The list array is rebuilt with a recursive copy of each item, so the copy can be edited or
     * retyped (for example by asLength) without touching the original; name, color and xpath are
     * assigned by reference, and baseURL keeps its default of null in the copy.
     */
    public StyleValue copy() {
        StyleValue value = new StyleValue();

        value.type = type;
        value.keyword = keyword;
        value.number = number;
        value.string = string;
        value.name = name;

        // A non-null list is assumed to hold no null items, since each item's copy() is called.
        if (list != null) {
            int len = list.length;
            value.list = new StyleValue[len];
            for (int n=0; n<len; ++n) {
                value.list[n] = list[n].copy();
            }
        }

        value.color = color;
        value.xpath = xpath;
        return value;
    }

    public static StyleValue createNumber(double number) {
        StyleValue value = new StyleValue();
        value.initNumber(number);
        return value;
    }

    /**
     * Each init* method sets type and only the fields that type uses; fields set by an earlier
     * init keep their old values, so a former STRING re-inited as a NUMBER still holds its string.
     */
    public void initNumber(double number) {
        this.type = Type.NUMBER;
        this.number = number;
    }

    public static StyleValue createString(String string) {
        StyleValue value = new StyleValue();
        value.initString(string);
        return value;
    }

    public void initString(String string) {
        this.type = Type.STRING;
        this.string = string;
    }

    /**
     * Factory for a free-form identifier; see initIdentifier(String) for the lowercasing and
     * keyword lookup.
     */
    public static StyleValue createIdentifier(String keys) {
        StyleValue value = new StyleValue();
        value.initIdentifier(keys);
        return value;
    }

    /**
     * Lowercasing before the lookup makes identifiers case-insensitive here: "Sans-Serif" becomes
     * "sans-serif" and keyword SANS_SERIF, and "Oblique" becomes "oblique" with keyword ITALIC
     * through the alias table.
     */
    public void initIdentifier(String keys) {
        this.type = Type.IDENTIFIER;
        this.string = keys.toLowerCase();
        this.keyword = Keyword.fromString(this.string);
    }

    public static StyleValue createIdentifier(Keyword keyword) {
        StyleValue value = new StyleValue();
        value.initIdentifier(keyword);
        return value;
    }

    /**
     * The string is derived from the keyword, for example LIST_ITEM gives "list-item"; passing
     * UNSPECIFIED gives the string "???".
     */
    public void initIdentifier(Keyword keyword) {
        this.type = Type.IDENTIFIER;
        this.string = keyword.toString();
        this.keyword = keyword;
    }

    public static StyleValue createName(Name name) {
        StyleValue value = new StyleValue();
        value.initName(name);
        return value;
    }

    public void initName(Name name) {
        this.type = Type.NAME;
        this.name = name;
    }

    public static StyleValue createList(StyleValue... values) {
        StyleValue value = new StyleValue();
        value.initList(values);
        return value;
    }

    /**
     * The given array is stored as is, not copied, so later writes to it change this value's
     * items.
     */
    public void initList(StyleValue[] list) {
        this.type = Type.LIST;
        this.list = list;
    }

    public static StyleValue createLength(double number, Type type) {
        StyleValue value = new StyleValue();
        value.initLength(number, type);
        return value;
    }

    /**
     * Accepts the angle, time and frequency types as well as lengths, because all of them are just
     * a number plus a fixed unit type.
     */
    public void initLength(double number, Type type) {
        switch (type) {
        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
        case ANGLE_DEG:
        case ANGLE_GRAD:
        case ANGLE_RAD:
        case TIME_MS:
        case TIME_S:
        case FREQUENCY_HZ:
        case FREQUENCY_KHZ:
            this.type = type;
            this.number = number;
            break;
        // PERCENTAGE, DIMENSION, NUMBER and every non-unit type are refused here; they have their
        // own init methods.
        default:
            throw new IllegalArgumentException(type + ", invalid type");
        }
    }

    public static StyleValue createDimension(double number, String unit) {
        StyleValue value = new StyleValue();
        value.initDimension(number, unit);
        return value;
    }

    /**
     * DIMENSION keeps an unrecognised unit text in string, for example 3 with "vw".
     */
    public void initDimension(double number, String unit) {
        this.type = Type.DIMENSION;
        this.number = number;
        this.string = unit;
    }

    public static StyleValue createPercentage(double percent) {
        StyleValue value = new StyleValue();
        value.initPercentage(percent);
        return value;
    }

    public void initPercentage(double percent) {
        this.type = Type.PERCENTAGE;
        this.number = percent;
    }

    public static StyleValue createURI(String uri) {
        StyleValue value = new StyleValue();
        value.initURI(uri);
        return value;
    }

    /**
     * The URI is kept as written; resolveURL later replaces it with an absolute form.
     */
    public void initURI(String uri) {
        this.type = Type.URI;
        this.string = uri;
    }

    public static StyleValue createAttribute(Name name) {
        StyleValue value = new StyleValue();
        value.initAttribute(name);
        return value;
    }

    public void initAttribute(Name name) {
        this.type = Type.ATTRIBUTE;
        this.name = name;
    }

    public static StyleValue createXPath(StringExpr xpath) {
        StyleValue value = new StyleValue();
        value.initXPath(xpath);
        return value;
    }

    public void initXPath(StringExpr xpath) {
        this.type = Type.XPATH;
        this.xpath = xpath;
    }

    public static StyleValue createCounter(String counterName,
                                           String listStyle) {
        StyleValue value = new StyleValue();
        value.initCounter(counterName, listStyle);
        return value;
    }

    /**
     * The list style goes through createIdentifier(String), so it is lowercased and mapped to a
     * keyword; "Lower-Roman" becomes keyword LOWER_ROMAN.
     */
    public void initCounter(String counterName, String listStyle) {
        this.type = Type.COUNTER;
        this.string = counterName;
        this.list = new StyleValue[1];
        this.list[0] = createIdentifier(listStyle);
    }

    public static StyleValue createCounters(String counterName,
                                            String separator,
                                            String listStyle) {
        StyleValue value = new StyleValue();
        value.initCounters(counterName, separator, listStyle);
        return value;
    }

    /**
     * Layout matches what fromValueComponent builds for counters(): list[0] is the separator as a
     * STRING and list[1] the list style as an IDENTIFIER.
     */
    public void initCounters(String counterName,
                             String separator,
                             String listStyle) {
        this.type = Type.COUNTERS;
        this.string = counterName;
        this.list = new StyleValue[2];
        this.list[0] = createString(separator);
        this.list[1] = createIdentifier(listStyle);
    }

    public static StyleValue createColor(Color color) {
        StyleValue value = new StyleValue();
        value.initColor(color);
        return value;
    }

    public void initColor(Color color) {
        this.type = Type.COLOR;
        this.color = color;
    }

    public static StyleValue createFunction(String name, 
                                            StyleValue... arguments) {
        StyleValue value = new StyleValue();
        value.initFunction(name, arguments);
        return value;
    }

    /**
     * The varargs array becomes list directly; calling with no arguments leaves list as an empty
     * array, not null.
     */
    public void initFunction(String name, StyleValue... arguments) {
        this.type = Type.FUNCTION;
        this.string = name;
        this.list = arguments;
    }

    /*************************************************************************
     * From ValueComponent.
     *************************************************************************/

    static StyleValue fromValueComponents(ValueComponent[] vc,
                                          PrefixToNamespace prefixToNamespace,
                                          String[] why) {
        // Zero components give null, one component is returned unwrapped rather than as a one-item
        // LIST, and several become a LIST. The why array is passed down so a nested failure can
        // report a reason in why[0].
        int len = vc.length;
        switch (len) {
        case 0:
            return null;

        case 1:
            return fromValueComponent(vc[0], prefixToNamespace, why);

        default:
            {
                StyleValue value = new StyleValue();
                value.type = Type.LIST;
                value.list = new StyleValue[len];

                for (int i = 0; i < len; ++i) {
                    StyleValue valueComponent =
                        fromValueComponent(vc[i], prefixToNamespace, why);
                    // One failing component rejects the whole value, so a partial LIST is never
                    // returned.
                    if (valueComponent == null) {
                        return null;
                    } else {
                        value.list[i] = valueComponent;
                    }
                }

                return value;
            }
        }
    }

    static StyleValue fromValueComponent(ValueComponent vc,
                                         PrefixToNamespace prefixToNamespace,
                                         String[] why) {
        // The one-element ns array only holds the result of the prefix lookup. Each case sets type
        // and its data fields, and any input it cannot express returns null.
        Namespace[] ns;
        StyleValue value = new StyleValue();

        switch (vc.type) {
        // A prefixed name needs its prefix bound through prefixToNamespace; an unbound prefix
        // rejects the value.
        case ValueComponent.QUALIFIED_NAME:
            ns = new Namespace[1];
            ns[0] = prefixToNamespace(prefixToNamespace, vc.prefix);
            if (ns[0] == null) { 
                return null; 
            }
            value.type = Type.NAME;
            value.name = Name.get(ns[0], vc.stringValue);
            break;

        case ValueComponent.NUMBER:
            value.type = Type.NUMBER;
            value.number = vc.numericValue;
            break;
 
        case ValueComponent.PERCENTAGE:
            value.type = Type.PERCENTAGE;
            value.number = vc.numericValue;
            break;
 
        // DIMENSION keeps the unit text from the parser, with no check against known units.
        case ValueComponent.DIMENSION:
            value.type = Type.DIMENSION;
            value.number = vc.numericValue;
            value.string = vc.unit;
            break;
 
        // Unit comparisons are exact and case-sensitive, so "Hz" or "KHZ" are rejected here.
        case ValueComponent.FREQUENCY:
            value.number = vc.numericValue;
            if ("hz".equals(vc.unit)) {
                value.type = Type.FREQUENCY_HZ;
            } else if ("khz".equals(vc.unit)) {
                value.type = Type.FREQUENCY_KHZ;
            } else {
                return null;
            }
            break;
 
        case ValueComponent.TIME:
            value.number = vc.numericValue;
            if ("ms".equals(vc.unit)) {
                value.type = Type.TIME_MS;
            } else if ("s".equals(vc.unit)) {
                value.type = Type.TIME_S;
            } else {
                return null;
            }
            break;

        case ValueComponent.ANGLE:
            value.number = vc.numericValue;
            if ("deg".equals(vc.unit)) {
                value.type = Type.ANGLE_DEG;
            } else if ("rad".equals(vc.unit)) {
                value.type = Type.ANGLE_RAD;
            } else if ("grad".equals(vc.unit)) {
                value.type = Type.ANGLE_GRAD;
            } else {
                return null;
            }
            break;
 
        // The eight absolute and relative length units map one to one onto the LENGTH_* types; any
        // other unit string rejects the value.
        case ValueComponent.LENGTH:
            value.number = vc.numericValue;
            if ("em".equals(vc.unit)) {
                value.type = Type.LENGTH_EM;
            } else if ("ex".equals(vc.unit)) {
                value.type = Type.LENGTH_EX;
            } else if ("pt".equals(vc.unit)) {
                value.type = Type.LENGTH_PT;
            } else if ("px".equals(vc.unit)) {
                value.type = Type.LENGTH_PX;
            } else if ("in".equals(vc.unit)) {
                value.type = Type.LENGTH_IN;
            } else if ("cm".equals(vc.unit)) {
                value.type = Type.LENGTH_CM;
            } else if ("mm".equals(vc.unit)) {
                value.type = Type.LENGTH_MM;
            } else if ("pc".equals(vc.unit)) {
                value.type = Type.LENGTH_PC;
            } else {
                return null;
            }
            break;
 
        case ValueComponent.STRING:
            value.type = Type.STRING;
            value.string = vc.stringValue;
            break;
 
        case ValueComponent.URI:
            value.type = Type.URI;
            value.string = vc.stringValue;
            break;

        // Unlike initIdentifier(String), the parser's text is not lowercased here, so the keyword
        // match is case-sensitive: "BOLD" gets keyword UNSPECIFIED.
        case ValueComponent.IDENTIFIER:
            value.type = Type.IDENTIFIER;
            value.string = vc.stringValue;
            value.keyword = Keyword.fromString(value.string);
            break;

        // hexColor holds three components, passed in order as red, green and blue to the opaque
        // Color constructor.
        case ValueComponent.HEX_COLOR:
            value.type = Type.COLOR;
            value.color = new Color(vc.hexColor[0],
                                    vc.hexColor[1],
                                    vc.hexColor[2]);
            break;

        // attr, counter, counters, rgb and xpath are checked first, in that order, and each
        // validates its argument count and types; any other name becomes a generic FUNCTION.
        case ValueComponent.FUNCTION:
            {
                String functionName = vc.functionName;
                ValueComponent[] args = vc.functionArguments;

                if (functionName.equals("attr")) {
                    if (args.length != 1) {
                        return null;
                    }

                    // The single argument may be a prefixed name, or an identifier or string that
                    // is read as an unprefixed local name.
                    switch (args[0].type) {
                    case ValueComponent.QUALIFIED_NAME:
                        ns = new Namespace[1];
                        ns[0] = prefixToNamespace(prefixToNamespace, args[0].prefix);
                        if (ns[0] == null) { 
                            return null;
                        }
                        value.name = Name.get(ns[0], args[0].stringValue);
                        break;
                    // A null prefix maps to Namespace.NONE, so attr(title) and attr("title") both
                    // name the attribute title in no namespace.
                    case ValueComponent.IDENTIFIER:
                    case ValueComponent.STRING:
                        ns = new Namespace[1];
                        ns[0] = prefixToNamespace(prefixToNamespace, null);
                        if (ns[0] == null) { 
                            return null;
                        }
                        value.name = Name.get(ns[0], args[0].stringValue);
                        break;
                    default:
                        return null;
                    }

                    value.type = Type.ATTRIBUTE;
                } else if (functionName.equals("counter")) {
                    value.list = new StyleValue[1];
                    value.list[0] = createIdentifier(Keyword.DECIMAL);

                    switch (args.length) {
                    case 1:
                        break;
                    case 2:
                        if (args[1].type == ValueComponent.IDENTIFIER) {
                            // fromString is case-sensitive and also maps aliases, so "lower-latin"
                            // is accepted as LOWER_ALPHA while "Decimal" or "disc" reject the
                            // counter.
                            Keyword keyword=Keyword.fromString(args[1].stringValue);
                            switch (keyword) {
                            case DECIMAL:
                                break; // already set
                            case LOWER_ALPHA:
                            case UPPER_ALPHA:
                            case LOWER_ROMAN:
                            case UPPER_ROMAN:
                                value.list[0] = createIdentifier(keyword);
                                break;
                            default:
                                return null;
                            }
                        } else {
                            return null;
                        }
                        break;
                    default:
                        return null;
                    }

                    // The counter name is checked only after the argument count and style, so
                    // counter("c") with a string name is still rejected.
                    if (args[0].type == ValueComponent.IDENTIFIER) {
                        value.type = Type.COUNTER;
                        value.string = args[0].stringValue;
                    } else {
                        return null;
                    }
                } else if (functionName.equals("counters")) {
                    value.list = new StyleValue[2];
                    // The first element of the list is set below.
                    value.list[1] = createIdentifier(Keyword.DECIMAL);

                    // Two or three arguments are allowed; any other count fails before the types
                    // of args[0] and args[1] are checked.
                    switch (args.length) {
                    case 2:
                        break;
                    case 3:
                        if (args[2].type == ValueComponent.IDENTIFIER) {
                            Keyword keyword=Keyword.fromString(args[2].stringValue);
                            switch (keyword) {
                            case DECIMAL:
                                break; // already set
                            case LOWER_ALPHA:
                            case UPPER_ALPHA:
                            case LOWER_ROMAN:
                            case UPPER_ROMAN:
                                value.list[1] = createIdentifier(keyword);
                                break;
                            default:
                                return null;
                            }
                        } else {
                            return null;
                        }
                        break;
                    default:
                        return null;
                    }

                    // The name must be an identifier and the separator a quoted string;
                    // counters(item, dot) fails.
                    if (args[0].type == ValueComponent.IDENTIFIER &&
                        args[1].type == ValueComponent.STRING) {
                        value.type = Type.COUNTERS;
                        value.string = args[0].stringValue;
                        value.list[0] = createString(args[1].stringValue);
                    } else {
                        return null;
                    }
                } else if (functionName.equals("rgb")) {
                    int[] rgb = ParseUtil.functionArgumentsToRGB(args);
                    if (rgb == null) {
                        return null;
                    }

                    value.type = Type.COLOR;
                    value.color = new Color(rgb[0], rgb[1], rgb[2]);
                } else if (functionName.equals("xpath")) {
                    StringExpr expr = null;

                    if (args.length == 1 && args[0].type == ValueComponent.STRING) {
                        try {
                            // The expression is compiled once here with the stylesheet's prefix
                            // mappings, and later evaluation reuses it.
                            expr = ExprParser.parseStringExpr(args[0].stringValue, 
                                                              prefixToNamespace, true);
                        } catch (ParseException ex) {
                            // why is optional; when given, its first slot receives a localised
                            // message naming the expression text and the parse failure.
                            if (why != null) {
                                why[0] = Msg.msg("cannotParseXPath", args[0].stringValue,
                                                 ThrowableUtil.reason(ex));
                            }
                        }
                    }

                    // Covers both a wrong argument shape and a parse failure.
                    if (expr == null) {
                        return null;
                    }

                    value.type = Type.XPATH;
                    value.xpath = expr;
                } else {
                    value.type = Type.FUNCTION;
                    value.string = functionName;
                    int len = args.length;
                    value.list = new StyleValue[len];
                    for (int i = 0; i < len; ++i) {
                        StyleValue valueComponent = fromValueComponent(args[i],
                                                                       prefixToNamespace,
                                                                       why);
                        if (valueComponent == null) {
                            return null;
                        } else {
                            value.list[i] = valueComponent;
                        }
                    }
                }
            }
            break;

        // Component types with no mapping here reject the value.
        default:
            return null;
        }

        return value;
    }

    /**
     * Returns Namespace.NONE for a missing or empty prefix, ANY_NAMESPACE for a prefix starting
     * with '*', XML for "xml", and otherwise whatever the resolver gives; with no resolver, any
     * other prefix yields null.
     */
    private static Namespace prefixToNamespace(PrefixToNamespace prefixToNamespace,
                                               String prefix) {
        Namespace ns = null;

        if (prefix == null) {
            ns = Namespace.NONE;
        } else if (prefix.length() == 0) {
            ns = Namespace.NONE;
        } else if (prefix.charAt(0) == '*') {
            ns = Namespace.ANY_NAMESPACE;
        } else {
            // "xml" is fixed and is never looked up in the resolver.
            if ("xml".equals(prefix)) {
                ns = Namespace.XML;
            } else {
                ns = (prefixToNamespace != null ?
                      prefixToNamespace.prefixToNamespace(prefix) : null);
            }
        }

        return ns; // may be null
    }

    /**
     * A null base leaves the value unchanged. URI values are rewritten in place to the resolved
     * external form, while FUNCTION and LIST values pass the base down to their items; other
     * types, COUNTER and COUNTERS included, are left alone.
     */
    public void resolveURL(URL baseURL) {
        if (baseURL == null) { return; }

        switch (type) {
        case URI:
            this.baseURL = baseURL;
            // Resolution goes through XMLCatalogs, so catalog mappings can apply before plain
            // relative resolution; if the URL is malformed the original string stays, although
            // baseURL is already recorded.
            try {
                string = XMLCatalogs.resolveURI(string, 
                                                baseURL).toExternalForm();
            } catch (MalformedURLException ex) {
                // ignored
            }
            break;

        case FUNCTION:
        case LIST:
            this.baseURL = baseURL;
            // Assumes list is non-null for FUNCTION and LIST, which holds for values built by this
            // class's factories and fromValueComponent.
            for (int i=0; i<list.length; ++i) {
                list[i].resolveURL(baseURL);
            }
            break;
        }
    }

    /**
     * A bare NUMBER counts as a length, matching asLength, which turns it into pixels.
     */
    public boolean isLength() {
        switch (type) {
        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
        case NUMBER: 
            return true;
        default: 
            return false;
        }
    }

    /**
     * @return null if this value is not a valid length. Number and length
     * are interchangeable--a number automatically becomes a px length.
     **/
    public StyleValue asLength() {
        // Not a pure check: a NUMBER is retyped in place to LENGTH_PX, so after asLength() a value
        // 12 reads as 12px for every holder of this instance.
        switch (type) {
        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
            break;
        case NUMBER: 
            type = Type.LENGTH_PX;
            break;
        default: 
            return null;
        }

        return this;
    }

    /**
     * @return null if this value is not a positive length, i.e. if it is
     * not a valid length or if its value is (strictly) negative.
     * Number and length are interchangeable--a number automatically becomes
     * a px length.
     **/
    public StyleValue asPositiveLength() {
        // Same in-place NUMBER to LENGTH_PX change as asLength, and it happens before the sign
        // test, so NUMBER -3 becomes LENGTH_PX even though null is returned.
        switch (type) {
        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
            break;
        case NUMBER: 
            type = Type.LENGTH_PX;
            break;
        default: 
            return null;
        }
 
        // Zero passes here: 0px returns this, -0.5em returns null.
        return (number >= 0) ? this : null;
    }

    /**
     * @return null if this value is not a strictly positive length, i.e.
     * if it is not a valid length or if its value is negative or zero.
     * Number and length are interchangeable--a number automatically becomes
     * a px length.
     **/
    public StyleValue asStrictlyPositiveLength() {
        // Same retyping as asLength, also done before the sign test.
        switch (type) {
        case LENGTH_PX:
        case LENGTH_IN:
        case LENGTH_CM:
        case LENGTH_MM:
        case LENGTH_PT:
        case LENGTH_PC:
        case LENGTH_EM:
        case LENGTH_EX:
            break;
        case NUMBER: 
            type = Type.LENGTH_PX;
            break;
        default: 
            return null;
        }
 
        // Zero fails here, unlike asPositiveLength: 0pt returns null.
        return (number > 0) ? this : null;
    }

    /**
     * COLOR values are returned as they are; an identifier that ParseUtil.nameToRGB knows is
     * turned into a COLOR in place. Any other type, or an unknown name, gives null.
     */
    public StyleValue asColor() {
        switch (type) {
        case COLOR: 
            return this;

        case IDENTIFIER:
            {
                // Only named colours are handled here; "transparent" is not special-cased, unlike
                // parseColor.
                int[] rgb = ParseUtil.nameToRGB(string);
                if (rgb == null) { 
                    return null; 
                }

                // Asymetric conversion (many identifier's -> one color)
                // nevertheless let's replace this by a color.
                type = Type.COLOR;
                // Clearing keyword and string keeps the retyped value consistent with a value
                // built by createColor.
                keyword = Keyword.UNSPECIFIED;
                string = null;
                color = new Color(rgb[0], rgb[1], rgb[2]);

                return this;
            }

        default: 
            return null; 
        }
    }

    /*************************************************************************
     * External access.
     *************************************************************************/

    public String stringValue() { 
        // With no element, ATTRIBUTE, XPATH and FUNCTION values yield null, and only IDENTIFIER
        // and STRING give text.
        return stringValue(null); 
    }

    /**
     * Get the string value of this StyleValue. Works for FUNCTION,
     * IDENTIFIER, STRING, ATTRIBUTE and XPATH. FUNCTION, ATTRIBUTE and
     * XPATH are evaluated against the specified element.
     *
     * @param e if null, FUNCTION, ATTRIBUTE and XPATH values give null.
     *
     * @return the string value, or null if this StyleValue could not be
     * converted to a String.
     **/
    public String stringValue(Element e) {
        // result stays null for every type not handled below, such as NUMBER or COLOR, and for a
        // function name not listed below.
        String result = null;

        switch (type) {
        // FUNCTION is matched by name in string against four element functions; arguments in list
        // are ignored.
        case FUNCTION:
            if (e != null) {
                // Turns the local name into a readable label, for example "orderLine" into "Order
                // line".
                if ("element-label".equals(string)) {
                    result = nameToLabel(e.getLocalName());
                } else if ("element-local-name".equals(string)) {
                    result = e.getLocalName();
                } else if ("element-name".equals(string)) {
                    result = e.getName().format(false, e);
                } else if ("element-namespace-uri".equals(string)) {
                    result = e.getNamespace().uri;
                }
            }
            break;

        // An identifier gives its stored string: lowercased when built by initIdentifier(String),
        // as written when it came from the parser.
        case IDENTIFIER:
        case STRING: 
            result = string; 
            break;

        case ATTRIBUTE: 
            if (e != null) { 
                result = e.getAttribute(name); 
            }
            break;

        case XPATH:
            if (e != null) {
                result = evalXPath(xpath, e);
            }
            break;
        }

        return result;
    }

    /**
     * Each call gets a fresh ExprContextImpl, and an evaluation error is reported as null, the
     * same result as for a missing element.
     */
    private static String evalXPath(StringExpr expr, Element e) {
        String result = null;

        try {
            result = expr.eval(e, new ExprContextImpl());
        } catch (EvalException ex) {
            // ignored
        }

        return result;
    }

    /**
     * Evaluates <code>decode-uri(arg)</code>: the string value of arg for
     * element e, with its %XX escapes decoded.
     *
     * @return null if this is not such a function or if arg has no string
     * value.
     */
    public String invokeDecodeURI(Element e) {
        // Only the shape is checked, not the name in string, so any one-argument FUNCTION is
        // evaluated this way.
        if (type != Type.FUNCTION || list == null || list.length != 1) {
            return null;
        }
        // The argument is evaluated with stringValue(e), so a string, identifier, attr(), xpath()
        // or element-* function can feed the decoding.
        return URIComponent.decode(list[0].stringValue(e));
    }

    /**
     * Evaluates <code>property(name)</code>: the value, as a string, of
     * the property of element e whose name is the argument of this
     * function.
     *
     * @return null if this is not such a function or if e has no such
     * property.
     */
    public String invokeProperty(Element e, PrefixToNamespace prefixToNamespace) {
        // As with invokeDecodeURI, the function name in string is not checked here.
        if (type != Type.FUNCTION || list == null || list.length != 1) {
            return null;
        }
        // The argument is turned into a Name with nameValue, so a prefixed string is resolved
        // through prefixToNamespace.
        Name propertyName = list[0].nameValue(e, prefixToNamespace);
        Object value = (propertyName == null) ? null : e.getProperty(propertyName);
        return (value == null) ? null : value.toString();
    }

    /**
     * With no element, only IDENTIFIER, STRING and NAME values can give a Name.
     */
    public Name nameValue(PrefixToNamespace prefixToNamespace) { 
        return nameValue(null, prefixToNamespace); 
    }

    /**
     * Get the name value of this StyleValue. Works for FUNCTION,
     * IDENTIFIER, STRING, ATTRIBUTE, XPATH and NAME. Prefixes in the values
     * of ATTRIBUTE's and XPATH's are resolved using the namespaces of the
     * specified element. Prefixes in IDENTIFIER's and STRING's are
     * resolved via the namespace context specified by the
     * prefixToNamespace parameter.
     *
     * @return the name value, or null if this StyleValue could not be
     *              converted to a Name.
     */
    public Name nameValue(Element e, PrefixToNamespace prefixToNamespace) {
        // qName collects the text to parse and p2n the namespace context used to parse it; NAME
        // and element functions return directly.
        String qName = null;
        // Identifiers and strings come from the stylesheet, so their prefixes use the stylesheet's
        // mappings.
        PrefixToNamespace p2n = prefixToNamespace;

        switch (type) {
        case FUNCTION:
            if (e != null) {
                if ("element-name".equals(string)) {
                    return e.getName();
                } else if ("element-local-name".equals(string)) {
                    return Name.get(e.getLocalName());
                }
            }
            break;

        case IDENTIFIER:
        case STRING:
            qName = string;
            break;

        case ATTRIBUTE: 
            if (e != null) {
                qName = e.getAttribute(name);
                // Text taken from the document uses the element itself as the prefix context, so a
                // prefix in the attribute value is resolved with the document's namespace
                // declarations, not the stylesheet's.
                p2n = e;
            }
            break;

        case XPATH:
            if (e != null) {
                qName = evalXPath(xpath, e);
                p2n = e;
            }
            break;

        case NAME:
            return name;
        }

        // Types not handled above, or an attribute that is absent, leave qName null and give null.
        if (qName != null) {
            // When Name.parse returns null, a text that is still an XML name is accepted, so a
            // prefixed name whose prefix parsing could not resolve becomes a Name with that whole
            // text instead of failing.
            Name n = Name.parse(qName, true, p2n);
            if (n == null && XMLText.isName(qName)) {
                // Accept names which do not belong to an active namespace.
                n = Name.get(qName);
            }
 
            return n;
        } else {
            return null;
        }
    }

    /**
     * With no element, ATTRIBUTE and XPATH values give ifNotBoolean.
     */
    public boolean booleanValue(boolean ifNotBoolean) {
        return booleanValue(null, ifNotBoolean);
    }
    
    /**
     * Numbers are true when non-zero (0.5 is true, 0 is false); texts are matched against
     * yes/true/on/1 and no/false/off/0. Anything else, including "2" or a missing attribute,
     * returns ifNotBoolean.
     */
    public boolean booleanValue(Element e, boolean ifNotBoolean) {
        String s;

        switch (type) {
        case NUMBER: 
            return number != 0;
        case IDENTIFIER:
            // The YES and NO keywords decide at once; any other identifier falls through to the
            // text comparison below.
            switch (keyword) {
            case NO:
                return false;
            case YES:
                return true;
            }
            // An identifier such as "on" or "True" (kept as written when parsed) is still
            // recognised by the case-insensitive comparison below.
            s = string;
            break;
        case ATTRIBUTE:
            s = e != null ? e.getAttribute(name) : null;
            break;
        case XPATH:
            s = e != null ? evalXPath(xpath, e) : null;
            break;
        case STRING:
            s = string;
            break;
        default:
            return ifNotBoolean;
        }

        // Only "1" and "0" are accepted as numbers here, and the text is not trimmed, so " yes"
        // gives ifNotBoolean.
        if (s != null) {
            if (s.equalsIgnoreCase("yes") ||
                s.equalsIgnoreCase("true") ||
                s.equalsIgnoreCase("on") ||
                s.equals("1")) {
                return true;

            } else if (s.equalsIgnoreCase("no") ||
                       s.equalsIgnoreCase("false") ||
                       s.equalsIgnoreCase("off") ||
                       s.equals("0")) {
                return false;

            } else {
                return ifNotBoolean;
            }
        } else {
            return ifNotBoolean;
        }
    }

    public double doubleValue(double ifNotDouble) {
        return doubleValue(null, ifNotDouble);
    }

    /**
     * Only NUMBER is read directly; a length such as 12px is a different type and returns
     * ifNotDouble, and so does an IDENTIFIER.
     */
    public double doubleValue(Element e, double ifNotDouble) {
        String s;

        switch (type) {
        case NUMBER: 
            return number;
        case ATTRIBUTE:
            s = e != null ? e.getAttribute(name) : null;
            break;
        case XPATH:
            s = e != null ? evalXPath(xpath, e) : null;
            break;
        case STRING:
            s = string;
            break;
        // Double.parseDouble ignores leading and trailing whitespace, so an attribute value " 1.5
        // " gives 1.5.
        default:
            return ifNotDouble;
        }

        if (s != null) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException ex) {
            }
        }
        return ifNotDouble;
    }

    /**
     * With no element, only NUMBER and STRING values can give an int.
     */
    public int intValue(int ifNotInt) {
        return intValue(null, ifNotInt);
    }

    public int intValue(Element e, int ifNotInt) {
        String s;

        switch (type) {
        case NUMBER: 
            // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            return (int) number;
        case ATTRIBUTE:
            s = e != null ? e.getAttribute(name) : null;
            break;
        case XPATH:
            s = e != null ? evalXPath(xpath, e) : null;
            break;
        case STRING:
            s = string;
            break;
        default:
            return ifNotInt;
        }

        if (s != null) {
            try {
                // Integer.parseInt accepts only an optional sign and digits, so "2.5" or " 3" give
                // ifNotInt, even though a NUMBER 2.5 gives 2.
                return Integer.parseInt(s);
            } catch (NumberFormatException ex) {
            }
        }
        return ifNotInt;
    }

    public Color colorValue() { 
        return colorValue(null); 
    }

    /**
     * Get the color of this StyleValue. Works for COLOR, IDENTIFIER,
     * STRING, ATTRIBUTE and XPATH.
     *
     * @return the color of this StyleValue if it was a valid color
     * specification; null otherwise.
     **/
    public Color colorValue(Element e) {
        // Every text source is sent through parseColor, so a STRING "#f00" or an attribute
        // "rgb(0,128,0)" both yield a colour.
        String s = null;
        Color c;

        switch (type) {
        case COLOR: 
            return color;
        case IDENTIFIER:
        case STRING: 
            s = string; 
            break;
        case ATTRIBUTE: 
            if (e != null) { 
                s = e.getAttribute(name); 
            }
            break;
        case XPATH:
            if (e != null) {
                s = evalXPath(xpath, e);
            }
            break;
        default:
            return null;
        }

        // An absent attribute or failed XPath gives null.
        if (s != null) {
            c = parseColor(s);
        } else {
            c = null;
        }

        return c;
    }

    /**
     * Reads a colour from text after trimming; hex, rgb() with integer components, "transparent"
     * and named colours are tried in that order, and anything unreadable gives null.
     */
    public static final Color parseColor(String s) {
        if (s == null) { return null; }
        s = s.trim();
        int len = s.length();
        if (len == 0) { return null; }

        int red, green, blue;

        // The hex form is delegated to ParseUtil.lexemeToHexColor, which gives null for a
        // malformed lexeme.
        if (s.startsWith("#")) {
            int[] hexColor = ParseUtil.lexemeToHexColor(s);
            if (hexColor == null) { return null; }
            red = hexColor[0];
            green = hexColor[1];
            blue = hexColor[2];

        } else if (s.startsWith("rgb(")) {
            // "rgb()" (length 5) or text without a closing parenthesis is rejected before
            // tokenizing.
            if (len == 5 || s.charAt(len-1) != ')') { return null; }

            // Commas and whitespace both separate components, so "rgb(10, 20, 30)" and "rgb(10 20
            // 30)" each give the three tokens 10, 20 and 30.
            StringTokenizer st =
                new StringTokenizer(s.substring(4, len-1), ", \t\r\n");
            if (st.countTokens() != 3) { return null; }

            try {
                red = Integer.parseInt(st.nextToken());
                green = Integer.parseInt(st.nextToken());
                blue = Integer.parseInt(st.nextToken());
            } catch (NumberFormatException ex) {
                // A non-integer token such as "50%" is turned into an out-of-range value so the
                // range test below rejects it along with values like 300.
                red = green = blue = -1;
            }
            if (red < 0 || red > 255 || 
                green < 0 || green > 255 || 
                blue < 0 || blue > 255) {
                return null;
            }
        } else if ("transparent".equals(s)) {
            // The shared TRANSPARENT_WHITE instance is returned; the match is case-sensitive, so
            // "Transparent" is passed to the named-colour lookup instead.
            return TRANSPARENT_WHITE;
        } else {
            // Named colours use the same ParseUtil table as asColor.
            int[] rgb = ParseUtil.nameToRGB(s);
            if (rgb == null) { return null; }

            red = rgb[0];
            green = rgb[1];
            blue = rgb[2];
        }

        return new Color(red, green, blue);
    }

    /**
     * Builds a label from an XML name: separators become spaces, a space is inserted at
     * lowercase-to-uppercase and letter/digit boundaries, the first letter is capitalised and the
     * others are lowercased. Example: "table_row2" gives "Table row 2", and "myElementName" gives
     * "My element name".
     */
    public static final String nameToLabel(String name) {
        StringBuilder buf = new StringBuilder();
        // prevCh drives the boundary tests; starting at 0x00, which is neither a letter nor a
        // digit, means no space is inserted before the first character.
        char prevCh = 0x00;
        boolean start = true;
        boolean collapse = false;

        int len = name.length();
        for (int i=0; i<len; ++i) {
            char ch = name.charAt(i);
            // Separators do not clear start, so in "_id" the first letter is still uppercased,
            // giving " Id" before collapsing.
            switch (ch) {
            case ' ':  
            case '\t':  
            case '\r':  
            case '\n':  
            case '_':  
            case '-':  
            case '.':  
                buf.append(' ');
                collapse = true;
                break;
            default:
                // A letter after a digit always starts a new word, so "h1title" gives "H1 title".
                if (Character.isLetter(ch)) {
                    // An uppercase letter after a lowercase one splits camel case; a run of
                    // capitals such as "XMLFile" is not split, giving "Xmlfile".
                    if (Character.isDigit(prevCh) || 
                        Character.isUpperCase(ch) && Character.isLowerCase(prevCh)) {
                        buf.append(' ');
                        collapse = true;
                    }
                    if (start) {
                        start = false;
                        buf.append(Character.toUpperCase(ch));
                    } else {
                        buf.append(Character.toLowerCase(ch));
                    }
                } else if (Character.isDigit(ch)) {
                    // A digit after a letter is split off as its own word, as in "row2".
                    if (Character.isLetter(prevCh)) {
                        buf.append(' ');
                        collapse = true;
                    }
                    if (start) {
                        start = false;
                    }
                    buf.append(ch);
                } else {
                    // Other characters, such as ':' in a prefixed name, are copied as they are and
                    // still end the start state, so a letter after them is lowercased.
                    if (start) {
                        start = false;
                    }
                    buf.append(ch);
                }
                break;
            }
            prevCh = ch;
        }

        String label = buf.toString();
        // Whitespace is passed through XMLText.collapseWhiteSpace only when a space was inserted,
        // such as the two spaces from "a--b" or the leading one from "_id".
        if (collapse) {
            label = XMLText.collapseWhiteSpace(label);
        }

        return label;
    }

    /**
     * Shared empty value whose type and keyword are UNSPECIFIED and all other fields are unset.
     */
    public static final StyleValue NO_VALUE = new StyleValue();

    /**
     * White with alpha 0, returned by parseColor for "transparent" so callers get a Color instead
     * of null.
     */
    public static final Color TRANSPARENT_WHITE = new Color(255, 255, 255, 0);
}
