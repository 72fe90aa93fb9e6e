package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Names of the node properties used by the document model and its callers. Property names are
 * compared with <code>==</code>.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * The namespace of all property names.
     */
    public static final Namespace PROPERTY_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/property");

    /** A URL: the location from which a document (or an included node) was loaded. */
    public static final Name SOURCE_URL_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "sourceURL");

    /** The {@link Inclusion} that copied a node into its document. */
    public static final Name INCLUSION_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "inclusion");

    /** <code>Boolean.TRUE</code> when a node (and its descendants) cannot be edited. */
    public static final Name READ_ONLY_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "readOnly");

    /** An <code>int[] {line, column}</code>: where an element starts in its source. */
    public static final Name LINE_COLUMN_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "lineColumn");

    /** A <code>PrefixEntry[]</code>: the namespace declarations of an element. */
    public static final Name DECLARED_PREFIXES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "declaredPrefixes");

    /** A NamespacePrefixMap (often a PrefixPreferences) that overrides the declarations. */
    public static final Name NAMESPACE_PREFIX_MAP_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "namespacePrefixMap");

    /** The DocumentType of a document. */
    public static final Name DOCUMENT_TYPE_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "documentType");

    /** The name of the configuration of a document. */
    public static final Name CONFIGURATION_NAME_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "configurationName");

    /** The resources of a document. */
    public static final Name DOCUMENT_RESOURCES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "documentResources");

    /** The parsed entities of a document. */
    public static final Name ENTITIES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "entities");

    /** Which elements preserve white space. */
    public static final Name PRESERVE_SPACE_ELEMENTS_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "preserveSpaceElements");

    /** The XInclusionSchemes used to load a document. */
    public static final Name XINCLUSION_SCHEMES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "xinclusionSchemes");
}
