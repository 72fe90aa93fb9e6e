/*
 * Turns an xs:attribute element into an AttributeDeclaration. The name is settled at construction:
 * by the global rule, or by the local rule using the schema document's attributeQualified setting.
 * toAttributeDeclaration then resolves the type, requires it to be simple, and parses any fixed or
 * default value. Problems are reported to loadState.errors and give null.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;

/**
 * An xs:attribute declaring a global or a local attribute.
 */
final class AttributeInfo extends Info {
	public final Name name;

	public AttributeInfo(Element element, SchemaInfo docInfo, boolean global) {
		super(element, docInfo);

		if (global) {
			name = globalName(element);
		} else {
			name = localName(element, docInfo.attributeQualified);
		}
	}

	public Name getName() {
		return name;
	}

	/**
	 * Returns null if the declaration is invalid (reported).
	 */
	public AttributeDeclaration toAttributeDeclaration(LoadState loadState) {
		Type type;
		Name typeName = qName(peerElement, _TYPE, loadState.errors);
		Element simpleType = firstChild(peerElement, XSD_SIMPLE_TYPE);

		// A type attribute takes precedence over an inline xs:simpleType; with neither, the
		// attribute accepts any simple value.
		if (typeName != null)
			type = loadState.resolveType(typeName, peerElement);
		else if (simpleType != null)
			type = new SimpleTypeInfo(simpleType, docInfo).toSimpleType(loadState);
		else
			type = SimpleType.ANY;

		if (type == null)
			return null;
		if (!(type instanceof SimpleType)) {
			loadState.errors.append(this, "a-props-correct.1", "notASimpleType",
									type.getLabel(peerElement));
			return null;
		}

		DataType dataType = type.getDataType();
		String fixed = peerElement.getAttribute(_FIXED);
		// fixed wins over default when both are present; the last constructor argument records
		// that the value is fixed.
		String value = (fixed != null) ? fixed : peerElement.getAttribute(_DEFAULT);
		Value defaultValue = null;
		if (value != null) {
			try {
				defaultValue = dataType.valueOf(value, peerElement);
			} catch (InvalidDataException e) {
				loadState.errors.append(this, "a-props-correct.2", "badDefault",
										value, e.getMessage());
				return null;
			}
		}

		return new AttributeDeclaration(name, dataType, defaultValue, fixed != null);
	}
}
