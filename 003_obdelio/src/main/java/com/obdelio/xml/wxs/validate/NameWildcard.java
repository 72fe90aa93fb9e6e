/*
 * A namespace wildcard in one of three forms. With both fields null it is any name. With
 * excludedNamespace X it is any name whose namespace is neither X nor NONE. With
 * includedNamespaces it is any name whose namespace is in the list. The constructors set at most
 * one field, and every method compares namespaces by identity. union, intersection and isSubsetOf
 * compute set algebra over these forms and return null when a result cannot be expressed as a
 * single wildcard.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.NameClass;

import java.io.Serializable;

public class NameWildcard implements NameClass, Serializable {
    /**
     * The any-name form; union returns this shared instance when either side is unrestricted.
     */
    public static final NameWildcard ANY = new NameWildcard();

    /**
     * Excludes NONE itself, so it matches every name that has a namespace.
     */
    public static final NameWildcard NAMESPACE_NOT_NONE =
        new NameWildcard(Namespace.NONE);

    public final Namespace excludedNamespace;
    public final Namespace[] includedNamespaces;

    public NameWildcard() {
        excludedNamespace = null;
        includedNamespaces = null;
    }

    public NameWildcard(final Namespace excludedNamespace) {
        this.excludedNamespace = excludedNamespace;
        this.includedNamespaces = null;
    }

    public NameWildcard(final Namespace[] includedNamespaces) {
        this.includedNamespaces = includedNamespaces;
        this.excludedNamespace = null;
    }

    /**
     * Ranks the forms: any is 0, excluded is 1, and a list is MAX_VALUE minus its length, so
     * shorter lists rank higher. For example, two namespaces give MAX_VALUE-2, which beats three
     * with MAX_VALUE-3, and an empty list scores MAX_VALUE.
     */
    public int getSpecificity() {
        if (excludedNamespace != null) {
            return 1;
        } else if (includedNamespaces != null) {
            return Integer.MAX_VALUE - includedNamespaces.length;
        } else {
            return 0;
        }
    }

    /**
     * The excluded form also rejects names with no namespace, even when the excluded namespace is
     * something else.
     */
    public boolean match(Name name) {
        if (excludedNamespace != null) {
            final Namespace ns = name.namespace;
            return (ns != excludedNamespace) && (ns != Namespace.NONE);
        } else if (includedNamespaces != null) {
            final Namespace ns = name.namespace;
            for (int i = 0; i < includedNamespaces.length; ++i) {
                if (ns == includedNamespaces[i]) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * XOR of identity hashes does not depend on list order, which keeps it consistent with equals,
     * which ignores order.
     */
    public int hashCode() {
        if (excludedNamespace != null) {
            return System.identityHashCode(excludedNamespace);
        } else if (includedNamespaces != null) {
            int hash = 0;
            for (int i = 0; i < includedNamespaces.length; ++i) {
                hash ^= System.identityHashCode(includedNamespaces[i]);
            }
            return hash;
        } else {
            return 0;
        }
    }

    /**
     * Lists are equal when they have the same length and each of this list's namespaces occurs
     * somewhere in the other's, in any order.
     */
    public boolean equals(Object other) {
        if (other == null || !(other instanceof NameWildcard)) {
            return false;
        }

        NameWildcard nw = (NameWildcard)other;

        if (excludedNamespace != null) {
            return nw.excludedNamespace == excludedNamespace;

        } else if (includedNamespaces != null) {
            if (nw.includedNamespaces == null || 
                    nw.includedNamespaces.length != includedNamespaces.length) {
                return false;
            }

            final int length = includedNamespaces.length;
            for (int i = 0; i < length; ++i) {
                Namespace ns = includedNamespaces[i];
                boolean present = false;
                for (int j = 0; j < length; ++j) {
                    if (nw.includedNamespaces[j] == ns) {
                        present = true;
                        break;
                    }
                }

                if (!present) {
                    return false;
                }
            }

            return true;

        } else {
            return nw.excludedNamespace == null &&
                   nw.includedNamespaces == null;
        }
    }

    /**
     * When either side is unrestricted, the result is ANY.
     */
    public NameWildcard union(NameWildcard other) {
        if (equals(other)) {
            return this;
        } else if (
            (excludedNamespace == null && includedNamespaces == null) ||
            (other.excludedNamespace == null && other.includedNamespaces == null)) {
            return NameWildcard.ANY;
        } else if (
            includedNamespaces != null && other.includedNamespaces != null) {
            // Union of two disjoint sets (or not), e.g. (any_of 'a' 'b') ∪ (any_of 'c').
            // Merge namespaces of other.includedNamespaces into a copy of
            // includedNamespaces.
            Namespace[] nses = 
                new Namespace[includedNamespaces.length + 
                              other.includedNamespaces.length];
            // The result starts as a copy of this list, and the other side's namespaces not
            // already present are appended. For example, {a,b} ∪ {b,c} allocates 4 slots, ends
            // with count 3, and is trimmed to {a,b,c}.
            int count = includedNamespaces.length;
            System.arraycopy(includedNamespaces, 0, nses, 0, count);

            for (int i = 0; i < other.includedNamespaces.length; ++i) {
                final Namespace ns = other.includedNamespaces[i];
                boolean present = false;
                for (int j = 0; j < includedNamespaces.length; ++j) {
                    if (ns == includedNamespaces[j]) {
                        present = true;
                        break;
                    }
                }

                if (!present) {
                    nses[count++] = ns;
                }
            }

            if (count != nses.length) {
                Namespace[] nses2 = new Namespace[count];
                System.arraycopy(nses, 0, nses2, 0, count);
                nses = nses2;
            }

            return new NameWildcard(nses);
        } else if (excludedNamespace != null && 
                        other.excludedNamespace != null) {
            // Two different excluded namespaces: only "no namespace"
            // remains excluded.
            return NameWildcard.NAMESPACE_NOT_NONE;
        } else if ((excludedNamespace != null && other.includedNamespaces != null) ||
                      (includedNamespaces != null && other.excludedNamespace != null)) {
            // One element set, one wildcard.

            NameWildcard wc;
            NameWildcard nws;

            if (excludedNamespace != null) {
                wc = this;
                nws = other;
            } else {
                wc = other;
                nws = this;
            }

            // Let wc exclude X, where X is not NONE, and let nws be the list S. If S holds X and
            // NONE, the union is everything. If S holds only X, everything except NONE remains. If
            // S holds NONE but not X, the result would be "not X but with NONE", which has no
            // form. If S holds neither, S already lies inside wc.
            if (wc.excludedNamespace != Namespace.NONE) {
                boolean hasWC = false;
                boolean hasNONE = false;
                for (int j = 0; j < nws.includedNamespaces.length; ++j) {
                    final Namespace ns = nws.includedNamespaces[j];
                    if (wc.excludedNamespace == ns) {
                        hasWC = true;
                    } else if (Namespace.NONE == ns) {
                        hasNONE = true;
                    }
                }

                if (hasWC) {
                    if (hasNONE) {
                        return NameWildcard.ANY;
                    } else {
                        return NameWildcard.NAMESPACE_NOT_NONE;
                    }
                } else {
                    // hasWC == false
                    if (hasNONE) {
                        // Not expressible.
                        return null;
                    } else {
                        return wc;
                    }
                }
            } else { // if (wc.excludedNamespace == Namespace.NONE) 
                boolean hasNONE = false;
                for (int j = 0; j < nws.includedNamespaces.length; ++j) {
                    final Namespace ns = nws.includedNamespaces[j];
                    if (Namespace.NONE == ns) {
                        hasNONE = true;
                        break;
                    }
                }

                if (hasNONE) {
                    return NameWildcard.ANY;
                } else {
                    return NameWildcard.NAMESPACE_NOT_NONE;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * An unrestricted side simply yields the other operand.
     */
    public NameWildcard intersection(NameWildcard other) {
        if (equals(other)) {
            return this;
        } else if (excludedNamespace == null && includedNamespaces == null) {
            return other;
        } else if (other.excludedNamespace == null &&
                       other.includedNamespaces == null) {
            return this;
        } else if ((excludedNamespace != null && other.includedNamespaces != null) ||
                       (includedNamespaces != null && other.excludedNamespace != null)) {
            // One element set, one wildcard.
            NameWildcard wc;
            NameWildcard nws;
            if (excludedNamespace != null) {
                wc = this;
                nws = other;
            } else {
                wc = other;
                nws = this;
            }

            // The list keeps only namespaces the wildcard admits, that is, neither its excluded
            // namespace nor NONE. For example, not-X ∩ {X, Y, NONE} gives {Y}.
            Namespace[] nses = new Namespace[nws.includedNamespaces.length];
            int count = 0;
            for (int j = 0; j < nws.includedNamespaces.length; ++j) {
                Namespace ns = nws.includedNamespaces[j];
                if (wc.excludedNamespace != ns && Namespace.NONE != ns) {
                    nses[count++] = ns;
                }
            }

            if (count != nses.length) {
                Namespace[] nses2 = new Namespace[count];
                System.arraycopy(nses, 0, nses2, 0, count);
                nses = nses2;
            }

            return new NameWildcard(nses);
        } else if (includedNamespaces != null &&
                       other.includedNamespaces != null) {
            // Intersection of two disjoint sets (or not), e.g.
            // (any_of 'a' 'b' 'c') ∩ (any_of 'c' 'd' 'e') = (any_of 'c')
            Namespace[] nses = 
                new Namespace[Math.min(includedNamespaces.length,
                                       other.includedNamespaces.length)];
            int count = 0;

            // The result follows the order of the other side's list.
            for (int i = 0; i < other.includedNamespaces.length; ++i) {
                Namespace ns = other.includedNamespaces[i];
                boolean present = false;
                for (int j = 0; j < includedNamespaces.length; ++j) {
                    if (ns == includedNamespaces[j]) {
                        present = true;
                        break;
                    }
                }

                if (present) {
                    nses[count++] = ns;
                }
            }

            if (count != nses.length) {
                Namespace[] nses2 = new Namespace[count];
                System.arraycopy(nses, 0, nses2, 0, count);
                nses = nses2;
            }

            return new NameWildcard(nses);
        } else {
            // Both sides are excluded forms with different namespaces here. Excluding X already
            // excludes NONE, so not-X ∩ not-NONE is not-X. Two different non-NONE exclusions would
            // need two exclusions, so the result is null.
            if (excludedNamespace != null && 
                    excludedNamespace != Namespace.NONE && 
                    other.excludedNamespace == Namespace.NONE) {
                return this;
            } else if (other.excludedNamespace != null && 
                           other.excludedNamespace != Namespace.NONE &&
                           excludedNamespace == Namespace.NONE) {
                return other;
            } else {
                return null;
            }                
        }
    }

    /**
     * Anything is a subset of the unrestricted form, and an excluded form is a subset of an
     * identical exclusion. Otherwise only a list can be a subset. Every member must appear in the
     * other list, or, against an excluded form, no member may be that excluded namespace or NONE.
     */
    public boolean isSubsetOf(NameWildcard other) {
        if (other.excludedNamespace == null && 
                other.includedNamespaces == null) {
            return true;
        } else if (excludedNamespace != null && 
                       excludedNamespace == other.excludedNamespace) {
            return true;
        }

        if (includedNamespaces != null) {
            if (other.includedNamespaces != null) {
                for (int i = 0; i < includedNamespaces.length; ++i) {
                    Namespace ns = includedNamespaces[i];
                    boolean present = false;
                    for (int j = 0; j < other.includedNamespaces.length; ++j) {
                        if (ns == other.includedNamespaces[j]) {
                            present = true;
                            break;
                        }
                    }

                    if (!present) {
                        return false;
                    }
                }
            } else {
                for (int i = 0; i < includedNamespaces.length; ++i) {
                    Namespace ns = includedNamespaces[i];
                    if (other.excludedNamespace == ns || Namespace.NONE == ns) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    //
    // NameClass
    //

    public boolean containsName(final Name name) {
        return match(name);
    }

    /**
     * True only for the unrestricted form, whose fields are both null.
     */
    public boolean containsAnyName() {
        return excludedNamespace == null && includedNamespaces == null;
    }
}
