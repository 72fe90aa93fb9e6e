package com.obdelio.netutil;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A URL stream handler factory which asks, in the order they were added, each of the factories it
 * contains.
 */
public final class URLStreamHandlerFactoryList implements URLStreamHandlerFactory {
    private final CopyOnWriteArrayList<URLStreamHandlerFactory> list =
        new CopyOnWriteArrayList<URLStreamHandlerFactory>();

    public void add(URLStreamHandlerFactory factory) {
        list.add(factory);
    }

    /**
     * Returns the handler created by the first factory which supports protocol; null if none
     * does, which lets the JVM use its own handler.
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        for (URLStreamHandlerFactory factory : list) {
            URLStreamHandler handler = factory.createURLStreamHandler(protocol);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }
}
