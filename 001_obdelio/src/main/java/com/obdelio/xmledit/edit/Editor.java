/*
 * Base class for editing operations that follow the document's structure. It holds a clipboard, a
 * document type and a whitespace normalizer built from that type, and gives subclasses helpers to
 * use together. New elements come either directly from an ElementType or from copies of element
 * templates stored as a property of the target document. A freshly created tree is then walked,
 * and any child that has a matching override template is replaced by a copy of it. Paste helpers
 * check that entity and XInclude inclusions in pasted nodes are declared in the target document.
 * The scratch arrays and the scratch Structure are reused across calls, so each helper call
 * overwrites the previous call's contents.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.Entities;
import com.obdelio.xml.load.EntityDecl;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.SpaceNormalizer;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.sxpath.Path;
import com.obdelio.xml.sxpath.Step;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.xed.Templates;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeSetVariant;
import com.obdelio.xml.xpath.SingleNodeIterator;

import java.util.Iterator;

public abstract class Editor {
    protected XMLClipboard xmlClipboard;
    protected DocumentType documentType;
    protected SpaceNormalizer spaceNormalizer;
    protected int createInstanceOptions;

    /**
     * Scratch result filled by the structure checks in copyAttributes and checkPossibleField, and
     * overwritten on each call.
     */
    protected Structure structure = new Structure();
    /**
     * Reusable buffers handed out by the getNodeList, getNodeList2, getItemList and
     * getAttributeList methods below; they only grow.
     */
    protected Node[] nodeList = new Node[0];
    protected Node[] nodeList2 = new Node[0];
    protected Item[] itemList = new Item[0];
    protected Attribute[] attributeList = new Attribute[0];

    /**
     * Both arguments go through the setters, so a null clipboard or a null document type is
     * replaced by its default there; 29 is the initial value passed as options to
     * ElementType.createInstance.
     */
    protected Editor(XMLClipboard xmlClipboard, DocumentType documentType) {
	setXMLClipboard(xmlClipboard);
	setDocumentType(documentType);
	createInstanceOptions = 29;
    }

    public void setXMLClipboard(XMLClipboard xmlClipboard) {
	if (xmlClipboard == null) {
	    xmlClipboard = XMLClipboard.getSharedInstance();
	}

	this.xmlClipboard = xmlClipboard;
    }

    public XMLClipboard getClipboard() {
	return xmlClipboard;
    }

    /**
     * The normalizer is rebuilt here so that it always matches the current type; assigning
     * documentType directly would leave whitespace handling tied to the old type.
     */
    public void setDocumentType(DocumentType documentType) {
	if (documentType == null) {
	    documentType = AnyDocumentType.INSTANCE;
	}

	this.documentType = documentType;
	this.spaceNormalizer = new SpaceNormalizer(documentType);
    }

    public DocumentType getDocumentType() {
	return documentType;
    }

    public void setCreateInstanceOptions(int createInstanceOptions) {
	this.createInstanceOptions = createInstanceOptions;
    }

    public int getCreateInstanceOptions() {
	return createInstanceOptions;
    }

    public SpaceNormalizer getSpaceNormalizer() {
	return spaceNormalizer;
    }

    /**
     * Only writable elements that belong to a document get their whitespace normalized; text,
     * other node kinds, read-only elements and detached elements are left as they are.
     */
    public void trimPastedNodes(Node[] nodes) {
	for (Node node : nodes) {
	    switch (node.getType()) {
	    case ELEMENT:
		if (!node.isReadOnly()) {
		    Document doc = node.getDocument();
		    if (doc != null) {
			spaceNormalizer.processSpace((Element) node);
		    }
		}
		break;

	    default:
		break;
	    }
	}
    }

    // ----------------------------------------------------------------------

    protected static final String filterText(String text, Node context) {
	// Single-line text is only filtered. Multi-line text with a context is also compressed, unless
	// its enclosing element (the parent of a text node, or the element itself) preserves space; a
	// context of any other node kind leaves parent null, so nothing is compressed.
	text = XMLText.filterText(text);

	if (text.indexOf('\n') >= 0 && context != null) {
	    // Multi-line text. Compress whitespace if this text is not
	    // allowed to contain significant whitespace.

	    Element parent = null;

	    switch (context.getType()) {
	    case TEXT:
		parent = context.getParentElement();
		break;

	    case ELEMENT:
		parent = (Element) context;

	    default:
		break;
	    }

	    if (parent != null && !DocumentTypeUtil.hasPreserveSpace(parent)) {
		text = XMLText.compressWhiteSpace(text);
	    }
	}

	return text;
    }

    /**
     * The range can be replaced only when Node.sameInclusion is false both between first and its
     * previous sibling and between last and its next sibling.
     */
    protected static final boolean canReplaceRange(Node first, Node last) {
	Node previous = first.getPreviousSibling();
	Node next = last.getNextSibling();

	return (!Node.sameInclusion(first, previous) && 
                !Node.sameInclusion(last, next));
    }

    // Check whether pasting a clipboard's content in some element would be
    // legal with respect to the document containing the element.

    protected static final boolean canPasteInclusions(Document doc,
                                                      Node[] nodes) {
        // The target document's entity declarations and XInclusion schemes are read once and used
        // to judge every inclusion found in the pasted nodes, including nodes nested inside pasted
        // elements.
        if (XMLClipboard.isPlainText(nodes)) {
            // Text is always OK.
            return true;
        }

        Entities entities =
            (Entities) doc.getProperty(com.obdelio.xml.doc.Constants.ENTITIES_PROPERTY);
        XInclusionScheme[] schemes =
            (XInclusionScheme[]) doc.getProperty(com.obdelio.xml.doc.Constants.XINCLUSION_SCHEMES_PROPERTY);

        for (int i = 0, len = nodes.length; i < len; ++i) {
            Node node = nodes[i];
            // For nodes [a, b, c] where a and b come from the same inclusion X, X is checked once,
            // j stops at 2, i becomes 1 and the loop's ++i resumes at c.
            Inclusion inclusion = node.getInclusion();

            if (inclusion != null) {
                if (!isCompatibleInclusion(inclusion, entities, schemes)) {
                    return false;
                } else {
                    // Skip all other nodes included by the same inclusion.
                    int j;
                    for (j = i+1; j < len; ++j) {
                        if (nodes[j].getInclusion() != inclusion) {
                            break;
                        }
                    }
                    i = j-1;
                }
            } else if (node.getType() == Node.Type.ELEMENT) {
                if (!canPasteInclusions((Element) node, entities, schemes)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    private static final boolean isCompatibleInclusion(Inclusion inclusion,
                                                       Entities entities,
                                                       XInclusionScheme[] schemes) {
        // An entity reference is accepted only if the target declares an entity with the same name
        // and an equal origin. An XInclusion is accepted only if its scheme name is among the
        // target's schemes. Any other kind of inclusion is rejected.
        if (inclusion instanceof EntityRef) {
            if (entities == null) {
                return false;
            }

            EntityRef ref = (EntityRef) inclusion;
            EntityDecl decl = entities.get(ref.name);

            if (decl == null || !decl.origin.equals(ref.origin)) {
                return false;
            }
        } else if (inclusion instanceof XInclusion) {
            if (schemes == null) {
                return false;
            }

            String name = ((XInclusion) inclusion).getSchemeName();
            boolean found = false;
            for (int i = 0; i < schemes.length; ++i) {
                if (name.equals(schemes[i].getSchemeName())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    protected static final boolean canPasteInclusions(Element element,
                                                      Entities entities,
                                                      XInclusionScheme[] schemes) {
        // nextNode is computed before the skip loop, so a run of siblings sharing one inclusion is
        // tested once and the walk resumes after the run.
        for (Node node = element.getFirstChild(); node != null; ) {
            Node nextNode = node.getNextSibling();
            Inclusion inclusion = node.getInclusion();

            if (inclusion != null) {
                // Skip all other nodes included by the same inclusion.
                for (; nextNode != null && nextNode.getInclusion() == inclusion; ) {
                    nextNode = nextNode.getNextSibling();
                }

                if (!isCompatibleInclusion(inclusion, entities, schemes)) {
                    return false;
                }
            } else if (node.getType() == Node.Type.ELEMENT) {
                if (!canPasteInclusions((Element) node, entities, schemes)) {
                    return false;
                }
            }

            node = nextNode;
        }

        return true;
    }

    protected Element createInstance(Element parent, ElementType parentType,
                                     Field field, ElementTemplate template) {
        // The child type comes from the parent's type for this field and the template's element
        // name, and the new element is a copy of the template, built with the templates of the
        // parent's document.
        ElementType type = parentType.getChildElementType(field,
                                                          template.getElementName());
        if (type == null) {
            // Just to be safe...
            type = AnyElementType.INSTANCE;
        }

        return copyTemplate(template, type, parent,
                            getElementTemplates(parent));
    }
    
    protected Element copyTemplate(ElementTemplate template,
                                   ElementType type, Element parent,
                                   ElementTemplates templates) {
        // The copy is made from the expanded template. Without a prefix mapping, Templates.expand
        // is skipped; if preparing or expanding throws, the unexpanded copy is kept. Either way
        // the result is whitespace-normalized against type and parent.
        Element element = template.copyElement(templates);

        PrefixToNamespace prefixToNS = template.getPrefixToNamespace();
        if (prefixToNS != null) {
            try {
                Element prepared =
                    (Element) Templates.prepare(element, prefixToNS);

                ExprContextImpl context = new ExprContextImpl();
                if (parent != null) {
                    // The parentElement variable is bound to the insertion parent, so template
                    // expressions can refer to it; it is left unbound when parent is null.
                    context.setGlobalVariable(Name.get("parentElement"),
                                              new NodeSetVariant(new SingleNodeIterator(parent)));
                }
                element = (Element) Templates.expand(prepared, element,
                                                     context);
            } catch (Exception e) {
                // Ignore.
            }
        }

        spaceNormalizer.processSpace(element, type, parent);
        return element;
    }

    /**
     * The templates are a property of the given element's document, so the result depends on which
     * document the parent belongs to.
     */
    protected static final ElementTemplates
        getElementTemplates(Element template) {
        return (ElementTemplates)
            template.getDocument().getProperty(Constants.ELEMENT_TEMPLATES_PROPERTY);
    }

    protected Element createInstance(Element parent, ElementType parentType,
                                     Field field, Name elementName) {
        ElementType type = parentType.getChildElementType(field, elementName);
        if (type == null) {
            // Just to be safe...
            type = AnyElementType.INSTANCE;
        }

        // The resolved child type is passed on as the type of the element being created; the
        // three-argument overload uses its parentType argument in that sense.
        return createInstance(parent, type, elementName);
    }

    protected Element createInstance(Element parent, ElementType parentType,
                                     Name elementName) {
        // Without templates on the parent's document, the type creates the element directly. With
        // templates, an override for this name is looked up with parent as both parent and
        // context, and copied if found. Otherwise a plain instance is created and then its
        // descendants are replaced with overrides where possible.
        ElementTemplates templates = getElementTemplates(parent);

        if (templates == null) {
            return parentType.createInstance(elementName, createInstanceOptions);
        } else {
            ElementTemplate template = getOverride(parentType, elementName,
                                                   false, // attributes
                                                   parent, // parent
                                                   parent, // context
                                                   templates);

            if (template != null) {
                return copyTemplate(template, parentType, parent, templates);
            } else {
                Element element = parentType.createInstance(elementName,
                                                            createInstanceOptions);
                processInstance(element, parentType, parent, templates);
                return element;
            }
        }
    }

    /**
     * Scratch Structure that receives getStructure results which getOverride only uses as a yes/no
     * answer.
     */
    private static Structure notUsed = new Structure();

    private static final ElementTemplate getOverride(ElementType childType, 
                                                     Name childName, 
                                                     boolean checkAttributes,
                                                     Element parent, 
                                                     Element context,
                                                     ElementTemplates templates) {
        // Override candidates are tried in array order. The first whose parent XPath is absent or
        // matches, and whose expanded element validates against childType, wins. With
        // checkAttributes, templates without attributes are skipped in this first pass.
        ElementTemplate[] overrides = templates.getOverride(childName);
        if (overrides == null) {
            // No override.
            return null;
        }
        
        if (childType == null || childType instanceof AnyElementType) {
            // No usable childType: no override is returned.
            return null;
        }
        
        boolean hasOverrideWithXsiType = false;

        for (int i = 0; i < overrides.length; ++i) {
            ElementTemplate override = overrides[i];
            Element element = override.getElement(templates);

            if (checkAttributes && element.getAttributeCount() == 0) {
                continue;
            }

            XPath parentXPath = override.getParentXPath();
            if (parentXPath == null || match(parentXPath, parent, context)) {
                boolean ok = childType.getStructure(element, true, notUsed);
                if (ok) {
                    return override;
                } else if (!hasOverrideWithXsiType) {
                    // Records whether some candidate with a matching parent failed validation but
                    // carries an xsi:type attribute; only then does the second pass run.
                    hasOverrideWithXsiType = 
                        element.hasAttribute(Name.XSI_TYPE);
                }
            }
        }

        if (hasOverrideWithXsiType) {
            // The second pass returns the first candidate with a matching parent that has
            // xsi:type, without validating it against childType.
            for (int i = 0; i < overrides.length; ++i) {
                ElementTemplate override = overrides[i];

                XPath parentXPath = override.getParentXPath();
                if (parentXPath == null || match(parentXPath, parent, context)) {
                    // And now try to find an override with an xsi:type attribute.
                    
                    Element element = override.getElement(templates);
                    if (element.hasAttribute(Name.XSI_TYPE)) {
                        return override;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Whitespace is normalized only when at least one descendant was replaced by an override copy.
     */
    private void processInstance(Element element, ElementType elementType,
                                 Element parent, ElementTemplates templates) {
        if (processInstance1(element, elementType, parent, templates)) {
            spaceNormalizer.processSpace(element, elementType, parent);
        }
    }

    private static final boolean processInstance1(Element parent, 
                                                  ElementType parentType, 
                                                  Element context,
                                                  ElementTemplates templates) {
        // A fresh Structure is used because this method recurses; the shared field or notUsed
        // would be overwritten by the nested calls.
        Structure structure = new Structure();
        boolean ok = parentType.getStructure(parent, true, structure);
        if (!ok) {
            return false;
        }

        boolean changed = false;
        int k = 0;

        // k counts every child node, not only elements, because structure.childNodeItems is
        // indexed by child position. For children [text, elem], elem reads item 1.
        for (Node node = parent.getFirstChild(); node != null; ++k) {
            // The next sibling is taken before processing, because processInstance2 may replace
            // this element with a new node.
            Node nextNode = node.getNextSibling();

            if (! (node instanceof Element)) {
                node = nextNode;
                continue;
            }

            Element element = (Element) node;

            ElementType elementType = parentType.getChildElementType((Field) structure.childNodeItems[k], element.getName());
            if (elementType == null) {
                // Just to be safe...
                elementType = AnyElementType.INSTANCE;
            }

            // Overrides are looked up with the direct parent and the original insertion element as
            // context; if no override applies, the element's own children are processed
            // recursively.
            if (processInstance2(element, elementType, parent, context, templates)) {
                changed = true;
            }

            node = nextNode;
        }

        return changed;
    }

    private static final boolean processInstance2(Element element, 
                                                  ElementType elementType,
                                                  Element parent, 
                                                  Element context, 
                                                  ElementTemplates templates) {
        ElementTemplate override = getOverride(elementType, element.getName(), 
                                               false, // attributes 
                                               parent, context, 
                                               templates);
        if (override != null) {
            Element newElement = override.copyElement(templates);
            parent.replaceChild(element, newElement);
            return true;
        }

        return processInstance1(element, elementType, context, templates);
    }

    private static final boolean match(XPath xpath, Element context, 
                                       Element parent) {
        // When both elements are the same, the XPath's own match is used. Otherwise each path is
        // matched by hand, so that a walk that runs out of ancestors at a detached element can
        // continue at the second element.
        if (context == parent) {
            return xpath.match(context);
        } else { 
            Path[] paths = xpath.getPaths();
            for (int i = 0; i < paths.length; ++i) {
                if (match(paths[i], context, parent)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final boolean match(Path path, Element context, 
                                       Element parent) {
        Step[] steps = path.getSteps();
        return match(steps, steps.length, path.isAbsolute(), context, parent);
    }

    private static final boolean match(Step[] steps, int stepCount, 
                                       boolean pathAbsolute,
                                       Node node, Element parent) {
        // Steps are matched from last to first while moving up from node. When node has no parent,
        // the walk continues once at the given parent, which is then cleared so that fallback
        // happens only once.
        for (int i = stepCount-1; i >= 0; --i) {
            Step step = steps[i];

            switch (step.getAxis()) {
            case SELF:
                if (node == null || !match(step, node)) {
                    return false;
                }
                break;

            // Descendant-or-self tries the remaining steps at this node and then at each ancestor
            // in turn, returning true at the first place where they all match.
            case DESCENDANT_OR_SELF:
                if (node == null || !match(step, node)) {
                    return false;
                }

                // Search for a node matching another sub-step of 'steps'. 
                while (node != null) {
                    if (match(steps, i, pathAbsolute, node, parent)) {
                        return true;
                    }

                    // Try the next ancestor of 'node'. 
                    node = node.getParent();
                    if (node == null && parent != null) {
                        node = parent;
                        parent = null;
                    }
                }

                return false;

            case CHILD:
                if (node == null || !match(step, node)) {
                    return false;
                }

                // Child steps move exactly one level up. For steps [child a, child b] and an
                // element b whose parent is a, b matches, then a matches, and the walk stops at
                // a's parent.
                node = node.getParent();
                if (node == null && parent != null) {
                    node = parent;
                    parent = null;
                }
                break;

            // Attribute steps never match an element, so such a path never selects a parent.
            case ATTRIBUTE: 
                return false;

            default:
                throw new RuntimeException("unknown Step axis " + step.getAxis());
            }
        }

        // For an absolute path, the walk must end on a Document; a tree that is only connected
        // through the fallback parent fails unless the ancestors reached include the document.
        if (pathAbsolute) {
	    return (node != null && (node instanceof Document));
        } else {
            return true;
        }
    }

    private static final boolean match(Step step, Node node) {
	switch (step.getTest()) {
	case NODE:
	case ALL:
	    return true;

	case NAME:
            if (node instanceof Element) {
		// Names and namespaces are compared by reference, so they must be the same instance to
		// count as equal.
		return (((Element) node).getName() == step.getTestedName());
            } else {
                return false;
            }

	case NAMESPACE:
	    if (node instanceof Element) {
		return (((Element) node).getNamespace() == step.getTestedNamespace());
	    } else {
                return false;
            }

	default:
	    throw new RuntimeException("unknown Step test " + step.getTest());
	}
    }

    // ----------------------------------------------------------------------

    protected final boolean copyAttributes(Element source, Element dest, 
                                           ElementType type, 
                                           boolean keepAttributeIds) {
	// The buffer is first filled with copies of dest's attributes. Each source attribute absent
	// from dest is then appended on trial and kept only if the type's attribute structure still
	// accepts the set; otherwise n2 is decremented to drop it again.
	int nattrs = source.getAttributeCount();
	if (nattrs == 0) {
	    return true;
	}

	int n2 = dest.getAttributeCount();
	Attribute[] attrs = getAttributeList(nattrs+n2);
        if (n2 > 0) {
            n2 = 0;

            Iterator iterator = dest.getAttributes();
            while (iterator.hasNext()) {
                Attribute a = (Attribute) iterator.next();
        
                Attribute b = attrs[n2++];
                b.name = a.name;
                b.value = a.value;
            }            
        }
        
        Node[] children = dest.getChildren();
        final int nchildren = children.length;

	Iterator iterator = source.getAttributes();
	while (iterator.hasNext()) {
	    Attribute a = (Attribute) iterator.next();

	    if (dest.hasAttribute(a.name)) {
		continue;
	    }

            Attribute b = attrs[n2++];
            b.name = a.name;
            b.value = a.value;

            boolean ok = type.getAttributeStructure(attrs, n2, children, nchildren, false, structure);
            if (!ok) {
                --n2;
                continue;
            }

            assert a.name.equals(structure.attributeNames[n2-1]);
            Field attrField = structure.attributeFields[n2-1];

            AttributeType attrType = type.getAttributeType(attrField, a.name);
            if (attrType == null) {
                // Just to be safe...
                attrType = AnyAttributeType.INSTANCE;
            }

            String value = a.value;

            DataType attrDataType = attrType.getAttributeDataType();
            // Without keepAttributeIds, an ID attribute gets a fresh unique value if it is
            // required; if it is optional, it is dropped so that the copy does not duplicate an
            // ID.
            if ((attrDataType instanceof IDDataType) && !keepAttributeIds) {
                if (type.isRequiredAttribute(attrField)) {
                    value = DocumentTypeUtil.generateUniqueId();
                } else {
                    value = null;
                    --n2;
                }
            }

            if (value != null) {
                Data data = null;
                
                try {
                    // A value that fails to parse for the attribute's data type is not copied, and
                    // neither is one that differs from a fixed value; only accepted values are put
                    // on dest.
                    data = attrDataType.parseData(value, dest, 
                                                  UncheckedUnparsedEntities.INSTANCE);
                } catch (DataFormatException ignored) {
                }

                if (data == null) {
                    // Invalid value.
                    --n2;
                } else {
                    Data fixedData = attrType.getAttributeFixedValue();

                    if (fixedData != null && !fixedData.equals(data)) {
                        // Fixed attributes can never be modified in the 
                        // target element.
                        --n2;
                    } else  {
                        dest.putAttribute(a.name, value);
                    }
                }
            }
        }
	
	return true;
    }

    // Check whether putting a field of some element inside its parent element
    // would give a valid structure for the parent element.

    protected final boolean checkPossibleField(Element parent, 
                                               ElementType parentType, 
                                               Field field, Node[] children, 
                                               int nchildren, String text,
                                               ElementTemplates templates) {
	// A field without a name cannot become an element, so it is rejected. A data-only element type
	// also needs text that parses as its data type; null text fails.
	Name elementName = field.getFieldName();
	if (elementName == null) {
	    return false;
	}

	ElementType elementType = 
            parentType.getChildElementType(field, elementName);

	if (elementType == null) {
	    // Just to be safe...
	    elementType = AnyElementType.INSTANCE;
	}

	if (elementType.getElementContentType() == ContentType.DATA) {
	    boolean ok = false;

	    if (text != null) {
		try {
		    elementType.getElementDataType().parseData(text, parent,
							       UncheckedUnparsedEntities.INSTANCE);
		    ok = true;
		} catch (DataFormatException e) {
		    // ok stays false.
		}
	    }

	    if (!ok) {
		return false;
	    }
	}

	boolean ok;

	// When the type can check attribute structure, the children are tested with no attributes at
	// all.
	if (elementType.canCheckAttributeStructure()) {
	    ok = elementType.getElementStructure(NO_ATTRIBUTES, 0, children, 
                                                 nchildren, false, structure);
            return ok;
	} else {
	    // Optimism...

	    Field[] attrFields = elementType.getAttributeFields();
	    int nattrs = attrFields.length;
	    Attribute[] attrs = getAttributeList(nattrs);
            
            int k = 0;

	    // Otherwise each required attribute with a name is assumed present with an empty value,
	    // and the children are tested with that attribute set.
	    for (int i = 0; i < nattrs; ++i) {
		Field attrField = attrFields[i];
		Name attrName;

		if (elementType.isRequiredAttribute(attrField) &&
                    (attrName = attrField.getFieldName()) != null) {
		    Attribute attr = attrs[k++];
                    attr.element = null;
		    attr.name = attrName;
		    attr.value = "";
		}
	    }

	    ok = elementType.getStructure(attrs, k, children, nchildren,
                                          false, structure);
	    // The structure answer is final if it passed, if any required attribute was assumed, or if
	    // the type has no attribute fields; only an optional-attributes-only failure goes on to
	    // try an override.
	    if (ok || k > 0 || nattrs == 0) {
		return ok;
	    }

	    if (templates == null) {
		return false;
	    }

	    // The attributes of an override template that has at least one attribute stand in for the
	    // missing ones. Their values are copied, but only the names matter for the structure test.
	    ElementTemplate override = getOverride(elementType, elementName, 
                                                   true, // attributes!
                                                   parent, parent, templates);
	    if (override != null) {
		Element element = override.getElement(templates);

		attrs = getAttributeList(element.getAttributeCount());

                k = 0;
		Iterator iterator = element.getAttributes();
		while (iterator.hasNext()) {
		    Attribute a = (Attribute) iterator.next();		    

		    Attribute b = attrs[k++];
		    b.name = a.name;
		    b.value = a.value; // Ignored. Never mind.
		}

		return elementType.getStructure(attrs, k, children, nchildren, 
                                                false, structure);
	    } else {
		return false;
	    }
	}
    }

    /**
     * The buffer grows to the larger of the request and twice its current length, for example
     * length 3 and size 5 gives 6, and size 10 gives 10; the old contents are not carried over.
     */
    protected final Node[] getNodeList(int size) {
	if (size > nodeList.length) {
	    nodeList = new Node[Math.max(size, 2*nodeList.length)];
	}

	return nodeList;
    }

    protected final Node[] getNodeList2(int size) {
	if (size > nodeList2.length) {
	    nodeList2 = new Node[Math.max(size, 2*nodeList2.length)];
	}

	return nodeList2;
    }

    protected final Item[] getItemList(int size) {
	if (size > itemList.length) {
	    itemList = new Item[Math.max(size, 2*itemList.length)];
	}

	return itemList;
    }

    /**
     * Unlike the node and item buffers, existing Attribute objects are kept, and every new slot
     * gets a fresh Attribute, so callers can write into any slot without a null check.
     */
    protected final Attribute[] getAttributeList(int size) {
	if (size > attributeList.length) {
	    Attribute[] attrs = new Attribute[Math.max(size, 2*attributeList.length)];
	    System.arraycopy(attributeList, 0, attrs, 0, attributeList.length);
	    for (int i = attributeList.length; i < attrs.length; ++i) {
		attrs[i] = new Attribute();
	    }
	    attributeList = attrs;
	}

	return attributeList;
    }

    // ----------------------------------------------------------------------

    protected static final Attribute[] NO_ATTRIBUTES = new Attribute[0];
}
