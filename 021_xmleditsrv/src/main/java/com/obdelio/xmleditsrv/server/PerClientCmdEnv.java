/*
 * Gives each connected client its own command environment derived from a shared CommandEnv. Each
 * client gets separate clipboards, a fresh navigation history, and copies of the user preferences,
 * the system properties and the command registry. Alerts and status messages are not shown
 * locally; they are sent as events through the client's XMLEditorPeer, and invokeLater is
 * delegated to that peer.
 */
package com.obdelio.xmleditsrv.server;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.XMLClipboard;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.util.Properties;

final class PerClientCmdEnv extends CommandEnv {
    private final XMLEditorPeer xmlEdit;
    private final Properties sysProps; // Copy of System.getProperties()

    public PerClientCmdEnv(XMLEditorPeer xmlEdit, CommandEnv env) {
        // The superclass receives only the shared console and a new NavigationHistory; the
        // clipboards, preferences and registry are set below.
        super(null, null, null, null,
              env.getConsole(),
              new NavigationHistory());

        this.xmlEdit = xmlEdit;

        // Don't share the clipboard between the clients.

        String str = Integer.toString(System.identityHashCode(this), 36);

        // The names carry this object's identity hash in base 36 to tell per-client clipboards
        // apart.
        this.xmlClipboard = new XMLClipboard(new Clipboard("clipboard#" + str));
        this.systemSelection = new Clipboard("systemSelection#" + str);

        // Make a separate copy of the preferences, system properties and
        // command registry for each client.

        synchronized (env) {
            // In case several threads invoke PerClientCmdEnv(env) at the
            // same time.

            this.userPreferences = new Preferences();
            userPreferences.putAll(env.getUserPreferences());

            this.sysProps = new Properties();
            sysProps.putAll(System.getProperties());

            // The registry copy is bound to the shared console, so commands added for one client
            // stay out of the shared registry.
            this.commandRegistry =
                env.getCommandRegistry().copy(env.getConsole());

            // Carries the shared env's AppBase.app property into this environment.
            putProperty("com.obdelio.xmleditapp.base.AppBase.app",
                        env.getProperty("com.obdelio.xmleditapp.base.AppBase.app"));
        }
    }

    /**
     * Works only on the sysProps copy, so one client's change reaches neither the JVM nor other
     * clients; a null value removes the key.
     */
    @Override
    public String setSystemProperty(String key, String value) {
        if (value == null) {
            // Returns the old value or null.
            return (String) sysProps.remove(key);
        } else {
            // Returns the old value or null.
            return (String) sysProps.setProperty(key, value);
        }
    }

    @Override
    public String getSystemProperty(String key) {
        return sysProps.getProperty(key);
    }

    /**
     * There is no local component to own dialogs, so null is returned for any parent.
     */
    public Component getDialogParent(Component parent) {
        return null;
    }

    @Override
    public void showError(String message, Component parent) {
        // Sent as a showAlert event with messageType error; showWarning and showInfo differ only
        // in that type.
        xmlEdit.sendEvent("showAlert",
                          "messageType", "error",
                          "message", message);
    }

    public void showWarning(String message, Component parent) {
        xmlEdit.sendEvent("showAlert",
                          "messageType", "warning",
                          "message", message);
    }

    @Override
    public void showInfo(String message, Component parent) {
        xmlEdit.sendEvent("showAlert",
                          "messageType", "info",
                          "message", message);
    }

    @Override
    public void showStatus(Component parent, String message, boolean temp) {
        // temp is passed as autoErase, letting the client clear a temporary status message.
        xmlEdit.sendEvent("showStatus",
                          "message", message,
                          "autoErase", temp ? Boolean.TRUE : Boolean.FALSE);
    }

    public void invokeLater(Runnable runnable) {
        xmlEdit.invokeLater(runnable);
    }
}
