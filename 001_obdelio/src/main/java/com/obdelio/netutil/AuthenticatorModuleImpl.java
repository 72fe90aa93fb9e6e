package com.obdelio.netutil;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The interactive authenticator: it asks the user for credentials in a dialog box, and caches
 * them, per protocol, host, port, scheme and realm. Without a dialog parent, only the cached
 * credentials are given. The cache can be saved using {@link #getPasswords} and restored using
 * {@link #setPasswords}.
 */
public final class AuthenticatorModuleImpl extends AuthenticatorModule {
    private final LinkedHashMap<String, PasswordAuthentication> cache =
        new LinkedHashMap<String, PasswordAuthentication>();
    private Component dialogParent;
    private String lastKey;
    private URL lastURL;

    public synchronized void setDialogParent(Component dialogParent) {
        this.dialogParent = dialogParent;
    }

    @Override
    public synchronized void clearCredentials() {
        cache.clear();
        lastKey = null;
        lastURL = null;
    }

    /**
     * Returns the cached credentials in the form read by {@link #setPasswords}; null if there
     * are none.
     */
    public synchronized String getPasswords() {
        if (cache.isEmpty()) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, PasswordAuthentication> e : cache.entrySet()) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            PasswordAuthentication auth = e.getValue();
            buffer.append(encode(e.getKey())).append(':')
                .append(encode(auth.getUserName())).append(':')
                .append(encode(new String(auth.getPassword())));
        }
        return buffer.toString();
    }

    /**
     * Replaces the cached credentials by those returned by {@link #getPasswords}. Null or
     * malformed text leaves the cache empty or partly filled.
     */
    public synchronized void setPasswords(String passwords) {
        cache.clear();
        if (passwords == null) {
            return;
        }
        for (String item : passwords.trim().split("\\s+")) {
            String[] fields = item.split(":", -1);
            if (fields.length == 3) {
                try {
                    cache.put(decode(fields[0]), new PasswordAuthentication(
                        decode(fields[1]), decode(fields[2]).toCharArray()));
                } catch (IllegalArgumentException ignored) {
                    // Skip a malformed entry.
                }
            }
        }
    }

    /**
     * Cached credentials are given once for a URL: a second request for the same URL means that
     * the server refused them, and the user is asked again.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        String key = getRequestingProtocol() + "://" + getRequestingHost() + ":" +
            getRequestingPort() + " " + getRequestingScheme() + " " + getRequestingPrompt();
        URL url = getRequestingURL();
        Component parent;
        PasswordAuthentication cached;

        synchronized (this) {
            cached = cache.get(key);
            boolean refused = key.equals(lastKey) && url != null && url.equals(lastURL);
            lastKey = key;
            lastURL = url;
            if (cached != null && !refused) {
                return cached;
            }
            parent = dialogParent;
        }
        if (parent == null) {
            return null;
        }

        PasswordAuthentication auth = askUser(
            parent, (cached == null) ? null : cached.getUserName());
        if (auth != null) {
            synchronized (this) {
                cache.put(key, auth);
            }
        }
        return auth;
    }

    private PasswordAuthentication askUser(Component parent, String userName) {
        String host = getRequestingHost();
        String prompt = getRequestingPrompt();
        PasswordAuthentication[] result = new PasswordAuthentication[1];

        Runnable ask = () -> {
            JTextField userField = new JTextField(userName, 20);
            JPasswordField passwordField = new JPasswordField(20);
            JPanel panel = new JPanel(new GridLayout(0, 1));
            panel.add(new JLabel(Msg.msg("AMI.message", host,
                                         (prompt == null) ? "" : prompt)));
            panel.add(new JLabel(Msg.msg("AMI.userName")));
            panel.add(userField);
            panel.add(new JLabel(Msg.msg("AMI.password")));
            panel.add(passwordField);

            int answer = JOptionPane.showConfirmDialog(
                parent, panel, Msg.msg("AMI.title"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            if (answer == JOptionPane.OK_OPTION) {
                result[0] = new PasswordAuthentication(userField.getText(),
                                                       passwordField.getPassword());
            }
        };

        if (EventQueue.isDispatchThread()) {
            ask.run();
        } else {
            try {
                EventQueue.invokeAndWait(ask);
            } catch (Exception e) {
                return null;
            }
        }
        return result[0];
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
