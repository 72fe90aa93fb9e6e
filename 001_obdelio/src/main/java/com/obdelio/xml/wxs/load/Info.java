package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * The information found in one element of a schema document (peerElement) about a schema
 * component, before it is turned into the component itself. docInfo is the schema document
 * declaring it.
 */
abstract class Info {
	public static final Name XSD_SCHEMA = xsd("schema");
	public static final Name XSD_ANNOTATION = xsd("annotation");
	public static final Name XSD_INCLUDE = xsd("include");
	public static final Name XSD_IMPORT = xsd("import");
	public static final Name XSD_REDEFINE = xsd("redefine");
	public static final Name XSD_ELEMENT = xsd("element");
	public static final Name XSD_ATTRIBUTE = xsd("attribute");
	public static final Name XSD_SIMPLE_TYPE = xsd("simpleType");
	public static final Name XSD_COMPLEX_TYPE = xsd("complexType");
	public static final Name XSD_GROUP = xsd("group");
	public static final Name XSD_ATTRIBUTE_GROUP = xsd("attributeGroup");
	public static final Name XSD_NOTATION = xsd("notation");
	public static final Name XSD_SEQUENCE = xsd("sequence");
	public static final Name XSD_CHOICE = xsd("choice");
	public static final Name XSD_ALL = xsd("all");
	public static final Name XSD_ANY = xsd("any");
	public static final Name XSD_ANY_ATTRIBUTE = xsd("anyAttribute");
	public static final Name XSD_SIMPLE_CONTENT = xsd("simpleContent");
	public static final Name XSD_COMPLEX_CONTENT = xsd("complexContent");
	public static final Name XSD_RESTRICTION = xsd("restriction");
	public static final Name XSD_EXTENSION = xsd("extension");
	public static final Name XSD_LIST = xsd("list");
	public static final Name XSD_UNION = xsd("union");
	public static final Name XSD_UNIQUE = xsd("unique");
	public static final Name XSD_KEY = xsd("key");
	public static final Name XSD_KEYREF = xsd("keyref");
	public static final Name XSD_SELECTOR = xsd("selector");
	public static final Name XSD_FIELD = xsd("field");

	public static final Name _TARGET_NAMESPACE = Name.get("targetNamespace");
	public static final Name _NAMESPACE = Name.get("namespace");
	public static final Name _SCHEMA_LOCATION = Name.get("schemaLocation");
	public static final Name _NAME = Name.get("name");
	public static final Name _REF = Name.get("ref");
	public static final Name _TYPE = Name.get("type");
	public static final Name _BASE = Name.get("base");
	public static final Name _MIXED = Name.get("mixed");
	public static final Name _ABSTRACT = Name.get("abstract");
	public static final Name _BLOCK = Name.get("block");
	public static final Name _FINAL = Name.get("final");
	public static final Name _MIN_OCCURS = Name.get("minOccurs");
	public static final Name _MAX_OCCURS = Name.get("maxOccurs");
	public static final Name _DEFAULT = Name.get("default");
	public static final Name _FIXED = Name.get("fixed");
	public static final Name _NILLABLE = Name.get("nillable");
	public static final Name _FORM = Name.get("form");
	public static final Name _USE = Name.get("use");
	public static final Name _SUBSTITUTION_GROUP = Name.get("substitutionGroup");
	public static final Name _PROCESS_CONTENTS = Name.get("processContents");
	public static final Name _ITEM_TYPE = Name.get("itemType");
	public static final Name _MEMBER_TYPES = Name.get("memberTypes");
	public static final Name _VALUE = Name.get("value");
	public static final Name _XPATH = Name.get("xpath");
	public static final Name _REFER = Name.get("refer");
	public static final Name _PUBLIC = Name.get("public");
	public static final Name _SYSTEM = Name.get("system");
	public static final Name _ELEMENT_FORM_DEFAULT = Name.get("elementFormDefault");
	public static final Name _ATTRIBUTE_FORM_DEFAULT = Name.get("attributeFormDefault");
	public static final Name _BLOCK_DEFAULT = Name.get("blockDefault");
	public static final Name _FINAL_DEFAULT = Name.get("finalDefault");

	private static Name xsd(String localPart) {
		return Name.get(Namespace.XSD, localPart);
	}

	public Element peerElement;
	public SchemaInfo docInfo;

	protected Info(Element peerElement, SchemaInfo docInfo) {
		this.peerElement = peerElement;
		this.docInfo = docInfo;
	}

	/**
	 * The name of the component; null if it has none.
	 */
	public Name getName() {
		return null;
	}

	/**
	 * The name of a global component declared by element.
	 */
	protected Name globalName(Element element) {
		String name = element.getAttribute(_NAME);
		return (name == null) ? null : Name.get(docInfo.targetNamespace, name.trim());
	}

	/**
	 * The name of a local declaration: in the target namespace if its form attribute, or else
	 * the schema's default (qualifiedByDefault), is "qualified".
	 */
	protected Name localName(Element element, boolean qualifiedByDefault) {
		String form = element.getAttribute(_FORM);
		boolean qualified = (form == null) ? qualifiedByDefault :
			"qualified".equals(form.trim());
		String localName = element.getAttribute(_NAME);
		return Name.get(qualified ? docInfo.targetNamespace : Namespace.NONE,
						(localName == null) ? "" : localName.trim());
	}

	/**
	 * Resolves the qualified name held by attribute attrName of element; null if absent. An
	 * unresolvable name is reported and gives Name.NOT_A_NAME.
	 */
	protected Name qName(Element element, Name attrName, SchemaErrors errors) {
		String value = element.getAttribute(attrName);
		if (value == null)
			return null;
		return qName(element, value.trim(), errors);
	}

	protected Name qName(Element element, String value, SchemaErrors errors) {
		Name name = Name.parse(value, false, element);
		if (name == null) {
			errors.append(new SchemaError(element, "src-resolve",
										  Msg.msg("badQName", value)));
			return Name.NOT_A_NAME;
		}
		// In a schema document included without a target namespace, the names of no namespace
		// are those of the including schema.
		if (name.namespace == Namespace.NONE && docInfo.chameleon)
			name = Name.get(docInfo.targetNamespace, name.localPart);
		return name;
	}

	/**
	 * The child elements of element in the XSD namespace, annotations left out.
	 */
	protected static Element[] children(Element element) {
		Element[] all = element.getChildElements();
		int count = 0;
		for (Element e : all)
			if (e.getName() != XSD_ANNOTATION)
				all[count++] = e;
		Element[] result = new Element[count];
		System.arraycopy(all, 0, result, 0, count);
		return result;
	}

	protected static Element firstChild(Element element, Name name) {
		for (Element e : children(element))
			if (e.getName() == name)
				return e;
		return null;
	}

	protected static boolean booleanAttribute(Element element, Name attrName) {
		String value = element.getAttribute(attrName);
		if (value == null)
			return false;
		value = value.trim();
		return "true".equals(value) || "1".equals(value);
	}
}
