package com.obdelio.netutil;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utilities related to user credentials.
 */
public final class PasswordUtil {
    private PasswordUtil() {}

    /**
     * Returns <i>user</i><code>@</code><i>host</i>, which identifies the user running this
     * program on this machine (for example, as the owner of a lock).
     */
    public static String getUserIdentifier() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return System.getProperty("user.name") + "@" + host;
    }
}
