/*
 * Names the string keys under which application startup values are looked up: preference and
 * system properties, plugin class names, XML catalog, configuration and GUI locations, start
 * errors, directories, jar URLs and command-line arguments.
 */
package com.obdelio.xmleditapp.base;

/**
 * Interface fields are implicitly public, static and final, so an implementing class can use these
 * names unqualified.
 */
public interface AppSpecKeys {
    static final String preferencePropertiesKey = "preferenceProperties";
    
    static final String systemPropertiesKey = "systemProperties";
    
    static final String xmlCatalogURLsKey = "xmlCatalogURLs";
    
    static final String spellCheckerPluginClassNamesKey = "spellCheckerPluginClassNames";
    
    static final String foProcessorPluginClassNamesKey = "foProcessorPluginClassNames";
    
    static final String imageToolkitPluginClassNamesKey = "imageToolkitPluginClassNames";
    
    static final String drivePluginClassNamesKey = "drivePluginClassNames";

    static final String documentFormatPluginClassNamesKey = "documentFormatPluginClassNames";
    
    static final String configurationURLsKey = "configurationURLs";
    
    static final String guiSpecLocationKey = "guiSpecLocation";
    
    static final String guiCustomizationURLsKey = "guiCustomizationURLs";
    
    static final String startErrorsKey = "startErrors";
    
    static final String installDirectoryKey = "installDirectory";
    
    static final String userPreferencesDirectoryKey = "userPreferencesDirectory";

    static final String jarURLsKey = "jarURLs";
    
    static final String commandLineArgumentsKey = "commandLineArguments";
}
