package com.obdelio.netutil;

import java.net.PasswordAuthentication;

/**
 * Gives fixed credentials to the requests which match its host, port, prompt (the realm) and
 * authentication scheme; a null host, prompt or scheme and a port &lt;= 0 match anything.
 */
public class SimpleAuthenticatorModule extends AuthenticatorModule {
    private final String host;
    private final int port;
    private final String prompt;
    private final String scheme;
    private final String userName;
    private final char[] password;

    /**
     * Parses spec, which has the form <code>userName:password@host[:port]</code>.
     *
     * @throws IllegalArgumentException if spec does not have this form
     */
    public SimpleAuthenticatorModule(String spec)
        throws IllegalArgumentException {
        int at = spec.lastIndexOf('@');
        int colon = (at < 0) ? -1 : spec.indexOf(':');
        if (colon <= 0 || colon > at || at == spec.length() - 1) {
            throw new IllegalArgumentException(Msg.msg("invalidCredentials", spec));
        }

        userName = spec.substring(0, colon);
        password = spec.substring(colon + 1, at).toCharArray();

        String hostPort = spec.substring(at + 1);
        int portColon = hostPort.lastIndexOf(':');
        if (portColon < 0) {
            host = hostPort;
            port = -1;
        } else {
            host = hostPort.substring(0, portColon);
            try {
                port = Integer.parseInt(hostPort.substring(portColon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(Msg.msg("invalidCredentials", spec));
            }
            if (host.length() == 0 || port <= 0) {
                throw new IllegalArgumentException(Msg.msg("invalidCredentials", spec));
            }
        }
        prompt = null;
        scheme = null;
    }

    public SimpleAuthenticatorModule(String host, int port, String prompt, String scheme,
                                     String userName, char[] password) {
        this.host = host;
        this.port = port;
        this.prompt = prompt;
        this.scheme = scheme;
        this.userName = userName;
        this.password = password.clone();
    }

    /**
     * Returns the credentials if the current request matches; null otherwise.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if ((host != null && !host.equalsIgnoreCase(getRequestingHost())) ||
            (port > 0 && port != getRequestingPort()) ||
            (prompt != null && !prompt.equals(getRequestingPrompt())) ||
            (scheme != null && !scheme.equalsIgnoreCase(getRequestingScheme()))) {
            return null;
        }
        return new PasswordAuthentication(userName, password.clone());
    }
}
