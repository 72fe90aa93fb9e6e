package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.SchemaKind;

import java.util.ArrayList;
import java.util.List;

/**
 * LoadSave for &lt;configuration:detect&gt;: the rule telling whether a document is of the type
 * of the configuration. Its child elements (all of which must match) are:
 * <ul>
 * <li>and, or, not: combine the conditions they contain;
 * <li>rootElementNamespace, rootElementLocalName: the text is the namespace URI ("" for no
 * namespace) or the local name of the root element;
 * <li>rootElement: attributes localName and namespace, each optional;
 * <li>dtdPublicId, dtdSystemId: the text is the public or system ID of the DOCTYPE;
 * <li>fileNameExtension: the text is the extension of the document file, case ignored;
 * <li>schemaType: dtd, schema, relaxng or none, the kind of schema the document names;
 * <li>customId: the text is the ID given by a custom detector.
 * </ul>
 */
public final class DetectInfo extends Info
{
    /**
     * One condition: its element name, its value and, for and/or/not, its sub-conditions.
     */
    private static final class Condition
    {
        final String kind;
        final String value;
        final String namespace;
        final Condition[] conditions;

        Condition(String kind, String value, String namespace, Condition[] conditions)
        {
            this.kind = kind;
            this.value = value;
            this.namespace = namespace;
            this.conditions = conditions;
        }

        boolean match(Element root, SchemaKind schemaKind, String publicId,
                      String systemId, String sourceExt, String customId)
        {
            switch (kind) {
            case "and":
                for (Condition c : conditions) {
                    if (!c.match(root, schemaKind, publicId, systemId, sourceExt, customId)) {
                        return false;
                    }
                }
                return true;
            case "or":
                for (Condition c : conditions) {
                    if (c.match(root, schemaKind, publicId, systemId, sourceExt, customId)) {
                        return true;
                    }
                }
                return false;
            case "not":
                return !conditions[0].match(root, schemaKind, publicId, systemId,
                                            sourceExt, customId);
            case "rootElementNamespace":
                return root.getName().namespace.uri.equals(value);
            case "rootElementLocalName":
                return root.getName().localPart.equals(value);
            case "rootElement":
                return (value == null || root.getName().localPart.equals(value)) &&
                    (namespace == null || root.getName().namespace.uri.equals(namespace));
            case "dtdPublicId":
                return value.equals(publicId);
            case "dtdSystemId":
                return value.equals(systemId);
            case "fileNameExtension":
                return value.equalsIgnoreCase(sourceExt);
            case "schemaType":
                return SCHEMA_TYPES[schemaKind.ordinal()].equals(value);
            default: // customId
                return value.equals(customId);
            }
        }

        void save(Element parent)
        {
            Element e = new Element(Name.get(Namespace.CONFIGURATION, kind));
            parent.appendChild(e);

            if (conditions != null) {
                for (Condition c : conditions) {
                    c.save(e);
                }
            } else if ("rootElement".equals(kind)) {
                if (value != null) {
                    e.putAttribute(LOCAL_NAME_ATTRIBUTE, value);
                }
                if (namespace != null) {
                    e.putAttribute(NAMESPACE_ATTRIBUTE, namespace);
                }
            } else {
                e.appendChild(new Text(value));
            }
        }
    }

    /**
     * The schemaType values, indexed by SchemaKind ordinal.
     */
    private static final String[] SCHEMA_TYPES = { "none", "dtd", "schema", "relaxng" };

    private static final String[] TEXT_CONDITIONS = {
        "rootElementNamespace", "rootElementLocalName", "dtdPublicId", "dtdSystemId",
        "fileNameExtension", "schemaType", "customId"
    };

    public static final Name LOCAL_NAME_ATTRIBUTE = Name.get(Namespace.NONE, "localName");
    public static final Name NAMESPACE_ATTRIBUTE = Name.get(Namespace.NONE, "namespace");

    /**
     * An "and" of all conditions; null when nothing was loaded.
     */
    private Condition condition;

    public DetectInfo()
    {
    }

    private DetectInfo(Condition condition)
    {
        this.condition = condition;
    }

    @Override
    public DetectInfo copy()
    {
        // Conditions are immutable, so they are shared.
        return new DetectInfo(condition);
    }

    /**
     * Returns true if the document whose root element is root matches this rule.
     *
     * @param sourceExt the extension of the document file; may be null
     */
    public boolean match(Element root, SchemaKind schemaKind, String publicId,
                         String systemId, String sourceExt, String customId)
    {
        return condition != null &&
            condition.match(root, schemaKind, publicId, systemId, sourceExt, customId);
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        Condition[] conditions = parseConditions(element, errors);
        if (conditions == null) {
            return false;
        }
        if (conditions.length == 0) {
            LoadError.add(errors, element, "invalidElement", "detect");
            return false;
        }

        condition = new Condition("and", null, null, conditions);
        return true;
    }

    private static Condition[] parseConditions(Element parent, List<LoadError> errors)
    {
        ArrayList<Condition> list = new ArrayList<Condition>();

        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Condition c = parseCondition((Element) node, errors);
            if (c == null) {
                return null;
            }
            list.add(c);
        }

        return list.toArray(new Condition[list.size()]);
    }

    private static Condition parseCondition(Element e, List<LoadError> errors)
    {
        Name name = e.getName();
        String kind = name.localPart;

        if (name.namespace != Namespace.CONFIGURATION) {
            LoadError.add(errors, e, "unknownElement", kind);
            return null;
        }

        if ("and".equals(kind) || "or".equals(kind) || "not".equals(kind)) {
            Condition[] conditions = parseConditions(e, errors);
            if (conditions == null) {
                return null;
            }
            if (conditions.length == 0 || ("not".equals(kind) && conditions.length != 1)) {
                LoadError.add(errors, e, "invalidElement", kind);
                return null;
            }
            return new Condition(kind, null, null, conditions);
        }

        if ("rootElement".equals(kind)) {
            String localName = e.getNmtokenAttribute(LOCAL_NAME_ATTRIBUTE, null);
            String namespace = e.getAttribute(NAMESPACE_ATTRIBUTE);
            if (namespace != null) {
                namespace = namespace.trim();
            }
            if (localName == null && namespace == null) {
                LoadError.add(errors, e, "invalidElement", kind);
                return null;
            }
            return new Condition(kind, localName, namespace, null);
        }

        if (!StringList.contains(TEXT_CONDITIONS, kind)) {
            LoadError.add(errors, e, "unknownElement", kind);
            return null;
        }

        String value = e.getText();
        value = (value == null) ? "" : value.trim();

        if (("schemaType".equals(kind) && StringList.indexOf(SCHEMA_TYPES, value) < 0) ||
            (value.length() == 0 && !"rootElementNamespace".equals(kind))) {
            LoadError.add(errors, e, "invalidElement", kind);
            return null;
        }

        return new Condition(kind, value, null, null);
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        if (condition == null) {
            return false;
        }

        Element e = new Element(Name.get(Namespace.CONFIGURATION, "detect"));
        parent.appendChild(e);

        for (Condition c : condition.conditions) {
            c.save(e);
        }
        return true;
    }
}
