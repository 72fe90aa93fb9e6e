package com.obdelio.xmleditext.xep_foprocessor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.save.SaveDocument;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * The configuration file of an FO processor, as far as the PDF fonts are concerned. The fonts
 * are kept in the user preferences; {@link #applyPreferences} writes them to the configuration
 * file.
 */
abstract class Config
{
    protected final URL configURL;
    protected final boolean mayDeleteConfigDir;

    /**
     * @param configURL URL of the configuration file, which may not exist
     * @param mayDeleteConfigDir the directory of the configuration file may be deleted when the
     * configuration specifies nothing but the defaults
     */
    protected Config(URL configURL, boolean mayDeleteConfigDir)
    {
        this.configURL = configURL;
        this.mayDeleteConfigDir = mayDeleteConfigDir;
    }

    /**
     * Stores in prefs the fonts specified by the existing configuration file, if any.
     */
    public void initPreferences(Preferences prefs)
        throws IOException
    {
        if (configURL != null && URLUtil.exists(configURL)) {
            parseConfig(loadConfig(configURL), prefs);
        }
    }

    public FontSpec[] getPDFFontSpecs(Preferences prefs)
    {
        return FontSpec.fromPreferences(prefs, getPDFFontsKey());
    }

    public void setPDFFontSpecs(FontSpec[] fontSpecs, Preferences prefs)
    {
        FontSpec.toPreferences(fontSpecs, prefs, getPDFFontsKey());
    }

    /**
     * Writes the fonts found in prefs to the configuration file, creating it if needed. When the
     * resulting configuration is the default one and its directory may be deleted, this directory
     * is deleted instead.
     */
    public void applyPreferences(Preferences prefs)
        throws IOException
    {
        File configFile = (configURL == null)? null : URLUtil.urlToFile(configURL);
        if (configFile == null) {
            throw new IOException(Msg.msg("cannotCopyConfigToURL", configURL));
        }

        Document doc = configFile.isFile()? loadConfig(configURL) : createConfig();

        if (updateConfig(prefs, doc) && mayDeleteConfigDir) {
            File configDir = configFile.getParentFile();
            if (configDir.exists()) {
                FileUtil.deleteFileOrDir(configDir);
            }
            return;
        }

        SaveDocument.save(doc, true, configFile);
    }

    protected Document loadConfig(URL url)
        throws IOException
    {
        try {
            return new DocumentLoader().load(url);
        } catch (SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Stores in prefs the fonts specified by doc, the configuration.
     */
    protected abstract void parseConfig(Document doc, Preferences prefs)
        throws IOException;

    /**
     * Key of the preference holding the PDF fonts.
     */
    protected abstract String getPDFFontsKey();

    /**
     * Creates the configuration file and its directory and returns the configuration, not yet
     * updated.
     */
    protected abstract Document createConfig()
        throws IOException;

    /**
     * Updates doc, the configuration, with the fonts found in prefs. Returns true if the result
     * specifies no fonts of the user.
     */
    protected abstract boolean updateConfig(Preferences prefs, Document doc)
        throws IOException;
}
