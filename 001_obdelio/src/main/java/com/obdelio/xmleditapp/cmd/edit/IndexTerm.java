package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ObjectUtil;

import java.util.Arrays;
import java.util.HashMap;

/**
 * An index term, independently of the vocabulary of the document: up to
 * three levels of terms with their sort keys, its kind and what it points
 * to. Properties hold what is specific to a vocabulary.
 */
public final class IndexTerm
{
    public enum Type
    {
        /** A term pointing to where it is. */
        POINT,
        /** The start of a range of pages, named rangeName. */
        START_RANGE,
        /** The end of the range named rangeName. */
        END_RANGE,
        /** A term pointing to the elements whose IDs are zone. */
        ZONE,
        /** A term pointing to another term, see1. */
        SEE
    }

    public Type type = Type.POINT;

    public String term1;
    public String term2;
    public String term3;

    public String sortAs1;
    public String sortAs2;
    public String sortAs3;

    public String see1;
    public String seeAlso1;

    public String rangeName;
    public String[] zone;

    private HashMap<String, Object> properties;

    public Object getProperty(String name)
    {
        return (properties == null) ? null : properties.get(name);
    }

    public void putProperty(String name, Object value)
    {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        properties.put(name, value);
    }

    public void removeAllProperties()
    {
        properties = null;
    }

    /**
     * Checks the consistency of the terms: term1 is required (except at the
     * end of a range), a term requires the one above it, a sort key requires
     * its term and, if withSee is true, see1 and seeAlso1 exclude each other.
     *
     * @param message the reason why the check failed is stored in 
     * message[0], if message is not null
     * @return the name of the first faulty field ("term1", "term2", 
     * "sortAs1", "see1", ...) or null if this term is valid
     */
    public String check(boolean withSee, String[] message)
    {
        String field = null;
        String key = null;

        if (term1 == null && type != Type.END_RANGE) {
            field = "term1";
            key = "IT.missingTerm";
        } else if (term3 != null && term2 == null) {
            field = "term3";
            key = "IT.missingTerm2";
        } else if (sortAs1 != null && term1 == null) {
            field = "sortAs1";
            key = "IT.sortAsWithoutTerm";
        } else if (sortAs2 != null && term2 == null) {
            field = "sortAs2";
            key = "IT.sortAsWithoutTerm";
        } else if (sortAs3 != null && term3 == null) {
            field = "sortAs3";
            key = "IT.sortAsWithoutTerm";
        } else if (withSee && see1 != null && seeAlso1 != null) {
            field = "see1";
            key = "IT.seeAndSeeAlso";
        }

        if (field != null && message != null) {
            message[0] = Msg.msg(key, field);
        }
        return field;
    }

    /**
     * Two index terms are equal if all their fields but their properties
     * are equal.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof IndexTerm)) {
            return false;
        }
        IndexTerm o = (IndexTerm) other;
        return type == o.type &&
            ObjectUtil.equals(term1, o.term1) &&
            ObjectUtil.equals(term2, o.term2) &&
            ObjectUtil.equals(term3, o.term3) &&
            ObjectUtil.equals(sortAs1, o.sortAs1) &&
            ObjectUtil.equals(sortAs2, o.sortAs2) &&
            ObjectUtil.equals(sortAs3, o.sortAs3) &&
            ObjectUtil.equals(see1, o.see1) &&
            ObjectUtil.equals(seeAlso1, o.seeAlso1) &&
            ObjectUtil.equals(rangeName, o.rangeName) &&
            Arrays.equals(zone, o.zone);
    }

    public int hashCode()
    {
        return Arrays.hashCode(new Object[] { type, term1, term2, term3, see1, 
                                              seeAlso1, rangeName });
    }
}
