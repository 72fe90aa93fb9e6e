package com.obdelio.xmleditsrv.server;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Info;
import com.obdelio.xmleditapp.config.LoadContext;
import com.obdelio.xmleditapp.config.LoadError;

import java.util.List;

/**
 * This class stores the extension modules associated with a
 * {@link com.obdelio.xmleditapp.config.Configuration}.
 *
 */
public final class ExtensionModuleInfo extends Info {
    private String[] moduleLocations;

    // ------------------------------------------------------------------------

    /**
     * Creates a new ExtensionModuleInfo instance.
     * <p>
     * The new instance doesn't refer to any extension module.
     *
     */
    public ExtensionModuleInfo() {
        this(null);
    }

    /**
     * Creates a new ExtensionModuleInfo instance.
     * <p>
     * The new instance refers to the locations of a set of extension
     * modules.
     *
     * @param moduleLocations
     *      The locations of the extension modules. May be null.
     */
    public ExtensionModuleInfo(String[] moduleLocations) {
        // moduleLocations is never null, so save() and callers can use length directly.
        this.moduleLocations =
            (moduleLocations == null) ? StringUtil.EMPTY_LIST : moduleLocations;
    }

    @Override
    public ExtensionModuleInfo copy() {
        // The copy shares the same array; nothing in this class modifies it.
        return new ExtensionModuleInfo(getModuleLocations());
    }

    // ------------------------------------------------------------------------

    /**
     * Returns the list of extension module locations.
     *
     * @return the list of extension module locations.
     */
    public String[] getModuleLocations() {
        return moduleLocations;
    }

    // ------------------------------------------------------------------------

    /**
     * Loads the properties of this ExtensionModuleInfo.
     *
     * @param element
     *      The element from which to load the properties.
     *
     * @param ctx
     *      Contextual information for the loading process.
     *
     * @param errors
     *      The errors that occured during the loading process.
     *
     * @return true.
     */
    public boolean load(Element element, LoadContext ctx, List<LoadError> errors) {
        // A missing attribute gives an empty list. errors is not used, and the method always
        // returns true.
        moduleLocations = element.getListAttribute(LOCATIONS_ATTR,
                                                   StringUtil.EMPTY_LIST);
        return true;
    }

    /**
     * Saves the properties of this ExtensionModuleInfo.
     *
     * @param namespaceToPrefixes
     *      Prefixes used for XML namespaces.
     *
     * @param element
     *      The element into which to save the properties.
     *
     * @return true.
     */
    public boolean save(NamespaceToPrefixes namespaceToPrefixes, Element element) {
        // The element name is the class name in the extension namespace. EditedDocument uses the
        // same class name as its configuration key, so renaming the class changes both.
        Element moduleInfoElem = new Element(Name.get(Configuration.EXTENSION_NS,
            ExtensionModuleInfo.class.getName()));

        // The element is always appended. With no locations, the attribute is omitted, which loads
        // back as an empty list.
        if (moduleLocations.length > 0) {
            // Locations are joined with single spaces, the list form read back by
            // getListAttribute.
            moduleInfoElem.putAttribute(LOCATIONS_ATTR,
                StringUtil.join(' ', moduleLocations));
        }

        element.appendChild(moduleInfoElem);

        return true;
    }

    private static final Name LOCATIONS_ATTR =
        Name.get(Namespace.NONE, "locations");
}
