package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CSS style sheet, as built by {@link StyleSheetLoader}: style rules,
 * namespace prefixes, font faces and extension classes.
 * 
 * <p>
 * The rules which apply to a node are merged in cascade order: built-in
 * rules first, then the rules of the style sheet by increasing specificity,
 * and, for the same specificity, in the order of the style sheet. Thus the
 * properties of the last rule win.
 */
public final class StyleSheet implements StyleSpecs, NamespacePrefixMap
{
    /**
     * A <code>@extension</code> at-rule: the class to instantiate and its
     * parameters (null if none).
     */
    public static final class ExtensionInfo
    {
        public final String className;
        public final String[] parameters;

        public ExtensionInfo(String className, String[] parameters)
        {
            this.className = className;
            this.parameters = parameters;
        }
    }

    private static final int PSEUDO_ELEMENT_KINDS = 
        1 + Selector.PseudoElement.values().length;

    private URL url;
    private String[] defaultMedia;
    private String[] otherMedia;
    private LinkedHashMap<String, Namespace> prefixes =
        new LinkedHashMap<String, Namespace>();
    private ArrayList<FontFace> fontFaces = new ArrayList<FontFace>();
    private ArrayList<ExtensionInfo> extensionInfos = new ArrayList<ExtensionInfo>();
    private ArrayList<Rule> ruleList = new ArrayList<Rule>();

    /**
     * The rules in cascade order; null until rulesReady.
     */
    private Rule[] rules;
    /**
     * Rules by the local name of their subject element, in cascade order, split by kind:
     * index 0 holds the rules without pseudo-element, index 1+PseudoElement.ordinal() those
     * of each pseudo-element. Built on demand.
     */
    private Map<String, Rule[][]> rulesByName = new ConcurrentHashMap<String, Rule[][]>();

    public StyleSheet()
    {
    }

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    /**
     * Returns the URL the style sheet was loaded from; may be null.
     */
    public URL getURL()
    {
        return url;
    }

    public void setURL(URL url)
    {
        this.url = url;
    }

    /**
     * Sets the default media of the style sheet; may be null.
     */
    public void setDefaultMedia(String[] media)
    {
        defaultMedia = media;
    }

    /**
     * Records media found in the style sheet (in <code>@media</code>,
     * <code>@import</code>), whether they are handled by the loader or not.
     */
    public void addOtherMedia(String[] media)
    {
        if (media == null) {
            return;
        }
        for (String medium : media) {
            if (otherMedia == null) {
                otherMedia = new String[] { medium };
            } else if (!Arrays.asList(otherMedia).contains(medium)) {
                otherMedia = Arrays.copyOf(otherMedia, otherMedia.length+1);
                otherMedia[otherMedia.length-1] = medium;
            }
        }
    }

    /**
     * Returns the media recorded by addOtherMedia; null if none.
     */
    public String[] getOtherMedia()
    {
        return otherMedia;
    }

    /**
     * Binds prefix ("" for the default namespace) to the namespace whose
     * URI is specified.
     */
    public void addNamespacePrefix(String prefix, String uri)
    {
        prefixes.put(prefix, Namespace.get(uri));
    }

    public Namespace prefixToNamespace(String prefix)
    {
        Namespace ns = prefixes.get(prefix);
        if (ns == null && "xml".equals(prefix)) {
            ns = Namespace.XML;
        }
        return ns;
    }

    public String[] namespaceToPrefixes(Namespace namespace)
    {
        ArrayList<String> list = new ArrayList<String>();
        for (Map.Entry<String, Namespace> entry : prefixes.entrySet()) {
            if (entry.getValue() == namespace) {
                list.add(entry.getKey());
            }
        }
        if (list.isEmpty() && namespace == Namespace.XML) {
            list.add("xml");
        }
        return list.isEmpty() ? null : list.toArray(new String[list.size()]);
    }

    public void addFontFace(FontFace fontFace)
    {
        fontFaces.add(fontFace);
    }

    public List<FontFace> getFontFaces()
    {
        return fontFaces;
    }

    /**
     * Adds info, replacing the one having the same class name if any.
     */
    public void putExtensionInfo(ExtensionInfo info)
    {
        for (int i = 0, n = extensionInfos.size(); i < n; ++i) {
            if (extensionInfos.get(i).className.equals(info.className)) {
                extensionInfos.set(i, info);
                return;
            }
        }
        extensionInfos.add(info);
    }

    /**
     * Returns the extensions in declaration order; null if none.
     */
    public ExtensionInfo[] getAllExtensionInfo()
    {
        int n = extensionInfos.size();
        return (n == 0) ? null : extensionInfos.toArray(new ExtensionInfo[n]);
    }

    // -----------------------------------------------------------------------
    // Rules
    // -----------------------------------------------------------------------

    /**
     * Adds a rule after the existing ones. {@link #rulesReady} must be
     * called once all rules have been added.
     */
    public void addRule(Selector selector, StyleSpec spec)
    {
        ruleList.add(new Rule(selector, spec, 1, ruleList.size()));
        rules = null;
        rulesByName.clear();
    }

    /**
     * Adds the rules of builtInRules as built-in rules: they come before
     * the rules of this style sheet in the cascade, whatever their
     * specificity.
     */
    public void addRules(StyleSheet builtInRules)
    {
        for (Rule rule : builtInRules.ruleList) {
            ruleList.add(new Rule(rule.getSelector(), rule.getStyleSpec(), 0, ruleList.size()));
        }
        rules = null;
        rulesByName.clear();
    }

    /**
     * Sorts the rules in cascade order. Must be called after the rules
     * have been added.
     */
    public void rulesReady()
    {
        Rule[] sorted = ruleList.toArray(new Rule[ruleList.size()]);
        Arrays.sort(sorted, Rule::compare);
        rules = sorted;
        rulesByName.clear();
    }

    /**
     * Returns all the rules in cascade order.
     */
    public Rule[] getRules()
    {
        if (rules == null) {
            rulesReady();
        }
        return rules;
    }

    /**
     * Adds to this style sheet everything found in other. The rules of
     * other come after those of this style sheet: for the same
     * specificity, they win.
     */
    public void merge(StyleSheet other)
    {
        for (Rule rule : other.ruleList) {
            ruleList.add(new Rule(rule.getSelector(), rule.getStyleSpec(), rule.level,
                                  ruleList.size()));
        }
        for (Map.Entry<String, Namespace> entry : other.prefixes.entrySet()) {
            if (!prefixes.containsKey(entry.getKey())) {
                prefixes.put(entry.getKey(), entry.getValue());
            }
        }
        fontFaces.addAll(other.fontFaces);
        for (ExtensionInfo info : other.extensionInfos) {
            putExtensionInfo(info);
        }
        addOtherMedia(other.otherMedia);
        rulesReady();
    }

    /**
     * Returns a copy of this style sheet, which may be modified (e.g.
     * merged with another one) without changing this one.
     */
    public StyleSheet copy()
    {
        StyleSheet copy = new StyleSheet();
        copy.url = url;
        copy.defaultMedia = defaultMedia;
        copy.otherMedia = otherMedia;
        copy.prefixes.putAll(prefixes);
        copy.fontFaces.addAll(fontFaces);
        copy.extensionInfos.addAll(extensionInfos);
        copy.ruleList.addAll(ruleList);
        copy.rulesReady();
        return copy;
    }

    /**
     * Returns the rules which may apply to an element named elementName,
     * in cascade order. Index 0 of the result holds the rules without
     * pseudo-element; index 1+ordinal holds the rules of each
     * {@link Selector.PseudoElement} (e.g. index 5 for
     * <code>:attribute</code>). The selectors must still be matched.
     */
    public Rule[][] findRules(Name elementName)
    {
        Rule[][] found = rulesByName.get(elementName.localPart);
        if (found == null) {
            found = selectRules(elementName.localPart);
            rulesByName.put(elementName.localPart, found);
        }
        return found;
    }

    private Rule[][] selectRules(String localPart)
    {
        @SuppressWarnings({"unchecked", "rawtypes"})
        ArrayList<Rule>[] lists = new ArrayList[PSEUDO_ELEMENT_KINDS];
        for (int i = 0; i < lists.length; ++i) {
            lists[i] = new ArrayList<Rule>();
        }

        for (Rule rule : getRules()) {
            Selector selector = rule.getSelector();
            Name subjectName = getSubjectName(selector);
            if (subjectName == null || subjectName.localPart.equals(localPart)) {
                Selector.PseudoElement pseudoElement = selector.getPseudoElement();
                int kind = (pseudoElement == null) ? 0 : 1 + pseudoElement.ordinal();
                lists[kind].add(rule);
            }
        }

        Rule[][] found = new Rule[PSEUDO_ELEMENT_KINDS][];
        for (int i = 0; i < lists.length; ++i) {
            found[i] = lists[i].toArray(new Rule[lists[i].size()]);
        }
        return found;
    }

    /**
     * Returns the name tested by the non-negated ELEMENT_NAME_IS test of the subject of
     * selector, if any.
     */
    private static Name getSubjectName(Selector selector)
    {
        Selector.Matcher[] matchers = selector.getMatchers();
        if (matchers.length > 0) {
            for (Selector.Test test : matchers[0].tests) {
                if (test.type == Selector.TestType.ELEMENT_NAME_IS && !test.negated) {
                    return test.name;
                }
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // StyleSpecs
    // -----------------------------------------------------------------------

    public int findStyleSpec(Element element, StyleSpec[] specs)
    {
        Rule[][] found = findRules(element.getName());
        int result = 0;

        for (Rule rule : found[0]) {
            if (rule.getSelector().match(element)) {
                specs[0].put(rule.getStyleSpec());
                result |= 1;
            }
        }

        if (specs.length > 2) {
            for (Rule rule : found[1 + Selector.PseudoElement.BEFORE.ordinal()]) {
                if (rule.getSelector().match(element)) {
                    specs[1].put(rule.getStyleSpec());
                    result |= 2;
                }
            }
            for (Rule rule : found[1 + Selector.PseudoElement.AFTER.ordinal()]) {
                if (rule.getSelector().match(element)) {
                    specs[2].put(rule.getStyleSpec());
                    result |= 4;
                }
            }
        }

        return result;
    }

    /**
     * Puts into spec the properties of the <code>:attribute</code> rules
     * which match element and whose argument is attributeName or which
     * have no argument.
     *
     * @return true if at least one rule matched
     */
    public boolean findStyleSpec(Element element, Name attributeName, StyleSpec spec)
    {
        Rule[][] found = findRules(element.getName());
        boolean result = false;

        for (Rule rule : found[1 + Selector.PseudoElement.ATTRIBUTE.ordinal()]) {
            Selector selector = rule.getSelector();
            Object parameter = selector.getPseudoElementParameter();
            if ((parameter == null || parameter == attributeName) && selector.match(element)) {
                spec.put(rule.getStyleSpec());
                result = true;
            }
        }

        return result;
    }

    /**
     * A text node is given the properties of the rules without
     * pseudo-element whose subject tests a property (<code>:property()</code>)
     * of the node, the other tests of the subject applying to the parent
     * element. E.g. <code>*:property(read-only) { color: gray; }</code>.
     */
    public boolean findStyleSpec(Text text, StyleSpec spec)
    {
        Element parent = text.getParentElement();
        if (parent == null) {
            return false;
        }

        boolean result = false;
        for (Rule rule : findRules(parent.getName())[0]) {
            Selector selector = rule.getSelector();
            if (testsProperty(selector) && selector.match(parent, text)) {
                spec.put(rule.getStyleSpec());
                result = true;
            }
        }
        return result;
    }

    private static boolean testsProperty(Selector selector)
    {
        Selector.Matcher[] matchers = selector.getMatchers();
        if (matchers.length > 0) {
            for (Selector.Test test : matchers[0].tests) {
                switch (test.type) {
                case HAS_PROPERTY:
                case PROPERTY_EQUALS:
                case PROPERTY_STARTS_WITH:
                case PROPERTY_ENDS_WITH:
                case PROPERTY_HAS_SUBSTRING:
                    return true;
                default:
                    break;
                }
            }
        }
        return false;
    }

    /**
     * A comment is given the properties of the <code>:comment</code> rules
     * matching its parent element.
     */
    public boolean findStyleSpec(Comment comment, StyleSpec spec)
    {
        return findStyleSpec(comment.getParentElement(), comment, Selector.PseudoElement.COMMENT,
                             null, spec);
    }

    /**
     * A processing instruction is given the properties of the
     * <code>:processing-instruction</code> rules matching its parent
     * element and having no argument or its target as their argument.
     */
    public boolean findStyleSpec(ProcessingInstruction pi, StyleSpec spec)
    {
        return findStyleSpec(pi.getParentElement(), pi, Selector.PseudoElement.PI,
                             pi.getTarget(), spec);
    }

    private boolean findStyleSpec(Element parent, com.obdelio.xml.doc.Node node,
                                  Selector.PseudoElement kind, String target, StyleSpec spec)
    {
        if (parent == null) {
            return false;
        }

        boolean result = false;
        for (Rule rule : findRules(parent.getName())[1 + kind.ordinal()]) {
            Selector selector = rule.getSelector();
            Object parameter = selector.getPseudoElementParameter();
            if ((parameter == null || parameter.equals(target)) &&
                selector.match(parent, node)) {
                spec.put(rule.getStyleSpec());
                result = true;
            }
        }
        return result;
    }
}
