/*
 * Base for lengthy actions that act on a customizable configuration. Such an action is enabled
 * only when the active XML editor's document has one.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmleditapp.config.Configuration;

/**
 * Functionality common to actions customizing a configuration.
 */
public abstract class CustomizeConfigAction
    extends LengthyAction
{
    public void updateEnabled()
    {
        setEnabled(getActiveCustomizableConfig(false) != null);
    }

    /**
     * With appLevel true, the application's active configuration is used; otherwise the
     * configuration of the document open in the active XML editor. The result is null when there
     * is no configuration or it is not a CustomizableConfig.
     */
    protected CustomizableConfig getActiveCustomizableConfig(boolean appLevel)
    {
        Configuration config = null;

        if (appLevel) {
            config = app.getActiveConfiguration();
        } else {
            final Editor editor = app.getActiveXMLEditor();
            if (editor != null) {
                config = editor.getOpenedDocument().getConfiguration();
            }
        }
        
        if (config != null && config instanceof CustomizableConfig) {
            return (CustomizableConfig) config;
        } else {
            return null;
        }
    }
}
