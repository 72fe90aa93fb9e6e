package com.obdelio.xmleditapp.config;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Element and attribute names shared by the configuration classes.
 */
public interface Constants
{
    Name CONFIGURATION_ELEMENT = Name.get(Namespace.CONFIGURATION, "configuration");
    Name CLASS_ELEMENT = Name.get(Namespace.CONFIGURATION, "class");
    Name INCLUDE_ELEMENT = Name.get(Namespace.CONFIGURATION, "include");
    Name IMPORT_ELEMENT = Name.get(Namespace.CONFIGURATION, "import");
    Name TRANSLATION_ELEMENT = Name.get(Namespace.CONFIGURATION, "translation");

    Name NAME_ATTRIBUTE = Name.get(Namespace.NONE, "name");
    Name LOCATION_ATTRIBUTE = Name.get(Namespace.NONE, "location");
    Name PLATFORM_ATTRIBUTE = Name.get(Namespace.NONE, "platform");

    /**
     * The values of the platform attribute, compared ignoring case.
     */
    String[] PLATFORM_ATTRIBUTE_VALUES = {
        "windows", "unix", "mac", "genericUnix"
    };
}
