/*
 * Describes a complex type for validation and the editor: its content kind with a particle or data
 * type, attribute uses with optional local declarations, an attribute wildcard, and an index of
 * child element names and wildcards derived from the particle. It is filled through setContent,
 * addAttributeUse and setAttributeWildcard, then queried through the accessors. validate checks an
 * element's attributes, then its content according to the content kind, and may recurse into the
 * children, resolving each through a local declaration, the schema's global one or a matching
 * wildcard. It returns the element, or the parsed value for data content, only when no new errors
 * were added. The shared ANY instance models anyType.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A complex type: attribute uses, an attribute wildcard and a content, which is empty, data (a
 * simple content), mixed or element only (a content model given by a particle).
 */
public final class ComplexType extends Type {
    public enum ContentType {
        EMPTY,
        DATA,
        MIXED,
        ELEMENT_ONLY
    }

    public static final Name XSD_ANY_TYPE = Name.get(Namespace.XSD, "anyType");

    /**
     * ANY has a null base and mixed content: one wildcard particle that repeats from zero to
     * unbounded times and matches any name laxly. The same lax wildcard covers its attributes.
     */
    public static final ComplexType ANY;
    static {
        ANY = new ComplexType(XSD_ANY_TYPE, null, RESTRICTION, false, 0, 0);
        Particle wildcard = new Particle(Particle.Type.WILDCARD, 0, Particle.UNBOUNDED);
        wildcard.wildcard = NameWildcard.ANY;
        wildcard.processContents = Particle.LAX;
        // setContent also files the wildcard particle in wildcards, which is how the children of
        // anyType content are reached through findWildcard.
        ANY.setContent(ContentType.MIXED, wildcard, null);
        ANY.setAttributeWildcard(NameWildcard.ANY, Particle.LAX);
    }

    /**
     * Stays EMPTY until setContent is called, so a new type accepts no text and no child elements.
     */
    private ContentType contentType = ContentType.EMPTY;
    private Particle particle;
    private DataType dataType;

    // Attribute uses in declaration order; a null declaration stands for the global one.
    private LinkedHashMap<Name, AttributeUse> attributeUses =
        new LinkedHashMap<Name, AttributeUse>();
    /**
     * Keys match attributeUses exactly, since addAttributeUse and removeAttributeUse always change
     * both maps together.
     */
    private LinkedHashMap<Name, AttributeDeclaration> attributeDeclarations =
        new LinkedHashMap<Name, AttributeDeclaration>();
    private NameWildcard attributeWildcard;
    /**
     * Compared with Particle.SKIP and Particle.STRICT; any other value takes the lax paths in the
     * code below.
     */
    private int attributeProcessContents;

    // Element fields of the content model; a null declaration stands for the global one.
    private LinkedHashMap<Name, ElementDeclaration> elementFields =
        new LinkedHashMap<Name, ElementDeclaration>();
    /**
     * Holds wildcard particles in the order collectFields meets them, which decides which one
     * findWildcard returns first.
     */
    private ArrayList<Particle> wildcards = new ArrayList<Particle>();

    // The fields shown to the editor, made once (see ElementTypeImpl).
    transient FieldImpl[] attributeFields;
    transient FieldImpl[] childElementFields;

    public ComplexType(Name name, Type baseType, int derivationMethod,
                       boolean isAbstract, int finalSet, int blockSet)
    {
        super(name, baseType, derivationMethod, isAbstract, finalSet, blockSet);
    }

    /**
     * Java serialization calls readResolve after reading, so a deserialized anyType is swapped for
     * the shared ANY and identity tests against ANY still hold.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        return (name == XSD_ANY_TYPE) ? ANY : this;
    }

    // -----------------------------------------------------------------------
    // Building
    // -----------------------------------------------------------------------

    /**
     * Sets the content; particle is used by MIXED and ELEMENT_ONLY, dataType by DATA. The element
     * fields are collected from the particle.
     */
    public void setContent(ContentType contentType, Particle particle, DataType dataType)
    {
        // All three content fields are overwritten even when some are unused, and the element
        // index is then rebuilt from scratch, so calling setContent again drops the fields of the
        // previous content.
        this.contentType = contentType;
        this.particle = particle;
        this.dataType = dataType;

        elementFields.clear();
        wildcards.clear();
        if (particle != null)
            collectFields(particle);
    }

    private void collectFields(Particle p)
    {
        // Walks the particle tree depth first: element particles add their names, wildcard
        // particles are kept, and any other kind is treated as a group whose children are walked.
        switch (p.type) {
        case ELEMENT:
            for (Name n : p.names) {
                // Only the first name of a particle carries its declaration; the others are stored
                // as null, meaning global. A name is written only if absent or still null, so a
                // recorded local declaration is never replaced, while a null can later be upgraded
                // by a particle whose first name it is.
                if (!elementFields.containsKey(n) || elementFields.get(n) == null)
                    elementFields.put(n, (n == p.names[0]) ? p.elementDeclaration : null);
            }
            break;
        case WILDCARD:
            wildcards.add(p);
            break;
        default:
            for (Particle child : p.particles)
                collectFields(child);
        }
    }

    public void addAttributeUse(AttributeUse use, AttributeDeclaration localDeclaration)
    {
        // Re-adding a name replaces its use and local declaration but keeps its original position,
        // as LinkedHashMap does for existing keys.
        attributeUses.put(use.name, use);
        attributeDeclarations.put(use.name, localDeclaration);
    }

    public void removeAttributeUse(Name name)
    {
        attributeUses.remove(name);
        attributeDeclarations.remove(name);
    }

    public void setAttributeWildcard(NameWildcard wildcard, int processContents)
    {
        this.attributeWildcard = wildcard;
        this.attributeProcessContents = processContents;
    }

    // -----------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------

    public ContentType getContentType()
    {
        return contentType;
    }

    public Particle getParticle()
    {
        return particle;
    }

    public DataType getDataType()
    {
        // The stored dataType is hidden unless the content is DATA.
        return (contentType == ContentType.DATA) ? dataType : null;
    }

    public AttributeUse[] getAttributeUses()
    {
        return attributeUses.values().toArray(new AttributeUse[attributeUses.size()]);
    }

    public AttributeUse getAttributeUse(Name name)
    {
        return attributeUses.get(name);
    }

    public NameWildcard getAttributeWildcard()
    {
        return attributeWildcard;
    }

    public int getAttributeProcessContents()
    {
        return attributeProcessContents;
    }

    /**
     * True if the attribute has a use in this type, or is matched by a wildcard which does not
     * skip it.
     */
    public boolean containsAttributeField(Name name)
    {
        // Attributes with a use always count; otherwise a matching wildcard counts unless it is
        // SKIP.
        if (attributeUses.containsKey(name))
            return true;
        return attributeWildcard != null && attributeProcessContents != Particle.SKIP &&
            attributeWildcard.match(name);
    }

    /**
     * The local declaration of the attribute; null if it is global or not declared here.
     */
    public AttributeDeclaration getAttributeDeclaration(Name name)
    {
        // Also returns null for names with no use; getAttributeUse tells the two cases apart.
        return attributeDeclarations.get(name);
    }

    public Name[] getElementFieldNames()
    {
        // Returns the names in the order they were first seen in the particle.
        return elementFields.keySet().toArray(new Name[elementFields.size()]);
    }

    public Particle[] getElementWildcards()
    {
        return wildcards.toArray(new Particle[wildcards.size()]);
    }

    /**
     * True if the content model names the element, or has a wildcard matching it which does not
     * skip it.
     */
    public boolean containsElementField(Name name)
    {
        if (elementFields.containsKey(name))
            return true;
        return findWildcard(name) != null;
    }

    /**
     * The local declaration of the child element; null if it is global or not declared here.
     */
    public ElementDeclaration getElementDeclaration(Name name)
    {
        // As with attributes, null does not tell a global declaration from an unlisted name;
        // getElementFieldNames shows which names are listed.
        return elementFields.get(name);
    }

    private Particle findWildcard(Name name)
    {
        // The first non-skipping wildcard in content order wins, even when a later one would also
        // match.
        for (Particle w : wildcards)
            if (w.processContents != Particle.SKIP && w.wildcard.match(name))
                return w;
        return null;
    }

    // -----------------------------------------------------------------------
    // Validation
    // -----------------------------------------------------------------------

    public Object validate(Element element, boolean recursive,
                           Schema schema, ValidationErrors errors)
    {
        // The error count is taken first so that only errors added by this call, including those
        // of children when recursive, decide the result.
        int errorCount = errors.size();

        validateAttributes(element, schema, errors);

        ArrayList<Element> children = new ArrayList<Element>();
        boolean hasText = false;
        // Only element and text children matter; text made only of whitespace is ignored, as are
        // all other node types.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            switch (node.getType()) {
            case ELEMENT:
                children.add((Element) node);
                break;
            case TEXT:
                if (((Text) node).getText().trim().length() > 0)
                    hasText = true;
                break;
            default:
                break;
            }
        }

        // The element itself is the result unless DATA content parses to a value.
        Object value = element;
        switch (contentType) {
        case EMPTY:
            if (hasText || !children.isEmpty())
                errors.append(element, "cvc-complex-type.2.1",
                    Msg.msg("mustBeEmpty", element.getLabel()));
            break;
        case DATA:
            if (!children.isEmpty()) {
                errors.append(element, "cvc-complex-type.2.2",
                    Msg.msg("noChildElements", element.getLabel()));
            } else {
                // The whole text goes to the data type untrimmed; it is trimmed only for the
                // message.
                String text = element.getText();
                try {
                    value = dataType.valueOf(text, element);
                } catch (InvalidDataException e) {
                    errors.append(element, "cvc-complex-type.2.2",
                        Msg.msg("invalidContent", element.getLabel(), text.trim(),
                            e.getMessage()));
                }
            }
            break;
        // Stray text is reported, but the child sequence is still checked, so both errors can
        // appear.
        case ELEMENT_ONLY:
            if (hasText)
                errors.append(element, "cvc-complex-type.2.3",
                    Msg.msg("noText", element.getLabel()));
            validateElements(element, children, errors);
            break;
        // Mixed content allows any text; only the child sequence is checked.
        case MIXED:
            validateElements(element, children, errors);
            break;
        }

        // Children are visited even when the content check failed, so their own errors are
        // reported too.
        if (recursive) {
            for (Element child : children)
                validateChild(child, schema, errors);
        }

        // For example, DATA content that parses with no new error returns the parsed value, while
        // any new error anywhere below returns null.
        return (errors.size() == errorCount) ? value : null;
    }

    private void validateElements(Element element, ArrayList<Element> children,
                                  ValidationErrors errors)
    {
        // Names go to matches as an Object array with their count, and furthest[0] is read
        // afterwards as the index of the first child the model could not accept.
        int count = children.size();
        Object[] names = new Object[count];
        for (int i = 0; i < count; ++i)
            names[i] = children.get(i).getName();

        int[] furthest = new int[1];
        // Without a particle only an empty child list is valid; otherwise furthest[0] stays 0. For
        // example, two children and no particle report children.get(0).
        if (particle == null) {
            if (count == 0)
                return;
        } else if (particle.matches(names, count, furthest)) {
            return;
        }

        int bad = furthest[0];
        // An index inside the list names the offending child; an index equal to count means every
        // child was accepted but the model wanted more, reported on the parent as incomplete
        // content.
        if (bad < count) {
            Element child = children.get(bad);
            errors.append(child, "cvc-complex-type.2.4",
                Msg.msg("elementNotAllowed", child.getLabel(), element.getLabel()));
        } else {
            errors.append(element, "cvc-complex-type.2.4",
                Msg.msg("contentIncomplete", element.getLabel()));
        }
    }

    private void validateChild(Element child, Schema schema, ValidationErrors errors)
    {
        Name childName = child.getName();
        ElementDeclaration ed = null;

        // A listed name uses its local declaration, or the schema's global one when the stored
        // value is null.
        if (elementFields.containsKey(childName)) {
            ed = elementFields.get(childName);
            if (ed == null)
                ed = schema.getElementDeclaration(childName);
        } else {
            Particle w = findWildcard(childName);
            if (w == null)
                // Skipped, or already reported as not allowed.
                return;
            // Wildcard matches are always looked up globally. Without a declaration, a strict
            // wildcard reports the child, and a lax one validates it with the type
            // schema.getElementLocalType gives, if any.
            ed = schema.getElementDeclaration(childName);
            if (ed == null) {
                if (w.processContents == Particle.STRICT) {
                    errors.append(child, "cvc-complex-type.2.4",
                        Msg.msg("undeclaredElement", child.getLabel()));
                } else {
                    Type localType = schema.getElementLocalType(child);
                    if (localType != null)
                        localType.validate(child, true, schema, errors);
                }
                return;
            }
        }

        // Only listed names reach this point with no declaration, since the wildcard branch
        // returns whenever its lookup fails.
        if (ed == null) {
            errors.append(child, "cvc-elt.1", Msg.msg("undeclaredElement", child.getLabel()));
            return;
        }

        ed.validateElement(child, schema, errors);
    }

    private void validateAttributes(Element element, Schema schema, ValidationErrors errors)
    {
        Attribute[] attributes = element.getAllAttributes();

        for (Attribute attribute : attributes) {
            Name attrName = attribute.name;
            // Attributes in the XSI namespace are never checked against uses or wildcards.
            if (attrName.namespace == Namespace.XSI)
                continue;

            AttributeDeclaration ad = null;
            // Resolved as for children: a declared use takes its local declaration, or else the
            // global one.
            if (attributeUses.containsKey(attrName)) {
                ad = attributeDeclarations.get(attrName);
                if (ad == null)
                    ad = schema.getAttributeDeclaration(attrName);
            } else if (attributeWildcard != null && attributeWildcard.match(attrName)) {
                // A skipping wildcard accepts the attribute unchecked; otherwise, when there is no
                // global declaration, a strict wildcard reports the attribute and a lax one lets
                // it pass.
                if (attributeProcessContents == Particle.SKIP)
                    continue;
                ad = schema.getAttributeDeclaration(attrName);
                if (ad == null) {
                    if (attributeProcessContents == Particle.STRICT)
                        errors.append(element, "cvc-complex-type.3.2.2",
                            Msg.msg("undeclaredAttribute",
                                attrName.format(true, element), element.getLabel()));
                    continue;
                }
            } else {
                // Neither a use nor the wildcard matches, so the attribute is not allowed.
                errors.append(element, "cvc-complex-type.3.2.2",
                    Msg.msg("attributeNotAllowed", attrName.format(true, element)));
                continue;
            }

            // Reached only for a use whose declaration is found neither locally nor globally,
            // since the wildcard path moves on when its lookup fails.
            if (ad == null) {
                errors.append(element, "cvc-attribute.1",
                    Msg.msg("undeclaredAttribute",
                        attrName.format(true, element), element.getLabel()));
                continue;
            }

            // ad.validate returns null when the value is fine; otherwise its constraint and
            // message are recorded against the element.
            ValidationError error = ad.validate(attribute.value, element, schema);
            if (error != null)
                errors.append(element, error.constraint, error.message);
        }

        // Required uses are checked after all present attributes, by looking up each use's name on
        // the element.
        for (AttributeUse use : attributeUses.values()) {
            if (use.isRequired && element.getAttribute(use.name) == null)
                errors.append(element, "cvc-complex-type.4",
                    Msg.msg("missingAttribute", use.name.format(true, element),
                        element.getLabel()));
        }
    }
}
