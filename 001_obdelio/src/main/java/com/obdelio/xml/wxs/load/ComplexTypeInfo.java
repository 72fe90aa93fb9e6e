/*
 * Builds a ComplexType from an xs:complexType element in stages driven by LoadState. The first
 * stage creates and registers the type from its base and derivation method. The second fills in
 * attributes and content and is memoized in loadState.completed, so a complex base can be
 * completed on demand before the types derived from it. The static helpers below build particles,
 * attribute uses and wildcards, and they are also called for group definitions, so a group
 * reference made inside a group passes through that GroupInfo.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;

import java.util.ArrayList;

/**
 * An xs:complexType. It becomes a ComplexType in three steps: toComplexType1 gives the type and
 * its base, toComplexType2 its attributes and content, toComplexType3 adds to its content model
 * the members of substitution groups.
 */
final class ComplexTypeInfo extends TypeInfo {
	public ComplexTypeInfo(Element element, SchemaInfo docInfo) {
		super(element, docInfo);
	}

	/**
	 * Returns null if the base type cannot be found (reported).
	 */
	public ComplexType toComplexType1(LoadState loadState) {
		// With no simpleContent or complexContent derivation, the type is a restriction of
		// ComplexType.ANY.
		Type baseType = ComplexType.ANY;
		int method = Type.RESTRICTION;

		Element derivation = derivation();
		if (derivation != null) {
			Name base = baseName(derivation, loadState);
			if (base == null) {
				loadState.errors.append(new SchemaError(derivation, "src-ct.1",
														Msg.msg("noBaseType")));
				return null;
			}
			baseType = loadState.resolveType(base, derivation);
			if (baseType == null)
				return null;
			if (derivation.getName() == XSD_EXTENSION)
				method = Type.EXTENSION;
			// finalSet and method are bit sets of derivation methods, so a base whose finalSet
			// holds the extension bit rejects xs:extension here but still allows xs:restriction.
			if ((baseType.finalSet & method) != 0) {
				loadState.errors.append(this, "cos-ct-extends.1.1", "finalBase",
										baseType.getLabel(peerElement));
				return null;
			}
		}

		String finalAttr = peerElement.getAttribute(_FINAL);
		String blockAttr = peerElement.getAttribute(_BLOCK);
		// When final or block is absent, the schema document's finalDefault or blockDefault
		// applies.
		ComplexType type = new ComplexType(name, baseType, method,
			booleanAttribute(peerElement, _ABSTRACT),
			(finalAttr != null) ? SchemaInfo.derivationSet(finalAttr) : docInfo.finalDefault,
			(blockAttr != null) ? SchemaInfo.derivationSet(blockAttr) : docInfo.blockDefault);
		loadState.registerComplexType(type, this);
		return type;
	}

	// The xs:extension or xs:restriction of a simple or complex content; null if none.
	private Element derivation() {
		// simpleContent is looked for before complexContent.
		Element content = firstChild(peerElement, XSD_SIMPLE_CONTENT);
		if (content == null)
			content = firstChild(peerElement, XSD_COMPLEX_CONTENT);
		if (content == null)
			return null;
		Element[] children = children(content);
		// The first child of the content element is taken as the derivation, and an empty content
		// element counts as having no derivation.
		return (children.length == 0) ? null : children[0];
	}

	/**
	 * Sets the attributes and content of type. Returns false if they are invalid (reported).
	 * Done once: later calls return the first result.
	 */
	public boolean toComplexType2(ComplexType type, LoadState loadState) {
		Boolean done = loadState.completed.get(type);
		if (done != null)
			return done;
		// Storing TRUE before the work makes a recursive call on the same type, such as a base
		// chain that loops back to it, return at once instead of recursing forever.
		loadState.completed.put(type, Boolean.TRUE);

		// Success also requires that no error was appended during the work, so an error reported
		// by a nested step fails this type even if that step returned normally.
		int errorCount = loadState.errors.toArray().length;
		boolean ok = doComplexType2(type, loadState) &&
			loadState.errors.toArray().length == errorCount;
		// Replaces the provisional TRUE with the real outcome for later calls.
		loadState.completed.put(type, ok);
		return ok;
	}

	private boolean doComplexType2(ComplexType type, LoadState loadState) {
		boolean mixed = booleanAttribute(peerElement, _MIXED);
		Element derivation = derivation();
		Type base = type.getBaseType();
		ComplexType complexBase = null;
		if (base instanceof ComplexType) {
			complexBase = (ComplexType) base;
			// The base's attributes and content must be set before they are inherited or extended
			// below.
			loadState.ensureComplete(complexBase);
		}
		// A one-element array serves as an out parameter for readAttributes; it stays STRICT
		// unless an xs:anyAttribute is read.
		int[] processContents = { Particle.STRICT };
		NameWildcard wildcard;

		if (derivation != null &&
			derivation.getParentElement().getName() == XSD_SIMPLE_CONTENT) {
			DataType dataType;
			// A simple base gives its own data type. A complex base with data content gives its
			// data type and its attributes. Any other complex base is accepted only by a
			// restriction with an inline xs:simpleType, which supplies the data type below.
			if (complexBase == null) {
				dataType = base.getDataType();
			} else if (complexBase.getContentType() == ComplexType.ContentType.DATA) {
				dataType = complexBase.getDataType();
				inheritAttributes(type, complexBase);
			} else if (derivation.getName() == XSD_RESTRICTION &&
					   firstChild(derivation, XSD_SIMPLE_TYPE) != null) {
				dataType = null;
				inheritAttributes(type, complexBase);
			} else {
				loadState.errors.append(this, "src-ct.2", "badSimpleContentBase",
										base.getLabel(peerElement));
				return false;
			}

			// For a restriction, an inline simple type replaces the base data type, and the
			// xs:restriction is then applied to derive this type's own data type.
			if (derivation.getName() == XSD_RESTRICTION) {
				Element simpleType = firstChild(derivation, XSD_SIMPLE_TYPE);
				if (simpleType != null) {
					SimpleType st = new SimpleTypeInfo(simpleType, docInfo)
						.toSimpleType(loadState);
					if (st == null)
						return false;
					dataType = st.getDataType();
				}
				Restriction r =
					SimpleTypeInfo.restriction(derivation, dataType, this, loadState);
				if (r == null)
					return false;
				dataType = SimpleTypeInfo.derive(r, type, derivation, loadState);
				if (dataType == null)
					return false;
			}

			wildcard = readAttributes(derivation, this, loadState, type, processContents);
			// An extension unions its attribute wildcard with the base's; a restriction keeps only
			// its own.
			if (derivation.getName() == XSD_EXTENSION && complexBase != null)
				wildcard = union(wildcard, complexBase.getAttributeWildcard());
			type.setContent(ComplexType.ContentType.DATA, null, dataType);
		} else {
			Particle particle;
			// Without a derivation, the model group and attributes are direct children of
			// xs:complexType.
			Element container = peerElement;

			if (derivation != null) {
				container = derivation;
				// mixed on xs:complexContent also makes the type mixed.
				if (booleanAttribute(derivation.getParentElement(), _MIXED))
					mixed = true;
				if (complexBase == null) {
					loadState.errors.append(this, "src-ct.1", "notAComplexType",
											base.getLabel(peerElement));
					return false;
				}
				// Inheriting before the local attributes are read lets use="prohibited" below
				// remove an inherited attribute.
				inheritAttributes(type, complexBase);
			}

			particle = modelGroup(container, this, loadState);
			wildcard = readAttributes(container, this, loadState, type, processContents);

			// An extension's content is the base particle followed by its own, e.g. base (a, b)
			// extended with (c) becomes a sequence of exactly one (a, b) then one (c).
			if (derivation != null && derivation.getName() == XSD_EXTENSION) {
				Particle baseParticle = complexBase.getParticle();
				// A mixed base keeps the extension mixed.
				if (complexBase.getContentType() == ComplexType.ContentType.MIXED)
					mixed = true;
				if (baseParticle != null) {
					if (particle == null) {
						particle = baseParticle;
					} else {
						Particle sequence = new Particle(Particle.Type.SEQUENCE, 1, 1);
						sequence.particles = new Particle[] { baseParticle, particle };
						particle = sequence;
					}
				}
				wildcard = union(wildcard, complexBase.getAttributeWildcard());
			}

			ComplexType.ContentType contentType;
			// An empty sequence or all means no element content, but an empty choice matches
			// nothing and is kept; e.g. <xs:sequence/> gives EMPTY, or MIXED when mixed is true.
			if (particle == null ||
				(particle.particles != null && particle.particles.length == 0 &&
				 particle.type != Particle.Type.CHOICE)) {
				contentType = mixed ?
					ComplexType.ContentType.MIXED : ComplexType.ContentType.EMPTY;
				particle = null;
			} else {
				contentType = mixed ?
					ComplexType.ContentType.MIXED : ComplexType.ContentType.ELEMENT_ONLY;
			}
			type.setContent(contentType, particle, null);
		}

		// Reached from both branches, so every type completed here gets its wildcard and
		// processContents set.
		type.setAttributeWildcard(wildcard, processContents[0]);
		return true;
	}

	/**
	 * Adds to the content model of type the members of the substitution groups it refers to.
	 */
	public void toComplexType3(ComplexType type, LoadState loadState) {
		// Types with empty or data content have no particle and nothing to expand.
		Particle particle = type.getParticle();
		if (particle == null)
			return;
		// The particle is then passed back to setContent with the existing content type and data
		// type.
		loadState.addSubstitutes(particle);
		type.setContent(type.getContentType(), particle, type.getDataType());
	}

	/**
	 * Copies each attribute use of base together with its declaration.
	 */
	private static void inheritAttributes(ComplexType type, ComplexType base) {
		for (AttributeUse use : base.getAttributeUses())
			type.addAttributeUse(use, base.getAttributeDeclaration(use.name));
	}

	/**
	 * A null argument means no wildcard, so the other is returned; a null union is widened to
	 * NameWildcard.ANY.
	 */
	private static NameWildcard union(NameWildcard w1, NameWildcard w2) {
		if (w1 == null)
			return w2;
		if (w2 == null)
			return w1;
		NameWildcard u = w1.union(w2);
		return (u == null) ? NameWildcard.ANY : u;
	}

	// -----------------------------------------------------------------------
	// Content models and attributes, read in the context of info (a type or a group)
	// -----------------------------------------------------------------------

	/**
	 * The particle of the model group (group, all, choice or sequence) child of container; null
	 * if it has none.
	 */
	static Particle modelGroup(Element container, Info info, LoadState loadState) {
		// Only the first model-group child counts; attribute children and the like are passed
		// over.
		for (Element child : children(container)) {
			Name name = child.getName();
			if (name == XSD_GROUP || name == XSD_ALL || name == XSD_CHOICE ||
				name == XSD_SEQUENCE)
				return particle(child, info, loadState);
		}
		return null;
	}

	private static Particle particle(Element element, Info info, LoadState loadState) {
		Name name = element.getName();
		// Both bounds default to 1 when the attribute is absent.
		int min = occurs(element, _MIN_OCCURS, loadState);
		int max = occurs(element, _MAX_OCCURS, loadState);
		Particle particle;

		if (name == XSD_SEQUENCE || name == XSD_CHOICE || name == XSD_ALL) {
			particle = new Particle((name == XSD_SEQUENCE) ? Particle.Type.SEQUENCE :
									(name == XSD_CHOICE) ? Particle.Type.CHOICE :
									Particle.Type.ALL, min, max);
			// Children that give no particle, such as annotations or unresolved references, are
			// dropped, so a group can end up with no particles.
			ArrayList<Particle> list = new ArrayList<Particle>();
			for (Element child : children(element)) {
				Particle p = particle(child, info, loadState);
				if (p != null)
					list.add(p);
			}
			particle.particles = list.toArray(new Particle[list.size()]);
		} else if (name == XSD_GROUP) {
			Name ref = info.qName(element, _REF, loadState.errors);
			if (info instanceof GroupInfo)
				ref = ((GroupInfo) info).resolveRef(ref);
			Particle group = loadState.getGroupParticle(ref, element);
			if (group == null)
				return null;
			// A group used exactly once is returned as it is. Otherwise it is wrapped in a
			// one-item sequence that carries the bounds, e.g. minOccurs="0" maxOccurs="unbounded"
			// gives SEQUENCE(0, UNBOUNDED) around the group.
			if (min == 1 && max == 1)
				return group;
			particle = new Particle(Particle.Type.SEQUENCE, min, max);
			particle.particles = new Particle[] { group };
		} else if (name == XSD_ELEMENT) {
			particle = new Particle(Particle.Type.ELEMENT, min, max);
			Name ref = info.qName(element, _REF, loadState.errors);
			if (ref != null) {
				// An element reference that cannot be resolved drops the whole particle.
				if (loadState.resolveElement(ref, element) == null)
					return null;
				particle.names = new Name[] { ref };
			} else {
				// A local element gets its own declaration, which is kept on the particle.
				ElementDeclaration ed = new ElementInfo(element, info.docInfo, false)
					.toLocalElementDeclaration(loadState);
				particle.names = new Name[] { ed.name };
				particle.elementDeclaration = ed;
			}
		} else if (name == XSD_ANY) {
			particle = new Particle(Particle.Type.WILDCARD, min, max);
			particle.wildcard = wildcard(element, info);
			particle.processContents = processContents(element);
		} else {
			// Any other child, e.g. xs:annotation, gives no particle.
			return null;
		}

		return particle;
	}

	private static int occurs(Element element, Name attrName, LoadState loadState) {
		String value = element.getAttribute(attrName);
		if (value == null)
			return 1;
		value = value.trim();
		// The value is trimmed first, so " 3 " parses as 3; a non-integer is reported and read as
		// 1.
		if ("unbounded".equals(value))
			return Particle.UNBOUNDED;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			loadState.errors.append(new SchemaError(element, "p-props-correct",
				Msg.msg("badOccurs", value)));
			return 1;
		}
	}

	/**
	 * Adds to type the attribute uses of container, prohibited ones removed. Returns the
	 * attribute wildcard, null if none; processContents[0] receives its processContents.
	 */
	static NameWildcard readAttributes(Element container, Info info, LoadState loadState,
									   ComplexType type, int[] processContents) {
		NameWildcard wildcard = null;

		for (Element child : children(container)) {
			Name name = child.getName();

			if (name == XSD_ATTRIBUTE) {
				Name attrName;
				AttributeDeclaration local = null;
				Name ref = info.qName(child, _REF, loadState.errors);
				if (ref != null) {
					AttributeDeclaration global = loadState.resolveAttribute(ref, child);
					// An unresolved attribute reference adds nothing.
					if (global == null)
						continue;
					attrName = ref;
					// A value that the reference gives replaces the declaration's, here only.
					String fixed = child.getAttribute(_FIXED);
					String value = (fixed != null) ? fixed : child.getAttribute(_DEFAULT);
					if (value != null) {
						try {
							// The data type is taken from the global declaration, so the value is
							// checked against the referenced attribute's type.
							local = new AttributeDeclaration(ref, global.dataType,
								global.dataType.valueOf(value, child), fixed != null);
						} catch (InvalidDataException e) {
							loadState.errors.append(info, "au-props-correct.2", "badDefault",
													value, e.getMessage());
							continue;
						}
					}
				} else {
					local = new AttributeInfo(child, info.docInfo, false)
						.toAttributeDeclaration(loadState);
					if (local == null)
						continue;
					attrName = local.name;
				}

				// local stays null for a reference that gives no value of its own. A use is
				// required only for use="required"; an absent use means optional.
				String use = child.getAttribute(_USE);
				if (use != null && "prohibited".equals(use.trim()))
					type.removeAttributeUse(attrName);
				else
					type.addAttributeUse(new AttributeUse(attrName,
						use != null && "required".equals(use.trim())), local);
			} else if (name == XSD_ATTRIBUTE_GROUP) {
				Name ref = info.qName(child, _REF, loadState.errors);
				if (info instanceof GroupInfo)
					ref = ((GroupInfo) info).resolveRef(ref);
				// startAttributeGroup and endAttributeGroup bracket the recursive read, which runs
				// with the group as info so that its references resolve in its own document.
				GroupInfo group = loadState.startAttributeGroup(ref, child);
				if (group == null)
					continue;
				NameWildcard w = readAttributes(group.peerElement, group, loadState, type,
												processContents);
				loadState.endAttributeGroup(ref);
				// The wildcards of attribute groups and xs:anyAttribute are intersected; each
				// xs:anyAttribute also overwrites processContents[0], so the last one read wins.
				wildcard = intersection(wildcard, w);
			} else if (name == XSD_ANY_ATTRIBUTE) {
				processContents[0] = processContents(child);
				wildcard = intersection(wildcard, wildcard(child, info));
			}
		}

		return wildcard;
	}

	private static NameWildcard intersection(NameWildcard w1, NameWildcard w2) {
		if (w1 == null)
			return w2;
		if (w2 == null)
			return w1;
		NameWildcard i = w1.intersection(w2);
		// A null intersection falls back to w2 rather than to no wildcard.
		return (i == null) ? w2 : i;
	}

	static NameWildcard wildcard(Element element, Info info) {
		Namespace targetNamespace = info.docInfo.targetNamespace;
		String value = element.getAttribute(_NAMESPACE);
		// An absent namespace attribute means any namespace.
		if (value == null || "##any".equals(value.trim()))
			return NameWildcard.ANY;
		if ("##other".equals(value.trim()))
			return (targetNamespace == Namespace.NONE) ?
				NameWildcard.NAMESPACE_NOT_NONE : new NameWildcard(targetNamespace);

		ArrayList<Namespace> list = new ArrayList<Namespace>();
		// Each whitespace-separated token names a namespace, e.g. "##local urn:a" lists
		// Namespace.NONE and urn:a. A blank value gives a wildcard with no namespaces.
		for (String token : value.trim().split("\\s+")) {
			if (token.length() == 0)
				continue;
			if ("##targetNamespace".equals(token))
				list.add(targetNamespace);
			else if ("##local".equals(token))
				list.add(Namespace.NONE);
			else
				list.add(Namespace.get(token));
		}
		return new NameWildcard(list.toArray(new Namespace[list.size()]));
	}

	static int processContents(Element element) {
		String value = element.getAttribute(_PROCESS_CONTENTS);
		if (value == null)
			return Particle.STRICT;
		value = value.trim();
		// Values other than lax and skip fall back to STRICT.
		return "lax".equals(value) ? Particle.LAX :
			"skip".equals(value) ? Particle.SKIP : Particle.STRICT;
	}
}
