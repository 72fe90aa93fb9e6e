/*
 * Models simplified RELAX NG patterns as trees of leaves, composites, field patterns and data
 * patterns, and matches content by derivatives. Each event (an attribute, a child element or a
 * text token) maps a pattern to what remains of it, and the result's nullability tells whether the
 * content may end there. The simplifying constructors drop notAllowed and empty and merge
 * duplicate choice branches, which keeps repeated derivatives small. element and text treat an
 * attribute pattern as notAllowed, so attributes are matched first, then endAttributes turns those
 * still pending into notAllowed, and only then are children matched.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;

import org.relaxng.datatype.ValidationContext;

import java.util.List;

/**
 * A simplified RELAX NG pattern, and the derivatives that match it against the attributes and
 * the children of one element: a child element only matches the element pattern (the field) that
 * stands for it, its own content being checked against that pattern apart.
 */
abstract class Pattern
{
    /**
     * These leaves are singletons, and the constructors and derivatives test them by identity;
     * empty and text are nullable, notAllowed is not.
     */
    static final Pattern EMPTY = new Leaf("empty", true);
    static final Pattern NOT_ALLOWED = new Leaf("notAllowed", false);
    static final Pattern TEXT = new Leaf("text", true);

    /**
     * Nullable means the pattern accepts the end of input with nothing more matched.
     */
    abstract boolean isNullable();

    // Pattern kinds ---------------------------------------------------------

    static final class Leaf extends Pattern
    {
        final String kind;
        private final boolean nullable;

        Leaf(String kind, boolean nullable)
        {
            this.kind = kind;
            this.nullable = nullable;
        }

        boolean isNullable()
        {
            return nullable;
        }

        public String toString()
        {
            return kind;
        }
    }

    /**
     * choice, group, interleave; oneOrMore has p2 null.
     */
    static final class Composite extends Pattern
    {
        static final int CHOICE = 0, GROUP = 1, INTERLEAVE = 2, ONE_OR_MORE = 3;

        final int kind;
        final Pattern p1;
        final Pattern p2;
        private final boolean nullable;
        private final int hash;

        Composite(int kind, Pattern p1, Pattern p2)
        {
            this.kind = kind;
            this.p1 = p1;
            this.p2 = p2;
            // Nullability is fixed at construction: a choice needs either branch, oneOrMore
            // follows its child, and a group or interleave needs both parts.
            switch (kind) {
            case CHOICE:
                nullable = p1.isNullable() || p2.isNullable();
                break;
            case ONE_OR_MORE:
                nullable = p1.isNullable();
                break;
            default:
                nullable = p1.isNullable() && p2.isNullable();
                break;
            }
            // The hash is computed once from the kind and the children's hashes. Leaves and field
            // patterns keep the identity hash, so structural equality stops at them.
            hash = 31 * (31 * kind + p1.hashCode()) + ((p2 == null) ? 0 : p2.hashCode());
        }

        boolean isNullable()
        {
            return nullable;
        }

        public int hashCode()
        {
            return hash;
        }

        public boolean equals(Object other)
        {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Composite)) {
                return false;
            }
            Composite c = (Composite) other;
            // The stored hashes are compared before recursing, which rejects most unequal trees
            // cheaply.
            return c.kind == kind && c.hash == hash && c.p1.equals(p1) &&
                (p2 == null ? c.p2 == null : p2.equals(c.p2));
        }
    }

    /**
     * An element or an attribute pattern: a field named by its name class.
     */
    abstract static class FieldPattern extends Pattern implements Field
    {
        final NameClassImpl nameClass;
        /** The documentation found in the schema; may be null. */
        String documentation;

        FieldPattern(NameClassImpl nameClass)
        {
            this.nameClass = nameClass;
        }

        boolean isNullable()
        {
            return false;
        }

        public Name getFieldName()
        {
            return nameClass.name;
        }

        public NameClass getFieldNameClass()
        {
            return (nameClass.name == null) ? nameClass : null;
        }

        public String getFieldLabel(boolean qualified, NamespaceToPrefixes namespaceToPrefixes)
        {
            return nameClass.getLabel(qualified, namespaceToPrefixes);
        }
    }

    /**
     * The field of a child element.
     */
    static final class ElementPattern extends FieldPattern
    {
        Pattern content;
        private ElementTypeImpl elementType;

        ElementPattern(NameClassImpl nameClass)
        {
            super(nameClass);
        }

        /**
         * The element type is created lazily, once per pattern, and the lock makes concurrent
         * callers share that one instance.
         */
        synchronized ElementTypeImpl getElementType()
        {
            if (elementType == null) {
                elementType = new ElementTypeImpl(this);
            }
            return elementType;
        }

        public String toString()
        {
            return nameClass.toString();
        }
    }

    /**
     * The field of an attribute.
     */
    static final class AttributePattern extends FieldPattern implements AttributeType
    {
        final Pattern value;
        /** a:defaultValue; may be null. */
        final String defaultValue;

        AttributePattern(NameClassImpl nameClass, Pattern value, String defaultValue)
        {
            super(nameClass);
            this.value = value;
            this.defaultValue = defaultValue;
        }

        public DataType getAttributeDataType()
        {
            return RNGDataType.of(value);
        }

        public Data getAttributeDefaultValue()
        {
            return (defaultValue == null) ? null : new RNGDataType.StringData(defaultValue);
        }

        public Data getAttributeFixedValue()
        {
            return null;
        }

        public String toString()
        {
            return "@" + nameClass;
        }
    }

    /**
     * data, value (value non null) and list (list non null).
     */
    static final class DataPattern extends Pattern
    {
        final RNGDataType dataType;
        /** The value that a value pattern matches, as created by the datatype. */
        final Object value;
        /** The value as written in the schema. */
        final String string;
        final Pattern except;
        final Pattern list;

        DataPattern(RNGDataType dataType, Object value, String string, Pattern except,
                    Pattern list)
        {
            this.dataType = dataType;
            this.value = value;
            this.string = string;
            this.except = except;
            this.list = list;
        }

        boolean isNullable()
        {
            return false;
        }

        /**
         * A list pattern is checked by feeding each whitespace-separated token to the list pattern
         * as a text derivative. For example, "1 2" against oneOrMore(data) first leaves
         * choice(oneOrMore, empty), and the second token leaves the same pattern, which is
         * nullable, so the text matches.
         */
        boolean matches(String s, ValidationContext context)
        {
            if (list != null) {
                Pattern p = list;
                for (String token : s.trim().split("[ \t\r\n]+")) {
                    // Blank input splits into a single empty token, which is skipped, so it
                    // matches only if the list pattern itself is nullable.
                    if (token.length() > 0) {
                        p = text(p, token, context);
                    }
                }
                return p.isNullable();
            }
            if (value != null) {
                // A null result from createValue means the text is not valid for the datatype;
                // otherwise the datatype compares the two values, not the strings.
                Object v = dataType.datatype.createValue(s, context);
                return v != null && dataType.datatype.sameValue(value, v);
            }
            // For data with an except, the text must be valid and must not be matched by the
            // except pattern.
            return dataType.datatype.isValid(s, context) &&
                (except == null || !text(except, s, context).isNullable());
        }

        public String toString()
        {
            return (string != null) ? ('"' + string + '"') :
                (list != null) ? "list" : dataType.toString();
        }
    }

    // Constructors that simplify -------------------------------------------

    static Pattern choice(Pattern p1, Pattern p2)
    {
        // Each side is checked by walking the other side's nested choices. For example, choice(a,
        // choice(a, b)) returns the existing choice(a, b) rather than a new node. For leaves and
        // fields, equality is identity.
        if (p1 == NOT_ALLOWED || contains(p1, p2)) {
            return (p1 == NOT_ALLOWED) ? p2 : p1;
        }
        if (p2 == NOT_ALLOWED || contains(p2, p1)) {
            return p2 == NOT_ALLOWED ? p1 : p2;
        }
        return new Composite(Composite.CHOICE, p1, p2);
    }

    private static boolean contains(Pattern choice, Pattern p)
    {
        if (choice.equals(p)) {
            return true;
        }
        if (choice instanceof Composite && ((Composite) choice).kind == Composite.CHOICE) {
            Composite c = (Composite) choice;
            return contains(c.p1, p) || contains(c.p2, p);
        }
        return false;
    }

    static Pattern group(Pattern p1, Pattern p2)
    {
        return combine(Composite.GROUP, p1, p2);
    }

    static Pattern interleave(Pattern p1, Pattern p2)
    {
        return combine(Composite.INTERLEAVE, p1, p2);
    }

    /**
     * A group or an interleave of p1 and p2: notAllowed if either is; an empty one is left out.
     */
    private static Pattern combine(int kind, Pattern p1, Pattern p2)
    {
        // notAllowed absorbs the whole group or interleave, while empty is its identity.
        if (p1 == NOT_ALLOWED || p2 == NOT_ALLOWED) {
            return NOT_ALLOWED;
        }
        if (p1 == EMPTY) {
            return p2;
        }
        if (p2 == EMPTY) {
            return p1;
        }
        return new Composite(kind, p1, p2);
    }

    static Pattern oneOrMore(Pattern p)
    {
        // A repeat of empty or notAllowed is the same pattern, so no node is built.
        return (p == NOT_ALLOWED || p == EMPTY) ? p : new Composite(Composite.ONE_OR_MORE, p, null);
    }

    // Derivatives -----------------------------------------------------------

    /**
     * What remains of p once a child element named name is matched (the fields that match it
     * are added to matched, which may be null). A non-null field matches that field only.
     */
    static Pattern element(Pattern p, Name name, Field field, List<ElementPattern> matched)
    {
        // When field is given, only that exact pattern object matches, whatever the name. Each
        // matched pattern is recorded once.
        if (p instanceof ElementPattern) {
            ElementPattern e = (ElementPattern) p;
            if ((field != null) ? (field == e) : e.nameClass.containsName(name)) {
                if (matched != null && !matched.contains(e)) {
                    matched.add(e);
                }
                return EMPTY;
            }
            return NOT_ALLOWED;
        }
        if (!(p instanceof Composite)) {
            return NOT_ALLOWED;
        }
        Composite c = (Composite) p;
        switch (c.kind) {
        case Composite.CHOICE:
            return choice(element(c.p1, name, field, matched),
                          element(c.p2, name, field, matched));
        case Composite.GROUP: {
            // If p1 can match nothing, the element may instead be the first of p2, so both
            // readings are kept as a choice.
            Pattern x = group(element(c.p1, name, field, matched), c.p2);
            return c.p1.isNullable() ? choice(x, element(c.p2, name, field, matched)) : x;
        }
        case Composite.INTERLEAVE:
            return choice(interleave(element(c.p1, name, field, matched), c.p2),
                          interleave(c.p1, element(c.p2, name, field, matched)));
        default:
            // The oneOrMore case: once one repeat has started, the rest of it is followed by zero
            // or more further repeats, hence choice(c, empty).
            return group(element(c.p1, name, field, matched), choice(c, EMPTY));
        }
    }

    /**
     * What remains of p once an attribute is matched. A null value matches any value; a
     * non-null field matches that field only.
     */
    static Pattern attribute(Pattern p, Name name, String value, Field field,
                             ValidationContext context)
    {
        if (p instanceof AttributePattern) {
            AttributePattern a = (AttributePattern) p;
            boolean match = (field != null) ? (field == a) :
                (a.nameClass.containsName(name) &&
                 (value == null || valueMatches(a.value, value, context)));
            return match ? EMPTY : NOT_ALLOWED;
        }
        if (!(p instanceof Composite)) {
            return NOT_ALLOWED;
        }
        Composite c = (Composite) p;
        switch (c.kind) {
        case Composite.CHOICE:
            return choice(attribute(c.p1, name, value, field, context),
                          attribute(c.p2, name, value, field, context));
        case Composite.GROUP:
            // Unlike element, the group case always tries both sides, because attributes are
            // unordered.
            return choice(group(attribute(c.p1, name, value, field, context), c.p2),
                          group(c.p1, attribute(c.p2, name, value, field, context)));
        case Composite.INTERLEAVE:
            return choice(interleave(attribute(c.p1, name, value, field, context), c.p2),
                          interleave(c.p1, attribute(c.p2, name, value, field, context)));
        default:
            return group(attribute(c.p1, name, value, field, context), choice(c, EMPTY));
        }
    }

    /**
     * p once all the attributes of the element are matched: the attributes left are missing.
     */
    static Pattern endAttributes(Pattern p)
    {
        // An attribute still present here was never matched, so that branch fails. For example,
        // the optional choice(attr, empty) reduces to empty, while a required attribute reduces to
        // notAllowed.
        if (p instanceof AttributePattern) {
            return NOT_ALLOWED;
        }
        if (!(p instanceof Composite)) {
            // Leaves, element patterns and data patterns are not attributes and pass through
            // unchanged.
            return p;
        }
        Composite c = (Composite) p;
        switch (c.kind) {
        case Composite.CHOICE:
            return choice(endAttributes(c.p1), endAttributes(c.p2));
        case Composite.GROUP:
            return group(endAttributes(c.p1), endAttributes(c.p2));
        case Composite.INTERLEAVE:
            return interleave(endAttributes(c.p1), endAttributes(c.p2));
        default:
            return oneOrMore(endAttributes(c.p1));
        }
    }

    /**
     * What remains of p once text s is matched. A null context matches the text of any data.
     */
    static Pattern text(Pattern p, String s, ValidationContext context)
    {
        // text matches any amount of text, so it stays text after every token.
        if (p == TEXT) {
            return TEXT;
        }
        if (p instanceof DataPattern) {
            // With a null context, any data pattern accepts the text without checking it.
            return (context == null || ((DataPattern) p).matches(s, context)) ?
                EMPTY : NOT_ALLOWED;
        }
        if (!(p instanceof Composite)) {
            return NOT_ALLOWED;
        }
        Composite c = (Composite) p;
        switch (c.kind) {
        case Composite.CHOICE:
            return choice(text(c.p1, s, context), text(c.p2, s, context));
        case Composite.GROUP: {
            Pattern x = group(text(c.p1, s, context), c.p2);
            return c.p1.isNullable() ? choice(x, text(c.p2, s, context)) : x;
        }
        case Composite.INTERLEAVE:
            return choice(interleave(text(c.p1, s, context), c.p2),
                          interleave(c.p1, text(c.p2, s, context)));
        default:
            return group(text(c.p1, s, context), choice(c, EMPTY));
        }
    }

    static boolean valueMatches(Pattern p, String s, ValidationContext context)
    {
        // A blank or whitespace-only value is accepted whenever the value pattern is nullable;
        // otherwise the value's derivative must be nullable.
        return (p.isNullable() && s.trim().length() == 0) || text(p, s, context).isNullable();
    }

    /**
     * Adds the attribute and element patterns of p to attributes and elements (either may be
     * null), not looking inside elements.
     */
    static void collectFields(Pattern p, List<Field> attributes, List<Field> elements)
    {
        // Field patterns do not override equals, so contains removes duplicates only when they are
        // the same object.
        if (p instanceof AttributePattern) {
            if (attributes != null && !attributes.contains(p)) {
                attributes.add((Field) p);
            }
        } else if (p instanceof ElementPattern) {
            if (elements != null && !elements.contains(p)) {
                elements.add((Field) p);
            }
        } else if (p instanceof Composite) {
            collectFields(((Composite) p).p1, attributes, elements);
            if (((Composite) p).p2 != null) {
                collectFields(((Composite) p).p2, attributes, elements);
            }
        }
    }

    /**
     * True if p holds text, data or value patterns outside attributes.
     */
    static boolean hasText(Pattern p)
    {
        // Element and attribute patterns are not descended into, so data inside them is ignored.
        if (p == TEXT || p instanceof DataPattern) {
            return true;
        }
        if (p instanceof Composite) {
            Composite c = (Composite) p;
            return hasText(c.p1) || (c.p2 != null && hasText(c.p2));
        }
        return false;
    }
}
