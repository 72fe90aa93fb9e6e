/*
 * A simple type checks an element whose content may only be text. It reports every attribute
 * outside the XSI namespace, reports an element whose getText() is null, and otherwise parses the
 * text with its data type into a Value. The data type is set after construction. On
 * deserialization, a named type that BuiltInType knows is swapped for its shared instance.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;

/**
 * A simple type: a data type with a name and a place in the type hierarchy.
 */
public final class SimpleType extends Type {
    public static final Name XSD_ANY_SIMPLE_TYPE =
        Name.get(Namespace.XSD, "anySimpleType");

    /**
     * ANY is restricted from ComplexType.ANY, is not abstract, and has empty final and block sets,
     * so every other simple type can be derived from it.
     */
    public static final SimpleType ANY =
        new SimpleType(XSD_ANY_SIMPLE_TYPE, ComplexType.ANY, RESTRICTION, false, 0, 0);

    private DataType dataType;

    public SimpleType(Name name, Type baseType, int derivationMethod,
                      boolean isAbstract, int finalSet, int blockSet)
    {
        super(name, baseType, derivationMethod, isAbstract, finalSet, blockSet);
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // Built-in types stay single instances.
        Type t = (name == null) ? null : BuiltInType.get(name);
        // What readResolve returns replaces the deserialized object. Anonymous types (null name)
        // and names unknown to BuiltInType keep the freshly read copy.
        return (t != null) ? t : this;
    }

    public void setDataType(DataType dataType)
    {
        this.dataType = dataType;
    }

    public DataType getDataType()
    {
        // Until setDataType is called with a non-null value, content is parsed as StringType.BASE.
        return (dataType == null) ? StringType.BASE : dataType;
    }

    public Object validate(Element element, boolean recursive,
                           Schema schema, ValidationErrors errors)
    {
        boolean valid = true;

        Attribute[] attributes = element.getAllAttributes();
        // The loop does not stop at the first bad attribute, so each one outside the XSI namespace
        // gets its own error.
        for (Attribute attribute : attributes) {
            if (attribute.name.namespace != Namespace.XSI) {
                errors.append(element, "cvc-type.3.1.1",
                    Msg.msg("attributeNotAllowed", attribute.name.format(true, element)));
                valid = false;
            }
        }

        String text = element.getText();
        if (text == null) {
            errors.append(element, "cvc-type.3.1.2",
                Msg.msg("noChildElements", element.getLabel()));
            // Returning here skips parsing, so no cvc-type.3.1.3 error is added for this element.
            return null;
        }

        Value value = validateText(text, element, errors);
        // The text is parsed even after an attribute error, so a content error is still reported.
        // The parsed value is then dropped and null signals failure.
        return valid ? value : null;
    }

    /**
     * Parses text with the data type; on error, reports it on element and returns null.
     */
    public Value validateText(String text, Element element, ValidationErrors errors)
    {
        try {
            return getDataType().valueOf(text, element);
        } catch (InvalidDataException e) {
            // The message shows the trimmed text, while valueOf was given the untrimmed text.
            errors.append(element, "cvc-type.3.1.3",
                Msg.msg("invalidContent", element.getLabel(), text.trim(),
                    e.getMessage()));
            return null;
        }
    }
}
