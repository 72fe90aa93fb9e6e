/*
 * Provides two style sheet functions for DocBook elements. attributeValues renders an element's
 * attributes as small "name=value" text items. resourceDigest renders the document name and title
 * of a referenced resource. The constructor registers the DocBook attributes filterin, filterout
 * and output as dependencies with the view factory. Both functions build a StyleValue list step by
 * step through functionArgument, and the small helpers wrap StyleValue factory methods.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.Iterator;

public final class StyleSheetExtension implements Constants
{
	public StyleSheetExtension(String[] params, ViewFactoryBase viewFactory)
	{
		String[] attrs = new String[] {
			"filterin", "filterout", "output"
		};

		for (String name : attrs) {
			viewFactory.addDependency(Namespace.DOCBOOK, name, null, null);
		}
	}

	// -------------------------------------------------------------------------
	// attributeValues
	// -------------------------------------------------------------------------

	public StyleValue attributeValues(StyleValue[] args, Node nd, 
		ViewFactoryBase viewFactory)
	{
		// nd must be an Element; any other node makes this cast throw ClassCastException.
		Element elm = (Element)nd;
		StyleValue ret = StyleValue.createList(new StyleValue[0]);

		// With no arguments every attribute is rendered, in iteration order. Otherwise only the
		// named attributes are rendered, in argument order, and names that do not resolve or
		// attributes the element lacks are skipped.
		if (args.length == 0) {
			for (Iterator i = elm.getAttributes(); i.hasNext(); ) {
				Attribute a = (Attribute)i.next();

				attributeValue(elm, a.name, a.value, ret);
			}
		} else {
			for (StyleValue arg : args) {
				Name name = arg.nameValue(elm, viewFactory.getStyleSheet());
				if (name != null) {
					String value = elm.getAttribute(name);
					if (value != null)
						attributeValue(elm, name, value, ret);
				}
			}
		}

		return ret;
	}

	private static void attributeValue(Element elm, Name name, String value,
		StyleValue ret)
	{
		// The " " separator goes between items only. For a="1" b="2" the list becomes
		// [text("a=1"), " ", text("b=2")], each text item at smaller font size.
		if (ret.list != null && ret.list.length > 0)
			functionArgument(ret, string(" "));
		
		StringBuilder buf = new StringBuilder();
		buf.append(name.format(true, elm));
		buf.append('=');
		buf.append(value);

		StyleValue text = function("text", 
			string(buf.toString()), 
			identifier("font-size"), identifier("smaller")
		);

		functionArgument(ret, text);
	}

	private static void functionArgument(StyleValue function, StyleValue arg)
	{
		// Mutates function.list in place, creating a one-element array on the first call and
		// appending afterwards.
		if (function.list == null || function.list.length == 0) 
			function.list = new StyleValue[] {arg};
		else
			function.list = ArrayUtil.append(function.list, arg);
	}

	private static StyleValue function(String name, StyleValue... args)
	{
		return StyleValue.createFunction(name, args);
	}

	private static StyleValue string(String value)
	{
		return StyleValue.createString(value);
	}

	private static StyleValue identifier(String value)
	{
		return StyleValue.createIdentifier(value);
	}

	// -------------------------------------------------------------------------
	// resourceDigest
	// -------------------------------------------------------------------------

	public StyleValue resourceDigest(StyleValue[] args, Node nd, 
		ViewFactoryBase viewFactory)
	{
		Element xrefEl = (Element)nd;

		// RESOURCEREF_ATTR is the default reference attribute. A first argument overrides it, and
		// an argument whose name cannot be resolved yields null.
		Name refAttr = RESOURCEREF_ATTR;
		if (args.length > 0) {
			refAttr = args[0].nameValue(xrefEl, viewFactory.getStyleSheet());
			if (refAttr == null)
				return null;
		}

		ResourceInfo resource = ResourceInfo.findReferenced(xrefEl, refAttr);
		// Also returns null when ResourceInfo.getTitle returns false; otherwise documentName and
		// documentTitle are read below.
		if (resource == null || !ResourceInfo.getTitle(resource))
			return null;

		// Result shape: [text(local part of documentName, smaller), " ", text(documentTitle, bold,
		// #004080)].
		StyleValue composite = StyleValue.createList(new StyleValue[0]);

		StyleValue documentComp = function("text",
			string(resource.documentName.localPart),
			identifier("font-size"), identifier("smaller")
		);
		functionArgument(composite, documentComp);

		functionArgument(composite, string(" "));

		StyleValue titleComp = function("text", 
			string(resource.documentTitle),
			identifier("font-weight"), identifier("bold"),
			identifier("color"), identifier("#004080")
		);
		functionArgument(composite, titleComp);

		return composite;
	}
}
