package com.obdelio.netutil;

import java.net.Authenticator;
import java.net.URL;
import java.net.URLStreamHandlerFactory;

/**
 * The JVM-wide networking defaults: the authenticator and the URL stream handler factory.
 * <p>The JVM accepts a URL stream handler factory only once. {@link #initialize} therefore
 * installs a factory which delegates to the one set by {@link #setURLStreamHandlerFactory}, so
 * that the latter may be called more than once.
 */
public final class NetDefaults {
    private static volatile URLStreamHandlerFactory urlStreamHandlerFactory;
    private static boolean initialized;

    private NetDefaults() {}

    /**
     * Installs the delegating URL stream handler factory. Calling it again does nothing.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        URL.setURLStreamHandlerFactory((protocol) -> {
            URLStreamHandlerFactory factory = urlStreamHandlerFactory;
            return (factory == null) ? null : factory.createURLStreamHandler(protocol);
        });
    }

    /**
     * Sets the factory used to create the handlers of the URL protocols that the JVM has not
     * already resolved. May be null.
     */
    public static void setURLStreamHandlerFactory(URLStreamHandlerFactory factory) {
        initialize();
        urlStreamHandlerFactory = factory;
    }

    public static void setAuthenticator(Authenticator authenticator) {
        Authenticator.setDefault(authenticator);
    }

    /** Returns the default authenticator; may be null. */
    public static Authenticator getAuthenticator() {
        return Authenticator.getDefault();
    }
}
