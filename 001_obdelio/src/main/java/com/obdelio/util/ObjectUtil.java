package com.obdelio.util;

import java.util.Objects;

/**
 * Helpers for any object.
 */
public final class ObjectUtil
{
    private ObjectUtil() {}

    /**
     * Returns true if both are null or if they are equal; arrays are compared element by
     * element.
     */
    public static boolean equals(Object o1, Object o2)
    {
        return Objects.deepEquals(o1, o2);
    }

    /**
     * Returns the class name of object followed by '@' and its identity hash code in hex,
     * for example <code>com.obdelio.Foo@1b6d3586</code>, or "null".
     */
    public static String instanceString(Object object)
    {
        if (object == null) {
            return "null";
        }
        return object.getClass().getName() + "@" +
            Integer.toHexString(System.identityHashCode(object));
    }
}
