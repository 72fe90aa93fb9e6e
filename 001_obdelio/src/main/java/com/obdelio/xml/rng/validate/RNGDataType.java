/*
 * Wraps a RELAX NG library datatype as a DataType, optionally limited to a fixed list of allowed
 * values, and works out the type of text that a pattern matches. `of` maps a pattern to a type:
 * text or empty gives STRING, a data pattern gives its own type or a W3C XML Schema reference
 * type, and a choice made only of value patterns gives one enumerated type. `parseData` first
 * checks a string against the library datatype in a ValidationContext built by `context`, then
 * checks it against the enumeration, and finally returns the white-space-normalized text. `create`
 * returns the ID subclass for ID datatypes so that callers can detect IDs through IDDataType.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A datatype of a RELAX NG schema (from its datatype library), possibly limited to the values
 * of a choice of value patterns.
 */
class RNGDataType implements DataType
{
    /**
     * The library datatype that does all validity and value-equality checks.
     */
    final Datatype datatype;
    /**
     * Name of the type, used in messages and returned as the label; "string" and
     * "normalizedString" also select the white-space handling in normalizeWhiteSpace.
     */
    final String label;
    /** The values allowed (a choice of values); null when any valid value is. */
    final String[] values;

    RNGDataType(Datatype datatype, String label, String[] values)
    {
        this.datatype = datatype;
        this.label = label;
        this.values = values;
    }

    /**
     * Returns the ID subclass only when the library reports ID_TYPE_ID, so RNGSchema.visitIds can
     * spot ID attributes through IDDataType; IDREF and IDREFS are mapped in `of` instead.
     */
    static RNGDataType create(Datatype datatype, String label, String[] values)
    {
        return (datatype.getIdType() == Datatype.ID_TYPE_ID) ?
            new ID(datatype, label, values) : new RNGDataType(datatype, label, values);
    }

    /**
     * The ID type.
     */
    static final class ID extends RNGDataType implements IDDataType
    {
        ID(Datatype datatype, String label, String[] values)
        {
            super(datatype, label, values);
        }
    }

    /**
     * The type of text: any string.
     */
    static final RNGDataType STRING = new RNGDataType(new StringDatatype(), "string", null);

    /**
     * Returns the data type of the text that p matches (the value of an attribute or the data
     * content of an element); null if p matches no text.
     */
    static DataType of(Pattern p)
    {
        if (p == Pattern.TEXT || p == Pattern.EMPTY) {
            return STRING;
        }
        if (p instanceof Pattern.DataPattern) {
            Pattern.DataPattern d = (Pattern.DataPattern) p;
            // A single value pattern becomes a one-value enumeration of that value's datatype.
            if (d.string != null) {
                return create(d.dataType.datatype, d.dataType.label, new String[] {d.string});
            }
            // A list pattern is reported as plain string; the types of its items are not used
            // here.
            if (d.list != null) {
                return STRING;
            }
            // References are known by their W3C XML Schema types, as IDLinkType reads them.
            switch (d.dataType.datatype.getIdType()) {
            case Datatype.ID_TYPE_IDREF:
                return IDREFType.BASE;
            case Datatype.ID_TYPE_IDREFS:
                return IDREFSType.BASE;
            default:
                // Any other data pattern keeps its own RNGDataType, which may be the ID subclass.
                return d.dataType;
            }
        }
        // A choice whose leaves are all value patterns becomes one enumeration, e.g. choice(value
        // "a", value "b") gives values {"a", "b"}.
        List<Pattern.DataPattern> choices = new ArrayList<Pattern.DataPattern>();
        if (collectValues(p, choices)) {
            String[] values = new String[choices.size()];
            for (int i = 0; i < values.length; ++i) {
                values[i] = choices.get(i).string;
            }
            // The first value's datatype is used for the whole list; collectValues returning true
            // ensures the list has at least one entry.
            RNGDataType type = choices.get(0).dataType;
            return create(type.datatype, type.label, values);
        }
        // Anything else that can still match text is typed as a free string; null means the
        // pattern matches no text.
        return Pattern.hasText(p) ? STRING : null;
    }

    /**
     * Returns true only if p is a value pattern, or a tree of CHOICE composites whose every leaf
     * is one, adding the leaves from left to right; on false the list may hold a partial result,
     * and `of` ignores it.
     */
    private static boolean collectValues(Pattern p, List<Pattern.DataPattern> values)
    {
        if (p instanceof Pattern.DataPattern && ((Pattern.DataPattern) p).string != null) {
            values.add((Pattern.DataPattern) p);
            return true;
        }
        if (p instanceof Pattern.Composite &&
            ((Pattern.Composite) p).kind == Pattern.Composite.CHOICE) {
            Pattern.Composite c = (Pattern.Composite) p;
            return collectValues(c.p1, values) && collectValues(c.p2, values);
        }
        return false;
    }

    /**
     * "string" returns the text unchanged, "normalizedString" turns each tab, CR or LF into a
     * space, and every other type collapses white space, e.g. "  a \n b " becomes "a b".
     */
    public String normalizeWhiteSpace(String string)
    {
        // The datatypes collapse white space, except string and normalizedString.
        if (datatype instanceof StringDatatype || label.equals("string")) {
            return string;
        }
        return label.equals("normalizedString") ? string.replaceAll("[\t\r\n]", " ") :
            string.trim().replaceAll("[ \t\r\n]+", " ");
    }

    public Data parseData(String string, PrefixToNamespace prefixToNamespace,
                          UnparsedEntities unparsedEntities)
        throws DataFormatException
    {
        // The context lets QName-like and ENTITY values resolve prefixes and entity names.
        ValidationContext context = context(prefixToNamespace, unparsedEntities);
        if (!datatype.isValid(string, context)) {
            throw new DataFormatException(Msg.msg("invalidData", string, label));
        }
        // Allowed values are compared as datatype values, not as strings, so for xsd:integer the
        // input "01" matches an allowed "1".
        if (values != null) {
            Object value = datatype.createValue(string, context);
            boolean found = false;
            for (String v : values) {
                Object allowed = datatype.createValue(v, context);
                // An allowed string that yields no value in this context is skipped.
                if (allowed != null && datatype.sameValue(allowed, value)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new DataFormatException(Msg.msg("notAllowedValue", string));
            }
        }
        // The returned data holds the normalized text, not the library's value object.
        return new StringData(normalizeWhiteSpace(string));
    }

    public boolean isContextDependentDataType()
    {
        return datatype.isContextDependent();
    }

    /**
     * Returns null when unrestricted; otherwise a new array with the values exactly as written in
     * the schema, without normalization.
     */
    public Data[] getEnumeratedValues()
    {
        if (values == null) {
            return null;
        }
        Data[] data = new Data[values.length];
        for (int i = 0; i < data.length; ++i) {
            data[i] = new StringData(values[i]);
        }
        return data;
    }

    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes)
    {
        return label;
    }

    public String toString()
    {
        return label;
    }

    /**
     * The context of a value: the prefixes in scope and the unparsed entities.
     */
    static ValidationContext context(final PrefixToNamespace prefixToNamespace,
                                     final UnparsedEntities unparsedEntities)
    {
        // Resolves "xml" to its fixed namespace before anything else; an unknown empty prefix
        // resolves to "" (no namespace) and an unknown non-empty prefix to null; with no prefix
        // map only these two cases resolve.
        return new ValidationContext() {
            public String resolveNamespacePrefix(String prefix) {
                if (prefix.equals("xml")) {
                    return Namespace.XML.uri;
                }
                Namespace ns = (prefixToNamespace == null) ? null :
                    prefixToNamespace.prefixToNamespace(prefix);
                return (ns == null) ? (prefix.length() == 0 ? "" : null) : ns.uri;
            }
            public String getBaseUri() {
                return null;
            }
            public boolean isUnparsedEntity(String name) {
                // With no entity table, every name counts as an unparsed entity.
                return unparsedEntities == null || unparsedEntities.isUnparsedEntity(name);
            }
            public boolean isNotation(String name) {
                return true;
            }
        };
    }

    /**
     * A context with no prefix map in which every entity name is accepted.
     */
    static final ValidationContext NO_CONTEXT = context(null, null);

    /**
     * A value: a string.
     */
    static final class StringData implements Data
    {
        final String string;

        StringData(String string)
        {
            this.string = string;
        }

        public String formatData(NamespaceToPrefixes namespaceToPrefixes)
        {
            return string;
        }

        public String toString()
        {
            return string;
        }
    }

    /**
     * The string datatype of the built-in library, also the type of text.
     */
    static final class StringDatatype implements Datatype
    {
        public boolean isValid(String s, ValidationContext context)
        {
            return true;
        }

        public void checkValid(String s, ValidationContext context)
        {
        }

        public org.relaxng.datatype.DatatypeStreamingValidator
        createStreamingValidator(ValidationContext context)
        {
            // The helper streaming validator feeds the collected text back to this datatype.
            return new org.relaxng.datatype.helpers.StreamingValidatorImpl(this, context);
        }

        public Object createValue(String s, ValidationContext context)
        {
            return s;
        }

        public boolean sameValue(Object value1, Object value2)
        {
            return value1.equals(value2);
        }

        public int valueHashCode(Object value)
        {
            return value.hashCode();
        }

        public int getIdType()
        {
            return ID_TYPE_NULL;
        }

        public boolean isContextDependent()
        {
            return false;
        }
    }
}
