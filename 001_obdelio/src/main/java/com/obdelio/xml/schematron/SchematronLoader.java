/*
 * Turns an ISO Schematron document into a Schematron object in fixed stages: parse the XML with
 * line and column positions, check the root, gather the ns prefixes, index abstract patterns and
 * rules by id, then build concrete patterns, phases, diagnostics and schema-level lets. Problems
 * do not throw; each is added to a shared error list, placed by the offending element's line and
 * column. load returns null if the list is non-empty after parsing or at the end, so one bad
 * expression fails the whole schema. The url, prefixes, schema and abstract-rule fields belong to
 * the current load and are reset at its start.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.VariantExpr;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads ISO Schematron schemas whose queries are XPath 1.0 expressions.
 */
public final class SchematronLoader
{
    /**
     * Filled by every stage of a load, so a single load can report many problems; getErrors copies
     * it.
     */
    private final List<SchematronError> errors = new ArrayList<SchematronError>();
    private URL url;
    /**
     * Bindings from the schema's ns elements; a repeated prefix keeps the last uri.
     * prefixToNamespace consults these before the element's in-scope declarations.
     */
    private final Map<String, Namespace> prefixes = new HashMap<String, Namespace>();
    private Element schema;
    /**
     * Indexed before any rule is built, so an extends can name an abstract rule in any pattern,
     * including a later one.
     */
    private final Map<String, Element> abstractRules = new HashMap<String, Element>();

    /**
     * Loads the schema at url; returns null, the errors telling why ({@link #getErrors}), if it
     * cannot be loaded.
     */
    public Schematron load(URL url)
    {
        // The fields outlive a call, so everything from a previous load is cleared first.
        this.url = url;
        errors.clear();
        prefixes.clear();
        abstractRules.clear();

        Document document;
        List<LoadError> loadErrors = new ArrayList<LoadError>();
        try {
            // LINE_COLUMN makes the parser attach the positions that error later reads from each
            // element.
            document = LoadDocument.load(url, LoadOptions.LINE_COLUMN, null, loadErrors,
                                         new ArrayList<LoadError>());
        } catch (Exception e) {
            // A load that throws yields one error with no line or column and stops here.
            errors.add(new SchematronError(ThrowableUtil.reason(e), url, -1, -1));
            return null;
        }
        for (LoadError e : loadErrors) {
            errors.add(new SchematronError(e.getErrorMessage(), e.getErrorLocation(),
                                           e.getErrorLineNumber(), e.getErrorColumnNumber()));
        }
        schema = document.getRootElement();
        // Names are compared by identity, as throughout this class; a missing root also lands
        // here, and error accepts the null element.
        if (schema == null || schema.getName() != name("schema")) {
            error(schema, Msg.msg("notSchematron"));
        }
        // Returns before the structural walk, which needs a root element.
        if (!errors.isEmpty()) {
            return null;
        }

        for (Element ns : children(schema, "ns")) {
            prefixes.put(ns.getAttribute(Name.get("prefix")),
                         Namespace.get(ns.getAttribute(Name.get("uri"))));
        }

        // First pass: abstract patterns are only looked up by is-a, so they are all gathered
        // before any pattern is built.
        Map<String, Element> abstractPatterns = new HashMap<String, Element>();
        for (Element pattern : children(schema, "pattern")) {
            if ("true".equals(pattern.getAttribute(Name.get("abstract")))) {
                abstractPatterns.put(pattern.getAttribute(Name.get("id")), pattern);
            }
            for (Element rule : children(pattern, "rule")) {
                if ("true".equals(rule.getAttribute(Name.get("abstract")))) {
                    abstractRules.put(rule.getAttribute(Name.get("id")), rule);
                }
            }
        }

        List<Schematron.SchPattern> patterns = new ArrayList<Schematron.SchPattern>();
        for (Element pattern : children(schema, "pattern")) {
            // An abstract pattern yields no SchPattern of its own.
            if ("true".equals(pattern.getAttribute(Name.get("abstract")))) {
                continue;
            }
            Map<String, String> params = null;
            Element body = pattern;
            // With is-a, rules and lets come from the abstract pattern, while the id and the param
            // values come from this pattern.
            String isA = pattern.getAttribute(Name.get("is-a"));
            if (isA != null) {
                body = abstractPatterns.get(isA);
                if (body == null) {
                    error(pattern, Msg.msg("unknownAbstractPattern", isA));
                    continue;
                }
                params = new LinkedHashMap<String, String>();
                for (Element param : children(pattern, "param")) {
                    params.put(param.getAttribute(Name.get("name")),
                               param.getAttribute(Name.get("value")));
                }
            }
            List<Schematron.Rule> rules = new ArrayList<Schematron.Rule>();
            // Abstract rules are skipped here; they contribute only through an extends.
            for (Element rule : children(body, "rule")) {
                if (!"true".equals(rule.getAttribute(Name.get("abstract")))) {
                    rules.add(rule(rule, params));
                }
            }
            patterns.add(new Schematron.SchPattern(pattern.getAttribute(Name.get("id")),
                lets(body, params), rules.toArray(new Schematron.Rule[rules.size()])));
        }

        // Keeps phases in document order; a repeated id replaces the earlier phase.
        Map<String, Schematron.Phase> phases = new LinkedHashMap<String, Schematron.Phase>();
        for (Element phase : children(schema, "phase")) {
            List<String> active = new ArrayList<String>();
            for (Element a : children(phase, "active")) {
                active.add(a.getAttribute(Name.get("pattern")));
            }
            String id = phase.getAttribute(Name.get("id"));
            phases.put(id, new Schematron.Phase(id, lets(phase, null),
                                                active.toArray(new String[active.size()])));
        }
        String defaultPhase = schema.getAttribute(Name.get("defaultPhase"));
        // Checked only after all phases are known, so the default may name a phase declared later.
        if (defaultPhase != null && !phases.containsKey(defaultPhase)) {
            error(schema, Msg.msg("unknownPhase", defaultPhase));
        }

        Map<String, Schematron.MessagePart[]> diagnostics =
            new HashMap<String, Schematron.MessagePart[]>();
        // Diagnostics from all diagnostics groups share one map and get no parameter substitution.
        for (Element group : children(schema, "diagnostics")) {
            for (Element diagnostic : children(group, "diagnostic")) {
                diagnostics.put(diagnostic.getAttribute(Name.get("id")),
                                message(diagnostic, null));
            }
        }

        Schematron.Let[] lets = lets(schema, null);
        // Catches errors from any stage above, such as bad XPath or an unknown abstract pattern.
        if (!errors.isEmpty()) {
            return null;
        }
        return new Schematron(defaultPhase, lets,
            patterns.toArray(new Schematron.SchPattern[patterns.size()]), phases, diagnostics);
    }

    /**
     * The errors of the last load.
     */
    public SchematronError[] getErrors()
    {
        return errors.toArray(new SchematronError[errors.size()]);
    }

    // -----------------------------------------------------------------------

    private static Name name(String localName)
    {
        return Name.get(Namespace.SCHEMATRON, localName);
    }

    /**
     * Direct children only, in document order.
     */
    private static List<Element> children(Element parent, String localName)
    {
        List<Element> list = new ArrayList<Element>();
        for (Element child : parent.getChildElements()) {
            if (child.getName() == name(localName)) {
                list.add(child);
            }
        }
        return list;
    }

    private void error(Element element, String message)
    {
        // The property holds line at index 0 and column at index 1; an element without it, or a
        // null element, gets -1 for both.
        int[] lineColumn = (element == null) ? null :
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        errors.add(new SchematronError(message, url,
                                       (lineColumn == null) ? -1 : lineColumn[0],
                                       (lineColumn == null) ? -1 : lineColumn[1]));
    }

    private Schematron.Rule rule(Element rule, Map<String, String> params)
    {
        List<Schematron.Let> lets = new ArrayList<Schematron.Let>();
        List<Schematron.Check> checks = new ArrayList<Schematron.Check>();
        // Lets and checks are collected first, including those from extended rules; a context that
        // fails to parse leaves a null pattern, but its error makes load return null.
        addRule(rule, params, lets, checks, 0);

        String context = attribute(rule, "context", params);
        Object pattern = null;
        try {
            pattern = ExprParser.parsePattern(context, prefixToNamespace(rule));
        } catch (ParseException e) {
            error(rule, Msg.msg("badXPath", context, e.getMessage()));
        }
        return new Schematron.Rule((com.obdelio.xml.xpath.PathPattern) pattern,
            lets.toArray(new Schematron.Let[lets.size()]),
            checks.toArray(new Schematron.Check[checks.size()]));
    }

    private void addRule(Element rule, Map<String, String> params, List<Schematron.Let> lets,
                         List<Schematron.Check> checks, int depth)
    {
        lets.addAll(Arrays.asList(lets(rule, params)));
        for (Element child : rule.getChildElements()) {
            Name n = child.getName();
            // Both kinds become a Check whose flag is true for report. diagnostics holds
            // whitespace-separated ids, so " d1  d2 " gives ["d1", "d2"]; no attribute gives an
            // empty array.
            if (n == name("assert") || n == name("report")) {
                String test = attribute(child, "test", params);
                String diagnostics = child.getAttribute(Name.get("diagnostics"));
                try {
                    checks.add(new Schematron.Check(n == name("report"),
                        ExprParser.parseBooleanExpr(test, prefixToNamespace(child)),
                        message(child, params), child.getAttribute(Name.get("role")),
                        (diagnostics == null) ? new String[0] :
                            diagnostics.trim().split("\\s+")));
                } catch (ParseException e) {
                    // A check whose test does not parse is left out and only the error is kept.
                    error(child, Msg.msg("badXPath", test, e.getMessage()));
                }
            } else if (n == name("extends")) {
                // The base rule's lets and checks are appended where the extends appears. Each
                // nesting raises depth, so a rule that extends itself is expanded 17 times (depths
                // 1 to 17) before the depth test stops it with an error.
                String id = child.getAttribute(Name.get("rule"));
                Element base = abstractRules.get(id);
                if (base == null || depth > 16) {
                    error(child, Msg.msg("unknownAbstractRule", id));
                } else {
                    addRule(base, params, lets, checks, depth + 1);
                }
            }
        }
    }

    private Schematron.Let[] lets(Element parent, Map<String, String> params)
    {
        List<Schematron.Let> lets = new ArrayList<Schematron.Let>();
        // A let whose value does not parse is dropped after its error is recorded.
        for (Element let : children(parent, "let")) {
            String value = attribute(let, "value", params);
            VariantExpr expr = parse(let, value);
            if (expr != null) {
                lets.add(new Schematron.Let(Name.get(let.getAttribute(Name.get("name"))),
                                            expr));
            }
        }
        return lets.toArray(new Schematron.Let[lets.size()]);
    }

    private VariantExpr parse(Element element, String expr)
    {
        try {
            // Prefixes are resolved for this element, so local xmlns declarations apply when no ns
            // element binds the prefix.
            return ExprParser.parseVariantExpr(expr, prefixToNamespace(element));
        } catch (ParseException e) {
            error(element, Msg.msg("badXPath", expr, e.getMessage()));
            return null;
        }
    }

    /**
     * The value of attribute localName of element, with the parameters of an abstract pattern
     * replaced by their values.
     */
    private String attribute(Element element, String localName, Map<String, String> params)
    {
        String value = element.getAttribute(Name.get(localName));
        if (value == null) {
            // Returning a parsable expression lets the caller go on and report further errors; the
            // recorded error still makes the load fail.
            error(element, Msg.msg("missingAttribute", localName));
            return "false()";
        }
        if (params != null) {
            List<String> names = new ArrayList<String>(params.keySet());
            // Longest names first, so that $ab is not taken for $a followed by b.
            names.sort((a, b) -> b.length() - a.length());
            for (String name : names) {
                // Replacement is plain text, so values enter the expression unquoted: with a=1 and
                // ab=2, "$ab > $a" becomes "2 > 1", whereas replacing $a first would give "1b >
                // 1".
                value = value.replace("$" + name, params.get(name));
            }
        }
        return value;
    }

    /**
     * The message of an assert, a report or a diagnostic.
     */
    private Schematron.MessagePart[] message(Element element, Map<String, String> params)
    {
        List<Schematron.MessagePart> parts = new ArrayList<Schematron.MessagePart>();
        addMessage(element, params, parts);
        return parts.toArray(new Schematron.MessagePart[parts.size()]);
    }

    private void addMessage(Element element, Map<String, String> params,
                            List<Schematron.MessagePart> parts)
    {
        // Text nodes become literal parts, name and value-of become expression parts, and any
        // other element is flattened by recursion so its text and nested name or value-of still
        // appear in order.
        for (Node child : element.getChildren()) {
            if (child instanceof Text) {
                parts.add(new Schematron.MessagePart(((Text) child).getText(), null, false));
            } else if (child instanceof Element) {
                Element e = (Element) child;
                if (e.getName() == name("name")) {
                    String path = e.getAttribute(Name.get("path"));
                    // A name without path gets a null expression, and the true flag tells the two
                    // kinds of part apart.
                    parts.add(new Schematron.MessagePart(null,
                        (path == null) ? null : parse(e, path), true));
                } else if (e.getName() == name("value-of")) {
                    // A value-of whose select does not parse adds no part, so that piece of the
                    // message is dropped.
                    VariantExpr select = parse(e, attribute(e, "select", params));
                    if (select != null) {
                        parts.add(new Schematron.MessagePart(null, select, false));
                    }
                } else {
                    addMessage(e, params, parts);
                }
            }
        }
    }

    /**
     * The prefixes of the ns elements, else those in scope of element.
     */
    private PrefixToNamespace prefixToNamespace(final Element element)
    {
        return new PrefixToNamespace() {
            public Namespace prefixToNamespace(String prefix) {
                Namespace ns = prefixes.get(prefix);
                // The ns bindings win; an empty prefix never falls back to the element's scope, so
                // unprefixed names get a namespace only from an ns element whose prefix is empty.
                return (ns != null || prefix.length() == 0) ? ns :
                    element.prefixToNamespace(prefix);
            }
        };
    }
}
