/*
 * Turns one xs:element into an ElementDeclaration in two phases. The constructor fixes the name,
 * global or local, and collects the key, unique and keyref children. toElementDeclaration1 creates
 * the declaration with its type, and it is the only phase that LoadState.getElementDeclaration
 * runs, under its cycle check. toElementDeclaration2 then completes the type, flags, value
 * constraint, identity constraints and substitution group.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.IdentityConstraint;
import com.obdelio.xml.wxs.validate.Type;

import java.util.ArrayList;

/**
 * An xs:element declaring a global or a local element.
 */
final class ElementInfo extends Info {
	public final Name name;
	public final boolean global;
	public final IdentityConstraintInfo[] identityConstraints;

	public ElementInfo(Element element, SchemaInfo docInfo, boolean global) {
		super(element, docInfo);
		this.global = global;

		if (global) {
			// In the target namespace; null without a name attribute, and SchemaInfo.add then
			// skips the element.
			name = globalName(element);
		} else {
			// Follows the form attribute, else elementFormDefault; a missing name attribute gives
			// an empty local part, not null.
			name = localName(element, docInfo.elementQualified);
		}

		ArrayList<IdentityConstraintInfo> list = new ArrayList<IdentityConstraintInfo>();
		for (Element child : children(element)) {
			if (child.getName() == XSD_KEY)
				list.add(new KeyInfo(child, docInfo));
			else if (child.getName() == XSD_UNIQUE)
				list.add(new UniqueInfo(child, docInfo));
			else if (child.getName() == XSD_KEYREF)
				list.add(new KeyrefInfo(child, docInfo));
		}
		identityConstraints = list.toArray(new IdentityConstraintInfo[list.size()]);
	}

	public Name getName() {
		return name;
	}

	/**
	 * Creates the declaration with its type.
	 */
	public ElementDeclaration toElementDeclaration1(LoadState loadState) {
		Type type = null;

		// Only the first source present is used: the type attribute, then an anonymous simpleType,
		// then an anonymous complexType, then, for global elements only, the head's type.
		Name typeName = qName(peerElement, _TYPE, loadState.errors);
		Element simpleType = firstChild(peerElement, XSD_SIMPLE_TYPE);
		Element complexType = firstChild(peerElement, XSD_COMPLEX_TYPE);
		Name head = global ? qName(peerElement, _SUBSTITUTION_GROUP, loadState.errors) : null;

		if (typeName != null) {
			type = loadState.resolveType(typeName, peerElement);
		} else if (simpleType != null) {
			type = new SimpleTypeInfo(simpleType, docInfo).toSimpleType(loadState);
		} else if (complexType != null) {
			ComplexTypeInfo info = new ComplexTypeInfo(complexType, docInfo);
			// Its content, which may refer to this element, is read by toElementDeclaration2.
			ComplexType ct = info.toComplexType1(loadState);
			// Only a type that was made is recorded, as an (info, type) pair in that order.
			if (ct != null) {
				loadState.localComplexTypes.add(info);
				loadState.localComplexTypes.add(ct);
			}
			type = ct;
		} else if (head != null) {
			// Resolving the head makes its phase 1 first; a chain leading back to this element is
			// reported as circularDefinition and gives null.
			ElementDeclaration headDecl = loadState.resolveElement(head, peerElement);
			if (headDecl != null)
				type = headDecl.type;
		}

		// Errors are reported: go on with anyType.
		if (type == null)
			type = ComplexType.ANY;

		return new ElementDeclaration(name, type);
	}

	/**
	 * Completes the declaration: value constraint, flags, identity constraints and substitution
	 * group.
	 */
	public void toElementDeclaration2(ElementDeclaration ed, LoadState loadState) {
		if (ed.type instanceof ComplexType)
			loadState.ensureComplete((ComplexType) ed.type);
		ed.isNillable = booleanAttribute(peerElement, _NILLABLE);
		ed.isAbstract = booleanAttribute(peerElement, _ABSTRACT);
		String block = peerElement.getAttribute(_BLOCK);
		// An absent block or final falls back to the document default; a present but empty value
		// gives 0.
		ed.blockSet = (block != null) ? SchemaInfo.derivationSet(block) : docInfo.blockDefault;
		String fin = peerElement.getAttribute(_FINAL);
		ed.finalSet = (fin != null) ? SchemaInfo.derivationSet(fin) : docInfo.finalDefault;

		String fixed = peerElement.getAttribute(_FIXED);
		// fixed wins when both are given; isFixedValue is set only when the value parses for the
		// type's data type.
		String value = (fixed != null) ? fixed : peerElement.getAttribute(_DEFAULT);
		if (value != null) {
			DataType dataType = ed.type.getDataType();
			if (dataType == null) {
				loadState.errors.append(this, "e-props-correct.2", "defaultNotData");
			} else {
				try {
					ed.defaultValue = dataType.valueOf(value, peerElement);
					ed.isFixedValue = (fixed != null);
				} catch (InvalidDataException e) {
					loadState.errors.append(this, "e-props-correct.2", "badDefault",
											value, e.getMessage());
				}
			}
		}

		ArrayList<IdentityConstraint> list = new ArrayList<IdentityConstraint>();
		for (IdentityConstraintInfo info : identityConstraints) {
			IdentityConstraint ic = info.toIdentityConstraint(loadState);
			// Duplicates and constraints with bad XPaths come back null, already reported, and are
			// dropped.
			if (ic != null)
				list.add(ic);
		}
		ed.setIdentityConstraints(list.toArray(new IdentityConstraint[list.size()]));

		Name head = global ? qName(peerElement, _SUBSTITUTION_GROUP, loadState.errors) : null;
		if (head != null) {
			ElementDeclaration headDecl = loadState.resolveElement(head, peerElement);
			if (headDecl != null) {
				// Only the head's final extension and restriction bits go to isDerivedFrom; on
				// failure substitutionGroup stays unset, so addSubstitutes does not list this
				// element under that head.
				int blocked = headDecl.finalSet & (Type.EXTENSION | Type.RESTRICTION);
				if (!ed.type.isDerivedFrom(headDecl.type, blocked))
					loadState.errors.append(this, "e-props-correct.4", "badSubstitutionType",
											name, head);
				else
					ed.substitutionGroup = headDecl;
			}
		}
	}

	public ElementDeclaration toLocalElementDeclaration(LoadState loadState) {
		ElementDeclaration ed = toElementDeclaration1(loadState);
		toElementDeclaration2(ed, loadState);
		return ed;
	}
}
