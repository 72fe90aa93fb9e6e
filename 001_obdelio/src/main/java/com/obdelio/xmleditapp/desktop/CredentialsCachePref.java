/*
 * Cache preference for network credentials; clearing it drops the credentials held by the default
 * authenticator when that authenticator is an AuthenticatorList.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.NetDefaults;

import java.net.Authenticator;

public final class CredentialsCachePref
    extends CachePreference
{
    public CredentialsCachePref(App app)
    {
        super(app, "credentialsCache", 
              Msg.msg("credentialsCache.label"));
    }

    public boolean clear()
    {
        final Authenticator auth = NetDefaults.getAuthenticator();
        if (auth != null && auth instanceof AuthenticatorList) {
            ((AuthenticatorList) auth).clearCredentials();
        }
        // Reports success even when no AuthenticatorList is installed.
        return true;
    }
}
