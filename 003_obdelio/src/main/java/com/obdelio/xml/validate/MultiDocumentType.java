package com.obdelio.xml.validate;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Document type comprising a "main" sub-document type and
 * one ore more "auxiliary" sub-document types.
 *
 * <p>MultiDocumentType applies the main sub-document type to any
 * element which does not belong to a namespace associated with any
 * auxiliary sub-document type. And applies the corresponding auxiliary
 * sub-document type to any element which belongs to a namespace
 * associated with it. See {@link #getValidationRoot
 * getValidationRoot}. More precisely, an element belonging to a
 * namespace associated with an auxiliary sub-document type is handled
 * as an independent sub-document (with its associated sub-document
 * type) embedded into (wrapped by) a bigger document (wrapped by the
 * main sub-document type).</p>
 *
 * <p>The auxiliary sub-document type is applied to an element if:</p>
 *
 * <ul>
 *
 * <li>the namespace of the element is associated with it and</li>
 *
 * <li>the parent of the element - if any - does not belong to the same
 * namespace.</li>
 *
 * </ul>
 *
 * <p><b>Multithreading</b>: Not MT-safe.</p>
 */
public final class MultiDocumentType implements DocumentType
{
    /**
     * Reference-compared with the other side's field in equals, as are the aux types and
     * namespaces.
     */
    public final SubDocumentType mainDocumentType;

    /**
     * Parallel to auxNamespaces: auxDocumentTypes[k] applies to elements whose namespace is
     * auxNamespaces[k].
     */
    public final SubDocumentType[] auxDocumentTypes;
    public final Namespace[] auxNamespaces;

    /**
     * Merged from all sub-document types, main first; null rather than empty when none declares
     * any.
     */
    public final URL[] schemaURLs;
    public final PrefixEntry[] schemaDeclaredPrefixes;

    private boolean checkIDs = false;

    /**
     * A URL or prefix entry from an aux type is added only if not already present, so main [a, b]
     * plus aux [b, c] gives [a, b, c]. Entries within the main type's own arrays are not compared
     * with each other.
     */
    public MultiDocumentType(SubDocumentType mainDocumentType,
			       SubDocumentType[] auxDocumentTypes,
			       Namespace[] auxNamespaces)
    {
	this.mainDocumentType = mainDocumentType;
	this.auxDocumentTypes = auxDocumentTypes;
	this.auxNamespaces = auxNamespaces;

	ArrayList urlList = new ArrayList();
	ArrayList prefixList = new ArrayList();
	URL[] urls;
	PrefixEntry[] prefixes;

	urls = mainDocumentType.getSchemaURLs();
	if (urls != null) {
	    for (int i = 0; i < urls.length; ++i) {
		urlList.add(urls[i]);
	    }
	}

	prefixes = mainDocumentType.getSchemaDeclaredPrefixes();
	if (prefixes != null) {
	    for (int i = 0; i < prefixes.length; ++i) {
		prefixList.add(prefixes[i]);
	    }
	}

	for (int i = 0; i < auxDocumentTypes.length; ++i) {
	    SubDocumentType auxType = auxDocumentTypes[i];
	    int j;

	    urls = auxType.getSchemaURLs();
	    if (urls != null) {
		for (j = 0; j < urls.length; ++j) {
		    URL url = urls[j];
		    if (!urlList.contains(url)) {
			urlList.add(url);
		    }
		}
	    }

	    prefixes = auxType.getSchemaDeclaredPrefixes();
	    if (prefixes != null) {
		for (j = 0; j < prefixes.length; ++j) {
		    PrefixEntry pe = prefixes[j];
		    if (!prefixList.contains(pe)) {
			prefixList.add(pe);
		    }
		}
	    }
	}

	// An empty merge is stored as null, not as a zero-length array.
	int len = urlList.size();
	if (len == 0) {
	    this.schemaURLs = null;
	} else {
	    this.schemaURLs = new URL[len];
	    urlList.toArray(this.schemaURLs);
	}

	len = prefixList.size();
	if (len == 0) {
	    this.schemaDeclaredPrefixes = null;
	} else {
	    this.schemaDeclaredPrefixes = new PrefixEntry[len];
	    prefixList.toArray(this.schemaDeclaredPrefixes);
	}
    }

    /**
     * Activate or deactivate checking for duplicate IDs.
     *
     * <p>If activated then {@link #checkDocument checkDocument} also
     * reports duplicate IDs, provided that no other problem has been
     * found. Deactivated by default.</p>
     */
    public void setCheckIDs(boolean on) {
	this.checkIDs = on;
    }

    public boolean getCheckIDs() {
	return checkIDs;
    }

    public static final class ValidationRoot
    {
	public Element validationRoot;
	public SubDocumentType subDocumentType;

	public ValidationRoot(Element validationRoot,
			      SubDocumentType subDocumentType) {
	    this.validationRoot = validationRoot;
	    this.subDocumentType = subDocumentType;
	}
    }

    /**
     * Return the root of the sub-document containing the specified
     * element, together with the sub-document type applying to it.
     *
     * <p>This method searches <i>upwards</i> starting at the specified
     * element. The first element found which belongs to a namespace
     * associated with an auxiliary sub-document type, extended upwards
     * through its ancestors belonging to the same namespace, is the
     * root of the sub-document. If no such element is found then the
     * root is the topmost element and the main sub-document type
     * applies.</p>
     */
    public ValidationRoot getValidationRoot(Element element) {
	// doGetValidationRoot sets the subDocumentType field as a side effect, so it must run before
	// that field is read.
	Element validationRoot = doGetValidationRoot(element);
	return new ValidationRoot(validationRoot, subDocumentType);
    }

    public boolean equals(Object o) {
	if (o == null || !(o instanceof MultiDocumentType)) {
	    return false;
	}

	MultiDocumentType t = (MultiDocumentType) o;

	if (this.mainDocumentType != t.mainDocumentType) {
	    return false;
	}

	int n = auxDocumentTypes.length;
	if (n != t.auxDocumentTypes.length) {
	    return false;
	}

	for (int i = 0; i < n; ++i) {
	    if ((auxDocumentTypes[i] != t.auxDocumentTypes[i]) ||
		(auxNamespaces[i] != t.auxNamespaces[i])) {
		return false;
	    }
	}

	return true;
    }

    public int hashCode() {
	int h = System.identityHashCode(mainDocumentType);
	for (int i = 0; i < auxDocumentTypes.length; ++i) {
	    h = 31 * h + System.identityHashCode(auxDocumentTypes[i]);
	    h = 31 * h + System.identityHashCode(auxNamespaces[i]);
	}
	return h;
    }

    //--------------------------------------------------------------------

    public SchemaKind getSchemaKind() {
	return mainDocumentType.getSchemaKind();
    }

    public Namespace[] getTargetNamespaces() {
	return mainDocumentType.getTargetNamespaces();
    }

    public URL[] getSchemaURLs() {
	return schemaURLs;
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes() {
	return schemaDeclaredPrefixes;
    }

    /**
     * Checks each sub-document separately and appends their diagnostics in root order, main (or
     * enclosing) root first. The ID check runs only when checking reported nothing. It then
     * reports every element after the first one carrying the same ID: three elements with ID "x"
     * give two diagnostics.
     */
    public Diagnostic[] checkDocument(Document document) {
	Element element = document.getRootElement();

	Diagnostic[] diagnostics = null;
	int n;

	collectValidationRoots(element);
	n = validationRoots.size;
	// This local shadows the field. Entries at index n and above are unused placeholders, so
	// iterate up to n, not up to list.length.
	ValidationRoot[] validationRoots = this.validationRoots.list;

	rootLoop:
	for (int i = 0; i < n; i++) {
	    ValidationRoot validationRoot = validationRoots[i];

	    Diagnostic[] tmp =
		validationRoot.subDocumentType.checkDocument(validationRoot.validationRoot);

	    if (diagnostics == null) {
		diagnostics = tmp;

		for (int j = 0; j < tmp.length; ++j) {
		    Diagnostic.Severity localSeverity =
			diagnostics[j].getDiagnosticSeverity();

		    if (localSeverity == Diagnostic.Severity.INVALID_STRUCTURE) {
			// Once an invalid structure has been detected then
			// don't bother to check further.
			break rootLoop;
		    }
		}
	    } else {
		diagnostics =
		    ArrayUtil.insert(diagnostics, diagnostics.length, tmp);
	    }
	}

	if (checkIDs) {
	    if ((diagnostics == null) || (diagnostics.length == 0)) {
		// With IDs checked and no duplicate found, the result is the shared NO_DIAGNOSTICS rather
		// than null.
		diagnostics = null;

		HashMap map = new HashMap();

		doCollectIds(element, this.validationRoots, map);

		Iterator iter = map.values().iterator();
		while (iter.hasNext()) {
		    IdEntry idEntry = (IdEntry) iter.next();
		    if (idEntry.elements.length <= 1) {
			continue;
		    }

		    Element[] idElements = idEntry.elements;
		    for (int i = 1; i < idElements.length; ++i) {
			DiagnosticImpl d = new DiagnosticImpl(idElements[i],
	Msg.msg("MDT.multiplyDefinedID", idEntry.id),
			    Diagnostic.Severity.INVALID_REFERENCE,
			    "DUPLICATE_ID", idEntry.id);

			if (diagnostics == null) {
			    diagnostics = new Diagnostic[] {d};
			} else {
			    diagnostics =
				ArrayUtil.append(diagnostics, d);
			}
		    }
		}

		if (diagnostics == null) {
		    diagnostics = DiagnosticImpl.NO_DIAGNOSTICS;
		}
	    }
	}

	// Drops the Element references held by the reusable root list; every method that fills it
	// clears it before returning.
	this.validationRoots.clear();
	return diagnostics;
    }

    public ElementType getElementType(Element element) {
	// A detached element has no sub-document, so it gets no element type.
	if (element.getDocument() == null) {
	    return null;
	}

	// Also sets this.subDocumentType, which the next statement reads.
	Element validationRoot = doGetValidationRoot(element);
	ElementType elementType =
	    this.subDocumentType.getElementType(element, validationRoot);

	if (elementType == null) {
	    return null;
	}
	return new ElementTypeWrapper(elementType);
    }

    public String getElementAttribute(Element element, Name name,
	AttributeDefaultValue defaultValue) {
	// A detached element has no validation root, so the attribute is read without any schema.
	if (element.getDocument() == null) {
	    return AttributeUtil.getAttribute(element, name, defaultValue);
	}

	Element validationRoot = doGetValidationRoot(element);
	return subDocumentType.getElementAttribute(element, validationRoot,
	    name, defaultValue);
    }

    public String lookupElementAttribute(Element element, Name name,
	AttributeDefaultValue defaultValue) {
	if (element.getDocument() == null) {
	    return AttributeUtil.lookupAttribute(element, name, defaultValue);
	}

	Element validationRoot = doGetValidationRoot(element);
	return subDocumentType.lookupElementAttribute(element, validationRoot,
	    name, defaultValue);
    }

    public Element[] findElementById(Element subRoot, String id,
	boolean caseSensitive) {
	if (subRoot.getDocument() == null) {
	    // A disconnected element cannot have an ID.
	    return null;
	}

	collectValidationRoots(subRoot);
	int n = validationRoots.size;
	ValidationRoot[] validationRoots = this.validationRoots.list;
	int i;

	// Entry 0 is always the sub-document of subRoot and is searched from subRoot. Aux roots below
	// it are searched in full, from their own roots.
	ValidationRoot validationRoot = validationRoots[0];
	Element[] elements =
	    validationRoot.subDocumentType.findElementById(subRoot,
		validationRoot.validationRoot, id, caseSensitive);

	if (n > 1) {
	    for (i = 1; i < n; ++i) {
		validationRoot = validationRoots[i];

		Element[] elems =
		    validationRoot.subDocumentType.findElementById(
			validationRoot.validationRoot,
			validationRoot.validationRoot, id, caseSensitive);

		if (elems == null) {
		    continue;
		}

		if (elements == null) {
		    elements = elems;
		} else {
		    for (int j = 0; j < elems.length; ++j) {
			// The same element may be found through more than one sub-document; keep it once.
			if (ArrayUtil.find(elements, elems[j]) < 0) {
			    elements =
				ArrayUtil.append(elements, elems[j]);
			}
		    }
		}
	    }
	}

	this.validationRoots.clear();
	return elements;
    }

    public void collectIds(Element from, Map<String, IdEntry> map) {
	if (from.getDocument() == null) {
	    return;
	}

	collectValidationRoots(from);
	doCollectIds(from, this.validationRoots, map);
	this.validationRoots.clear();
    }

    /**
     * Fills map with the IDs seen from the first root, then merges in each aux sub-document's IDs.
     * An ID already in map gets the other element added to its entry, so an ID defined in two
     * sub-documents shows up as multiply defined.
     */
    private static void doCollectIds(Element from, ValidationRoots validationRoots,
                                     Map<String, IdEntry> map) {
	int n = validationRoots.size;
	ValidationRoot[] validationRoots2 = validationRoots.list;
	int i;

	ValidationRoot subDocument = validationRoots2[0];
	subDocument.subDocumentType.collectIds(from,
	    subDocument.validationRoot, map);

	if (n > 1) {
	    // We have auxiliary sub-documents to check for multiply
	    // defined IDs.
	    HashMap map2 = new HashMap();

	    for (i = 1; i < n; ++i) {
		// map2 is reused across aux roots; only the current root's IDs may be merged.
		map2.clear();

		subDocument = validationRoots2[i];
		subDocument.subDocumentType.collectIds(
		    subDocument.validationRoot, subDocument.validationRoot,
		    map2);

		Iterator iter = map2.values().iterator();
		while (iter.hasNext()) {
		    IdEntry idEntry = (IdEntry) iter.next();

		    IdEntry idEntry2 = map.get(idEntry.id);
		    if (idEntry2 == null) {
			map.put(idEntry.id, idEntry);
		    } else {
			for (int j = 0; j < idEntry.elements.length; j++) {
			    Element element = idEntry.elements[j];

			    if (!containsElement(idEntry2.elements, element)) {
				idEntry2.addElement(element);
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * References found through several sub-documents are merged into one item per element, and an
     * ID ref already listed for that element is not repeated. After merging, references holds the
     * map's values in IdentityHashMap iteration order, not in document order.
     */
    public void collectIdRefs(Element from, List<IdRefItem> references) {
	if (from.getDocument() == null) {
	    return;
	}

	collectValidationRoots(from);
	int n = validationRoots.size;
	ValidationRoot[] validationRoots2 = validationRoots.list;
	int i;

	ValidationRoot validationRoot = validationRoots2[0];
	validationRoot.subDocumentType.collectIdRefs(from,
	    validationRoot.validationRoot, references);

	if (n > 1) {
	    // Merge the ID references found in the auxiliary
	    // sub-documents, one item per element.
	    IdentityHashMap referenceMap = new IdentityHashMap();
	    IdRefItem reference;
	    IdRefItem currentReference;
	    int len = references.size();

	    for (i = 0; i < len; ++i) {
		reference = references.get(i);
		// Keyed by element identity, so two equal but distinct elements stay separate.
		referenceMap.put(reference.element, reference);
	    }
	    // Emptied here and refilled from referenceMap, which now holds the items already
	    // collected.
	    references.clear();

	    ArrayList m = new ArrayList();

	    for (i = 1; i < n; ++i) {
		validationRoot = validationRoots2[i];

		m.clear();
		validationRoot.subDocumentType.collectIdRefs(
		    validationRoot.validationRoot, validationRoot.validationRoot,
		    m);

		len = m.size();
		for (int j = 0; j < len; ++j) {
		    reference = (IdRefItem) m.get(j);

		    currentReference = (IdRefItem)
			referenceMap.get(reference.element);
		    if (currentReference == null) {
			referenceMap.put(reference.element, reference);
		    } else {
			for (int j2 = 0; j2 < reference.idRefs.length; ++j2) {
			    String idRef = reference.idRefs[j2];

			    if (!StringList.contains(currentReference.idRefs, idRef)) {
				currentReference.addIdRef(idRef);
			    }
			}
		    }
		}
	    }

	    Collection values = referenceMap.values();
	    references.addAll(values);
	}

	this.validationRoots.clear();
    }

    //--------------------------------------------------------------------

    private SubDocumentType subDocumentType = null;

    /**
     * Returns the root of the sub-document containing startingElement and sets subDocumentType to
     * match. Namespaces are compared by reference.
     */
    private Element doGetValidationRoot(Element startingElement) {
	Element validationRoot = null;
	Namespace validationRootNamespace = null;
	this.subDocumentType = null;

	// Search upwards, in a loop, starting at startingElement.
	// If you encounter an element which belongs to a namespace
	// associated with an auxiliary sub-document type then the root
	// is the highest ancestor of it still belonging to the same
	// namespace. If no such element is found then the root is the
	// topmost element.

	Element element = startingElement;

	while (true) {
	    Tree parent = element.getParent();
	    // The loop ends at the topmost element, whose parent is null or not an element, such as
	    // the document node.
	    if (parent == null || parent.getType() != Node.Type.ELEMENT) {
		break;
	    }

	    Element parentElement = (Element) parent;

	    // element is startingElement or one of its ancestors.

	    if (validationRoot == null) {
		Namespace elemNS = element.getNamespace();
		int k = indexOfNamespace(auxNamespaces, elemNS);

		if (k >= 0) {
		    validationRoot = element;
		    validationRootNamespace = elemNS;
		    this.subDocumentType = auxDocumentTypes[k];
		}
	    }

	    if (validationRoot != null) {
		// A parent in any other namespace, main or another aux namespace, closes the sub-document.
		if (parentElement.getNamespace() != validationRootNamespace) {
		    break;
		}

		validationRoot = parentElement;
	    }

	    element = parentElement;
	}

	// No aux-namespace element was found below the topmost element, so the topmost element reached
	// is the root; the main type applies unless that element is itself in an aux namespace.
	if (validationRoot == null) {
	    int k = indexOfNamespace(auxNamespaces, element.getNamespace());
	    validationRoot = element;
	    this.subDocumentType = (k >= 0) ? auxDocumentTypes[k] : mainDocumentType;
	}

	return validationRoot;
    }

    private static final int indexOfNamespace(Namespace[] namespaces,
	Namespace namespace) {
	int len = namespaces.length;

	for (int i = 0; i < len; ++i) {
	    if (namespace == namespaces[i]) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * Growable pool of ValidationRoot entries reused across calls to avoid allocating one per
     * root. Only the first size entries are meaningful; the rest hold nulls.
     */
    private static final class ValidationRoots
    {
	public ValidationRoot[] list;
	public int size = 0;

	public ValidationRoots() {
	    list = new ValidationRoot[10];
	    for (int i = 0; i < list.length; ++i) {
		list[i] = new ValidationRoot(null, null);
	    }
	}

	public void clear() {
	    if (size > 0) {
		ValidationRoot[] l = list;
		for (int i = 0; i < size; ++i) {
		    ValidationRoot r = l[i];
		    // Nulls the references so the pool does not keep elements of a previous document
		    // reachable.
		    r.validationRoot = null;
		    r.subDocumentType = null;
		}
		size = 0;
	    }
	}

	public void add(Element validationRoot,
			SubDocumentType subDocumentType) {
	    // Grows by doubling: 10, 20, 40 entries. The initial capacity of 10 keeps 2 * size from
	    // being zero.
	    if (size == list.length) {
		ValidationRoot[] tmp = new ValidationRoot[2 * size];
		System.arraycopy(list, 0, tmp, 0, size);
		for (int i = size; i < tmp.length; ++i) {
		    tmp[i] = new ValidationRoot(null, null);
		}
		list = tmp;
	    }

	    ValidationRoot v = list[size++];
	    v.validationRoot = validationRoot;
	    v.subDocumentType = subDocumentType;
	}
    }

    private ValidationRoots validationRoots = new ValidationRoots();

    /**
     * Entry 0 is the sub-document containing startingElement. Aux roots below it are added only
     * when that sub-document uses the main type; inside an aux sub-document, nested roots are not
     * collected.
     */
    private void collectValidationRoots(Element startingElement) {
	validationRoots.clear();

	Element validationRoot = doGetValidationRoot(startingElement);
	validationRoots.add(validationRoot, subDocumentType);

	if (subDocumentType == mainDocumentType) {
	    // Grab auxiliary sub-document roots from startingElement's
	    // children.

	    Node child = startingElement.getFirstChild();

	    while (child != null) {
		if (child.getType() == Node.Type.ELEMENT) {
		    Element childElem = (Element) child;
		    doCollectValidationRoots(childElem);
		}

		child = child.getNextSibling();
	    }
	}
    }

    /**
     * Depth-first search that stops at the first aux-namespace element on each path. Any deeper
     * aux elements belong to that element's sub-document and are never listed separately.
     */
    private void doCollectValidationRoots(Element from) {
	Namespace fromNS = from.getNamespace();
	int k = indexOfNamespace(auxNamespaces, fromNS);

	if (k >= 0) {
	    // Root of an auxiliary sub-document. Simply record it.

	    validationRoots.add(from, auxDocumentTypes[k]);
	} else {
	    // Search further, in depth, from's children.

	    Node child = from.getFirstChild();

	    while (child != null) {
		if (child.getType() == Node.Type.ELEMENT) {
		    Element childElem = (Element) child;
		    doCollectValidationRoots(childElem);
		}

		child = child.getNextSibling();
	    }
	}
    }

    private static final boolean containsElement(Element[] elements,
	Element element) {
	for (int i = 0; i < elements.length; ++i) {
	    if (element == elements[i]) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Wraps an ElementType so that a child element belonging to a
     * namespace associated with an auxiliary sub-document type, whose
     * parent belongs to another namespace, gets its element type from
     * that auxiliary sub-document type.
     */
    private final class ElementTypeWrapper implements ElementType {
	public final ElementType delegate;

	public ElementTypeWrapper(ElementType delegate) {
	    this.delegate = delegate;
	}

	//----------------------------------------------------------------

	public ContentType getElementContentType() {
	    return delegate.getElementContentType();
	}

	public DataType getElementDataType() {
	    return delegate.getElementDataType();
	}

	public Object getElementFixedValue() {
	    return delegate.getElementFixedValue();
	}

	public Object getElementDefaultValue() {
	    return delegate.getElementDefaultValue();
	}

	//----------------------------------------------------------------

	public Field[] getAttributeFields() {
	    return delegate.getAttributeFields();
	}

	public void getAttributeFields(Name attName, List<Field> fields) {
	    delegate.getAttributeFields(attName, fields);
	}

	public boolean isRequiredAttribute(Field field) {
	    return delegate.isRequiredAttribute(field);
	}

	public Data getAttributeDefaultValue(Name attName) {
	    return delegate.getAttributeDefaultValue(attName);
	}

	public Field[] getChildElementFields() {
	    return delegate.getChildElementFields();
	}

	public void getChildElementFields(Name childName, List<Field> fields) {
	    delegate.getChildElementFields(childName, fields);
	}

	//----------------------------------------------------------------

	public boolean canCheckAttributeStructure() {
	    return delegate.canCheckAttributeStructure();
	}

	public boolean checkStructure(Field[] fields, int len,
	    Item[] items, int nitems) {
	    return delegate.checkStructure(fields, len, items, nitems);
	}

	public boolean checkAttributeStructure(Field[] fields, int len,
	    Item[] items, int nitems) {
	    return delegate.checkAttributeStructure(fields, len, items, nitems);
	}

	public boolean checkElementStructure(Field[] fields, int len,
	    Item[] items, int nitems) {
	    return delegate.checkElementStructure(fields, len, items, nitems);
	}

	public boolean getStructure(Attribute[] attributes1, int n1,
	    Node[] children1, int n2, boolean excludeCommentItems, Structure result) {
	    return delegate.getStructure(attributes1, n1, children1, n2, excludeCommentItems,
		result);
	}

	public boolean getStructure(Element element1, boolean excludeCommentItems,
	    Structure result) {
	    return delegate.getStructure(element1, excludeCommentItems, result);
	}

	public boolean getAttributeStructure(Attribute[] attributes1, int n1,
	    Node[] children1, int n2, boolean excludeCommentItems, Structure result) {
	    return delegate.getAttributeStructure(attributes1, n1, children1, n2,
		excludeCommentItems, result);
	}

	public boolean getAttributeStructure(Element element1, boolean excludeCommentItems,
	    Structure result) {
	    return delegate.getAttributeStructure(element1, excludeCommentItems, result);
	}

	public boolean getElementStructure(Attribute[] attributes1, int n1,
	    Node[] children1, int n2, boolean excludeCommentItems, Structure result) {
	    return delegate.getElementStructure(attributes1, n1, children1, n2,
		excludeCommentItems, result);
	}

	public boolean getElementStructure(Element element1, boolean excludeCommentItems,
	    Structure result) {
	    return delegate.getElementStructure(element1, excludeCommentItems, result);
	}

	//----------------------------------------------------------------

	public AttributeType getAttributeType(Field field, Name attName) {
	    return delegate.getAttributeType(field, attName);
	}

	public ElementType getChildElementType(Field field, Name childName) {
	    ElementType type = delegate.getChildElementType(field, childName);

	    if (type == null) {
		return null;
	    }
	    return new ElementTypeWrapper(type);
	}

	/**
	 * Switches to the aux type only when the element has a parent element in a different
	 * namespace. The element then acts as its own validation root. Otherwise the wrapped type
	 * decides.
	 */
	public ElementType getChildElementType(Field field, Element element) {
	    ElementType elementType = null;

	    Namespace ns = element.getNamespace();
	    int k = indexOfNamespace(auxNamespaces, ns);

	    if (k >= 0) {
		Element parent = element.getParentElement();

		if (parent != null) {
		    if (parent.getNamespace() != ns) {
			SubDocumentType sdt = auxDocumentTypes[k];
			elementType = sdt.getElementType(element, element);
		    }
		}
	    }

	    if (elementType == null) {
		elementType = delegate.getChildElementType(field, element);
	    }

	    if (elementType == null) {
		return null;
	    }
	    return new ElementTypeWrapper(elementType);
	}

	public Element createInstance(Name name, int options) {
	    return delegate.createInstance(name, options);
	}

	/**
	 * Two wrappers are equal when their delegates are, whatever the enclosing MultiDocumentType.
	 */
	public boolean equals(Object o) {
	    if (o == null || !(o instanceof ElementTypeWrapper)) {
		return false;
	    }

	    ElementTypeWrapper w = (ElementTypeWrapper) o;
	    return delegate.equals(w.delegate);
	}

	public int hashCode() {
	    return delegate.hashCode();
	}
    }
}
