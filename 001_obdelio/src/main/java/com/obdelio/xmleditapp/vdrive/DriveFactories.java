package com.obdelio.xmleditapp.vdrive;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The registry of {@link DriveFactory}s, found by URI scheme. The local file system, scheme
 * "file", is always registered.
 */
public final class DriveFactories {
    private static final ArrayList<DriveFactory> factories = new ArrayList<DriveFactory>();
    private static final LinkedHashMap<String, DriveFactory> byProtocol =
        new LinkedHashMap<String, DriveFactory>();

    static {
        register(new FileDriveFactory());
    }

    private DriveFactories() {}

    /**
     * Registers factory for each of its protocols, replacing any factory registered before for
     * the same protocol.
     */
    public static synchronized void register(DriveFactory factory) {
        for (String protocol : factory.getProtocols()) {
            DriveFactory old = byProtocol.put(protocol.toLowerCase(), factory);
            if (old != null && old != factory && !byProtocol.containsValue(old)) {
                factories.remove(old);
            }
        }
        if (!factories.contains(factory)) {
            factories.add(factory);
        }
    }

    /**
     * Returns the factory serving protocol, or null.
     */
    public static synchronized DriveFactory get(String protocol) {
        return (protocol == null) ? null : byProtocol.get(protocol.toLowerCase());
    }

    public static boolean isRegisteredProtocol(String protocol) {
        return get(protocol) != null;
    }

    public static synchronized String[] getRegisteredProtocols() {
        return byProtocol.keySet().toArray(new String[byProtocol.size()]);
    }

    /**
     * Returns all the factories, in registration order.
     */
    public static synchronized DriveFactory[] getAll() {
        return factories.toArray(new DriveFactory[factories.size()]);
    }
}
