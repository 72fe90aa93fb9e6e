/*
 * Reads and writes a list of node-path attribute entries held in one NodePathAttributes object.
 * load walks the child elements of the given element, turns each attribute child into an Entry,
 * and replaces the held object only when every child parses. save writes a nodePathAttributes
 * element back, with one attribute child per entry. Attributes equal to their load defaults are
 * left out on save, so a save followed by a load gives the same entries.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmledit.nodepath.NodePathAttributes;
import com.obdelio.xmledit.nodepath.NodePathAttributes.Entry;

import java.util.ArrayList;
import java.util.List;

public final class NodePathAttributesInfo extends Info {
    /**
     * Replaced whole by a successful load; copy passes this same instance to the new object rather
     * than building a new one.
     */
    private NodePathAttributes nodePathAttributes;

    public NodePathAttributesInfo() {
	this(new NodePathAttributes());
    }

    public NodePathAttributesInfo(NodePathAttributes nodePathAttributes) {
	assert nodePathAttributes != null;
	this.nodePathAttributes = nodePathAttributes;
    }

    public NodePathAttributesInfo copy() {
	return(new NodePathAttributesInfo(nodePathAttributes));
    }

    public NodePathAttributes getNodePathAttributes() {
	return(nodePathAttributes);
    }

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors) {
	// Entries are collected here first, so a failure part way through leaves the current
	// nodePathAttributes untouched.
	ArrayList<Entry> list = new ArrayList<Entry>();
	Node node = element.getFirstChild();

	while (node != null) {
	    // Text, comments and other non-element children are skipped.
	    if (node.getType() != Node.Type.ELEMENT) {
		node = node.getNextSibling();
		continue;
	    }

	    Element child = (Element) node;

	    Name name = child.getName();

	    // Any child other than an attribute element fails the whole load, not just that child.
	    if (name != ATTRIBUTE_ELEMENT) {
		LoadError.add(errors, child, "unknownElement", name.localPart);
		return(false);
	    }

	    // The outer element is passed as the context for resolving the name, as it is for the
	    // XPath below.
	    Name nameAttribute =
		InfoUtil.getNameAttribute(child, NAME_ATTRIBUTE, element);

	    if (nameAttribute == null) {
		LoadError.add(errors, child, 
			      "missingOrInvalidAttribute", "name");
		return(false);
	    }

	    XPath elements = null;

	    String elementsAttribute = 
		child.getAttribute(ELEMENT_ATTRIBUTE);

	    // A missing or blank element attribute leaves elements null; only a non-blank value that
	    // fails to parse is an error.
	    if (elementsAttribute != null) {
		elementsAttribute = elementsAttribute.trim();

		if (elementsAttribute.length() > 0) {
		    elements = XPath.fromString(elementsAttribute, element);

		    if (elements == null) {
			LoadError.add(errors, child, 
				      "invalidAttribute", "element");
			return(false);
		    }
		}
	    }

	    char separatorChar = 0;

	    String separatorAttribute =
		child.getAttribute(SEPARATOR_ATTRIBUTE);

	    // The separator must be exactly one character: "/" gives separatorChar '/', while "" or
	    // "::" fails the load.
	    if (separatorAttribute != null && separatorAttribute.length() == 1) {
		separatorChar = separatorAttribute.charAt(0);
	    } else {
		LoadError.add(errors, child, 
			      "missingOrInvalidAttribute", "separator");
		return(false);
	    }

	    // splitValue defaults to false and show defaults to true; save writes each one only when
	    // it differs from this default.
	    boolean splitValue =
		child.getBooleanAttribute(SPLIT_VALUE_ATTRIBUTE, false);

	    boolean show = 
		child.getBooleanAttribute(SHOW_ATTRIBUTE, true);

	    Entry entry = new Entry(nameAttribute, elements, separatorChar,
				    splitValue, show);
	    list.add(entry);

	    node = node.getNextSibling();
	}

	// With no attribute children the result is an empty entry array, and load still succeeds.
	Entry[] entries = 
	    list.toArray(NodePathAttributes.NO_ENTRIES);

	nodePathAttributes = new NodePathAttributes(entries);

	return(true);
    }

    public boolean save(NamespaceToPrefixes prefixes, Element element) {
	// The wrapper element is always appended, even when there are no entries.
	Element node = new Element(Name.get(Namespace.CONFIGURATION, "nodePathAttributes"));
	element.appendChild(node);

	for (Entry entry : nodePathAttributes.entries) {
	    Element child = new Element(ATTRIBUTE_ELEMENT);
	    node.appendChild(child);

	    // The name and the element path are written through the given prefix map, so their text
	    // depends on the prefixes it holds.
	    child.putAttribute(NAME_ATTRIBUTE, 
			       entry.attributeName.format(true, prefixes));
	    
	    // A null path is omitted, which matches load's treatment of a missing attribute as no
	    // path.
	    if (entry.elementPath != null) {
		child.putAttribute(ELEMENT_ATTRIBUTE, 
				   entry.elementPath.toString(prefixes));
	    }

	    child.putAttribute(SEPARATOR_ATTRIBUTE,
			       Character.toString(entry.separatorChar));

	    if (entry.splitValue) {
		child.putAttribute(SPLIT_VALUE_ATTRIBUTE,
				   Boolean.toString(entry.splitValue));
	    }

	    if (entry.show == false) {
		child.putAttribute(SHOW_ATTRIBUTE,
				   Boolean.toString(entry.show));
	    }
	}

	return(true);
    }

    //--

    public static final Name ATTRIBUTE_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "attribute");

    public static final Name ELEMENT_ATTRIBUTE =
	Name.get(Namespace.NONE, "element");

    public static final Name SEPARATOR_ATTRIBUTE =
	Name.get(Namespace.NONE, "separator");

    public static final Name SPLIT_VALUE_ATTRIBUTE =
	Name.get(Namespace.NONE, "splitValue");

    public static final Name SHOW_ATTRIBUTE =
	Name.get(Namespace.NONE, "show");
}
