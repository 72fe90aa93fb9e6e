package com.obdelio.xml.doc;

import java.io.Serializable;

/**
 * A number which identifies an element across the revisions of a document, made unique by
 * {@link SerialNumbers}. Compared by value.
 */
public final class SerialNumber implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The random identifier of the session which made the number. */
    public final long session;
    /** The time, in milliseconds, at which the session started. */
    public final long time;
    /** The count of numbers made before this one in the session. */
    public final long count;

    public SerialNumber(long session, long time, long count) {
        this.session = session;
        this.time = time;
        this.count = count;
    }

    public boolean equals(Object other) {
        if (!(other instanceof SerialNumber)) {
            return false;
        }
        SerialNumber sn = (SerialNumber) other;
        return session == sn.session && time == sn.time && count == sn.count;
    }

    public int hashCode() {
        return Long.hashCode(session) ^ Long.hashCode(time) ^ Long.hashCode(count);
    }

    /**
     * Returns the three parts, in hexadecimal, separated by <code>separator</code>.
     */
    public String toString(char separator) {
        return Long.toHexString(session) + separator + Long.toHexString(time) +
            separator + Long.toHexString(count);
    }

    public String toString() {
        return toString('-');
    }
}
