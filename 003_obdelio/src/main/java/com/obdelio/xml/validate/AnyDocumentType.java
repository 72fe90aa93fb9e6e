package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
A DocumentType for documents with no associated schemas.
<p>
This DocumentType only checks xml:id attributes: checkDocument reports
ill-formed and multiply defined xml:id values.
@see AnyElementType
*/
public class AnyDocumentType implements DocumentType
{
	public static final AnyDocumentType INSTANCE = new AnyDocumentType();

	@Override
	public boolean equals(Object other) {
		// Any AnyDocumentType instance, including a subclass instance, equals any other.
		return (other != null && (other instanceof AnyDocumentType));
	}

	/**
	Returns SchemaKind.NONE.
	*/
	public SchemaKind getSchemaKind() {
		return SchemaKind.NONE;
	}

	/**
	Returns null.
	*/
	public Namespace[] getTargetNamespaces() {
		return null;
	}

	/**
	Returns null.
	*/
	public URL[] getSchemaURLs() {
		return null;
	}

	/**
	Returns null.
	*/
	public PrefixEntry[] getSchemaDeclaredPrefixes() {
		return null;
	}

	/**
	Checks that all xml:id attributes are well-formed and unique and returns
	a Diagnostic for each error.
	*/
	public Diagnostic[] checkDocument(Document document)
	{
		HashMap map = new HashMap();
		// Ids are keyed by their whitespace-collapsed value, so " a " and "a" count as the same
		// id.
		doCollectIds(document.getRootElement(), map);

		ArrayList d = new ArrayList();

		Iterator iter = map.values().iterator();
		while (iter.hasNext()) {
			IdEntry entry = (IdEntry) iter.next();

			// An ill-formed id is reported once, on elements[0], and its duplicates are then not
			// reported.
			if (!XMLText.isNCName(entry.id)) {
				d.add(
					new DiagnosticImpl(entry.elements[0],
						Msg.msg("ADT.notAnID", entry.id),
						Diagnostic.Severity.INVALID_DATA)
				);
			} else if (entry.elements.length > 1) {
				Element[] elements = entry.elements;

				// elements[0] is kept as the owner of the id. Each other element carrying the same
				// id gets a DUPLICATE_ID diagnostic.
				for (int i = 1; i < elements.length; ++i) {
					d.add(
						new DiagnosticImpl(elements[i],
							Msg.msg("ADT.multiplyDefinedID", entry.id),
							Diagnostic.Severity.INVALID_REFERENCE,
							"DUPLICATE_ID", entry.id)
					);
				}
			}
		}

		// Diagnostic order follows HashMap iteration, not document order.
		DiagnosticImpl[] diagnostics = new DiagnosticImpl[d.size()];
		d.toArray(diagnostics);

		return diagnostics;
	}

	/**
	Returns null.
	*/
	public ElementType getElementType(Element element) {
		return null;
	}

	/**
	Returns element's given attribute or its default value.
	@param name a fully-qualified name.
	@return element's given attribute or its default value; null when
		the attribute is not specified and has no default value.
	*/
	public String getElementAttribute(Element element, Name name,
		AttributeDefaultValue defaults)
	{
		return getAttribute(element, name, defaults);
	}

	protected final static String getAttribute(Element element, Name name,
		AttributeDefaultValue defaults)
	{
		String value = element.getAttribute(name);
		if (value == null && defaults != null) {
			value = defaults.getAttributeDefaultValue(element, name);
		}

		return value;
	}

	/**
	Looks up the given attribute (or its default value) on element and then
	on its ancestor elements.
	*/
	public String lookupElementAttribute(Element element, Name name,
		AttributeDefaultValue defaults)
	{
		return lookupAttribute(element, name, defaults);
	}

	protected final static String lookupAttribute(Element element,
		Name name, AttributeDefaultValue defaults)
	{
		Tree tree = element;

		// Nearest value wins. The element's own attribute or default is tried first, then each
		// ancestor's, stopping at the first non-element.
		while (tree.getType() == Node.Type.ELEMENT) {
			String value = getAttribute((Element) tree, name, defaults);
			if (value != null) {
				return value;
			}

			tree = tree.getParent();
		}

		return null;
	}

	/**
	Compares xml:id attribute values.
	@see DocumentType#findElementById
	*/
	public Element[] findElementById(Element context, String id,
		boolean caseSensitive)
	{
		ArrayList found = new ArrayList();
		doFindElementById(context, id, found);

		int n = found.size();

		// Null, not an empty array, when no element matches.
		if (n == 0) {
			return null;
		} else {
			Element[] elements = new Element[n];
			found.toArray(elements);
			return elements;
		}
	}

	private final static void doFindElementById(Element element, String id,
		ArrayList<Element> found)
	{
		String s = element.getAttribute(Name.XML_ID);
		String collapsed;

		// The stored value is collapsed before comparing, but id itself is not. A caller passing "
		// a " therefore never matches.
		if (s != null && (collapsed = XMLText.collapseWhiteSpace(s)).equals(id)) {
			found.add(element);
		}

		// All matches are collected, not only the first, over context and every descendant
		// element.
		Node child = element.getFirstChild();
		while (child != null) {
			if (child.getType() == Node.Type.ELEMENT) {
				doFindElementById((Element) child, id, found);
			}

			child = child.getNextSibling();
		}
	}

	/**
	@see DocumentType#collectIds
	*/
	public void collectIds(Element context, Map<String, IdEntry> idTable)
	{
		// Clear first so that entries from an earlier call do not survive.
		if (!idTable.isEmpty()) {
			idTable.clear();
		}

		doCollectIds(context, idTable);
	}

	private final static void doCollectIds(Element element,
		Map<String, IdEntry> idTable)
	{
		String s = element.getAttribute(Name.XML_ID);

		if (s != null) {
			// Can't add more than one mapping for a given id.
			String id = XMLText.collapseWhiteSpace(s);

			// A later element with the same collapsed id is added to the existing entry instead of
			// replacing it. checkDocument relies on this to detect duplicates.
			IdEntry entry = idTable.get(id);
			if (entry == null) {
				idTable.put(id, new IdEntry(id, element));
			} else {
				entry.addElement(element);
			}
		}

		Node child = element.getFirstChild();
		while (child != null) {
			if (child.getType() == Node.Type.ELEMENT) {
				doCollectIds((Element) child, idTable);
			}

			child = child.getNextSibling();
		}
	}

	/**
	Initializes idrefList as an empty list.
	*/
	public void collectIdRefs(Element element, List<IdRefItem> idrefList)
	{
		// Nothing declares IDREF attributes here, so the list is only emptied.
		if (!idrefList.isEmpty()) {
			idrefList.clear();
		}
	}
}
