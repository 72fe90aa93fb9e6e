/*
 * Builds the merged table of global declarations for one schema load. init reads an xs:schema
 * element: it records the target namespace, form, block and final defaults, then walks the
 * top-level children. Included, redefined and imported documents are loaded through loadSchema and
 * merged, and the document's own declarations go into the maps of the schemaInfo passed in.
 * redefine swaps components of an included document before its merge, and add rejects duplicate
 * names, keeping the first.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A schema document and, merged into its maps, the global components of the schema documents it
 * includes, imports and redefines.
 */
final class SchemaInfo extends Info {
	public Namespace targetNamespace;
	/** True for a schema document without a target namespace included by one with it. */
	public boolean chameleon;
	/**
	 * The default for the form attribute of local declarations.
	 */
	public boolean elementQualified;
	public boolean attributeQualified;
	/**
	 * Bit sets as returned by derivationSet; 0 when the schema element has no such attribute.
	 */
	public int blockDefault;
	public int finalDefault;
	public PrefixEntry[] declaredPrefixes;

	/**
	 * Keyed by component name; LinkedHashMap keeps the order in which declarations were added.
	 */
	public final LinkedHashMap<Name, TypeInfo> typeInfo =
		new LinkedHashMap<Name, TypeInfo>();
	public final LinkedHashMap<Name, ElementInfo> elementInfo =
		new LinkedHashMap<Name, ElementInfo>();
	public final LinkedHashMap<Name, AttributeInfo> attributeInfo =
		new LinkedHashMap<Name, AttributeInfo>();
	public final LinkedHashMap<Name, NotationInfo> notationInfo =
		new LinkedHashMap<Name, NotationInfo>();
	public final LinkedHashMap<Name, GroupInfo> groupInfo =
		new LinkedHashMap<Name, GroupInfo>();
	public final LinkedHashMap<Name, GroupInfo> attributeGroupInfo =
		new LinkedHashMap<Name, GroupInfo>();

	/**
	 * targetNamespace is the namespace of the schema document when it has no targetNamespace
	 * attribute (Namespace.NONE, or the namespace of the including schema).
	 */
	public SchemaInfo(Namespace targetNamespace) {
		// A schema document is its own docInfo, so the helpers inherited from Info resolve names
		// against this document.
		super(null, null);
		this.targetNamespace = targetNamespace;
		this.docInfo = this;
	}

	/**
	 * Reads the xs:schema element root. Its components, and those of the schema documents it
	 * refers to, go to the maps of schemaInfo.
	 */
	public void init(Element root, SchemaInfo schemaInfo, LoadContext context,
					 SchemaErrors warnings, SchemaErrors errors) {
		peerElement = root;

		// A targetNamespace attribute replaces the namespace given to the constructor; without it,
		// an inherited namespace other than Namespace.NONE makes this a chameleon document, whose
		// no-namespace references Info.qName moves into that namespace.
		String ns = root.getAttribute(_TARGET_NAMESPACE);
		if (ns != null) {
			targetNamespace = Namespace.get(ns.trim());
		} else if (targetNamespace != Namespace.NONE) {
			chameleon = true;
		}
		// Compared as written, without trimming, so only the exact value "qualified" turns the
		// default on.
		elementQualified = "qualified".equals(root.getAttribute(_ELEMENT_FORM_DEFAULT));
		attributeQualified = "qualified".equals(root.getAttribute(_ATTRIBUTE_FORM_DEFAULT));
		blockDefault = derivationSet(root.getAttribute(_BLOCK_DEFAULT));
		finalDefault = derivationSet(root.getAttribute(_FINAL_DEFAULT));
		declaredPrefixes = (PrefixEntry[]) root.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

		for (Element child : children(root)) {
			Name name = child.getName();

			// Included and redefined documents are loaded with this document's namespace, so one
			// without targetNamespace becomes a chameleon of it.
			if (name == XSD_INCLUDE || name == XSD_REDEFINE) {
				SchemaInfo included = loadSchema(child, targetNamespace, context,
												 warnings, errors);
				if (included == null)
					continue;
				// A mismatched document contributes nothing; namespaces are compared by identity.
				if (included.targetNamespace != targetNamespace) {
					errors.append(new SchemaError(child, "src-include.2.1",
						Msg.msg("badIncludedNamespace", included.targetNamespace.uri,
								targetNamespace.uri)));
					continue;
				}
				// Redefinition edits the included maps first, so the new definitions and the
				// hidden old ones are merged together.
				if (name == XSD_REDEFINE)
					redefine(child, included, errors);
				schemaInfo.merge(included, errors);
			} else if (name == XSD_IMPORT) {
				String importNS = child.getAttribute(_NAMESPACE);
				Namespace namespace =
					(importNS == null) ? Namespace.NONE : Namespace.get(importNS.trim());
				// An import without namespace attribute stands for Namespace.NONE, so a document
				// without target namespace may not use it either.
				if (namespace == targetNamespace) {
					errors.append(new SchemaError(child, "src-import.1.1",
												  Msg.msg("importOwnNamespace")));
					continue;
				}
				// Imported documents get no inherited namespace; the namespace they declare must
				// match the import's namespace attribute.
				SchemaInfo imported = loadSchema(child, null, context, warnings, errors);
				if (imported == null)
					continue;
				if (imported.targetNamespace != namespace) {
					errors.append(new SchemaError(child, "src-import.3.1",
						Msg.msg("badImportedNamespace", imported.targetNamespace.uri,
								namespace.uri)));
					continue;
				}
				schemaInfo.merge(imported, errors);
			} else if (name == XSD_SIMPLE_TYPE) {
				// Declarations go into schemaInfo's maps, while their docInfo stays this document
				// so their names use its namespace and defaults.
				add(schemaInfo.typeInfo, new SimpleTypeInfo(child, this), errors);
			} else if (name == XSD_COMPLEX_TYPE) {
				add(schemaInfo.typeInfo, new ComplexTypeInfo(child, this), errors);
			} else if (name == XSD_ELEMENT) {
				add(schemaInfo.elementInfo, new ElementInfo(child, this, true), errors);
			} else if (name == XSD_ATTRIBUTE) {
				add(schemaInfo.attributeInfo, new AttributeInfo(child, this, true), errors);
			} else if (name == XSD_NOTATION) {
				add(schemaInfo.notationInfo, new NotationInfo(child, this), errors);
			} else if (name == XSD_GROUP) {
				add(schemaInfo.groupInfo, new GroupInfo(child, this), errors);
			} else if (name == XSD_ATTRIBUTE_GROUP) {
				add(schemaInfo.attributeGroupInfo, new GroupInfo(child, this), errors);
			}
		}
	}

	/**
	 * Loads the schema document that element (an include, redefine or import) refers to. Returns
	 * null when it has no location, was already loaded, or cannot be loaded (then reported).
	 */
	private SchemaInfo loadSchema(Element element, Namespace namespace, LoadContext context,
								  SchemaErrors warnings, SchemaErrors errors) {
		String location = element.getAttribute(_SCHEMA_LOCATION);
		// Without schemaLocation nothing is loaded and nothing is reported, for include and
		// redefine as well as import.
		if (location == null)
			// An import without location: the components must come from elsewhere.
			return null;

		URL url;
		try {
			URL base = element.getBaseURL();
			// Relative locations resolve against the element's base URL; a malformed URL is
			// reported as an error even for an import.
			url = (base == null) ? new URL(location.trim()) : new URL(base, location.trim());
		} catch (Exception e) {
			errors.append(new SchemaError(element, "src-include.1",
				Msg.msg("cannotLoadSchema", location, ThrowableUtil.reason(e))));
			return null;
		}

		// A document already met in this load gives null silently, so each contributes its
		// components once and include cycles end.
		if (!context.startLoading(url))
			return null;

		InfoLoader loader = new InfoLoader();
		SchemaInfo info;
		try {
			info = loader.load(url, namespace, context);
		} catch (Exception e) {
			// A missing document is only a warning for an import.
			SchemaErrors list = (element.getName() == XSD_IMPORT) ? warnings : errors;
			list.append(new SchemaError(element, "src-include.1",
				Msg.msg("cannotLoadSchema", location, ThrowableUtil.reason(e))));
			return null;
		}

		// The nested loader's own diagnostics are copied into this load's lists.
		for (SchemaError error : loader.getWarnings())
			warnings.append(error);
		for (SchemaError error : loader.getErrors())
			errors.append(error);
		return info;
	}

	/**
	 * Replaces the components of included by those redefined by element. Each old component
	 * stays under a hidden name, which the new one refers to.
	 */
	private void redefine(Element element, SchemaInfo included, SchemaErrors errors) {
		for (Element child : children(element)) {
			Name name = child.getName();
			Map<Name, ? extends Info> map;
			Info info;

			if (name == XSD_SIMPLE_TYPE) {
				map = included.typeInfo;
				info = new SimpleTypeInfo(child, this);
			} else if (name == XSD_COMPLEX_TYPE) {
				map = included.typeInfo;
				info = new ComplexTypeInfo(child, this);
			} else if (name == XSD_GROUP) {
				map = included.groupInfo;
				info = new GroupInfo(child, this);
			} else {
				map = included.attributeGroupInfo;
				info = new GroupInfo(child, this);
			}

			Name componentName = globalName(child);
			// The old component must already be in the included document; otherwise the new one is
			// dropped after the error.
			Info old = map.remove(componentName);
			if (old == null) {
				errors.append(new SchemaError(child, "src-redefine.2",
					Msg.msg("nothingToRedefine", componentName)));
				continue;
			}

			// For example, type T in namespace N becomes N:T#redefined, a name no schema
			// declaration can take; the new T keeps its own name, and its redefinedName points at
			// the hidden one so that GroupInfo.resolveRef turns self-references into the old
			// group.
			Name hidden = Name.get(componentName.namespace,
								   componentName.localPart + "#redefined");
			if (old instanceof TypeInfo) {
				((TypeInfo) old).name = hidden;
				((TypeInfo) info).redefinedName = hidden;
				included.typeInfo.put(hidden, (TypeInfo) old);
				included.typeInfo.put(componentName, (TypeInfo) info);
			} else {
				((GroupInfo) old).name = hidden;
				((GroupInfo) info).redefinedName = hidden;
				@SuppressWarnings("unchecked")
				Map<Name, GroupInfo> groups = (Map<Name, GroupInfo>) map;
				groups.put(hidden, (GroupInfo) old);
				groups.put(componentName, (GroupInfo) info);
			}
		}
	}

	/**
	 * Copies every named declaration of other into this; a name already present is reported and
	 * the earlier declaration kept.
	 */
	private void merge(SchemaInfo other, SchemaErrors errors) {
		for (TypeInfo i : other.typeInfo.values())
			add(typeInfo, i, errors);
		for (ElementInfo i : other.elementInfo.values())
			add(elementInfo, i, errors);
		for (AttributeInfo i : other.attributeInfo.values())
			add(attributeInfo, i, errors);
		for (NotationInfo i : other.notationInfo.values())
			add(notationInfo, i, errors);
		for (GroupInfo i : other.groupInfo.values())
			add(groupInfo, i, errors);
		for (GroupInfo i : other.attributeGroupInfo.values())
			add(attributeGroupInfo, i, errors);
	}

	private static <T extends Info> void add(Map<Name, T> map, T info, SchemaErrors errors) {
		Name name = info.getName();
		// Unnamed declarations are skipped without a report.
		if (name == null)
			return;
		if (map.containsKey(name)) {
			errors.append(info, "sch-props-correct.2", "duplicateComponent", name);
			return;
		}
		map.put(name, info);
	}

	/**
	 * Parses a list such as "extension restriction", or "#all".
	 */
	public static int derivationSet(String value) {
		if (value == null)
			return 0;
		int set = 0;
		// Tokens are separated by whitespace and unknown ones are ignored; for example "extension
		// restriction" gives EXTENSION | RESTRICTION, while an empty value splits into one empty
		// token and gives 0.
		for (String token : value.trim().split("\\s+")) {
			if ("#all".equals(token))
				set |= 0xFF;
			else if ("extension".equals(token))
				set |= com.obdelio.xml.wxs.validate.Type.EXTENSION;
			else if ("restriction".equals(token))
				set |= com.obdelio.xml.wxs.validate.Type.RESTRICTION;
			else if ("list".equals(token))
				set |= com.obdelio.xml.wxs.validate.Type.LIST;
			else if ("union".equals(token))
				set |= com.obdelio.xml.wxs.validate.Type.UNION;
			else if ("substitution".equals(token))
				set |= com.obdelio.xml.wxs.validate.Type.SUBSTITUTION;
		}
		return set;
	}
}
