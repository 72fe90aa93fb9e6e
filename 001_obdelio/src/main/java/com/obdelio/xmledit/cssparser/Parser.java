/*
 * Scans CSS text into tokens and parses them by recursive descent, reporting style sheets, rules,
 * selectors, declarations and at-rules to a Handler as it goes. next() reads one token from the
 * current Input into the shared token fields (type, text, delim, start, line, column), and every
 * parse method examines those fields and calls next() to consume them. parse primes the first
 * token and runs parseStatements, which hands each statement to parseAtRule or parseRuleSet. An
 * @import loads the referenced text and parses it in place through parseImported, which saves and
 * restores both the Input and the current token around the nested parse. Errors go to the handler
 * at the current token or at the marked position, and the skip methods then move past the faulty
 * construct.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.util.ThrowableUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Parses a CSS 2 style sheet (with the CSS 3 selectors and at-rules the
 * editor uses) and reports what it finds to a {@link Handler}.
 * 
 * <p>
 * Supported: <code>@charset</code> (ignored), <code>@import</code>,
 * <code>@namespace</code>, <code>@media</code>, <code>@page</code>,
 * <code>@font-face</code>; any other at-rule is passed as raw text to
 * {@link Handler#atRule}. Selectors: type selectors with namespace
 * prefixes, universal selector, ".class", "#id", attribute selectors
 * (=, ~=, |=, ^=, $=, *=), pseudo-classes and pseudo-elements
 * (":name", "::name", ":name(arguments)"), ":not(simple selector)",
 * descendant, child and adjacent sibling combinators.
 * 
 * <p>
 * A syntax error is reported to {@link Handler#error}, then the parser
 * skips the faulty declaration or rule and goes on.
 */
public class Parser
{
    // Token types.
    private static final int EOF = 0;
    /**
     * A run of one or more consecutive white space characters, scanned as a single token.
     */
    private static final int S = 1;
    private static final int IDENT = 2;
    private static final int ATKEYWORD = 3;
    private static final int STRING = 4;
    /**
     * A quoted string ended by a newline, carriage return, form feed or the end of the text before
     * its closing quote; the newline is not part of the token.
     */
    private static final int BAD_STRING = 5;
    private static final int HASH = 6;
    private static final int NUMBER = 7;
    private static final int URI = 8;
    private static final int FUNCTION = 9;
    private static final int UNICODE_RANGE = 10;
    private static final int CDO = 11;
    private static final int CDC = 12;
    /**
     * Any single character that starts no other token; the character itself is stored in delim.
     */
    private static final int DELIM = 13;
    private static final int MATCH = 14; // ~= |= ^= $= *=

    /**
     * The text being parsed, with the position of the next character.
     */
    private static final class Input
    {
        final String source;
        final URL url;
        /**
         * Index in source of the next unread character; advance moves it forward and keeps line
         * and column in step with it.
         */
        int pos;
        /**
         * Line and column of pos, both starting at 1; advance starts a new line only on '\n'.
         */
        int line = 1;
        int column = 1;

        Input(String source, URL url)
        {
            this.source = source;
            this.url = url;
        }
    }

    /**
     * Must be set before parse, which calls handler methods without checking for null.
     */
    protected Handler handler;
    /**
     * Set by ParserEx: values may contain qualified names such as
     * <code>xlink|href</code>.
     */
    protected boolean allowQualifiedNames;

    /**
     * Consulted by isPseudoElementName for names written after "::", in both the plain and the
     * function form; a single colon is never checked against it.
     */
    private String[] pseudoElementNames = {
        "first-line", "first-letter", "before", "after"
    };

    /**
     * The text currently being scanned; it is replaced while an imported sheet is parsed and is
     * null outside parse.
     */
    private Input in;
    /**
     * URLs of the sheets on the current import chain, outermost first; parseImport refuses to load
     * a URL that is already on it, which catches circular imports.
     */
    private ArrayList<URL> importStack = new ArrayList<URL>();

    // Current token.
    private int type;
    /**
     * Exact source characters of the current token, escapes and quotes included; the empty string
     * at the end of the text.
     */
    private String text;
    /**
     * The character of a DELIM token; next() resets it to 0 for every other type, so isDelim is
     * false for them.
     */
    private char delim;
    /**
     * Index in source where the current token begins; unknown at-rules use it to cut their prelude
     * and block out of the raw text.
     */
    private int start;
    private int line;
    private int column;

    // Position of the construct being reported to the handler.
    private int markLine;
    /**
     * markLine and markColumn are set through mark() just before a handler callback, so that
     * getLineNumber and getColumnNumber point at the construct being reported rather than at the
     * current token.
     */
    private int markColumn;

    public Parser()
    {
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Specifies the names which may follow "::". Default: first-line, first-letter, before,
     * after.
     */
    public void setPseudoElementNames(String[] names)
    {
        // The array is stored as given; names are compared exactly with equals, against the result
        // of lexemeToIdent or lexemeToFunction.
        pseudoElementNames = names;
    }

    /**
     * Returns the URL of the style sheet being parsed (an imported one while it is parsed).
     */
    public URL getURL()
    {
        // Null outside parse, because parse puts back the previous Input in its finally block.
        return (in == null) ? null : in.url;
    }

    /**
     * Returns the line of the rule, selector or declaration being reported to the handler.
     */
    public int getLineNumber()
    {
        // Meaningful only while a handler callback runs; it holds the position last set by mark().
        return markLine;
    }

    public int getColumnNumber()
    {
        return markColumn;
    }

    /**
     * Parses source, whose base URL is url (may be null), and whose default media are media
     * (may be null).
     */
    public void parse(String source, URL url, String[] media)
    {
        // The previous Input is restored in the finally block, so in is back to its earlier value
        // even when a handler call throws.
        Input saved = in;
        in = new Input(source, url);
        // The stack restarts with only the top-level URL, so a sheet importing itself is reported
        // as circular.
        importStack.clear();
        if (url != null) {
            importStack.add(url);
        }

        try {
            markLine = markColumn = 1;
            // When the handler declines the sheet, not a single token is read and endStyleSheet is
            // not called.
            if (handler.beginStyleSheet(url, null, media)) {
                // Primes the first token: every parse method expects the token under examination
                // to be already in the token fields.
                next();
                parseStatements(false);
                handler.endStyleSheet(url, null, media);
            }
        } finally {
            in = saved;
        }
    }

    // -----------------------------------------------------------------------
    // Statements
    // -----------------------------------------------------------------------

    private void parseStatements(boolean nested)
    {
        for (;;) {
            // "<!--" and "-->" tokens are ignored between statements, like white space.
            while (type == S || type == CDO || type == CDC) {
                next();
            }

            if (type == EOF) {
                // Inside an @media block the end of the text before '}' is an error; at top level
                // it ends the sheet normally.
                if (nested) {
                    error(Msg.msg("unexpectedEnd"));
                }
                return;
            }
            // Only a nested level consumes '}'; at top level a stray '}' goes to parseRuleSet,
            // which reports it as unexpected.
            if (nested && isDelim('}')) {
                next();
                return;
            }

            if (type == ATKEYWORD) {
                parseAtRule();
            } else {
                parseRuleSet();
            }
        }
    }

    private void parseRuleSet()
    {
        ArrayList<SelectorComponent[]> selectors = new ArrayList<SelectorComponent[]>();
        // One {line, column} pair per selector, taken before the selector is parsed, so that each
        // handler.selector call reports where its own selector starts.
        ArrayList<int[]> positions = new ArrayList<int[]>();

        for (;;) {
            skipSpace();
            positions.add(new int[] { line, column });
            SelectorComponent[] selector = parseSelector();
            // The error has already been reported; skipStatement then drops the rest of the rule,
            // its declaration block included.
            if (selector == null) {
                skipStatement();
                return;
            }
            selectors.add(selector);

            skipSpace();
            if (isDelim(',')) {
                next();
            } else if (isDelim('{')) {
                next();
                break;
            } else {
                unexpected();
                skipStatement();
                return;
            }
        }

        // Nothing reaches the handler until the whole selector list up to '{' has parsed, so a
        // single bad selector discards the entire rule.
        mark(positions.get(0));
        handler.beginRule();
        handler.beginSelectors();
        for (int i = 0, n = selectors.size(); i < n; ++i) {
            mark(positions.get(i));
            handler.selector(selectors.get(i));
        }
        handler.endSelectors();

        handler.beginProperties();
        // parseDeclarations also consumes the closing '}'.
        parseDeclarations();
        handler.endProperties();
        handler.endRule();
    }

    private void parseAtRule()
    {
        // text begins with '@'; the name is converted from the lexeme that follows it.
        String name = ScanUtil.lexemeToIdent(text.substring(1));
        // Marks the at-keyword, so errorAtMark and the handler callbacks of this at-rule report
        // its position.
        mark(new int[] { line, column });
        // The at-keyword has already been consumed, so in.pos is the first character after it; the
        // raw prelude of an unknown at-rule is cut from here.
        int preludeStart = in.pos;
        next();

        // @charset is consumed up to its ';' and never reported.
        if ("charset".equals(name)) {
            skipStatement();
        } else if ("import".equals(name)) {
            parseImport();
        } else if ("namespace".equals(name)) {
            parseNamespace();
        } else if ("media".equals(name)) {
            String[] media = parseMediaList();
            // parseMediaList stops at '{', ';' or the end of the text, so anything but '{' here is
            // an error.
            if (!isDelim('{')) {
                unexpected();
                skipStatement();
                return;
            }
            next();
            // When the handler declines the block, skipBlock consumes it up to and including its
            // closing '}'.
            if (handler.beginMedia(media)) {
                parseStatements(true);
                handler.endMedia();
            } else {
                skipBlock();
            }
        } else if ("page".equals(name)) {
            skipSpace();
            String selector = null;
            String pseudo = null;
            // Optional page name and pseudo-class: "@page first:left {" gives selector "first" and
            // pseudo "left"; either may be null.
            if (type == IDENT) {
                selector = ScanUtil.lexemeToCaseSensitiveIdent(text);
                next();
            }
            if (isDelim(':')) {
                next();
                if (type != IDENT) {
                    unexpected();
                    skipStatement();
                    return;
                }
                pseudo = ScanUtil.lexemeToIdent(text);
                next();
            }
            skipSpace();
            if (!isDelim('{')) {
                unexpected();
                skipStatement();
                return;
            }
            next();
            if (handler.beginPage(selector, pseudo)) {
                parseDeclarations();
                handler.endPage();
            } else {
                skipBlock();
            }
        } else if ("font-face".equals(name)) {
            skipSpace();
            if (!isDelim('{')) {
                unexpected();
                skipStatement();
                return;
            }
            next();
            if (handler.beginFontFace()) {
                parseDeclarations();
                handler.endFontFace();
            } else {
                skipBlock();
            }
        } else {
            // Unknown at-rule: passed as raw text.
            while (type != EOF && !isDelim(';') && !isDelim('{')) {
                // skipToken passes over parenthesized and bracketed groups as wholes, so a ';' or
                // '{' inside them does not end the prelude.
                skipToken();
            }
            // The prelude is the trimmed raw text between the keyword and the ';' or '{' token:
            // "@foo bar baz;" gives name "foo", prelude "bar baz" and a null block.
            String prelude = in.source.substring(preludeStart, start).trim();
            if (prelude.length() == 0) {
                prelude = null;
            }

            String block = null;
            if (isDelim('{')) {
                next();
                // The block excludes both braces but keeps its inner white space: "@x { a: b }"
                // gives the block " a: b ".
                int blockStart = start;
                while (type != EOF && !isDelim('}')) {
                    skipToken();
                }
                block = in.source.substring(blockStart, start);
            }

            // The end of the text is reported, but atRule is still called with what was gathered.
            if (type == EOF) {
                error(Msg.msg("unexpectedEnd"));
            } else {
                // Consumes the ';' or the closing '}'.
                next();
            }
            handler.atRule(name, prelude, block);
        }
    }

    private void parseImport()
    {
        skipSpace();
        String href;
        // The sheet may be named by a string, as in @import "a.css", or by url(a.css).
        if (type == STRING) {
            href = ScanUtil.lexemeToString(text);
        } else if (type == URI) {
            href = ScanUtil.lexemeToURI(text);
        } else {
            unexpected();
            skipStatement();
            return;
        }
        next();

        String[] media = parseMediaList();
        // The end of the text is accepted in place of ';'; next() at the end keeps the type EOF.
        if (!isDelim(';') && type != EOF) {
            unexpected();
            skipStatement();
            return;
        }
        // Reads the token after ';' before the nested parse; parseImported saves it, and parsing
        // of this sheet resumes from it.
        next();

        // The importing sheet's URL serves as the base for resolveURI and as the first argument of
        // beginStyleSheet and endStyleSheet.
        URL url = in.url;
        // When the handler declines the import, nothing is resolved or loaded.
        if (handler.beginStyleSheet(url, href, media)) {
            URL importURL = handler.resolveURI(href, url);
            if (importURL == null) {
                // errorAtMark points at the @import keyword in the importing sheet instead of at
                // the current token.
                errorAtMark(Msg.msg("cannotResolveImport", href));
            } else if (importStack.contains(importURL)) {
                errorAtMark(Msg.msg("circularImport", href));
            } else {
                String source = null;
                try {
                    source = ParseUtil.loadSource(importURL);
                } catch (IOException e) {
                    // A load failure is reported; endStyleSheet is still called below.
                    errorAtMark(Msg.msg("cannotLoadImport", href, ThrowableUtil.reason(e)));
                }

                if (source != null) {
                    parseImported(source, importURL);
                }
            }
            handler.endStyleSheet(url, href, media);
        }
    }

    private void parseImported(String source, URL url)
    {
        Input saved = in;
        // Parsing the imported text overwrites every token field, so the importing sheet's current
        // token is saved here and restored afterward.
        int savedType = type;
        String savedText = text;
        char savedDelim = delim;
        int savedStart = start, savedLine = line, savedColumn = column;

        in = new Input(source, url);
        importStack.add(url);
        try {
            next();
            parseStatements(false);
        } finally {
            // Popped in finally so the stack stays balanced even when a handler call throws.
            importStack.remove(importStack.size()-1);
            in = saved;
            type = savedType;
            text = savedText;
            delim = savedDelim;
            start = savedStart;
            line = savedLine;
            column = savedColumn;
        }
    }

    private void parseNamespace()
    {
        skipSpace();
        String prefix = null;
        // The prefix is optional and stays null when absent: "@namespace svg url(x)" gives prefix
        // "svg".
        if (type == IDENT) {
            prefix = ScanUtil.lexemeToCaseSensitiveIdent(text);
            next();
            skipSpace();
        }

        String uri;
        if (type == STRING) {
            uri = ScanUtil.lexemeToString(text);
        } else if (type == URI) {
            uri = ScanUtil.lexemeToURI(text);
        } else {
            unexpected();
            skipStatement();
            return;
        }
        next();
        skipSpace();
        if (!isDelim(';') && type != EOF) {
            unexpected();
            skipStatement();
            return;
        }
        next();

        // Reported only after the ';' or the end of the text, so a malformed rule reports nothing.
        handler.namespace(prefix, uri);
    }

    /**
     * Parses a comma-separated list of media (CSS 3 media queries are reduced to their media
     * type), up to but not including '{' or ';'. Returns null when the list is empty.
     */
    private String[] parseMediaList()
    {
        ArrayList<String> media = new ArrayList<String>();
        String medium = null;

        for (;;) {
            skipSpace();
            if (type == EOF || isDelim('{') || isDelim(';')) {
                break;
            }

            if (isDelim(',')) {
                if (medium != null) {
                    media.add(medium);
                }
                medium = null;
                next();
            } else {
                // Only the first identifier of each comma-separated item is kept, with "only" and
                // "not" passed over: "screen and (min-width: 10px), print" gives {"screen",
                // "print"}.
                if (type == IDENT && medium == null) {
                    String ident = ScanUtil.lexemeToIdent(text);
                    if (!"only".equals(ident) && !"not".equals(ident)) {
                        medium = ident;
                    }
                }
                // skipToken skips a parenthesized query expression as a whole, so its ',' or ':'
                // cannot split the list.
                skipToken();
            }
        }
        if (medium != null) {
            media.add(medium);
        }

        // Returns null rather than an empty array, in line with a null default for parse.
        return media.isEmpty() ? null : media.toArray(new String[media.size()]);
    }

    // -----------------------------------------------------------------------
    // Declarations
    // -----------------------------------------------------------------------

    /**
     * Parses declarations up to and including the closing '}'.
     */
    private void parseDeclarations()
    {
        for (;;) {
            // Empty declarations such as ";;" are skipped.
            while (type == S || isDelim(';')) {
                next();
            }

            if (type == EOF) {
                error(Msg.msg("unexpectedEnd"));
                return;
            }
            if (isDelim('}')) {
                next();
                return;
            }

            // Taken at the property name, so property and missingValue report where the
            // declaration starts.
            int[] position = { line, column };
            if (type != IDENT) {
                unexpected();
                skipDeclaration();
                continue;
            }
            String name = ScanUtil.lexemeToIdent(text);
            next();
            skipSpace();
            if (!isDelim(':')) {
                unexpected();
                skipDeclaration();
                continue;
            }
            next();

            ValueComponent[] value = parseValue();
            // The error has already been reported; only the declaration is dropped and parsing
            // goes on with the next one.
            if (value == null) {
                skipDeclaration();
                continue;
            }

            boolean important = false;
            // White space is allowed between '!' and "important"; anything else after '!' drops
            // the declaration.
            if (isDelim('!')) {
                next();
                skipSpace();
                if (type == IDENT && "important".equals(ScanUtil.lexemeToIdent(text))) {
                    important = true;
                    next();
                    skipSpace();
                } else {
                    unexpected();
                    skipDeclaration();
                    continue;
                }
            }

            // parseValue also stops at ')', which is not allowed to end a declaration.
            if (!isDelim(';') && !isDelim('}') && type != EOF) {
                unexpected();
                skipDeclaration();
                continue;
            }

            // "color: ;" yields an empty array; the error is reported, and the ';' or '}' is left
            // for the top of the loop.
            if (value.length == 0) {
                mark(position);
                error(Msg.msg("missingValue", name));
                continue;
            }

            mark(position);
            // The ';' or '}' after the value is not consumed here; the top of the loop handles it.
            handler.property(name, value, important);
        }
    }

    /**
     * Parses a list of components up to ';', '}', '!', ')' or the end of the text (not
     * consumed). Returns null after reporting an error.
     */
    private ValueComponent[] parseValue()
    {
        ArrayList<ValueComponent> list = new ArrayList<ValueComponent>();
        // Holds a pending '/' or ',' until the next term takes it as its operator.
        char operator = ValueComponent.NONE;

        for (;;) {
            skipSpace();
            // Stopping at ')' lets function and pseudo-class arguments end at their closing
            // parenthesis, which the caller checks and consumes.
            if (type == EOF || isDelim(';') || isDelim('}') || isDelim('!') || isDelim(')')) {
                break;
            }

            // A separator is accepted only after a term and only when none is pending: "1px/2px,
            // 3px" gives 1px with no operator, 2px with '/' and 3px with ','; a leading or doubled
            // separator goes to parseTerm and is rejected there.
            if ((isDelim('/') || isDelim(',')) && operator == ValueComponent.NONE &&
                !list.isEmpty()) {
                operator = delim;
                next();
                continue;
            }

            ValueComponent component = parseTerm();
            if (component == null) {
                return null;
            }
            component.operator = operator;
            operator = ValueComponent.NONE;
            list.add(component);
        }

        // A trailing separator, as in "a b,", is an error.
        if (operator != ValueComponent.NONE) {
            unexpected();
            return null;
        }

        return list.toArray(new ValueComponent[list.size()]);
    }

    private ValueComponent parseTerm()
    {
        ValueComponent component = new ValueComponent();

        double sign = 1;
        // A sign counts only when the next character is a digit or a dot and digit, with no space
        // between: "-2em" gives -2 with unit "em", while "- 2" is rejected.
        if ((isDelim('-') || isDelim('+')) && peekNumber()) {
            sign = (delim == '-') ? -1 : 1;
            next();
        }

        switch (type) {
        case NUMBER:
            {
                // A NUMBER lexeme may carry a unit or '%'; the unit is null for a bare number.
                String unit = ScanUtil.lexemeToUnit(text);
                component.numericValue = sign * ScanUtil.lexemeToNumber(text);
                if (unit == null) {
                    component.type = ValueComponent.NUMBER;
                } else if (unit.equals("%")) {
                    component.type = ValueComponent.PERCENTAGE;
                } else {
                    component.unit = unit;
                    // Units not known to unitType, such as "vw", become DIMENSION with the unit
                    // kept.
                    component.type = unitType(unit);
                }
                if (Double.isNaN(component.numericValue)) {
                    unexpected();
                    return null;
                }
            }
            break;
        case IDENT:
        // A DELIM may start a qualified name with '*' or '|'; parseIdentOrQName consumes its own
        // tokens, hence the early return without next().
        case DELIM:
            if (!parseIdentOrQName(component)) {
                unexpected();
                return null;
            }
            return component;
        case STRING:
            component.type = ValueComponent.STRING;
            component.stringValue = ScanUtil.lexemeToString(text);
            break;
        case BAD_STRING:
            error(Msg.msg("unterminatedString"));
            return null;
        case URI:
            component.type = ValueComponent.URI;
            component.stringValue = ScanUtil.lexemeToURI(text);
            break;
        case HASH:
            component.type = ValueComponent.HEX_COLOR;
            component.hexColor = ScanUtil.lexemeToHexColor(text);
            if (component.hexColor == null) {
                error(Msg.msg("invalidColor", text));
                return null;
            }
            break;
        case UNICODE_RANGE:
            component.type = ValueComponent.UNICODE_RANGE;
            component.unicodeRange = ScanUtil.lexemeToUnicodeRange(text);
            if (component.unicodeRange == null) {
                error(Msg.msg("invalidUnicodeRange", text));
                return null;
            }
            break;
        // Arguments are parsed recursively as a value, and the current token must then be ')',
        // which the shared next() below consumes.
        case FUNCTION:
            {
                component.type = ValueComponent.FUNCTION;
                component.functionName = ScanUtil.lexemeToFunction(text);
                next();
                component.functionArguments = parseValue();
                if (component.functionArguments == null) {
                    return null;
                }
                if (!isDelim(')')) {
                    unexpected();
                    return null;
                }
            }
            break;
        default:
            unexpected();
            return null;
        }

        // Consumes the term's last token: the number, string, URI, hash, range, or the ')' of a
        // function.
        next();
        return component;
    }

    /**
     * IDENT, or (when qualified names are allowed) prefix|name, *|name or |name.
     */
    private boolean parseIdentOrQName(ValueComponent component)
    {
        String prefix = null;
        if (type == IDENT) {
            String ident = ScanUtil.lexemeToCaseSensitiveIdent(text);
            next();
            // peekIdent looks at the character just after '|', so "xlink|href" becomes a qualified
            // name while "a|" with no name after it stays the identifier "a".
            if (!(allowQualifiedNames && isDelim('|') && peekIdent())) {
                component.type = ValueComponent.IDENTIFIER;
                component.stringValue = ident;
                return true;
            }
            prefix = ident;
        } else if (allowQualifiedNames && isDelim('*')) {
            next();
            if (!isDelim('|')) {
                return false;
            }
            prefix = "*";
        } else if (allowQualifiedNames && isDelim('|')) {
            // "|name" gives the empty prefix.
            prefix = "";
        } else {
            return false;
        }

        // At '|'.
        next();
        if (type != IDENT) {
            return false;
        }
        component.type = ValueComponent.QUALIFIED_NAME;
        component.prefix = prefix;
        component.stringValue = ScanUtil.lexemeToCaseSensitiveIdent(text);
        next();
        return true;
    }

    private static int unitType(String unit)
    {
        // Maps the unit string exactly as lexemeToUnit returned it.
        switch (unit) {
        case "em": case "ex": case "px": case "in": case "cm": case "mm": case "pt": case "pc":
            return ValueComponent.LENGTH;
        case "deg": case "rad": case "grad":
            return ValueComponent.ANGLE;
        case "ms": case "s":
            return ValueComponent.TIME;
        case "hz": case "khz":
            return ValueComponent.FREQUENCY;
        default:
            return ValueComponent.DIMENSION;
        }
    }

    // -----------------------------------------------------------------------
    // Selectors
    // -----------------------------------------------------------------------

    /**
     * Parses a selector up to ',' or '{' (not consumed). Returns null after reporting an error.
     */
    private SelectorComponent[] parseSelector()
    {
        ArrayList<SelectorComponent> components = new ArrayList<SelectorComponent>();
        // The first compound keeps no combinator; each later one carries the combinator linking it
        // to the one before: "ul > li a" gives ul, li with '>' and a with ' '.
        char combinator = ValueComponent.NONE;

        for (;;) {
            SelectorComponent component = parseCompound();
            if (component == null) {
                return null;
            }
            component.combinator = combinator;
            components.add(component);

            // White space alone is the descendant combinator, so it has to be recorded before
            // checking for '>' or '+', around which white space is skipped.
            boolean space = skipSpace();
            if (isDelim('>') || isDelim('+')) {
                combinator = delim;
                next();
                skipSpace();
            } else if (isDelim(',') || isDelim('{')) {
                break;
            } else if (space && type != EOF) {
                combinator = ' ';
            } else {
                unexpected();
                return null;
            }
        }

        return components.toArray(new SelectorComponent[components.size()]);
    }

    private SelectorComponent parseCompound()
    {
        TypeSelector typeSelector = parseTypeSelector();
        // An error only at the end of the text; for other tokens the checks below decide.
        if (typeSelector == null && type == EOF) {
            unexpected();
            return null;
        }

        ArrayList<SimpleSelector> simpleSelectors = new ArrayList<SimpleSelector>();
        for (;;) {
            // Only '#', '.', '[' or ':' can start a following simple selector.
            if (type != HASH && !isDelim('.') && !isDelim('[') && !isDelim(':')) {
                break;
            }
            SimpleSelector simpleSelector = parseSimpleSelector();
            if (simpleSelector == null) {
                return null;
            }
            simpleSelectors.add(simpleSelector);
        }

        // A compound with no type selector, like "#x", gets the universal "*"; a compound with
        // neither is an error.
        if (typeSelector == null) {
            if (simpleSelectors.isEmpty()) {
                unexpected();
                return null;
            }
            typeSelector = new TypeSelector();
            typeSelector.elementName = "*";
        }

        SelectorComponent component = new SelectorComponent();
        component.typeSelector = typeSelector;
        component.simpleSelectors =
            simpleSelectors.toArray(new SimpleSelector[simpleSelectors.size()]);
        return component;
    }

    /**
     * Returns null, without error, when there is no type selector here.
     */
    private TypeSelector parseTypeSelector()
    {
        String[] qName = parseSelectorQName();
        if (qName == null) {
            return null;
        }

        TypeSelector typeSelector = new TypeSelector();
        typeSelector.elementPrefix = qName[0];
        typeSelector.elementName = qName[1];
        return typeSelector;
    }

    /**
     * Parses [prefix|]name where prefix and name may be IDENT or '*', and prefix may be empty.
     * Returns {prefix or null, name}, or null, without error, when the current token cannot
     * start a name.
     */
    private String[] parseSelectorQName()
    {
        String first;
        if (type == IDENT) {
            first = ScanUtil.lexemeToCaseSensitiveIdent(text);
        } else if (isDelim('*')) {
            first = "*";
        } else if (isDelim('|') && peekIdentOrStar()) {
            first = null;
        } else {
            return null;
        }

        if (first != null) {
            next();
            // "a" gives {null, "a"}, "svg|a" gives {"svg", "a"}, and "*|*" gives {"*", "*"}.
            if (!(isDelim('|') && peekIdentOrStar())) {
                return new String[] { null, first };
            }
        }

        // At '|'.
        next();
        // peekIdentOrStar has checked the character after '|', so a token other than IDENT here is
        // taken as '*'.
        String second = (type == IDENT) ? ScanUtil.lexemeToCaseSensitiveIdent(text) : "*";
        next();
        // An empty prefix, as from "|a", becomes "" and is thereby distinct from a missing prefix
        // (null).
        return new String[] { (first == null) ? "" : first, second };
    }

    private SimpleSelector parseSimpleSelector()
    {
        if (type == HASH) {
            // "#id" is returned as an AttributeSelector with matcher "#" and the unescaped name as
            // value; ".class" below uses matcher ".".
            AttributeSelector selector = new AttributeSelector();
            selector.matcher = "#";
            selector.value = ScanUtil.unescape(text.substring(1));
            next();
            return selector;
        }

        if (isDelim('.')) {
            next();
            if (type != IDENT) {
                unexpected();
                return null;
            }
            AttributeSelector selector = new AttributeSelector();
            selector.matcher = ".";
            selector.value = ScanUtil.lexemeToCaseSensitiveIdent(text);
            next();
            return selector;
        }

        if (isDelim('[')) {
            return parseAttributeSelector();
        }

        if (isDelim(':')) {
            return parsePseudo();
        }

        // Reached only from :not(...), since parseCompound calls this method only for '#', '.',
        // '[' or ':'; this lets a type selector be negated.
        TypeSelector typeSelector = parseTypeSelector();
        if (typeSelector == null) {
            unexpected();
        }
        return typeSelector;
    }

    private AttributeSelector parseAttributeSelector()
    {
        next();
        skipSpace();
        String[] qName = parseSelectorQName();
        // "[*]" is rejected because an attribute name cannot be universal, while "[*|x]" is
        // accepted with prefix "*".
        if (qName == null || "*".equals(qName[1])) {
            unexpected();
            return null;
        }

        AttributeSelector selector = new AttributeSelector();
        selector.prefix = qName[0];
        selector.name = qName[1];

        skipSpace();
        if (type == MATCH || isDelim('=')) {
            // The matcher is the token text, "=" or one of "~=", "|=", "^=", "$=", "*="; without
            // an operator, matcher and value are not assigned.
            selector.matcher = text;
            next();
            skipSpace();
            if (type == IDENT) {
                selector.value = ScanUtil.lexemeToCaseSensitiveIdent(text);
            } else if (type == STRING) {
                selector.value = ScanUtil.lexemeToString(text);
            } else {
                unexpected();
                return null;
            }
            next();
            skipSpace();
        }

        if (!isDelim(']')) {
            unexpected();
            return null;
        }
        next();
        return selector;
    }

    private SimpleSelector parsePseudo()
    {
        next();
        boolean element = false;
        // A second colon marks a pseudo-element, whose name must be in pseudoElementNames;
        // ":before" with one colon is accepted unchecked as a pseudo-class.
        if (isDelim(':')) {
            element = true;
            next();
        }

        if (type == IDENT) {
            Pseudo pseudo = new Pseudo();
            pseudo.identifier = ScanUtil.lexemeToIdent(text);
            if (element && !isPseudoElementName(pseudo.identifier)) {
                error(Msg.msg("unknownPseudoElement", pseudo.identifier));
                return null;
            }
            next();
            return pseudo;
        }

        if (type != FUNCTION) {
            unexpected();
            return null;
        }

        String name = ScanUtil.lexemeToFunction(text);
        next();

        if (!element && "not".equals(name)) {
            skipSpace();
            // Only tokens that can start a simple selector are accepted after ":not(".
            if (isDelim(':') || type == HASH || isDelim('.') || isDelim('[') ||
                type == IDENT || isDelim('*') || isDelim('|')) {
                SimpleSelector negated = parseSimpleSelector();
                if (negated == null) {
                    return null;
                }
                skipSpace();
                // Exactly one simple selector must precede ')', so ":not(a.b)" is rejected, and an
                // argument already negated, as in ":not(:not(a))", is refused.
                if (!isDelim(')') || negated.negated) {
                    unexpected();
                    return null;
                }
                next();
                // The inner selector itself is returned, flagged as negated, rather than wrapped
                // in another object.
                negated.negated = true;
                return negated;
            }
            unexpected();
            return null;
        }

        if (element && !isPseudoElementName(name)) {
            error(Msg.msg("unknownPseudoElement", name));
            return null;
        }

        // Arguments are parsed like a property value, so ":lang(fr)" gives one IDENTIFIER
        // argument.
        ValueComponent[] arguments = parseValue();
        if (arguments == null) {
            return null;
        }
        if (!isDelim(')')) {
            unexpected();
            return null;
        }
        next();

        Pseudo pseudo = new Pseudo();
        pseudo.functionName = name;
        pseudo.functionArguments = arguments;
        return pseudo;
    }

    private boolean isPseudoElementName(String name)
    {
        for (String pseudoElementName : pseudoElementNames) {
            if (pseudoElementName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Error recovery
    // -----------------------------------------------------------------------

    private void mark(int[] position)
    {
        markLine = position[0];
        markColumn = position[1];
    }

    private void error(String message)
    {
        // Reports at the current token, whereas errorAtMark reports at the marked position.
        handler.error(in.url, line, column, message);
    }

    /**
     * Reports an error at the position of the at-rule being parsed.
     */
    private void errorAtMark(String message)
    {
        handler.error(in.url, markLine, markColumn, message);
    }

    private void unexpected()
    {
        if (type == EOF) {
            error(Msg.msg("unexpectedEnd"));
        } else if (type == BAD_STRING) {
            error(Msg.msg("unterminatedString"));
        } else {
            // The message quotes the raw token text.
            error(Msg.msg("unexpectedToken", text));
        }
    }

    /**
     * Skips the current token; a block is skipped as a whole.
     */
    private void skipToken()
    {
        // A FUNCTION token already includes its '(', so it closes with ')'; nested groups are
        // skipped recursively, and a stray closer of another kind inside is skipped as an ordinary
        // token.
        if (type == FUNCTION || isDelim('(') || isDelim('[') || isDelim('{')) {
            char close = isDelim('[') ? ']' : (isDelim('{') ? '}' : ')');
            next();
            while (type != EOF && !isDelim(close)) {
                skipToken();
            }
        }
        // Consumes the closer, or the single token; at the end of the text next() keeps the type
        // EOF.
        next();
    }

    /**
     * Skips up to and including the next ';' or the end of the next block.
     */
    private void skipStatement()
    {
        while (type != EOF) {
            if (isDelim(';')) {
                next();
                return;
            }
            // Read before skipToken, which moves past the '{'; the statement ends after its block,
            // so "a { x } b" stops before "b".
            boolean block = isDelim('{');
            skipToken();
            if (block) {
                return;
            }
        }
    }

    /**
     * Skips up to and including the closing '}' of the current block.
     */
    private void skipBlock()
    {
        while (type != EOF && !isDelim('}')) {
            skipToken();
        }
        // Consumes the '}'; at the end of the text this is harmless.
        next();
    }

    /**
     * Skips up to the next ';' (consumed) or the '}' closing the declaration block (not
     * consumed).
     */
    private void skipDeclaration()
    {
        // The '}' is left for parseDeclarations to end the block, while a nested '{...}' inside a
        // bad declaration is skipped whole.
        while (type != EOF && !isDelim('}')) {
            if (isDelim(';')) {
                next();
                return;
            }
            skipToken();
        }
    }

    // -----------------------------------------------------------------------
    // Scanner
    // -----------------------------------------------------------------------

    private boolean isDelim(char c)
    {
        return type == DELIM && delim == c;
    }

    /**
     * Skips white space tokens. Returns true if there were some.
     */
    private boolean skipSpace()
    {
        boolean space = false;
        while (type == S) {
            space = true;
            next();
        }
        return space;
    }

    private boolean peekNumber()
    {
        // Looks at the raw character at in.pos, right after the current token, so intervening
        // white space defeats the check.
        int pos = in.pos;
        String s = in.source;
        return pos < s.length() &&
            (isDigit(s.charAt(pos)) ||
             (s.charAt(pos) == '.' && pos+1 < s.length() && isDigit(s.charAt(pos+1))));
    }

    private boolean peekIdent()
    {
        return isIdentStart(in.pos);
    }

    private boolean peekIdentOrStar()
    {
        return isIdentStart(in.pos) ||
            (in.pos < in.source.length() && in.source.charAt(in.pos) == '*');
    }

    /**
     * Reads the next token into type, text, delim, start, line and column. Comments are
     * skipped.
     */
    private void next()
    {
        String s = in.source;
        int n = s.length();

        for (;;) {
            if (in.pos+1 < n && s.charAt(in.pos) == '/' && s.charAt(in.pos+1) == '*') {
                int end = s.indexOf("*/", in.pos+2);
                if (end < 0) {
                    // The error is reported at the start of the comment, then the rest of the text
                    // is skipped and the token becomes EOF.
                    line = in.line;
                    column = in.column;
                    error(Msg.msg("unterminatedComment"));
                    advance(n - in.pos);
                } else {
                    advance(end + 2 - in.pos);
                }
            } else {
                break;
            }
        }

        start = in.pos;
        line = in.line;
        column = in.column;
        delim = 0;

        if (start >= n) {
            type = EOF;
            text = "";
            return;
        }

        char c = s.charAt(start);
        int end = start + 1;

        if (ScanUtil.isSpace(c)) {
            while (end < n && ScanUtil.isSpace(s.charAt(end))) {
                ++end;
            }
            type = S;
        } else if (c == '"' || c == '\'') {
            // Starts as BAD_STRING and becomes STRING only if the matching quote is found.
            type = BAD_STRING;
            while (end < n) {
                char d = s.charAt(end++);
                if (d == c) {
                    type = STRING;
                    break;
                } else if (d == '\\' && end < n) {
                    ++end;
                } else if (d == '\n' || d == '\r' || d == '\f') {
                    // The newline is left out of the token and is scanned next as white space.
                    --end;
                    break;
                }
            }
        } else if ((c == 'u' || c == 'U') && end+1 < n && s.charAt(end) == '+' &&
                   (ScanUtil.isHexDigit(s.charAt(end+1)) || s.charAt(end+1) == '?')) {
            end += 1;
            while (end < n && (ScanUtil.isHexDigit(s.charAt(end)) || s.charAt(end) == '?')) {
                ++end;
            }
            if (end+1 < n && s.charAt(end) == '-' && ScanUtil.isHexDigit(s.charAt(end+1))) {
                end += 1;
                while (end < n && ScanUtil.isHexDigit(s.charAt(end))) {
                    ++end;
                }
            }
            type = UNICODE_RANGE;
        } else if (isIdentStart(start)) {
            end = scanName(start);
            if (end < n && s.charAt(end) == '(') {
                ++end;
                // "url(" is matched ignoring case, and the whole url(...) through its closing ')'
                // becomes one URI token.
                if (s.substring(start, end).equalsIgnoreCase("url(")) {
                    end = scanURI(end);
                    type = URI;
                } else {
                    type = FUNCTION;
                }
            } else {
                type = IDENT;
            }
        } else if (isDigit(c) || (c == '.' && end < n && isDigit(s.charAt(end)))) {
            while (end < n && isDigit(s.charAt(end))) {
                ++end;
            }
            if (end+1 < n && s.charAt(end) == '.' && isDigit(s.charAt(end+1))) {
                ++end;
                while (end < n && isDigit(s.charAt(end))) {
                    ++end;
                }
            }
            if (end < n && s.charAt(end) == '%') {
                ++end;
            } else if (isIdentStart(end)) {
                end = scanName(end);
            }
            type = NUMBER;
        } else if (c == '@' && isIdentStart(end)) {
            end = scanName(end);
            type = ATKEYWORD;
        } else if (c == '#' && end < n && isNameChar(end)) {
            end = scanName(end);
            type = HASH;
        } else if (s.startsWith("<!--", start)) {
            end = start + 4;
            type = CDO;
        } else if (s.startsWith("-->", start)) {
            end = start + 3;
            type = CDC;
        } else if ("~|^$*".indexOf(c) >= 0 && end < n && s.charAt(end) == '=') {
            ++end;
            type = MATCH;
        } else {
            type = DELIM;
            delim = c;
        }

        text = s.substring(start, end);
        // advance moves pos past the token and updates line and column.
        advance(end - start);
    }

    private int scanName(int pos)
    {
        String s = in.source;
        int n = s.length();
        while (pos < n && isNameChar(pos)) {
            // An escape may span several characters, so skipEscape computes where it ends.
            if (s.charAt(pos) == '\\') {
                pos = skipEscape(pos);
            } else {
                ++pos;
            }
        }
        return pos;
    }

    private int skipEscape(int pos)
    {
        String s = in.source;
        int n = s.length();
        ++pos; // backslash
        if (pos < n && ScanUtil.isHexDigit(s.charAt(pos))) {
            int hexStart = pos;
            // Takes at most six hex digits and one following white space character: "\41 b"
            // consumes "\41 " and leaves "b".
            while (pos < n && pos - hexStart < 6 && ScanUtil.isHexDigit(s.charAt(pos))) {
                ++pos;
            }
            if (pos < n && ScanUtil.isSpace(s.charAt(pos))) {
                ++pos;
            }
        } else if (pos < n) {
            ++pos;
        }
        return pos;
    }

    private int scanURI(int pos)
    {
        String s = in.source;
        int n = s.length();
        // Tracks a quoted part so that a ')' inside quotes does not end the URI: url("a)b") ends
        // at the last ')'.
        char quote = 0;
        while (pos < n) {
            char c = s.charAt(pos++);
            if (quote != 0) {
                if (c == '\\' && pos < n) {
                    ++pos;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '\\' && pos < n) {
                ++pos;
            } else if (c == ')') {
                return pos;
            }
        }
        // Without a closing ')', the token runs to the end of the text.
        return pos;
    }

    private boolean isIdentStart(int pos)
    {
        String s = in.source;
        int n = s.length();
        // One leading '-' is allowed, so "-moz-x" starts an identifier while "-2" does not and is
        // scanned as a DELIM followed by a number.
        if (pos < n && s.charAt(pos) == '-') {
            ++pos;
        }
        if (pos >= n) {
            return false;
        }
        char c = s.charAt(pos);
        // A backslash starts an identifier only if another character other than '\n' follows it.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c >= 128 ||
            (c == '\\' && pos+1 < n && s.charAt(pos+1) != '\n');
    }

    private boolean isNameChar(int pos)
    {
        String s = in.source;
        // No bounds check: callers must pass pos below the source length.
        char c = s.charAt(pos);
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
            c == '-' || c == '_' || c >= 128 ||
            (c == '\\' && pos+1 < s.length() && s.charAt(pos+1) != '\n');
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    private void advance(int count)
    {
        String s = in.source;
        for (int i = 0; i < count; ++i) {
            // Only '\n' starts a new line; a lone '\r' advances the column.
            if (s.charAt(in.pos++) == '\n') {
                ++in.line;
                in.column = 1;
            } else {
                ++in.column;
            }
        }
    }
}
