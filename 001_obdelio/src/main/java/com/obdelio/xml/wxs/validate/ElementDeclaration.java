/*
 * Holds one element declaration and checks an element against it in validateElement. The effective
 * type is either the declared type or an xsi:type override, which must derive from the declared
 * type without a blocked derivation. After that come xsi:nil, then the default or fixed value, and
 * otherwise Type.validate checks the content. Errors go into the shared ValidationErrors list, and
 * the method compares the list's size before and after to choose between returning a value and
 * returning null.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;

/**
 * Declaration of one element: its name, type, value constraint and identity constraints. The
 * loader creates it first, then completes it.
 */
public final class ElementDeclaration implements Serializable {
    public final Name name;
    public Type type;
    /**
     * Given as the value of an empty simple-typed element; when isFixedValue is set, it is also
     * the value the validated content must equal.
     */
    public Object defaultValue;
    public boolean isFixedValue;
    public boolean isNillable;
    public boolean isAbstract;
    /** Blocked derivations (Type.EXTENSION, RESTRICTION, SUBSTITUTION bits). */
    public int blockSet;
    public int finalSet;
    /** The head of the substitution group this element belongs to; null if none. */
    public ElementDeclaration substitutionGroup;

    /**
     * Stays null until setIdentityConstraints is called; the getter hands back this same array
     * reference.
     */
    private IdentityConstraint[] identityConstraints;

    public ElementDeclaration(Name name, Type type)
    {
        this.name = name;
        this.type = type;
    }

    public IdentityConstraint[] getIdentityConstraints()
    {
        return identityConstraints;
    }

    public void setIdentityConstraints(IdentityConstraint[] identityConstraints)
    {
        this.identityConstraints = identityConstraints;
    }

    /**
     * Validates element (named like this declaration) and its descendants. Returns its value
     * (see {@link Type#validate}), null if invalid.
     */
    public Object validateElement(Element element, Schema schema, ValidationErrors errors)
    {
        // Only errors appended from here on decide the result, so errors already in the list from
        // other elements do not make this element invalid.
        int errorCount = errors.size();
        Type t = type;

        // The error is recorded but validation goes on, so errors in the content are still
        // collected; the size check at the end then makes the result null.
        if (isAbstract)
            errors.append(element, "cvc-elt.2",
                Msg.msg("abstractElement", element.getLabel()));

        if (element.getAttribute(Name.XSI_TYPE) != null) {
            Type localType = schema.getElementLocalType(element);
            if (localType == null) {
                errors.append(element, "cvc-elt.4.2",
                    Msg.msg("badXsiType", element.getAttribute(Name.XSI_TYPE)));
                return null;
            }
            // The blocked derivations are the union of the declaration's and the declared type's
            // sets; for example, EXTENSION on one and RESTRICTION on the other blocks both.
            if (!localType.isDerivedFrom(type, blockSet | type.blockSet)) {
                errors.append(element, "cvc-elt.4.3",
                    Msg.msg("xsiTypeNotDerived", localType.getLabel(element),
                        type.getLabel(element)));
                return null;
            }
            t = localType;
        }

        // Tested on the effective type, so an xsi:type naming a concrete type derived from an
        // abstract declared type passes.
        if (t.isAbstract) {
            errors.append(element, "cvc-type.2",
                Msg.msg("abstractType", t.getLabel(element)));
            return null;
        }

        String nil = element.getAttribute(XSI_NIL);
        // Only a trimmed "true" or "1" nils the element; "false", "0" or any other text falls
        // through to normal validation. A nilled element yields the element itself, and its
        // content is not validated.
        if (nil != null && ("true".equals(nil.trim()) || "1".equals(nil.trim()))) {
            if (!isNillable) {
                errors.append(element, "cvc-elt.3.1",
                    Msg.msg("notNillable", element.getLabel()));
            } else if (!element.hasNoContent()) {
                errors.append(element, "cvc-elt.3.2.1",
                    Msg.msg("nilNotEmpty", element.getLabel()));
            }
            return (errors.size() == errorCount) ? element : null;
        }

        Object value;
        // The default applies only to a simple type with no content; when it is used, value equals
        // defaultValue, so the fixed-value test below passes.
        if (defaultValue != null && t instanceof SimpleType && element.hasNoContent())
            value = defaultValue;
        else
            value = t.validate(element, true, schema, errors);

        // A null result from Type.validate is not a Value, so an invalid content skips this
        // comparison and is reported only by its own errors.
        if (isFixedValue && value instanceof Value && !value.equals(defaultValue)) {
            errors.append(element, "cvc-elt.5.2.2.2",
                Msg.msg("differentFromFixedValue", element.getLabel(), value,
                    defaultValue));
            return null;
        }

        return (errors.size() == errorCount) ? value : null;
    }

    private static final Name XSI_NIL =
        Name.get(com.obdelio.xml.name.Namespace.XSI, "nil");
}
