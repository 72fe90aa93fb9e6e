package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.BuiltInType;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

/**
 * The state of the compilation of a SchemaInfo into a WXSchema: the components made so far, by
 * name, and the errors found.
 */
final class LoadState {
	public final SchemaInfo schemaInfo;
	public final WXSchema schema;
	public final SchemaErrors warnings = new SchemaErrors();
	public final SchemaErrors errors = new SchemaErrors();

	/** Pairs of (ComplexTypeInfo, ComplexType) of the anonymous complex types. */
	public final ArrayList<Object> localComplexTypes = new ArrayList<Object>();
	/** All the identity constraints, by name. */
	public final LinkedHashMap<Name, IdentityConstraintInfo> identityConstraints =
		new LinkedHashMap<Name, IdentityConstraintInfo>();
	/** Complex types whose toComplexType2 was started, and its result. */
	final IdentityHashMap<ComplexType, Boolean> completed =
		new IdentityHashMap<ComplexType, Boolean>();

	private final HashMap<Name, Type> types = new HashMap<Name, Type>();
	private final LinkedHashMap<Name, ElementDeclaration> elements =
		new LinkedHashMap<Name, ElementDeclaration>();
	private final HashMap<Name, AttributeDeclaration> attributes =
		new HashMap<Name, AttributeDeclaration>();
	private final HashMap<Name, Particle> groups = new HashMap<Name, Particle>();
	private final IdentityHashMap<ComplexType, ComplexTypeInfo> complexTypeInfos =
		new IdentityHashMap<ComplexType, ComplexTypeInfo>();
	private final IdentityHashMap<Particle, Particle> substituted =
		new IdentityHashMap<Particle, Particle>();
	private final HashSet<NamedComponent> inProgress = new HashSet<NamedComponent>();
	private final HashSet<NamedComponent> badComponents = new HashSet<NamedComponent>();

	public LoadState(SchemaInfo schemaInfo) {
		this.schemaInfo = schemaInfo;
		schema = new WXSchema(schemaInfo.targetNamespace);
	}

	public void addBadComponent(NamedComponent.Type kind, Name name, String key,
								Info info, String constraint) {
		errors.append(info, constraint, key, name);
		badComponents.add(new NamedComponent(kind, name));
	}

	// Starts making a component; false if it is bad or already being made (then reported).
	private boolean start(NamedComponent.Type kind, Name name, Info info, String constraint) {
		NamedComponent key = new NamedComponent(kind, name);
		if (badComponents.contains(key))
			return false;
		if (!inProgress.add(key)) {
			addBadComponent(kind, name, "circularDefinition", info, constraint);
			return false;
		}
		return true;
	}

	private void end(NamedComponent.Type kind, Name name) {
		inProgress.remove(new NamedComponent(kind, name));
	}

	private void reportMissing(Element element, String key, Name name) {
		errors.append(new SchemaError(element, "src-resolve", Msg.msg(key, name)));
	}

	// -----------------------------------------------------------------------
	// Types
	// -----------------------------------------------------------------------

	/**
	 * The type named name, info being its definition. Null if it cannot be made (reported).
	 */
	public Type getType(Name name, TypeInfo info, String constraint) {
		Type type = BuiltInType.get(name);
		if (type != null)
			return type;
		if (types.containsKey(name))
			return types.get(name);

		if (info == null)
			info = schemaInfo.typeInfo.get(name);
		if (info == null || !start(NamedComponent.Type.TYPE, name, info, constraint))
			return null;
		try {
			if (info instanceof SimpleTypeInfo)
				type = ((SimpleTypeInfo) info).toSimpleType(this);
			else
				type = ((ComplexTypeInfo) info).toComplexType1(this);
		} finally {
			end(NamedComponent.Type.TYPE, name);
		}

		types.put(name, type);
		if (type == null)
			badComponents.add(new NamedComponent(NamedComponent.Type.TYPE, name));
		else
			schema.addType(type);
		return type;
	}

	/**
	 * The type named name, referred to by element; null if not found (reported).
	 */
	public Type resolveType(Name name, Element element) {
		if (BuiltInType.get(name) == null && !schemaInfo.typeInfo.containsKey(name)) {
			if (name != Name.NOT_A_NAME)
				reportMissing(element, "undefinedType", name);
			return null;
		}
		return getType(name, null, "src-resolve");
	}

	public void registerComplexType(ComplexType type, ComplexTypeInfo info) {
		complexTypeInfos.put(type, info);
	}

	/**
	 * Makes sure the attributes and content of type are set.
	 */
	public void ensureComplete(ComplexType type) {
		ComplexTypeInfo info = complexTypeInfos.get(type);
		if (info != null)
			info.toComplexType2(type, this);
	}

	// -----------------------------------------------------------------------
	// Elements and attributes
	// -----------------------------------------------------------------------

	/**
	 * The global element named name, info being its declaration. Null if it cannot be made.
	 */
	public ElementDeclaration getElementDeclaration(Name name, ElementInfo info,
													String constraint) {
		if (elements.containsKey(name))
			return elements.get(name);

		if (info == null)
			info = schemaInfo.elementInfo.get(name);
		if (info == null || !start(NamedComponent.Type.ELEMENT, name, info, constraint))
			return null;
		ElementDeclaration ed;
		try {
			ed = info.toElementDeclaration1(this);
		} finally {
			end(NamedComponent.Type.ELEMENT, name);
		}

		elements.put(name, ed);
		schema.addElementDeclaration(ed);
		return ed;
	}

	public ElementDeclaration resolveElement(Name name, Element element) {
		if (!schemaInfo.elementInfo.containsKey(name)) {
			if (name != Name.NOT_A_NAME)
				reportMissing(element, "undefinedElement", name);
			return null;
		}
		return getElementDeclaration(name, null, "src-resolve");
	}

	/**
	 * The global attribute named name, info being its declaration. Null if it cannot be made.
	 */
	public AttributeDeclaration getAttributeDeclaration(Name name, AttributeInfo info,
														String constraint) {
		if (attributes.containsKey(name))
			return attributes.get(name);

		if (info == null)
			info = schemaInfo.attributeInfo.get(name);
		if (info == null || !start(NamedComponent.Type.ATTRIBUTE, name, info, constraint))
			return null;
		AttributeDeclaration ad;
		try {
			ad = info.toAttributeDeclaration(this);
		} finally {
			end(NamedComponent.Type.ATTRIBUTE, name);
		}

		attributes.put(name, ad);
		if (ad != null)
			schema.addAttributeDeclaration(ad);
		return ad;
	}

	public AttributeDeclaration resolveAttribute(Name name, Element element) {
		if (!schemaInfo.attributeInfo.containsKey(name)) {
			if (name != Name.NOT_A_NAME)
				reportMissing(element, "undefinedAttribute", name);
			return null;
		}
		return getAttributeDeclaration(name, null, "src-resolve");
	}

	// -----------------------------------------------------------------------
	// Groups
	// -----------------------------------------------------------------------

	/**
	 * The particle of the model group named name, referred to by element; null if none.
	 */
	public Particle getGroupParticle(Name name, Element element) {
		if (groups.containsKey(name))
			return groups.get(name);

		GroupInfo info = schemaInfo.groupInfo.get(name);
		if (info == null) {
			if (name != Name.NOT_A_NAME)
				reportMissing(element, "undefinedGroup", name);
			return null;
		}
		if (!start(NamedComponent.Type.GROUP, name, info, "mg-props-correct.2"))
			return null;
		Particle particle;
		try {
			particle = ComplexTypeInfo.modelGroup(info.peerElement, info, this);
		} finally {
			end(NamedComponent.Type.GROUP, name);
		}

		groups.put(name, particle);
		return particle;
	}

	/**
	 * The attribute group named name, referred to by element; null if none or if it refers to
	 * itself (reported). endAttributeGroup must follow a non-null result.
	 */
	public GroupInfo startAttributeGroup(Name name, Element element) {
		GroupInfo info = schemaInfo.attributeGroupInfo.get(name);
		if (info == null) {
			if (name != Name.NOT_A_NAME)
				reportMissing(element, "undefinedAttributeGroup", name);
			return null;
		}
		return start(NamedComponent.Type.ATTRIBUTE_GROUP, name, info, "src-attribute_group.3")
			? info : null;
	}

	public void endAttributeGroup(Name name) {
		end(NamedComponent.Type.ATTRIBUTE_GROUP, name);
	}

	// -----------------------------------------------------------------------
	// Identity constraints and substitution groups
	// -----------------------------------------------------------------------

	/**
	 * Records info by name; false if another constraint has this name (reported).
	 */
	public boolean registerIdentityConstraint(IdentityConstraintInfo info) {
		IdentityConstraintInfo other = identityConstraints.get(info.name);
		if (other != null && other.peerElement != info.peerElement) {
			errors.append(info, "sch-props-correct.2", "duplicateComponent", info.name);
			return false;
		}
		identityConstraints.put(info.name, info);
		return true;
	}

	/**
	 * Makes each element particle referring to a global element also match the members of its
	 * substitution group. To be called once all global elements are complete.
	 */
	public void addSubstitutes(Particle particle) {
		if (substituted.put(particle, particle) != null)
			return;

		if (particle.particles != null) {
			for (Particle p : particle.particles)
				addSubstitutes(p);
		} else if (particle.type == Particle.Type.ELEMENT &&
				   particle.elementDeclaration == null) {
			ElementDeclaration head = elements.get(particle.names[0]);
			if (head == null)
				return;

			ArrayList<Name> names = new ArrayList<Name>();
			if (!head.isAbstract)
				names.add(head.name);
			if ((head.blockSet & Type.SUBSTITUTION) == 0) {
				for (ElementDeclaration ed : elements.values()) {
					if (ed.isAbstract || ed == head)
						continue;
					ElementDeclaration group = ed.substitutionGroup;
					for (int depth = 0; group != null && depth < 100; ++depth) {
						if (group == head) {
							names.add(ed.name);
							break;
						}
						group = group.substitutionGroup;
					}
				}
			}
			particle.names = names.toArray(new Name[names.size()]);
		}
	}
}
