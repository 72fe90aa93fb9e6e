/*
 * Gets password authentication from SimpleAuthenticatorModule and, when the current thread has
 * client properties, replaces ~(name) placeholders in the returned user name and password using
 * FileAccess.substituteProps. The properties are held per thread, so setClientProperties must be
 * called on the same thread before authentication is requested there.
 */
package com.obdelio.xmleditsrv.server;

import com.obdelio.netutil.SimpleAuthenticatorModule;

import java.net.PasswordAuthentication;
import java.util.Map;

/**
 * An authenticator module which handles placeholders
 *
 * <ul>
 *
 * <li>~(prop) in password-authentication "userName" and "password".</li>
 *
 * </ul>
 *
 * where prop is a property sent by the client.
 */
final class FileAccessAuthenticator extends SimpleAuthenticatorModule {
    /**
     * Per-thread storage lets concurrent clients each see their own properties through one shared
     * authenticator.
     */
    private final ThreadLocal<Map<String,String>> clientProperties =
        new ThreadLocal<Map<String,String>>();

    public FileAccessAuthenticator(String password)
        throws IllegalArgumentException
    {
        super(password);
    }

    public FileAccessAuthenticator(
        String page,
        int port, String realm, String serverName,
        String userName, char[] password)
    {
        super(page, port, realm, serverName, userName, password);
    }

    /**
     * Passing null turns substitution off for the calling thread.
     */
    public void setClientProperties(Map<String,String> clientProperties) {
        this.clientProperties.set(clientProperties);
    }

    public Map<String,String> getClientProperties() {
        return clientProperties.get();
    }

    // The client properties of the current thread are used to substitute
    // the placeholders.
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        PasswordAuthentication auth = super.getPasswordAuthentication();

        if (auth != null) {
            Map<String,String> props = getClientProperties();

            if (props != null) {
                String userName = auth.getUserName();
                // The password chars are copied into a String for the placeholder search.
                String password = new String(auth.getPassword());

                boolean changed = false;

                if (userName.indexOf("~(") >= 0) {
                    userName = FileAccess.substituteProps(userName, props);
                    changed = true;
                }
                if (password.indexOf("~(") >= 0) {
                    password = FileAccess.substituteProps(password, props);
                    changed = true;
                }

                // A new PasswordAuthentication is built only when a placeholder was present;
                // otherwise the superclass's object is returned unchanged.
                if (changed) {
                    auth =
                        new PasswordAuthentication(
                                userName, password.toCharArray());
                }
            }
        }

        return auth;
    }
}
