package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A node of a content model: a model group, an element or a wildcard, with its occurrence
 * bounds. Matching works on a sequence of items, each a Name or a NameWildcard (a wildcard field
 * of the editor), and follows every possible path at once.
 */
public final class Particle implements Serializable {
    public enum Type {
        SEQUENCE,
        CHOICE,
        ALL,
        ELEMENT,
        WILDCARD
    }

    public static final int UNBOUNDED = -1;

    /** processContents of a wildcard. */
    public static final int STRICT = 0;
    public static final int LAX = 1;
    public static final int SKIP = 2;

    public final Type type;
    public final int minOccurs;
    public final int maxOccurs;

    /** The members of a model group. */
    public Particle[] particles;

    /** The element name, then the names of its substitution group members. */
    public Name[] names;
    /** The local declaration of an element; null for a reference to a global one. */
    public ElementDeclaration elementDeclaration;

    public NameWildcard wildcard;
    public int processContents;

    public Particle(Type type, int minOccurs, int maxOccurs)
    {
        this.type = type;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    public boolean isEmptiable()
    {
        if (minOccurs == 0)
            return true;

        switch (type) {
        case SEQUENCE:
        case ALL:
            for (Particle p : particles)
                if (!p.isEmptiable())
                    return false;
            return true;
        case CHOICE:
            for (Particle p : particles)
                if (p.isEmptiable())
                    return true;
            return particles.length == 0;
        default:
            return false;
        }
    }

    /**
     * True if items are matched in full. furthest[0] receives the count of items matched by the
     * longest partial match.
     */
    public boolean matches(Object[] items, int itemCount, int[] furthest)
    {
        BitSet from = new BitSet();
        from.set(0);
        furthest[0] = 0;
        return next(items, itemCount, from, furthest).get(itemCount);
    }

    /**
     * The positions reached after this particle, from any of the positions in from.
     */
    BitSet next(Object[] items, int itemCount, BitSet from, int[] furthest)
    {
        BitSet result = new BitSet();
        if (minOccurs == 0)
            result.or(from);

        BitSet seen = (BitSet) from.clone();
        BitSet current = from;
        for (int i = 1; maxOccurs == UNBOUNDED || i <= maxOccurs; ++i) {
            current = once(items, itemCount, current, furthest);
            if (i >= minOccurs) {
                result.or(current);
                // Past minOccurs, only new positions are worth another round.
                current.andNot(seen);
                seen.or(current);
            }
            if (current.isEmpty())
                break;
        }

        return result;
    }

    private BitSet once(Object[] items, int itemCount, BitSet from, int[] furthest)
    {
        BitSet to = new BitSet();

        switch (type) {
        case ELEMENT:
        case WILDCARD:
            for (int p = from.nextSetBit(0); p >= 0 && p < itemCount;
                 p = from.nextSetBit(p + 1)) {
                if (matchesItem(items[p])) {
                    to.set(p + 1);
                    if (p + 1 > furthest[0])
                        furthest[0] = p + 1;
                }
            }
            break;
        case SEQUENCE:
            to = (BitSet) from.clone();
            for (Particle p : particles) {
                to = p.next(items, itemCount, to, furthest);
                if (to.isEmpty())
                    break;
            }
            break;
        case CHOICE:
            for (Particle p : particles)
                to.or(p.next(items, itemCount, from, furthest));
            break;
        case ALL:
            for (int p = from.nextSetBit(0); p >= 0; p = from.nextSetBit(p + 1)) {
                // The members of all are single elements: each item picks its member.
                boolean[] used = new boolean[particles.length];
                int q = p;
                while (true) {
                    if (allRequiredUsed(used))
                        to.set(q);
                    if (q >= itemCount)
                        break;
                    int found = -1;
                    for (int j = 0; j < particles.length; ++j) {
                        if (!used[j] && particles[j].matchesItem(items[q])) {
                            found = j;
                            break;
                        }
                    }
                    if (found < 0)
                        break;
                    used[found] = true;
                    ++q;
                    if (q > furthest[0])
                        furthest[0] = q;
                }
            }
            break;
        }

        return to;
    }

    private boolean allRequiredUsed(boolean[] used)
    {
        for (int j = 0; j < particles.length; ++j)
            if (!used[j] && !particles[j].isEmptiable())
                return false;
        return true;
    }

    /**
     * True if this element or wildcard particle matches item.
     */
    public boolean matchesItem(Object item)
    {
        if (type == Type.ELEMENT) {
            for (Name n : names)
                if (n == item)
                    return true;
            return false;
        } else if (type == Type.WILDCARD) {
            if (item instanceof Name)
                return wildcard.match((Name) item);
            return item instanceof NameWildcard &&
                ((NameWildcard) item).isSubsetOf(wildcard);
        } else {
            return false;
        }
    }
}
