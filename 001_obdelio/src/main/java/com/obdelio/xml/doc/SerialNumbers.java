/*
 * Hands out serial numbers whose session and time are fixed once, when the class loads. next is
 * synchronized, so even concurrent calls each get a distinct count.
 */
package com.obdelio.xml.doc;

import java.security.SecureRandom;

/**
 * Makes {@link SerialNumber}s unique across sessions.
 */
public final class SerialNumbers {
    private SerialNumbers() {
    }

    private static final long SESSION = new SecureRandom().nextLong();
    private static final long TIME = System.currentTimeMillis();
    private static long count;

    public static synchronized SerialNumber next() {
        return new SerialNumber(SESSION, TIME, count++);
    }

    public static String nextAsString(char separator) {
        return next().toString(separator);
    }
}
