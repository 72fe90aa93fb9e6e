/*
 * Turns script source into a Script by recursive descent over one character cursor, pos, into
 * text. load resets the cursor and creates the Script, then parseStatements reads each leading
 * keyword or name and dispatches on it, recursing for every braced block, while parseIf handles
 * else chains. XPath expressions are first cut out of the text by scanExpr, which stops at a
 * terminator outside brackets and quotes, and then handed to ExprParser with the prefixes declared
 * so far. error reports the line of the current pos, so callers place pos before throwing. All
 * parse state lives in the fields, so calls to load on one instance must not overlap.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Parses the source of a <code>.xed</code> script. A script is a sequence of:
 * <pre>
 * namespace prefix = "uri";          binds a prefix used by the XPaths and names
 * namespace "uri";                   the namespace of unprefixed element names
 * include "url";                     makes callable the commands of the script at url
 * command name() { statements }      defines a command
 * command name = "java.ClassName";   declares a {@link Command} written in Java
 * statement
 * </pre>
 * where a statement is one of:
 * <pre>
 * variable $name = xpath;            sets a global variable
 * parameter $name = xpath;           sets it only if the caller did not
 * for-each xpath { statements }      runs the statements on each selected node
 * if xpath { ... } else if xpath { ... } else { ... }
 * name(xpath, ...);                  calls a command
 * </pre>
 * The built-in commands, run on the context node, are <code>set-element-name(qname)</code>,
 * <code>set-attribute(qname, value)</code>, <code>remove-attribute(qname)</code>,
 * <code>insert-element(qname, "before"|"after"|"into")</code>, <code>set-text(text)</code>,
 * <code>delete()</code>, <code>unwrap()</code>, <code>message(text)</code>,
 * <code>error(text)</code> and <code>run-script(url)</code> (no-op for an empty url).
 * Comments are <code>// ...</code> and <code>/* ... *&#47;</code>, but not before an XPath.
 */
public final class ScriptLoader
{
    /**
     * The whole source being parsed; pos indexes into it, and every reader advances pos past what
     * it consumed.
     */
    private String text;
    private int pos;
    /**
     * The Script being built: its prefixes are read while expressions are parsed, and its URL
     * serves as the base for includes and the label in errors.
     */
    private Script script;

    public ScriptLoader()
    {}

    /**
     * Parses source, loaded from url (which may be null and is the base of relative URLs).
     */
    public Script load(String source, URL url)
        throws ScriptLoadException
    {
        text = source;
        pos = 0;
        script = new Script(url, new PrefixPreferences());
        // The top level alone allows namespace, include and command declarations, and alone may
        // end at the end of the text.
        parseStatements(script.body, true);
        return script;
    }

    // -------------------------------------------------------------------------

    private void parseStatements(Script.Block block, boolean topLevel)
        throws ScriptLoadException
    {
        for (;;) {
            // Comments and white space between statements are skipped; at the end of the text only
            // the top level may stop, since a nested block must first find its closing brace.
            skipSpace();
            if (pos >= text.length()) {
                if (!topLevel) {
                    throw error(Msg.msg("expected", "}"));
                }
                return;
            }
            // A closing brace ends a nested block and is consumed here, so the caller resumes
            // after it.
            if (!topLevel && text.charAt(pos) == '}') {
                ++pos;
                return;
            }

            // The statement's reported line is that of its first name, not of where its expression
            // fails.
            int start = pos;
            String name = readName();
            Script.Statement statement = null;

            // Declarations take effect at once: a prefix bound here is known only to expressions
            // parsed after it. Declarations add no statement, so statement stays null.
            if (topLevel && "namespace".equals(name)) {
                skipSpace();
                // A quoted string right after the keyword sets the default namespace; otherwise a
                // prefix, '=' and the URI follow.
                if (peek() == '"' || peek() == '\'') {
                    script.prefixes.setDefaultNamespace(Namespace.get(readString()));
                } else {
                    String prefix = readName();
                    expect('=');
                    script.prefixes.add(Namespace.get(readString()), prefix);
                }
                expect(';');
            } else if (topLevel && "include".equals(name)) {
                // The included script is loaded now, with location resolved against this script's
                // URL; a failure to read it becomes a load error naming the location and the
                // reason.
                String location = readString();
                expect(';');
                Script included;
                try {
                    included = ScriptCache.load(URLUtil.createURL(script.getURL(), location),
                                                null);
                } catch (IOException e) {
                    throw error(Msg.msg("cannotInclude", location, ThrowableUtil.reason(e)));
                }
                script.includes.add(included);
            } else if (topLevel && "command".equals(name)) {
                String commandName = readName();
                skipSpace();
                // '=' declares a Java command by a quoted class name; otherwise an empty parameter
                // list and a braced body follow, parsed as a nested block.
                if (peek() == '=') {
                    ++pos;
                    script.commands.put(commandName, readString());
                    expect(';');
                } else {
                    expect('(');
                    expect(')');
                    expect('{');
                    Script.Block body = new Script.Block();
                    parseStatements(body, false);
                    script.commands.put(commandName, body);
                }
            } else if ("variable".equals(name) || "parameter".equals(name)) {
                expect('$');
                String variable = readName();
                // readName accepts ':', so a prefixed name is resolved here against the prefixes
                // declared before it; null means the name is not valid.
                Name variableName = Name.parse(variable, true, script.prefixes);
                if (variableName == null) {
                    throw error(Msg.msg("badName", variable));
                }
                expect('=');
                statement = new Script.SetVariable(variableName, parseExpr(";"),
                                                   "parameter".equals(name));
                // parseExpr leaves pos on the ';' terminator, which is consumed here.
                ++pos;
            } else if ("for-each".equals(name)) {
                // Kept so that a parse error in the selection is reported at the expression's
                // line, not at the brace.
                int exprStart = pos;
                String expr = scanExpr("{");
                Script.Block body = new Script.Block();
                try {
                    statement = new Script.ForEach(
                        ExprParser.parseNodeSetExpr(expr, script.prefixes), body);
                } catch (ParseException e) {
                    pos = exprStart;
                    throw error(ThrowableUtil.reason(e));
                }
                // Steps over the '{' on which scanExpr stopped, before the body is parsed.
                ++pos;
                parseStatements(body, false);
            } else if ("if".equals(name)) {
                statement = parseIf();
            } else {
                // Any other name is a command call; inside a block this includes the words
                // namespace, include and command.
                expect('(');
                ArrayList<VariantExpr> args = new ArrayList<VariantExpr>();
                skipWhite();
                if (peek() == ')') {
                    ++pos;
                } else {
                    for (;;) {
                        args.add(parseExpr(",)"));
                        // Each argument ends at a ',' or ')' outside brackets; the terminator is
                        // consumed, and ')' ends the list. For f(a, g(b, c)), the commas inside
                        // g(...) are at depth one and do not split.
                        if (text.charAt(pos++) == ')') {
                            break;
                        }
                    }
                }
                expect(';');
                statement = new Script.Call(name,
                    args.toArray(new VariantExpr[args.size()]));
            }

            if (statement != null) {
                statement.line = lineOf(start);
                block.statements.add(statement);
            }
        }
    }

    private Script.Statement parseIf()
        throws ScriptLoadException
    {
        int start = pos;
        // The condition ends at the '{', consumed next; its line is taken from just after the if
        // keyword.
        Script.If statement = new Script.If(parseExpr("{"), new Script.Block());
        statement.line = lineOf(start);
        ++pos;
        parseStatements(statement.block, false);

        skipSpace();
        int save = pos;
        // Testing for the end of the text and '}' first keeps readName from throwing when the if
        // is the last statement of its block or script; a name other than else is given back by
        // restoring pos, so it is parsed as the next statement.
        if (peek() != 0 && peek() != '}' && "else".equals(readName())) {
            skipSpace();
            if (peek() == '{') {
                ++pos;
                Script.Block otherwise = new Script.Block();
                parseStatements(otherwise, false);
                statement.otherwise = otherwise;
            } else if ("if".equals(readName())) {
                statement.otherwise = parseIf();
            } else {
                throw error(Msg.msg("expected", "{"));
            }
        } else {
            pos = save;
        }
        return statement;
    }

    private VariantExpr parseExpr(String terminators)
        throws ScriptLoadException
    {
        int start = pos;
        String expr = scanExpr(terminators);
        try {
            return ExprParser.parseVariantExpr(expr, script.prefixes);
        } catch (ParseException e) {
            // Moving pos back makes error report the line where the expression starts.
            pos = start;
            throw error(ThrowableUtil.reason(e));
        }
    }

    /**
     * Returns the XPath expression which ends at the first of the terminators found outside
     * brackets and string literals, and leaves pos on this terminator.
     */
    private String scanExpr(String terminators)
        throws ScriptLoadException
    {
        // start also marks the beginning of the returned text, so leading white space is left out
        // but white space before the terminator is kept.
        int start = skipWhite();
        int depth = 0;
        char quote = 0;
        for (; pos < text.length(); ++pos) {
            char c = text.charAt(pos);
            // Inside a literal only the matching quote counts, so brackets and terminators in
            // strings are ignored: in //a[@t="{"] { only the last brace ends the expression.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (depth == 0 && terminators.indexOf(c) >= 0) {
                break;
            } else if (c == '(' || c == '[') {
                ++depth;
            } else if (c == ')' || c == ']') {
                --depth;
            }
        }
        // Running off the end without a terminator resets pos to the expression's start for the
        // error; the message names only the first terminator, e.g. ',' for ",)".
        if (pos >= text.length()) {
            pos = start;
            throw error(Msg.msg("expected", terminators.substring(0, 1)));
        }
        return text.substring(start, pos);
    }

    // -------------------------------------------------------------------------

    /**
     * Skips white space, not comments: used before an XPath, which may start with "//" or "/*".
     */
    private int skipWhite()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }
        return pos;
    }

    private int skipSpace()
    {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                ++pos;
            } else if (text.startsWith("//", pos)) {
                // A line comment stops before its newline, which the next pass skips as white
                // space; an unclosed block comment runs to the end of the text.
                int end = text.indexOf('\n', pos);
                pos = (end < 0) ? text.length() : end;
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                pos = (end < 0) ? text.length() : end + 2;
            } else {
                break;
            }
        }
        return pos;
    }

    private char peek()
    {
        // Returns 0 past the end, which callers test as the end of the text.
        return (pos < text.length()) ? text.charAt(pos) : 0;
    }

    private void expect(char c)
        throws ScriptLoadException
    {
        skipSpace();
        if (peek() != c) {
            throw error(Msg.msg("expected", String.valueOf(c)));
        }
        ++pos;
    }

    private String readName()
        throws ScriptLoadException
    {
        skipSpace();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Names may contain '-', '.' and ':', so set-element-name and p:name are read whole.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':') {
                ++pos;
            } else {
                break;
            }
        }
        if (pos == start) {
            throw error(Msg.msg("expected", "name"));
        }
        return text.substring(start, pos);
    }

    private String readString()
        throws ScriptLoadException
    {
        skipSpace();
        char quote = peek();
        if (quote != '"' && quote != '\'') {
            throw error(Msg.msg("expected", "\""));
        }
        // There are no escapes: the value runs to the next matching quote, so a string cannot
        // contain its own quote character.
        int end = text.indexOf(quote, pos + 1);
        if (end < 0) {
            throw error(Msg.msg("expected", String.valueOf(quote)));
        }
        String value = text.substring(pos + 1, end);
        pos = end + 1;
        return value;
    }

    private int lineOf(int offset)
    {
        // Counts newlines before offset to give a 1-based line, scanning from the start of the
        // text on each call.
        int line = 1;
        for (int i = 0; i < offset; ++i) {
            if (text.charAt(i) == '\n') {
                ++line;
            }
        }
        return line;
    }

    private ScriptLoadException error(String message)
    {
        // Uses lineOf(pos), so the line reported is wherever callers left pos; a script without
        // URL is labelled "-".
        URL url = script.getURL();
        return new ScriptLoadException(Msg.msg("syntaxError",
            (url == null) ? "-" : URLUtil.toLabel(url), lineOf(pos), message));
    }
}
