package com.obdelio.foprocessor;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Console;
import com.obdelio.util.Preferences;

import java.io.File;
import java.net.URL;

/**
 * Renders XSL-FO to an output format such as PDF. A plug-in names its implementation in
 * <code>META-INF/services/com.obdelio.foprocessor.FOProcessor</code>; it is registered in
 * {@link FOProcessors} by its name.
 */
public interface FOProcessor {
    /**
     * Returns the name of the processor, for example "XEP".
     */
    String getName();

    String getDescription();

    void setPreferences(Preferences preferences);

    Preferences getPreferences();

    /**
     * Returns the sheet editing the preferences of this processor, or null.
     */
    PreferencesSheet getPreferencesSheet();

    /**
     * Renders foURL to file output. The format is given by the extension of output.
     *
     * @param params name/value pairs passed to the processor
     * @param console reports progress and errors
     */
    void processFO(URL foURL, File output, String[] params, Console console)
        throws Exception;
}
