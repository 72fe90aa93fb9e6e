/*
 * Wraps an rngom name class for the validate API. The constructor caches the single name when the
 * class is a simple one. Membership tests convert a Name to a QName and ask the wrapped class.
 * Labels come from a visitor that walks the class tree, and the attribute flag only changes how
 * each name is formatted.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.NameClass;

import org.kohsuke.rngom.nc.NameClassVisitor;
import org.kohsuke.rngom.nc.SimpleNameClass;

import javax.xml.namespace.QName;

/**
 * The names of an element or attribute pattern.
 */
final class NameClassImpl implements NameClass
{
    final org.kohsuke.rngom.nc.NameClass nameClass;

    /** The name when the class holds a single name, else null. */
    final Name name;

    /** Attribute names: no prefix means no namespace. */
    final boolean attribute;

    NameClassImpl(org.kohsuke.rngom.nc.NameClass nameClass, boolean attribute)
    {
        this.nameClass = nameClass;
        this.attribute = attribute;
        // Only a SimpleNameClass yields a cached name; choice, nsName and anyName classes leave it
        // null, so toString and the field getters fall back to the label.
        this.name = (nameClass instanceof SimpleNameClass) ?
            toName(((SimpleNameClass) nameClass).name) : null;
    }

    static Name toName(QName qName)
    {
        return Name.get(Namespace.get(qName.getNamespaceURI()), qName.getLocalPart());
    }

    public boolean containsName(Name name)
    {
        return nameClass.contains(new QName(name.namespace.uri, name.localPart));
    }

    public boolean containsAnyName()
    {
        // This is an identity test against the shared ANY instance, so an anyName with an except
        // clause gives false.
        return nameClass == org.kohsuke.rngom.nc.NameClass.ANY;
    }

    String getLabel(final boolean qualified, final NamespaceToPrefixes prefixes)
    {
        // For example, unqualified, a choice of name b and anyName except name c renders as
        // "b|*-(c)".
        return nameClass.accept(new NameClassVisitor<String>() {
            public String visitChoice(org.kohsuke.rngom.nc.NameClass nc1,
                                      org.kohsuke.rngom.nc.NameClass nc2) {
                return nc1.accept(this) + "|" + nc2.accept(this);
            }
            public String visitNsName(String ns) {
                // A namespace wildcard is formatted as a name whose local part is "*", so
                // unqualified it prints just "*".
                return format(Name.get(Namespace.get(ns), "*"));
            }
            public String visitNsNameExcept(String ns, org.kohsuke.rngom.nc.NameClass except) {
                return visitNsName(ns) + "-(" + except.accept(this) + ")";
            }
            public String visitAnyName() {
                return "*";
            }
            public String visitAnyNameExcept(org.kohsuke.rngom.nc.NameClass except) {
                return "*-(" + except.accept(this) + ")";
            }
            public String visitName(QName qName) {
                return format(toName(qName));
            }
            public String visitNull() {
                return "";
            }
            private String format(Name n) {
                // Prefixes are applied only when both qualified is set and a prefix map is given;
                // otherwise only the local part is shown.
                return (qualified && prefixes != null) ? n.format(attribute, prefixes) : n.localPart;
            }
        });
    }

    public String toString()
    {
        return (name != null) ? name.toString() : getLabel(false, null);
    }
}
