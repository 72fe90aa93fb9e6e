package com.obdelio.xmleditext.xep_foprocessor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the configuration file of the FO processor is: the file or URL which a system property
 * or environment variable specifies, or else a file of the user preferences directory, which this
 * plug-in creates and may delete.
 */
final class ConfigInfo
{
    /**
     * Name of the system property (or environment variable) specifying the configuration.
     */
    public final String variableName;

    /**
     * Path of the default configuration file, relative to the user preferences directory.
     */
    public final String defaultPath;

    public ConfigInfo(String variableName, String defaultPath)
    {
        this.variableName = variableName;
        this.defaultPath = defaultPath;
    }

    private String specifiedLocation()
    {
        String location = System.getProperty(variableName);
        if (location == null) {
            location = System.getenv(variableName);
        }
        if (location != null && (location = location.trim()).length() == 0) {
            location = null;
        }
        return location;
    }

    /**
     * Returns the URL of the configuration file, which may not exist yet; null if it cannot be
     * determined.
     */
    public URL getConfigURL()
    {
        String location = specifiedLocation();
        if (location != null) {
            File file = new File(location);
            if (file.isAbsolute()) {
                return FileUtil.fileToURL(file);
            }
            try {
                return URLUtil.createURL(location);
            } catch (MalformedURLException e) {
                return FileUtil.fileToURL(file.getAbsoluteFile());
            }
        }

        File prefsDir = SystemUtil.userPreferencesDir();
        return (prefsDir == null)? null :
            FileUtil.fileToURL(new File(prefsDir, defaultPath));
    }

    /**
     * Tells whether the configuration is the default one, whose directory this plug-in may
     * delete.
     */
    public boolean mayDeleteConfigDir()
    {
        return specifiedLocation() == null;
    }
}
