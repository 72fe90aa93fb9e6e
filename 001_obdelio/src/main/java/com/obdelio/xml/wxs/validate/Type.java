package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;

import java.io.Serializable;

/**
 * A simple or complex type. The name is null for an anonymous type.
 */
public abstract class Type implements Serializable {
    /** Derivation methods, also used as bits of the final and block sets. */
    public static final int EXTENSION = 1;
    public static final int RESTRICTION = 2;
    public static final int LIST = 4;
    public static final int UNION = 8;
    public static final int SUBSTITUTION = 16;

    public final Name name;
    protected Type baseType;
    public final int derivationMethod;
    public final boolean isAbstract;
    public final int finalSet;
    public final int blockSet;

    public Type(Name name, Type baseType, int derivationMethod,
                boolean isAbstract, int finalSet, int blockSet)
    {
        this.name = name;
        this.baseType = baseType;
        this.derivationMethod = derivationMethod;
        this.isAbstract = isAbstract;
        this.finalSet = finalSet;
        this.blockSet = blockSet;
    }

    public Type getBaseType()
    {
        return baseType;
    }

    public void setBaseType(Type baseType)
    {
        this.baseType = baseType;
    }

    /**
     * True if this type is other, or is derived from it with no derivation step in the blocked
     * set.
     */
    public boolean isDerivedFrom(Type other, int blocked)
    {
        Type t = this;
        while (t != null) {
            if (t == other)
                return true;
            if ((t.derivationMethod & blocked) != 0 || t.baseType == t)
                return false;
            t = t.baseType;
        }
        // Every type derives from anyType.
        return other == ComplexType.ANY;
    }

    /**
     * The data type of the text content; null if the content is not data.
     */
    public abstract DataType getDataType();

    /**
     * Validates element against this type, also its descendants when recursive is true. Returns
     * the value of a simple content (or a non-null object for other content), null if invalid.
     */
    public abstract Object validate(Element element, boolean recursive,
                                    Schema schema, ValidationErrors errors);

    public String getLabel(Element context)
    {
        return (name == null) ? Msg.msg("anonymousType") : name.format(false, context);
    }
}
