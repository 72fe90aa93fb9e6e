/*
 * Implements ElementType for one RELAX NG element pattern by feeding attributes, text and child
 * elements in turn to the derivative functions of Pattern; the element is valid when the final
 * pattern is nullable. The constructor collects the fields and derives the content type once.
 * strip removes attributes, content or one field, so that attribute-only and element-only checks,
 * the required-attribute test and instance creation share one mechanism. match drives every node
 * check and goes on after each problem. createInstance builds required attributes and children,
 * with leastSize choosing the simplest choice alternative.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AnyField;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.Structure;

import org.relaxng.datatype.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The type of the elements matched by an element pattern: its attributes and content are
 * matched by the derivatives of the pattern.
 */
final class ElementTypeImpl implements ElementType
{
    /** Bits of the options of createInstance. */
    public static final int CREATE_REQUIRED_ATTRIBUTES = 0x01;
    /**
     * Flags combine with |; CREATE_IDS and CREATE_EMPTY_ATTRIBUTES only act when
     * CREATE_REQUIRED_ATTRIBUTES is also set, and SIMPLEST_CHOICE only with CREATE_CHILD_ELEMENTS.
     */
    public static final int CREATE_IDS = 0x02;
    public static final int CREATE_CHILD_ELEMENTS = 0x04;
    public static final int CREATE_EMPTY_ATTRIBUTES = 0x20;
    /** With CREATE_CHILD_ELEMENTS: of a choice, the alternative giving the fewest elements. */
    public static final int SIMPLEST_CHOICE = 0x10;

    /**
     * Package-visible so DocumentationGenerator can read the element's content and documentation.
     */
    final Pattern.ElementPattern pattern;
    /**
     * Both field arrays are set once here; the public getters return clones, so callers cannot
     * change them.
     */
    private final Field[] attributeFields;
    private final Field[] childElementFields;
    private final ContentType contentType;

    ElementTypeImpl(Pattern.ElementPattern pattern)
    {
        this.pattern = pattern;

        List<Field> attributes = new ArrayList<Field>();
        List<Field> elements = new ArrayList<Field>();
        // Attribute fields and child element fields of the content go into separate lists.
        Pattern.collectFields(pattern.content, attributes, elements);
        attributeFields = attributes.toArray(new Field[attributes.size()]);
        childElementFields = elements.toArray(new Field[elements.size()]);

        // Attributes are stripped first, so that text allowed only inside attribute values does
        // not make the content mixed or typed.
        Pattern content = strip(pattern.content, null, true, false);
        boolean text = Pattern.hasText(content);
        // Text counts as typed data when RNGDataType.of gives anything other than STRING for the
        // stripped content.
        boolean data = text && RNGDataType.of(content) != RNGDataType.STRING;
        // No elements and no text gives EMPTY, no elements with typed data gives DATA, elements
        // without text give ELEMENT_ONLY, elements with typed data give OTHER, and plain text,
        // with or without elements, gives MIXED1.
        if (elements.isEmpty()) {
            contentType = !text ? ContentType.EMPTY :
                (data ? ContentType.DATA : ContentType.MIXED1);
        } else {
            contentType = !text ? ContentType.ELEMENT_ONLY :
                (data ? ContentType.OTHER : ContentType.MIXED1);
        }
    }

    /**
     * p without its attributes (attributes true) or without its elements and text (content
     * true); field, if not null, is left out.
     */
    static Pattern strip(Pattern p, Field field, boolean attributes, boolean content)
    {
        // The left-out field is found by identity and becomes NOT_ALLOWED, so the branches needing
        // it cannot be satisfied: in group(a, b) with a left out nothing can match, while
        // choice(a, b) can still match b.
        if (p == field) {
            return Pattern.NOT_ALLOWED;
        }
        if (p instanceof Pattern.AttributePattern) {
            // A removed part becomes EMPTY, which demands nothing, so the surrounding structure
            // still holds.
            return attributes ? Pattern.EMPTY : p;
        }
        if (p instanceof Pattern.ElementPattern || p instanceof Pattern.DataPattern ||
            p == Pattern.TEXT) {
            return content ? Pattern.EMPTY : p;
        }
        // Any other leaf pattern is returned unchanged.
        if (!(p instanceof Pattern.Composite)) {
            return p;
        }
        Pattern.Composite c = (Pattern.Composite) p;
        // Every composite kind has p1, so it is stripped before the switch; the factory methods
        // then rebuild the composite from the stripped operands.
        Pattern p1 = strip(c.p1, field, attributes, content);
        switch (c.kind) {
        case Pattern.Composite.CHOICE:
            return Pattern.choice(p1, strip(c.p2, field, attributes, content));
        case Pattern.Composite.GROUP:
            return Pattern.group(p1, strip(c.p2, field, attributes, content));
        case Pattern.Composite.INTERLEAVE:
            return Pattern.interleave(p1, strip(c.p2, field, attributes, content));
        // Any kind other than choice, group and interleave is taken as oneOrMore, which has only
        // p1.
        default:
            return Pattern.oneOrMore(p1);
        }
    }

    public ContentType getElementContentType()
    {
        return contentType;
    }

    public DataType getElementDataType()
    {
        // Only DATA content has a data type; attributes are stripped first, as in the constructor.
        return (contentType == ContentType.DATA) ?
            RNGDataType.of(strip(pattern.content, null, true, false)) : null;
    }

    public Object getElementDefaultValue()
    {
        return null;
    }

    public Object getElementFixedValue()
    {
        return null;
    }

    public Field[] getAttributeFields()
    {
        return attributeFields.clone();
    }

    public void getAttributeFields(Name name, List<Field> list)
    {
        getFields(attributeFields, name, list);
    }

    /**
     * Clears list, then adds each field whose name class contains name, in field order, so one
     * list can be reused between calls. Each field must be an ElementPattern or an
     * AttributePattern, or the cast fails.
     */
    private static void getFields(Field[] fields, Name name, List<Field> list)
    {
        list.clear();
        for (Field field : fields) {
            NameClassImpl nc = (field instanceof Pattern.ElementPattern) ?
                ((Pattern.ElementPattern) field).nameClass :
                ((Pattern.AttributePattern) field).nameClass;
            if (nc.containsName(name)) {
                list.add(field);
            }
        }
    }

    /**
     * The first match in field order, or null; several fields can match when name classes overlap.
     */
    private static Field getField(Field[] fields, Name name)
    {
        List<Field> list = new ArrayList<Field>();
        getFields(fields, name, list);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * True if the element cannot be valid without this attribute, whatever its content.
     */
    public boolean isRequiredAttribute(Field field)
    {
        // With the field made NOT_ALLOWED, the content and all other attributes are stripped to
        // EMPTY, so the result is nullable only if some path avoids the field. group(a, b) without
        // a gives group(NOT_ALLOWED, EMPTY), which is not nullable, so a is required; choice(a, b)
        // without a is nullable, so a is not.
        return (field instanceof Pattern.AttributePattern) &&
            !stripAttributes(strip(pattern.content, field, false, true)).isNullable();
    }

    private static Pattern stripAttributes(Pattern p)
    {
        return strip(p, null, true, false);
    }

    /**
     * Fields without a default are skipped; the first matching field that has one gives the value.
     */
    public Data getAttributeDefaultValue(Name name)
    {
        List<Field> list = new ArrayList<Field>();
        getAttributeFields(name, list);
        for (Field field : list) {
            Data value = ((Pattern.AttributePattern) field).getAttributeDefaultValue();
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public Field[] getChildElementFields()
    {
        return childElementFields.clone();
    }

    public void getChildElementFields(Name name, List<Field> list)
    {
        getFields(childElementFields, name, list);
    }

    public boolean canCheckAttributeStructure()
    {
        return false;
    }

    // Structure of field lists ----------------------------------------------

    public boolean checkStructure(Field[] attributeFields, int attributeFieldCount,
                                  Item[] items, int itemCount)
    {
        return checkFields(pattern.content, attributeFields, attributeFieldCount,
                           items, itemCount);
    }

    public boolean checkAttributeStructure(Field[] attributeFields, int attributeFieldCount,
                                           Item[] items, int itemCount)
    {
        // Content is stripped and the item count passed as 0, so only the attribute fields are
        // checked.
        return checkFields(strip(pattern.content, null, false, true),
                           attributeFields, attributeFieldCount, items, 0);
    }

    public boolean checkElementStructure(Field[] attributeFields, int attributeFieldCount,
                                         Item[] items, int itemCount)
    {
        // Attributes are stripped and the attribute count passed as 0, so only the items are
        // checked.
        return checkFields(stripAttributes(pattern.content), attributeFields, 0,
                           items, itemCount);
    }

    /**
     * Checks fields rather than nodes: each attribute field is fed by identity, with no name or
     * value, then endAttributes, then the items. The result is true when the final pattern is
     * nullable.
     */
    private static boolean checkFields(Pattern p, Field[] attributeFields,
                                       int attributeFieldCount, Item[] items, int itemCount)
    {
        for (int i = 0; i < attributeFieldCount; ++i) {
            p = Pattern.attribute(p, null, null, attributeFields[i], null);
        }
        p = Pattern.endAttributes(p);

        Item previous = null;
        // Stops as soon as the pattern is NOT_ALLOWED, since no later item can make it valid
        // again.
        for (int i = 0; i < itemCount && p != Pattern.NOT_ALLOWED; ++i) {
            Item item = items[i];
            if (item == Item.TEXT) {
                // Adjacent text items stand for a single text run, so only the first of a run is
                // fed: TEXT, TEXT, field gives one text derivative and one element derivative.
                if (previous != Item.TEXT) {
                    p = Pattern.text(p, "", null);
                }
            } else if (item instanceof Field) {
                p = Pattern.element(p, null, (Field) item, null);
            } else {
                // Other items are skipped without updating previous, so text items on both sides
                // of one still count as a single run.
                continue;
            }
            previous = item;
        }
        return p.isNullable();
    }

    // Structure of nodes ----------------------------------------------------

    public boolean getStructure(Attribute[] attributes, int attributeCount,
                                Node[] children, int childCount,
                                boolean excludeCommentItems, Structure structure)
    {
        // No element is passed, so any value check gets its scope from the attributes' own
        // elements.
        return match(pattern.content, attributes, attributeCount, children, childCount,
                     excludeCommentItems, structure, null).isEmpty();
    }

    public boolean getAttributeStructure(Attribute[] attributes, int attributeCount,
                                         Node[] children, int childCount,
                                         boolean excludeCommentItems, Structure structure)
    {
        // Content is stripped and the child count passed as 0, so only the attributes are matched.
        return match(strip(pattern.content, null, false, true), attributes, attributeCount,
                     children, 0, excludeCommentItems, structure, null).isEmpty();
    }

    public boolean getAttributeStructure(Element element, boolean excludeCommentItems,
                                         Structure structure)
    {
        Attribute[] attributes = element.getAllAttributes();
        return getAttributeStructure(attributes, attributes.length, null, 0,
                                     excludeCommentItems, structure);
    }

    public boolean getElementStructure(Attribute[] attributes, int attributeCount,
                                       Node[] children, int childCount,
                                       boolean excludeCommentItems, Structure structure)
    {
        // Attributes are stripped and the attribute count passed as 0, so only the children are
        // matched.
        return match(stripAttributes(pattern.content), attributes, 0, children, childCount,
                     excludeCommentItems, structure, null).isEmpty();
    }

    public boolean getElementStructure(Element element, boolean excludeCommentItems,
                                       Structure structure)
    {
        Node[] children = element.getChildren();
        return getElementStructure(null, 0, children, children.length,
                                   excludeCommentItems, structure);
    }

    /**
     * Checks element against this type; returns its problems, none if it is valid.
     */
    List<Problem> check(Element element, Structure structure)
    {
        Attribute[] attributes = element.getAllAttributes();
        Node[] children = element.getChildren();
        // check is the caller that passes the element itself, so values are read in its scope;
        // structure is filled along the way.
        return match(pattern.content, attributes, attributes.length, children,
                     children.length, false, structure, element);
    }

    /**
     * A problem found by check: its message and severity.
     */
    static final class Problem
    {
        final String message;
        final Diagnostic.Severity severity;

        Problem(String message, Diagnostic.Severity severity)
        {
            this.message = message;
            this.severity = severity;
        }
    }

    private static Problem structureProblem(String key, Object... args)
    {
        return new Problem(Msg.msg(key, args), Diagnostic.Severity.INVALID_STRUCTURE);
    }

    /**
     * Matches attributes and children against p, filling structure; returns the problems, none
     * if they match. After a problem, the matching goes on as if the node were not there. The values are checked in the scope of element, or not at all when
     * element is null.
     */
    private List<Problem> match(Pattern p, Attribute[] attributes, int attributeCount,
                          Node[] children, int childCount, boolean excludeCommentItems,
                          Structure structure, Element element)
    {
        // structure is cleared first, so it describes only this call.
        structure.clear();
        List<Problem> problems = new ArrayList<Problem>();
        ValidationContext context = null;

        for (int i = 0; i < attributeCount; ++i) {
            Attribute attribute = attributes[i];
            Name name = attribute.name;
            // Namespace declarations are skipped and get no entry in structure.
            if (name.namespace == Namespace.XMLNS) {
                continue;
            }
            // The validation context is built once, lazily, from element or else from the first
            // attribute's element, and is reused for the other attributes.
            if (context == null) {
                Element scope = (element != null) ? element : attribute.element;
                context = (scope == null) ? null : RNGDataType.context(scope, null);
            }
            // structure records the matching attribute field, or AnyField when no field has this
            // name.
            Field field = getField(attributeFields, name);
            structure.addAttributeField(name, (field == null) ? AnyField.INSTANCE : field);
            // The first try checks the value. If it fails, a retry without value or context tells
            // a bad value (INVALID_DATA) from an attribute that is not allowed at all
            // (INVALID_STRUCTURE); in the second case p is kept, so the attribute is ignored.
            Pattern next = Pattern.attribute(p, name, attribute.value, null, context);
            if (next == Pattern.NOT_ALLOWED) {
                next = Pattern.attribute(p, name, null, null, null);
                if (next == Pattern.NOT_ALLOWED) {
                    problems.add(structureProblem("attributeNotAllowed", name));
                    next = p;
                } else {
                    problems.add(new Problem(Msg.msg("invalidAttributeValue", name,
                                                     attribute.value),
                                             Diagnostic.Severity.INVALID_DATA));
                }
            }
            p = next;
        }

        // endAttributes gives NOT_ALLOWED when an attribute the pattern still needs was not seen.
        Pattern next = Pattern.endAttributes(p);
        if (next == Pattern.NOT_ALLOWED) {
            List<Field> missing = new ArrayList<Field>();
            // Of the attribute fields left in p, those that cannot be done without, tested as
            // isRequiredAttribute does, are reported. If none is strictly required, as with
            // choice(attribute a, attribute b), all of them are listed as alternatives.
            Pattern.collectFields(p, missing, null);
            List<Field> required = new ArrayList<Field>();
            for (Field field : missing) {
                if (!stripAttributes(strip(p, field, false, true)).isNullable()) {
                    required.add(field);
                }
            }
            if (!required.isEmpty()) {
                missing = required;
            }
            problems.add(structureProblem("missingAttributes", labels(missing)));
            // Recovery: the remaining attributes are dropped from p, so the content is still
            // checked.
            next = Pattern.endAttributes(stripAttributes(p));
        }
        p = next;

        // White space is ignored, unless it is all the content.
        boolean significantSpace = true;
        // One element child or one non-space Text clears significantSpace, so whitespace is
        // ignored; children made only of whitespace text, comments or processing instructions keep
        // it true.
        for (int i = 0; i < childCount; ++i) {
            Node child = children[i];
            if (child.getType() == Node.Type.ELEMENT ||
                (child instanceof Text && !XMLText.isXMLSpace(((Text) child).getText()))) {
                significantSpace = false;
                break;
            }
        }

        // before is the content pattern right after the attributes; it lets whitespace-only
        // content pass when the content may be empty.
        Pattern before = p;
        List<Pattern.ElementPattern> matched = new ArrayList<Pattern.ElementPattern>();
        StringBuilder text = null;
        // The loop runs one step past the children, with child null, so that text gathered last is
        // still fed.
        for (int i = 0; i <= childCount; ++i) {
            Node child = (i < childCount) ? children[i] : null;
            // Consecutive Text nodes are joined and fed once, at the next element or at the end.
            // Comments and processing instructions continue before that point, so they do not
            // split the run, but every Text still gets its own item.
            if (child instanceof Text) {
                structure.addTextItem();
                String s = ((Text) child).getText();
                if (significantSpace || !XMLText.isXMLSpace(s)) {
                    if (text == null) {
                        text = new StringBuilder();
                    }
                    text.append(s);
                }
                continue;
            }
            if (child != null && child.getType() != Node.Type.ELEMENT) {
                if (!excludeCommentItems) {
                    if (child.getType() == Node.Type.COMMENT) {
                        structure.addCommentItem();
                    } else {
                        structure.addProcessingInstructionItem();
                    }
                }
                continue;
            }
            if (text != null) {
                next = Pattern.text(p, text.toString(), context(element, context));
                // Whitespace-only content that is rejected as text is still accepted when the
                // content may be empty: p becomes EMPTY.
                if (next == Pattern.NOT_ALLOWED && significantSpace && before.isNullable()) {
                    next = Pattern.EMPTY;
                } else if (next == Pattern.NOT_ALLOWED) {
                    // As with attributes, a retry without context tells invalid data from text
                    // that is not allowed at all; in the second case p is kept.
                    next = Pattern.text(p, text.toString(), null);
                    if (next == Pattern.NOT_ALLOWED) {
                        problems.add(structureProblem("textNotAllowed"));
                        next = p;
                    } else {
                        problems.add(new Problem(Msg.msg("invalidContent",
                                                         text.toString().trim()),
                                                 Diagnostic.Severity.INVALID_DATA));
                    }
                }
                p = next;
                text = null;
            }
            if (child == null) {
                break;
            }

            Name name = ((Element) child).getName();
            matched.clear();
            next = Pattern.element(p, name, null, matched);
            // The field is the one the derivative matched, else the first child element field with
            // this name, else AnyField.
            Field field = matched.isEmpty() ? getField(childElementFields, name) :
                matched.get(0);
            structure.addChildNodeItem((field == null) ? AnyField.INSTANCE : field);
            if (next == Pattern.NOT_ALLOWED) {
                // An element that is not allowed leaves p unchanged, so it is skipped and its
                // following siblings are still matched.
                problems.add(structureProblem("elementNotAllowed", name));
            } else {
                p = next;
            }
        }

        // With no children no text was fed, so the derivative of an empty string is offered as
        // well: content that accepts "" as its value can then be satisfied.
        if (childCount == 0) {
            p = Pattern.choice(p, Pattern.text(p, "", context(element, context)));
        } else if (significantSpace) {
            // Children that are only whitespace, comments or processing instructions are also
            // accepted when the content may be empty.
            p = Pattern.choice(p, before.isNullable() ? Pattern.EMPTY : Pattern.NOT_ALLOWED);
        }
        if (!p.isNullable()) {
            // The child element fields that p still expects are listed; when there are none, the
            // content is reported as missing.
            List<Field> expected = new ArrayList<Field>();
            Pattern.collectFields(p, null, expected);
            problems.add(expected.isEmpty() ? structureProblem("missingContent") :
                         structureProblem("incompleteContent", labels(expected)));
        }
        return problems;
    }

    /**
     * Reuses the context built for the attributes, else builds one from element, else returns
     * null.
     */
    private static ValidationContext context(Element element, ValidationContext context)
    {
        return (context != null) ? context :
            (element == null) ? null : RNGDataType.context(element, null);
    }

    private static String labels(List<Field> fields)
    {
        StringBuilder buffer = new StringBuilder();
        for (Field field : fields) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(field.toString());
        }
        return buffer.toString();
    }

    // Types of the fields ---------------------------------------------------

    public AttributeType getAttributeType(Field field, Name name)
    {
        // A field of another kind, or null, is replaced by the first attribute field for name; the
        // result may still be null.
        if (!(field instanceof Pattern.AttributePattern)) {
            field = getField(attributeFields, name);
        }
        return (AttributeType) field;
    }

    public ElementType getChildElementType(Field field, Name name)
    {
        if (!(field instanceof Pattern.ElementPattern)) {
            // Falls back, as getAttributeType does, to the first child element field with this
            // name.
            field = getField(childElementFields, name);
        }
        return (field == null) ? null : ((Pattern.ElementPattern) field).getElementType();
    }

    public ElementType getChildElementType(Field field, Element element)
    {
        return getChildElementType(field, element.getName());
    }

    /**
     * Creates an element named name of this type, with its required attributes and, if options
     * ask for them, its required child elements.
     */
    public Element createInstance(Name name, int options)
    {
        Element element = new Element(name);
        fill(element, options, 0);
        return element;
    }

    private void fill(Element element, int options, int depth)
    {
        if ((options & CREATE_REQUIRED_ATTRIBUTES) != 0) {
            // Attributes are set in field order; fields with no single name (getFieldName null)
            // are skipped.
            for (Field field : attributeFields) {
                Name name = field.getFieldName();
                if (name == null || !isRequiredAttribute(field)) {
                    continue;
                }
                Pattern.AttributePattern a = (Pattern.AttributePattern) field;
                DataType type = a.getAttributeDataType();
                // The value is a generated unique id for ID types when CREATE_IDS is set;
                // otherwise, unless CREATE_EMPTY_ATTRIBUTES is set, the default value, then the
                // first enumerated value; otherwise it stays empty.
                String value = "";
                if ((options & CREATE_IDS) != 0 && type instanceof IDDataType) {
                    value = DocumentTypeUtil.generateUniqueId();
                } else if ((options & CREATE_EMPTY_ATTRIBUTES) == 0) {
                    Data data = a.getAttributeDefaultValue();
                    Data[] values = (type == null) ? null : type.getEnumeratedValues();
                    if (data == null && values != null && values.length > 0) {
                        data = values[0];
                    }
                    if (data != null) {
                        value = data.formatData(element);
                    }
                }
                element.putAttribute(name, value);
            }
        }

        // The depth limit of 16 stops recursion when an element's required content includes
        // itself.
        if ((options & CREATE_CHILD_ELEMENTS) != 0 && depth < 16) {
            List<Pattern.ElementPattern> required = new ArrayList<Pattern.ElementPattern>();
            // Attributes are stripped so that only the child elements decide what is required.
            requiredElements(stripAttributes(pattern.content), required,
                             (options & SIMPLEST_CHOICE) != 0);
            for (Pattern.ElementPattern e : required) {
                Element child = new Element(e.nameClass.name);
                // The child is filled by its own type with the same options, one level deeper.
                e.getElementType().fill(child, options, depth + 1);
                element.appendChild(child);
            }
            // An empty text where text may be typed, for the caret to go into.
            if (required.isEmpty() && contentType != ContentType.EMPTY
                && contentType != ContentType.ELEMENT_ONLY) {
                // Only when no child element was added and the content type allows text.
                element.appendChild(new Text());
            }
        }
    }

    /** The number of elements of the least instance; -1 if not known yet, -2 while computed. */
    private int leastSize = -1;

    /**
     * Marks a size that is too large or cannot be reached; sums are capped at it.
     */
    private static final int TOO_MANY = 1 << 20;

    /**
     * Memoized. Setting -2 before computing makes a recursive reference to this type return
     * TOO_MANY instead of recursing forever. The size is this element plus the least sizes of its
     * required children: an element requiring two children that need nothing gives 1 + 1 + 1 = 3.
     */
    private int leastSize()
    {
        if (leastSize == -1) {
            leastSize = -2;
            List<Pattern.ElementPattern> required = new ArrayList<Pattern.ElementPattern>();
            leastSize = requiredElements(stripAttributes(pattern.content), required, true)
                ? 1 + leastSize(required) : TOO_MANY;
        }
        return (leastSize < 0) ? TOO_MANY : leastSize;
    }

    private static int leastSize(List<Pattern.ElementPattern> list)
    {
        int size = 0;
        for (Pattern.ElementPattern e : list) {
            // Each term is at most TOO_MANY, so the sum stays below 2^21 before min caps it, and
            // it cannot overflow.
            size = Math.min(TOO_MANY, size + e.getElementType().leastSize());
        }
        return size;
    }

    /**
     * Adds to list the named elements that p needs: of a choice, the first alternative, or the
     * simplest one if simplest is true.
     */
    private static boolean requiredElements(Pattern p, List<Pattern.ElementPattern> list,
                                            boolean simplest)
    {
        // A nullable pattern needs nothing more and succeeds without adding any element.
        if (p.isNullable()) {
            return true;
        }
        if (p instanceof Pattern.ElementPattern) {
            Pattern.ElementPattern e = (Pattern.ElementPattern) p;
            // An element without a single name cannot be created, so this path fails.
            if (e.nameClass.name == null) {
                return false;
            }
            list.add(e);
            return true;
        }
        if (!(p instanceof Pattern.Composite)) {
            // Any other pattern that is not nullable cannot be met by adding elements, so it
            // fails.
            return false;
        }
        Pattern.Composite c = (Pattern.Composite) p;
        switch (c.kind) {
        case Pattern.Composite.CHOICE: {
            if (simplest) {
                List<Pattern.ElementPattern> list1 = new ArrayList<Pattern.ElementPattern>();
                List<Pattern.ElementPattern> list2 = new ArrayList<Pattern.ElementPattern>();
                boolean found1 = requiredElements(c.p1, list1, true);
                boolean found2 = requiredElements(c.p2, list2, true);
                // With simplest, the alternative that succeeds with the smaller least size is
                // kept, the first one on a tie: for choice(a, group(b, c)) with a, b and c needing
                // nothing, the sizes 1 and 2 pick a.
                list.addAll((found1 && (!found2 || leastSize(list1) <= leastSize(list2)))
                            ? list1 : list2);
                return found1 || found2;
            }
            // Without simplest, the first alternative that succeeds wins; elements added by a
            // failed first try are removed before the second is tried.
            int size = list.size();
            if (requiredElements(c.p1, list, false)) {
                return true;
            }
            while (list.size() > size) {
                list.remove(list.size() - 1);
            }
            return requiredElements(c.p2, list, false);
        }
        case Pattern.Composite.ONE_OR_MORE:
            // One occurrence of the operand is enough.
            return requiredElements(c.p1, list, simplest);
        default:
            // Group and interleave need both operands; && stops at the first failure, and any
            // elements already added are removed by an enclosing choice.
            return requiredElements(c.p1, list, simplest)
                && requiredElements(c.p2, list, simplest);
        }
    }
}
