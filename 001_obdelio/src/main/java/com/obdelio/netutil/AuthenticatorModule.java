package com.obdelio.netutil;

import java.net.Authenticator;

/**
 * An authenticator which is one of the modules of an {@link AuthenticatorList}. Like any
 * authenticator, it returns null when it has no credentials for the request.
 */
public abstract class AuthenticatorModule extends Authenticator {
    /**
     * Forgets the credentials this module has cached. This implementation does nothing.
     */
    public void clearCredentials() {
    }
}
