package com.obdelio.netutil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An authenticator which asks, in the order they were added, each of its modules for the
 * credentials of a request. The first credentials returned are used.
 */
public final class AuthenticatorList extends Authenticator {
    private final CopyOnWriteArrayList<AuthenticatorModule> modules =
        new CopyOnWriteArrayList<AuthenticatorModule>();

    public void add(AuthenticatorModule module) {
        modules.add(module);
    }

    /** Returns the modules, in the order they were added. */
    public AuthenticatorModule[] getAll() {
        return modules.toArray(new AuthenticatorModule[0]);
    }

    /** Makes each module forget its cached credentials. */
    public void clearCredentials() {
        for (AuthenticatorModule module : modules) {
            module.clearCredentials();
        }
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        for (AuthenticatorModule module : modules) {
            PasswordAuthentication auth = module.requestPasswordAuthenticationInstance(
                getRequestingHost(), getRequestingSite(), getRequestingPort(),
                getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
                getRequestingURL(), getRequestorType());
            if (auth != null) {
                return auth;
            }
        }
        return null;
    }
}
