package com.obdelio.netutil;

import com.obdelio.util.Preferences;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;

/**
 * Proxy configuration.
 */
public final class ProxyUtil {
    /**
     * The JVM networking properties which specify proxies. In the user preferences, they have
     * the same names.
     */
    private static final String[] PROXY_PROPERTIES = {
        "http.proxyHost", "http.proxyPort", "http.nonProxyHosts",
        "https.proxyHost", "https.proxyPort",
        "ftp.proxyHost", "ftp.proxyPort", "ftp.nonProxyHosts",
        "socksProxyHost", "socksProxyPort"
    };

    /**
     * A proxy server, as returned by {@link #queryProxySelector}.
     */
    public static final class ProxyServer {
        public final String host;
        public final int port;
        public final boolean isSocks;

        public ProxyServer(String host, int port, boolean isSocks) {
            this.host = host;
            this.port = port;
            this.isSocks = isSocks;
        }
    }

    private ProxyUtil() {}

    /**
     * Loads the user preferences found in preferencesFile (which may be null) and copies to the
     * system properties the proxy settings they contain (http.proxyHost, http.proxyPort, etc),
     * unless these system properties are already set. When no proxy is specified at all, the
     * proxies of the system are used (java.net.useSystemProxies).
     *
     * @return the loaded preferences; null if preferencesFile is null or cannot be read
     */
    public static Properties configureProxies(File preferencesFile) {
        Properties properties = null;
        if (preferencesFile != null) {
            Preferences preferences = new Preferences();
            if (preferences.load(preferencesFile)) {
                properties = preferences.properties;
            }
        }

        boolean specified = false;
        for (String name : PROXY_PROPERTIES) {
            String value = System.getProperty(name);
            if (value == null && properties != null &&
                (value = properties.getProperty(name)) != null &&
                (value = value.trim()).length() > 0) {
                System.setProperty(name, value);
            }
            if (System.getProperty(name) != null && name.endsWith("Host")) {
                specified = true;
            }
        }
        if (!specified) {
            System.setProperty("java.net.useSystemProxies", "true");
        }

        return properties;
    }

    /**
     * Returns the proxy which the default proxy selector chooses for connecting to host:port
     * using protocol (for example, "ftp"); null if the connection is direct.
     */
    public static ProxyServer queryProxySelector(String protocol, String host, int port) {
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null) {
            return null;
        }

        URI uri;
        try {
            uri = new URI(protocol, null, host, port, "/", null, null);
        } catch (URISyntaxException e) {
            return null;
        }

        List<Proxy> proxies = selector.select(uri);
        if (proxies != null) {
            for (Proxy proxy : proxies) {
                if (proxy.type() != Proxy.Type.DIRECT &&
                    proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    return new ProxyServer(address.getHostString(), address.getPort(),
                                           proxy.type() == Proxy.Type.SOCKS);
                }
            }
        }
        return null;
    }
}
