/*
 * Asks for confirmation, naming the active customizable configuration, and then writes the active
 * document's current view settings into that configuration. If the settings equal what the
 * original, uncustomized configuration would produce, it drops any stored "viewSettings" entry
 * instead. In both cases the configuration is then persisted through the app. init only returns
 * the user's confirmation, while exec looks up the configuration again and returns early if there
 * is no active document or configuration.
 */
package com.obdelio.xmleditapp.desktop.custom;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ViewSettings;
import com.obdelio.xmleditapp.config.ViewSettingsInfo;
import com.obdelio.xmleditapp.desktop.CustomizableConfig;
import com.obdelio.xmleditapp.desktop.CustomizeConfigAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.ViewPreferences;

public class SaveViewSettingsAction extends CustomizeConfigAction
{
    @Override
    protected boolean init() {
	String name = "";
	// When no customizable configuration is active, name keeps its initial value, so the prompt is
	// built without a quoted configuration name.
	CustomizableConfig customConfig = getActiveCustomizableConfig(true);

	if (customConfig != null)
	    name = "\"" + customConfig.getName() + '\"';

	return Alert.confirm(app.getFrameHost(), 
			     Msg.msg("SVSA.confirm", name));
    }

    @Override
    protected void exec() {
	OpenedDocument openedDoc = app.getActiveOpenedDocument();
	if (openedDoc == null) return;

	ViewPreferences viewPrefs = app.getViewPreferences();
	ViewSettings settings = viewPrefs.getSettings(openedDoc);
	// Looked up again here rather than kept from init, so exec works on whatever configuration is
	// active at execution time.
	CustomizableConfig customConfig = getActiveCustomizableConfig(true);

	if (customConfig == null)
	    return;

	Configuration originalConfig = customConfig.getOriginalConfig();
	// The baseline comes from the original configuration, not from the customized one. Otherwise
	// settings saved earlier would always compare equal to themselves and could never be removed.
	ViewSettings defaultSettings = 
	    viewPrefs.newUserSettings(openedDoc, originalConfig);

	if (settings.equals(defaultSettings))
	    // Same as the (original) default settings: no need to store it in
	    // the customized configuration.
	    customConfig.remove("viewSettings");
	else {
	    // The new entry replaces any view settings already stored in the customized configuration.
	    ViewSettingsInfo vsi = new ViewSettingsInfo(settings);
	    customConfig.replace(vsi);
	}

	// Persisted in both branches, so a removal is saved just like a replacement.
	app.storeCustomizedConfiguration(customConfig);
    }

    @Override
    public void updateEnabled() {
	// Enabled exactly while a customizable configuration is active, using the same lookup that
	// exec uses.
	setEnabled(getActiveCustomizableConfig(true) != null);
    }
}
