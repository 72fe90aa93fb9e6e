/*
 * Validates documents against compiled Schematron patterns. validate resolves the phase name and
 * binds the schema's lets, then the phase's, into one expression context evaluated at the root
 * element. For each pattern active in that phase, it binds the pattern's lets and walks the
 * element tree depth-first. At each element, and then at each of its attributes, only the first
 * rule whose context matches fires: its lets are bound on that node, and each check whose test
 * result equals its report flag adds a diagnostic. Messages join literal text, name and value-of
 * parts with any referenced diagnostics, and their whitespace is collapsed.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xpath.BooleanExpr;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeSetVariant;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ISO Schematron schema, loaded by {@link SchematronLoader}: it checks documents with the
 * assertions and reports of the patterns of a phase.
 */
public final class Schematron
{
    /** The phase meaning all the patterns. */
    public static final String ALL_PHASE = "#ALL";
    /** The phase meaning the default phase of the schema. */
    public static final String DEFAULT_PHASE = "#DEFAULT";

    /**
     * A let: a variable and its value.
     */
    static final class Let
    {
        final Name name;
        final VariantExpr value;

        /**
         * The value is evaluated where bind is called: at the root element for schema, phase and
         * pattern lets, and at the matched node for rule lets.
         */
        Let(Name name, VariantExpr value)
        {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * A piece of the message of an assert or a report: text, or an expression (value-of) or a
     * name whose value is inserted.
     */
    static final class MessagePart
    {
        /**
         * append tests text first: non-null text is copied literally. Otherwise isName chooses
         * name insertion, and with isName false, select's string value is inserted.
         */
        final String text;
        final VariantExpr select;
        final boolean isName;

        MessagePart(String text, VariantExpr select, boolean isName)
        {
            this.text = text;
            this.select = select;
            this.isName = isName;
        }
    }

    /**
     * An assert (report false) or a report.
     */
    static final class Check
    {
        /**
         * A check yields a diagnostic when its test result equals report: a report fires when its
         * test is true, an assert when its test is false.
         */
        final boolean report;
        final BooleanExpr test;
        final MessagePart[] message;
        final String role;
        /**
         * Ids looked up in the schema's diagnostics map; their messages follow the check's own
         * message.
         */
        final String[] diagnostics;

        Check(boolean report, BooleanExpr test, MessagePart[] message, String role,
              String[] diagnostics)
        {
            this.report = report;
            this.test = test;
            this.message = message;
            this.role = role;
            this.diagnostics = diagnostics;
        }
    }

    static final class Rule
    {
        /**
         * Matched against each element and each attribute in turn.
         */
        final PathPattern context;
        final Let[] lets;
        final Check[] checks;

        Rule(PathPattern context, Let[] lets, Check[] checks)
        {
            this.context = context;
            this.lets = lets;
            this.checks = checks;
        }
    }

    static final class SchPattern
    {
        final String id;
        final Let[] lets;
        final Rule[] rules;

        SchPattern(String id, Let[] lets, Rule[] rules)
        {
            this.id = id;
            this.lets = lets;
            this.rules = rules;
        }
    }

    static final class Phase
    {
        final String id;
        final Let[] lets;
        /**
         * Ids of the patterns this phase runs; a pattern whose id is absent is skipped.
         */
        final String[] activePatterns;

        Phase(String id, Let[] lets, String[] activePatterns)
        {
            this.id = id;
            this.lets = lets;
            this.activePatterns = activePatterns;
        }
    }

    /**
     * Used when validate receives DEFAULT_PHASE; a null value there means all patterns.
     */
    private final String defaultPhase;
    private final Let[] lets;
    private final SchPattern[] patterns;
    private final Map<String, Phase> phases;
    private final Map<String, MessagePart[]> diagnostics;

    Schematron(String defaultPhase, Let[] lets, SchPattern[] patterns,
               Map<String, Phase> phases, Map<String, MessagePart[]> diagnostics)
    {
        this.defaultPhase = defaultPhase;
        this.lets = lets;
        this.patterns = patterns;
        this.phases = phases;
        this.diagnostics = diagnostics;
    }

    /**
     * Checks document with the patterns of the phase that phaseExpr, evaluated on the root
     * element, gives.
     */
    public Diagnostic[] validate(Document document, StringExpr phaseExpr,
                                 Element validationRoot)
        throws EvalException
    {
        // The phase expression gets a fresh context without the schema's lets, and is evaluated at
        // the root element even when validationRoot is narrower.
        String phase = phaseExpr.eval(document.getRootElement(), new ExprContextImpl());
        return validate(document, phase, validationRoot);
    }

    /**
     * Checks document, or only validationRoot and its descendants if it is not null, with the
     * patterns of phase (null, empty or {@link #ALL_PHASE} for all of them; {@link
     * #DEFAULT_PHASE} for the default phase). Returns a diagnostic for each failed assert and
     * for each successful report.
     */
    public Diagnostic[] validate(Document document, String phase, Element validationRoot)
        throws EvalException
    {
        Element root = document.getRootElement();
        if (validationRoot == null) {
            validationRoot = root;
        }
        // Surrounding spaces are trimmed; null or blank means all patterns.
        if (phase != null && phase.trim().length() > 0) {
            phase = phase.trim();
        } else {
            phase = ALL_PHASE;
        }
        // Resolved before the lookup, so a default phase naming a missing phase also throws.
        if (phase.equals(DEFAULT_PHASE)) {
            phase = (defaultPhase == null) ? ALL_PHASE : defaultPhase;
        }
        Phase active = null;
        if (!phase.equals(ALL_PHASE)) {
            active = phases.get(phase);
            if (active == null) {
                throw new EvalException(Msg.msg("unknownPhase", phase));
            }
        }

        // One context serves the whole run: schema lets, phase lets and each pattern's lets are
        // bound into it in that order, all evaluated at the root element.
        ExprContextImpl context = new ExprContextImpl();
        bind(lets, root, context);
        if (active != null) {
            bind(active.lets, root, context);
        }

        List<Diagnostic> list = new ArrayList<Diagnostic>();
        for (SchPattern pattern : patterns) {
            if (active != null && ArrayUtil.indexOf(active.activePatterns, pattern.id) < 0) {
                continue;
            }
            bind(pattern.lets, root, context);
            // Diagnostics accumulate in pattern order and, within a pattern, in the order nodes
            // are visited.
            check(validationRoot, pattern, context, list);
        }
        return list.toArray(new Diagnostic[list.size()]);
    }

    private static void bind(Let[] lets, XNode node, ExprContextImpl context)
        throws EvalException
    {
        for (Let let : lets) {
            Variant value = let.value.eval(node, context);
            if (value instanceof NodeSetVariant) {
                value = ((NodeSetVariant) value).makePermanent();
            }
            context.setGlobalVariable(let.name, value);
        }
    }

    private void check(Element element, SchPattern pattern, ExprContextImpl context,
                       List<Diagnostic> list)
        throws EvalException
    {
        // The element is fired first, then its attributes, then each child subtree recursively;
        // nodes outside validationRoot are never visited.
        fire(element, element, pattern, context, list);
        for (Iterator<Attribute> i = element.getAttributes(); i.hasNext();) {
            fire(i.next(), element, pattern, context, list);
        }
        for (Element child : element.getChildElements()) {
            check(child, pattern, context, list);
        }
    }

    /**
     * Fires, on node, the first rule of pattern whose context matches it.
     */
    private void fire(XNode node, Element element, SchPattern pattern,
                      ExprContextImpl context, List<Diagnostic> list)
        throws EvalException
    {
        for (Rule rule : pattern.rules) {
            if (!rule.context.matches(node, context)) {
                continue;
            }
            // Rule lets are evaluated with the matched node as context, before its checks run.
            bind(rule.lets, node, context);
            for (Check check : rule.checks) {
                if (check.test.eval(node, context) == check.report) {
                    // The diagnostic is attached to the element even when the matched node is one
                    // of its attributes.
                    list.add(new DiagnosticImpl(element, message(check, node, context),
                                                severity(check)));
                }
            }
            // Stops at the first matching rule, so later rules of the pattern never fire on this
            // node, even if they would match.
            break;
        }
    }

    private static Diagnostic.Severity severity(Check check)
    {
        // Roles compare case-insensitively. Example: the role Warning gives a warning and FATAL an
        // error; no role or any other role gives a warning for a report and an error for an
        // assert.
        String role = (check.role == null) ? "" : check.role.toLowerCase();
        if (role.equals("warning") || role.equals("warn") || role.equals("info") ||
            role.equals("information")) {
            return Diagnostic.Severity.SEMANTIC_WARNING;
        }
        if (role.equals("error") || role.equals("fatal")) {
            return Diagnostic.Severity.SEMANTIC_ERROR;
        }
        return check.report ? Diagnostic.Severity.SEMANTIC_WARNING :
            Diagnostic.Severity.SEMANTIC_ERROR;
    }

    private String message(Check check, XNode node, ExprContextImpl context)
        throws EvalException
    {
        StringBuilder buffer = new StringBuilder();
        append(check.message, node, context, buffer);
        // Each diagnostic id found in the map adds a space and then its parts; ids not in the map
        // are ignored.
        for (String id : check.diagnostics) {
            MessagePart[] parts = diagnostics.get(id);
            if (parts != null) {
                buffer.append(' ');
                append(parts, node, context, buffer);
            }
        }
        // Runs of whitespace collapse to single spaces after trimming. Example: "  Missing\n
        // title " becomes "Missing title".
        return buffer.toString().trim().replaceAll("\\s+", " ");
    }

    private static void append(MessagePart[] parts, XNode node, ExprContextImpl context,
                               StringBuilder buffer)
        throws EvalException
    {
        for (MessagePart part : parts) {
            if (part.text != null) {
                buffer.append(part.text);
            } else if (part.isName) {
                // Without select, the name is the current node's. With select, it is the first
                // node of a node-set result; any other result type inserts nothing.
                XNode named = node;
                if (part.select != null) {
                    Variant v = part.select.eval(node, context);
                    named = (v instanceof NodeSetVariant) ? v.convertToNodeSet().next() : null;
                }
                // Only the local part is inserted, without a prefix; a node without a name adds
                // nothing.
                Name name = (named == null) ? null : named.name();
                if (name != null) {
                    buffer.append(name.localPart);
                }
            } else {
                // A value-of part inserts its expression's value converted to a string.
                buffer.append(part.select.eval(node, context).convertToString());
            }
        }
    }
}
