/*
 * Names a field either by one exact Name or by a NameWildcard, with a required flag, and renders a
 * readable label for it.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;

final class FieldImpl implements Field
{
    public final Name name;
    public final NameWildcard nameWildcard;
    /**
     * In every constructor exactly one of name and nameWildcard is non-null.
     */
    public final boolean isRequired;

    /**
     * The one-argument constructors leave the field optional.
     */
    public FieldImpl(Name name) {
	this.name = name;
	this.nameWildcard = null;
	this.isRequired = false;
    }

    public FieldImpl(NameWildcard name) {
	this.name = null;
	this.nameWildcard = name;
	this.isRequired = false;
    }

    public FieldImpl(Name name, boolean isRequired) {
	this.name = name;
	this.nameWildcard = null;
	this.isRequired = isRequired;
    }

    public FieldImpl(NameWildcard name, boolean isRequired) {
	this.name = null;
	this.nameWildcard = name;
	this.isRequired = isRequired;
    }

    // ---------------------------------------------------------------------
    // Interface com.obdelio.xml.validate.Field
    // ---------------------------------------------------------------------

    public Name getFieldName() {
	return name;
    }

    public NameClass getFieldNameClass() {
	return nameWildcard;
    }

    public String getFieldLabel(boolean qualified, NamespaceToPrefixes prefixes) {
	if (name != null)
	    return name.format(qualified, prefixes);

	Namespace excludedNc = nameWildcard.excludedNamespace;
	// An excluded namespace takes precedence over the included list, and excluding Namespace.NONE
	// reads as any qualified name.
	if (excludedNc != null) {
	    if (excludedNc == Namespace.NONE)
		return Msg.msg("anyQualified");
	    
	    StringBuilder buf = new StringBuilder();
	    buf.append(Msg.msg("not"));
	    buf.append(' ');
	    buf.append(formatWildcard(excludedNc, prefixes));
	    return buf.toString();
	}

	Namespace[] incls = nameWildcard.includedNamespaces;
	// A null included list matches any name.
	if (incls == null)
	    return "*";

	StringBuilder buf = new StringBuilder();
	String orS = null;

	for (int i = 0; i < incls.length; ++i) {
	    Namespace ns = incls[i];
	    
	    // The localized "or" goes before every item but the first and is fetched once; for
	    // example, NONE plus a namespace bound to prefix p gives the anyUnqualified text, "or",
	    // then "p:*".
	    if (buf.length() > 0) {
		buf.append(' ');
		if (orS == null)
		    orS = Msg.msg("or");
		buf.append(orS);
		buf.append(' ');
	    }

	    if (ns == Namespace.NONE) {
		buf.append(Msg.msg("anyUnqualified"));
	    } else {
		buf.append(formatWildcard(ns, prefixes));
	    }
	}

	return buf.toString();
    }

    private static String formatWildcard(Namespace ns, NamespaceToPrefixes prefixes) {
	// A dummy local name "x" is formatted in the namespace and its trailing x is swapped for "*",
	// so "p:x" becomes "p:*", and a bare "x" with no prefix becomes "*".
	String fname = Name.get(ns, "x").format(true, prefixes);
	final int flen = fname.length();
	if (flen == 1) // "x"
	    return "*";
	else
	    return fname.substring(0, flen - 1) + "*";
    }
}
