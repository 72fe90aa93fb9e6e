/*
 * Models one entry a user can pick when filling a field of an element's content: plain text, a
 * named or wildcard child field, or an element template. list builds the sorted choices for a set
 * of fields and gives clashing labels distinct names, first by letting matchTemplates turn some
 * choices into template choices, then by numbering the rest in the order of a comparator from
 * createComparator. It then adds fitting selectable templates and groups fields hidden by
 * ElementVisibility. format and parse convert between a choice and its string form, with canParse
 * as a quick syntax test. list and matchTemplates change the label, name and template of the
 * choices they create in place.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A possible choice for a field of a content structure.
 */
public final class FieldChoice implements
    Cloneable, Comparable<FieldChoice>, AutoCompletion.PossibleChoice {
// static areas
//////////

    public static final FieldChoice TEXT_CHOICE = new FieldChoice();

//////////
// FieldChoice INSTANCE
//////////

// public instance areas
//////////

    public String label;

    /**
     * True only for the text choice built by the no-argument constructor; compareTo and format
     * test it before field and name.
     */
    public boolean text;

    /**
     * Field of the content structure this choice fills; null for text, and for choices parsed
     * without a field list.
     */
    public Field field;

    /**
     * Not possible choice.
     */
    public boolean wildcard;

    /**
     * Element name of a named choice; null for text, template and nameless wildcard choices, and
     * cleared when matchTemplates turns a choice into a template choice.
     */
    public Name name;

    /**
     * Template inserted by this choice; when set, format writes the #template form whatever the
     * other members hold.
     */
    public ElementTemplate template;

    /**
     * Shallow copy via Object.clone, so field, name and template stay shared; use it before
     * changing a choice obtained from parse, which may return the shared TEXT_CHOICE.
     */
    public FieldChoice copy() {
        FieldChoice copy = null;

        try {
            copy = (FieldChoice) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen.
        }

        return copy;
    }

    public String toString() {
        return label;
    }

    /**
     * Orders by kind, then by label with String.compareTo: kind 0 for non-text choices without a
     * field, 1 for text, 2 for other choices with a field (template choices always land here
     * because their wildcard flag is false), 3 for wildcards. Example: text sorts before a field
     * labelled "a", which sorts before any wildcard; labels compare case-sensitively, so "Z"
     * precedes "a".
     */
    public int compareTo(FieldChoice fc) {
        int thisKind = 0;
        if (text) {
            thisKind = 1;
        } else if (field != null) {
            thisKind = wildcard ? 3 : 2; // 3: wildcard; 2: named element.
        }

        int otherKind = 0;
        if (fc.text) {
            otherKind = 1;
        } else if (fc.field != null) {
            otherKind = fc.wildcard ? 3 : 2;
        }

        if (thisKind != otherKind) {
            return thisKind - otherKind;
        }

        return label.compareTo(fc.label);
    }

    /**
     * Wildcard choices report false here; every other choice reports true.
     */
    public boolean isPossibleChoice() {
        return !wildcard;
    }

    // Returns true iff in-string looks like a valid field choice.
    public static boolean canParse(String in) {
        // Syntax only: the #template( prefix alone is enough, and neither templates nor fields are
        // looked up, so parse can still return null for a string accepted here.
        return in != null &&
               ("#text".equals(in) ||
                in.startsWith("#template(") ||
                Name.fromString(in) != null);
    }

    /**
     * Parses field choice in-string. 
     *
     * @param in         string to be parsed.
     * @param fields     fields corresponding to element being edited.
     *                   If null, does not check that the field choice
     *                   induced by in-string is valid.
     * @param allowText  is "#text" allowed?
     * @param allowTmpl  is "#template(...)" allowed?
     */
    public static FieldChoice parse(
        String in,
        ArrayList<Field> fields,
        boolean allowText,
        boolean allowTmpl,
        Element context
    ) {
        // Null or empty input yields null, as does any string matching none of the three forms
        // below.
        if (in == null || in.length() == 0) {
            return null;
        }

        // Any string not starting with '#' must be a Name; with a field list, it must also name
        // one of those fields.
        if (in.charAt(0) != '#') {
            Name fieldName = Name.fromString(in);
            if (fieldName == null) {
                return null;
            }

            Field field = null;

            if (fields != null) {
                field = FieldUtil.findField(fields, fieldName);
                if (field == null) {
                    return null;
                }
            }

            // The label is the local part only, so a prefixed name loses its prefix in the label
            // while name keeps the full Name.
            return new FieldChoice(
                fieldName.localPart, field, fieldName);
        }

        if ("#text".equals(in)) {
            if (allowText) {
                // Returns the shared TEXT_CHOICE, not a new object.
                return TEXT_CHOICE;
            } else {
                return null;
            }
        }

        if (in.startsWith("#template(")) {
            if (!allowTmpl) {
                return null;
            }

            // context is dereferenced only in this branch, so it must be non-null when a template
            // string is parsed with allowTmpl set; no registered templates means no match.
            ElementTemplates tmpls = 
                (ElementTemplates)
                    context.getDocument().getProperty(
                        Constants.ELEMENT_TEMPLATES_PROPERTY);

            if (tmpls == null) {
                return null;
            }

            // "#template(" is 10 characters long, so a closing parenthesis at index 10 or earlier,
            // as in "#template()", leaves no arguments and is rejected.
            int parenParen = in.lastIndexOf(')');
            if (parenParen <= 10) {
                return null;
            }

            String tmp = in.substring(10, parenParen);
            // Splits at the last comma: "#template(para,Intro)" gives tmp "para,Intro", name
            // "para" and title "Intro". A comma at index 0 (empty name) or at the end (empty
            // title) is rejected, and the title cannot itself contain a comma.
            int comma = tmp.lastIndexOf(',');
            if (comma <= 0 || comma == tmp.length()-1) {
                return null;
            }

            // *Not* normalized.
            String name = tmp.substring(0, comma).trim();
            // *Not* normalized.
            String title = tmp.substring(comma+1).trim();

            Name tmplName = Name.fromString(name);
            if (tmplName == null) {
                return null;
            }

            // The template must be registered under both the parsed name and the parsed title.
            ElementTemplate tmpl = tmpls.get(tmplName, title);
            if (tmpl == null) {
                return null;
            }

            Field field = null;

            // With a field list, the template must fit one of the fields; checkTemplate returns
            // that field, which the choice then carries.
            if (fields != null) {
                field = FieldUtil.checkTemplate(
                    tmpl, fields, context, tmpls);
                if (field == null) {
                    return null;
                }
            }

            // Label is the local part plus the title in parentheses, e.g. "para(Intro)"; list uses
            // templateLabel instead, which formats the name against context.
            StringBuilder buf = new StringBuilder(tmplName.localPart);
            buf.append('(');
            buf.append(title);
            buf.append(')');

            return new FieldChoice(buf.toString(), field, tmpl);
        }

        return null;
    }

    public String format() {
        String fmt = null;

        // Checks template first, then text, then name, so a choice turned into a template choice
        // by matchTemplates formats as #template(...).
        if (template != null) {
            StringBuilder buf = new StringBuilder("#template(");
            buf.append(template.getElementName().toString());
            buf.append(',');
            buf.append(template.getTitle());
            buf.append(')');

            fmt = buf.toString();
        } else if (text) {
            fmt = "#text";
        } else {
            if (name == null) {
                // Nameless choices, such as wildcards, format as the literal "%N".
                fmt = "%N";
            } else {
                fmt = name.toString();
            }
        }

        return fmt;
    }

    // The "text" choice.
    public FieldChoice() {
        // Label is the localized text label wrapped in parentheses; this constructor backs
        // TEXT_CHOICE.
        label = "(" + Msg.msg("FC.textLabel") + ")";
        text = true;
        field = null;
        wildcard = false;
        name = null;
        template = null;
    }

    // For named or wildcard children. wildcard is true when field has
    // no field name.
    public FieldChoice(String label, Field field, Name name) {
        this.label = label;
        this.text = false;
        this.field = field;
        // Only a choice whose field exists and has no field name is a wildcard; a null field, as
        // parse produces without a field list, never makes one.
        this.wildcard = (field != null && field.getFieldName() == null);
        this.name = name;
        this.template = null;
    }

    // For templates. wildcard = false, name = null, template != null.
    public FieldChoice(String label, Field field, ElementTemplate template) {
        this.label = label;
        this.text = false;
        this.field = field;
        this.wildcard = false;
        this.name = null;
        this.template = template;
    }

//////////

    public static FieldChoice[] list(
        Field[] fields, 
        boolean text,
        boolean extra, // Wildcards
        boolean templates,
        Element context
    ) {
        // Builds the choices in passes: labelling, disambiguating duplicate labels, adding fitting
        // templates, removing fields not visible at context, then sorting with compareTo.
        // context's document is read whenever labels clash or templates are requested.
        ArrayList<FieldChoice> choices = new ArrayList<FieldChoice>();

        // TEXT_CHOICE goes in unchanged; it never enters labelMap, so the relabelling below cannot
        // alter the shared instance.
        if (text) {
            choices.add(FieldChoice.TEXT_CHOICE);
        }

        boolean needsDisambiguation = false;
        HashMap<String, Object> labelMap = new HashMap<String, Object>();

        for (Field f : fields) {
            String label = f.getFieldLabel(false, context);
            Name name = f.getFieldName();
            // Nameless fields are wildcards: skipped unless extra is set, and given the localized
            // wildcard label when the field supplies none.
            if (name == null) {
                if (!extra) {
                    continue;
                }

                if (label == null) {
                    label = Msg.msg("FC.wildcardLabel");
                }
            } else {
                if (label == null) {
                    label = name.format(false, context);
                }
            }

            FieldChoice fc = new FieldChoice(label, f, name);
            choices.add(fc);

            // Maps each label to a FieldChoice, or to a FieldChoice[]
            // when several choices share the same label.
            Object value = labelMap.get(label);
            if (value == null) {
                value = fc;
            } else {
                // Once any label repeats, the pass below runs over every group holding more than
                // one choice.
                needsDisambiguation = true;

                if (value instanceof FieldChoice) {
                    value = new FieldChoice[] { (FieldChoice) value, fc };
                } else {
                    FieldChoice[] tmp = (FieldChoice[]) value;
                    int nc = tmp.length;

                    // Grows the group array by one per duplicate, e.g. a third "item" turns a
                    // 2-element array into a 3-element one.
                    tmp = new FieldChoice[nc+1];
                    System.arraycopy((FieldChoice[]) value, 0, tmp, 0, nc);
                    tmp[nc] = fc;
                    value = tmp;
                }
            }

            labelMap.put(label, value);
        }

        ElementTemplates tmpls = null;

        if (needsDisambiguation) {
            ElementType type = DocumentTypeUtil.getElementType(context);

            // The comparator is built at most once, and only if some group is still ambiguous
            // after template matching.
            boolean hasComparator = false;
            Comparator<FieldChoice> comparator = null;

            tmpls = (ElementTemplates)
                        context.getDocument().getProperty(
                            Constants.ELEMENT_TEMPLATES_PROPERTY);

            for (Object value : labelMap.values()) {
                if (value instanceof FieldChoice) {
                    continue;
                }
                FieldChoice[] fcs = (FieldChoice[]) value;

                int ndisambiguated = fcs.length;

                // Template matching needs both registered templates and a known element type for
                // context; otherwise every choice in the group stays ambiguous.
                if (tmpls != null && type != null) {
                    ndisambiguated = matchTemplates(fcs, context, type, tmpls);
                }

                if (ndisambiguated > 1) {
                    // Complete disambiguation impossible.
                
                    FieldChoice[] leftovers = fcs;

                    // matchTemplates nulls the choices it resolved, so the remaining ones are
                    // packed into a shorter array.
                    if (ndisambiguated != fcs.length) {
                        leftovers = new FieldChoice[ndisambiguated];

                        int ii = 0;
                        for (int i = 0; i < fcs.length; ++i) {
                            if (fcs[i] != null) {
                                leftovers[ii++] = fcs[i];
                            }
                        }
                    }

                    if (!hasComparator) {
                        hasComparator = true;
                        comparator = createComparator(context, type);
                    }
                    
                    // Without an element type the comparator is null and leftovers keep their
                    // order in fields.
                    if (comparator != null) {
                        java.util.Arrays.sort(leftovers, comparator);
                    }

                    // Append ".2", ".3", etc. to all leftovers.

                    String label = leftovers[0].label;
                    // The first leftover keeps the shared label and the others get a 1-based
                    // suffix: three choices labelled "item" become "item", "item.2" and "item.3".
                    for (int i = 1; i < leftovers.length; ++i) {
                        FieldChoice fc = leftovers[i];

                        StringBuilder buf = new StringBuilder(label);
                        buf.append('.');
                        buf.append(Integer.toString(i+1));

                        fc.label = buf.toString();
                    }
                }
            }
        }

        if (templates) {
            ElementTemplate[] selectableTemplates = null;

            if (tmpls == null) {
                tmpls = (ElementTemplates)
                            context.getDocument().getProperty(
                                Constants.ELEMENT_TEMPLATES_PROPERTY);
            }
            // Reuses the templates already read during disambiguation, if any.
            if (tmpls != null) {
                selectableTemplates = tmpls.getAllSelectable();
            }

            if (selectableTemplates != null) {
                for (ElementTemplate tmpl : selectableTemplates) {
                    // Only templates that checkTemplate fits to one of fields are offered, each
                    // carrying that field.
                    Field f = FieldUtil.checkTemplate(
                                          tmpl, fields, context, tmpls);
                    if (f == null) {
                        continue;
                    }

                    FieldChoice fc = new FieldChoice(
                        templateLabel(tmpl, context), f, tmpl);
                    choices.add(fc);
                }
            }
        }

        // Remove fields corresponding to locally hidden elements. See
        // the *ElementVisibility* framework for details.

        ElementVisibility visibility =
            ElementVisibility.getElementVisibility(context);

        if (visibility != null) {
            ArrayList<FieldChoice> hiddens = new ArrayList<FieldChoice>();

            // Walks backwards so removing index i does not shift choices not yet visited; hidden
            // choices are therefore collected in reverse order.
            for (int i = choices.size()-1; i >= 0; --i) {
                FieldChoice fc = choices.get(i);
                Field f = fc.field;

                // Choices without a named field, such as text and wildcards, are always kept;
                // template choices are judged by the name of the field they carry.
                Name name = (f == null ? null : f.getFieldName());
                if (name == null) {
                    // Not a named field choice.
                    continue;
                }
                if (visibility.isVisible(name, context)) {
                    continue;   // visible.
                }

                choices.remove(i); // not visible here.
                hiddens.add(fc);
            }

            // Hidden choices are dropped when extra is off; otherwise they come back grouped under
            // one pseudo-field choice with a null name.
            if (extra && hiddens.size() > 0) {
                // Add a single pseudo-field grouping the hidden choices.
                HiddenFieldChoices pseudoField =
                    new HiddenFieldChoices(hiddens);

                choices.add(new FieldChoice(
                    pseudoField.getFieldLabel(false, context), 
                    pseudoField, 
                    (Name) null));
            }
        }
        
        FieldChoice[] out = new FieldChoice[choices.size()];
        choices.toArray(out);

        // Final order comes from compareTo, so the insertion order above does not matter.
        if (out.length > 1) {
            java.util.Arrays.sort(out);
        }

        return out;
    }

/////
// Private/protected static areas
/////

    private static final int[] CONTENT_TYPE_WEIGHT = new int[] {
        // Same order as ContentType.
        1, // EMPTY,
        2, // OCCASIONAL,
        3, // PCDATA,
        4, // MIXED,
        0, // ELEMENT,
        5  // ANY
    };

    /**
     * Orders choices that share a label: nameless choices last, different Name objects by
     * Name.compareTo, and the same Name by comparing the child element types each choice's field
     * gives it. Returns null when the element type of context is unknown.
     */
    private static Comparator<FieldChoice> createComparator(
        final Element context,
        final ElementType type
    ) {
        if (type == null) {
            return null;
        }

        return new Comparator<FieldChoice>() {
            // Used by list().
            public int compare(FieldChoice fc1, FieldChoice fc2) {
                Name n1 = fc1.name;
                Name n2 = fc2.name;

                if (n1 == null) {
                    // Integer.MAX_VALUE and MIN_VALUE serve only as large positive and negative
                    // results.
                    return (n2 == null ? 0 : +Integer.MAX_VALUE); // n1 last.
                } else if (n2 == null) {
                    return Integer.MIN_VALUE; // n2 last.
                }

                // Identity test: only the very same Name object falls through to the type
                // comparison.
                if (n1 != n2) {
                    return n1.compareTo(n2);
                }

                ElementType type1 = type.getChildElementType(fc1.field, n1);
                ElementType type2 = type.getChildElementType(fc2.field, n2);

                // Choices whose child element type cannot be resolved sort after those whose type
                // can.
                if (type1 == null) {
                    return (type2 == null ? 0 : +Integer.MAX_VALUE); // 1 last.
                } else if (type2 == null) {
                    return Integer.MIN_VALUE; // 2 last.
                }

                return compareTypes(type1, type2);
            }

            // Ranks by content type weight, element content first (0), then EMPTY, OCCASIONAL,
            // PCDATA, MIXED and ANY; then fewer child element fields first; then fewer attribute
            // fields first; then the name-based sums from compareFieldsByName as a last
            // tie-breaker.
            private int compareTypes(ElementType type1, ElementType type2) {
                ContentType ct1 = type1.getElementContentType(),
                            ct2 = type2.getElementContentType();
                if (ct1 != ct2) {
                    return (CONTENT_TYPE_WEIGHT[ct1.ordinal()] -
                            CONTENT_TYPE_WEIGHT[ct2.ordinal()]);
                }

                Field[] elFields1 = type1.getChildElementFields(),
                        elFields2 = type2.getChildElementFields();
                if (elFields1.length != elFields2.length) {
                    return elFields1.length - elFields2.length;
                }

                Field[] attrFields1 = type1.getAttributeFields(),
                        attrFields2 = type2.getAttributeFields();
                if (attrFields1.length != attrFields2.length) {
                    return attrFields1.length - attrFields2.length;
                }

                // Try harder: compare hashes of the field names.

                int hash1 = compareFieldsByName(elFields1, elFields2, false);
                // Attribute fields are compared only when the element-field sums are equal.
                if (hash1 == 0) {
                    hash1 = compareFieldsByName(attrFields1, attrFields2, true);
                }

                return hash1;
            }

            // Requires arrays of equal length, which compareTypes ensures before calling. Each
            // field adds to its side's sum: a named field adds its local part's hashCode modulo
            // 1000, in -999..999; a nameless field adds 10000 plus its label's hashCode modulo
            // 10000, in 1..19999, or exactly 10000 without a label. Equal sums return 0.
            private int compareFieldsByName(
                Field[] fields1, Field[] fields2, boolean attribute
            ) {
                int hash1 = 0, hash2 = 0;
                int n = fields1.length;

                for (int i = 0; i < n; ++i) {
                    Field f1 = fields1[i],
                          f2 = fields2[i];

                    Name name1 = f1.getFieldName();
                    if (name1 == null) {
                        String label1 = f1.getFieldLabel(attribute, context);
                        if (label1 != null) {
                            hash1 += 10000+(label1.hashCode() % 10000);
                        } else {
                            hash1 += 10000;
                        }
                    } else {
                        hash1 += (name1.localPart.hashCode() % 1000);
                    }

                    Name name2 = f2.getFieldName();
                    if (name2 == null) {
                        String label2 = f2.getFieldLabel(attribute, context);
                        if (label2 != null) {
                            hash2 += 10000+(label2.hashCode() % 10000);
                        } else {
                            hash2 += 10000;
                        }
                    } else {
                        hash2 += (name2.localPart.hashCode() % 1000);
                    }
                }

                return hash1-hash2;
            }
        };
    }

    // Find matching templates and disambiguate. Each template matching
    // exactly one of fcs replaces that choice. This does not guarantee
    // complete disambiguation. Returns the number of choices left in
    // fcs (matched choices are set to null).

    private static final int matchTemplates(
        FieldChoice[] fcs,
        Element context,
        ElementType parentType,
        ElementTemplates tmpls
    ) {
        // The first non-null name in the group is used as the name for every choice in it.
        Name name = null;

        int nfcs = fcs.length;
        for (int i = 0; i < nfcs; ++i) {
            name = fcs[i].name;
            if (name != null) {
                break;
            }
        }

        // If name is null, all fcs hold fields. NOP.
        if (name == null) {
            return nfcs;
        }

        // Only templates registered as overrides for that name are candidates; the array is cloned
        // because entries are nulled below as templates are used up or ruled out.
        ElementTemplate[] tmplCandidates = tmpls.getOverride(name);
        if (tmplCandidates == null) {
            return nfcs;
        }

        tmplCandidates = tmplCandidates.clone();

        int nleft = nfcs;
        boolean overlaps = false;
        // A single Structure instance is reused for every getStructure check.
        Structure structChecker = new Structure();

        for (int i = 0; i < tmplCandidates.length; ++i) {
            ElementTemplate tmpl = tmplCandidates[i];
            
            XPath parentXPath = tmpl.getParentXPath();
            // Templates whose parent XPath does not match context are dropped for good, so the
            // second pass need not test it again.
            if (parentXPath != null && !parentXPath.match(context)) {
                tmplCandidates[i] = null;
                continue;
            }

            Element tmplEl = tmpl.getElement(tmpls);

            int oneTrueTmpl = -1;

            // Tests the template's element against the child type of each still-unresolved choice;
            // choices with no type or an AnyElementType are not considered.
            for (int j = 0; j < nfcs; ++j) {
                FieldChoice fc = fcs[j];
                if (fc == null) {
                    continue;
                }

                ElementType fcElType = parentType.getChildElementType(
                                               fc.field, name);
                if (fcElType == null || fcElType instanceof AnyElementType) {
                    continue;
                }

                boolean valid = fcElType.getStructure(tmplEl, 
                                                      true, structChecker);
                if (valid) {
                    // A second valid choice makes this template ambiguous: it resolves nothing
                    // now, and overlaps asks for a second pass.
                    if (oneTrueTmpl >= 0) {
                        overlaps = true;
                        oneTrueTmpl = -1;
                        break;
                    }

                    oneTrueTmpl = j;
                }
            }

            // Exactly one choice accepts the template, so that choice becomes a template choice
            // and leaves the group. Example: three choices and one template fitting only the
            // second: fcs[1] becomes null and 2 is returned.
            if (oneTrueTmpl >= 0) {
                --nleft;
                tmplCandidates[i] = null;

                FieldChoice fc = fcs[oneTrueTmpl];
                fcs[oneTrueTmpl] = null;

                fc.label = templateLabel(tmpl, context);
                fc.name = null;
                fc.template = tmpl;
            }
        }

        // The second pass runs only when some template was ambiguous and choices remain; choices
        // resolved meanwhile may leave a previously ambiguous template with a single match.
        if (nleft <= 0 || !overlaps) {
            return nleft;
        }

        // Overlap: try again with the remaining templates and choices.

        for (int i = 0; i < tmplCandidates.length; ++i) {
            ElementTemplate tmpl = tmplCandidates[i];
            if (tmpl == null) {
                continue;
            }
            
            Element tmplEl = tmpl.getElement(tmpls);
            int oneTrueTmpl = -1;

            // Same test as the first pass, without recording overlaps, since no third pass
            // follows.
            for (int j = 0; j < nfcs; ++j) {
                FieldChoice fc = fcs[j];
                if (fc == null) {
                    continue;
                }

                ElementType fcElType = parentType.getChildElementType(
                                               fc.field, name);
                if (fcElType == null || fcElType instanceof AnyElementType) {
                    continue;
                }

                boolean valid = fcElType.getStructure(tmplEl,
                                                      true, structChecker);
                if (valid) {
                    if (oneTrueTmpl >= 0) {
                        oneTrueTmpl = -1;
                        break;
                    }

                    oneTrueTmpl = j;
                }
            }

            if (oneTrueTmpl >= 0) {
                --nleft;

                FieldChoice fc = fcs[oneTrueTmpl];
                fcs[oneTrueTmpl] = null;

                fc.label = templateLabel(tmpl, context);
                fc.name = null;
                fc.template = tmpl;
            }
        }

        return nleft;
    }

    /**
     * Builds the element name formatted against context, followed by the template title in
     * parentheses.
     */
    private static final String templateLabel(
        ElementTemplate tmpl, Element context
    ) {
        StringBuilder buf = new StringBuilder();

        buf.append(tmpl.getElementName().format(false, context));
        buf.append('(');
        buf.append(tmpl.getTitle());
        buf.append(')');

        return buf.toString();
    }
}
