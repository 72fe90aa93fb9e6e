package com.obdelio.xmledit.edit;

import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs the structured edits of the content and of the attributes of
 * an element, the <em>edited element</em>, keeping it valid.
 * <p>
 * Each <code>canXXX</code> method tells whether the corresponding edit is
 * allowed: the edited element must be editable and, if its content is
 * currently valid, the content must remain valid after the edit. When its
 * content is already invalid, the content model does not restrict the
 * edits. The nodes passed as first and last child of a range are children of
 * the edited element; a null child to insert before means at the end.
 */
public class ElementEditor extends Editor
{
    protected Element editedElement;
    protected ElementType editedElementType;

    private final ArrayList<Node> content = new ArrayList<Node>();
    private final ArrayList<Field> scratchFields = new ArrayList<Field>();
    private final Structure probeStructure = new Structure();

    public ElementEditor(XMLClipboard xmlClipboard, DocumentType documentType,
                         Element editedElement)
    {
        super(xmlClipboard, documentType);
        setEditedElement(editedElement);
    }

    @Override
    public void setDocumentType(DocumentType documentType)
    {
        super.setDocumentType(documentType);
        if (editedElement != null) {
            resetEditedElement();
        }
    }

    // Edited element ---------------------------------------------------

    /**
     * Same as setEditedElement: the element whose content or attributes
     * are going to be edited.
     */
    public void editElement(Element element)
    {
        setEditedElement(element);
    }

    public void setEditedElement(Element element)
    {
        editedElement = element;
        editedElementType = null;
        if (element != null) {
            editedElementType = documentType.getElementType(element);
            if (editedElementType == null) {
                editedElementType = AnyElementType.INSTANCE;
            }
        }
    }

    /**
     * Updates what is known about the edited element after it has been changed by other means.
     */
    public void resetEditedElement()
    {
        setEditedElement(editedElement);
    }

    public Element getEditedElement()
    {
        return editedElement;
    }

    public ElementType getEditedElementType()
    {
        return editedElementType;
    }

    /**
     * Returns the attribute fields and the child items matched by the
     * attributes and the children of the edited element. When the element is
     * invalid, these are the loose fields of any element.
     */
    public StructureInfo getEditedElementStructureInfo()
    {
        if (editedElement == null) {
            return null;
        }
        Structure s = new Structure();
        if (!editedElementType.getStructure(editedElement, false, s)) {
            s.clear();
            AnyElementType.INSTANCE.getStructure(editedElement, false, s);
        }
        return new StructureInfo(s, editedElementType);
    }

    /**
     * Whether the edited element may be modified at all.
     */
    public boolean canEditElement()
    {
        return editedElement != null && editedElement.isEditable();
    }

    // Validity ---------------------------------------------------------

    private boolean isValid(List<Node> nodes)
    {
        Node[] children = nodes.toArray(new Node[nodes.size()]);
        Attribute[] attrs = editedElement.getAllAttributes();
        probeStructure.clear();
        return editedElementType.getElementStructure(attrs, attrs.length, children,
                                                     children.length, false,
                                                     probeStructure);
    }

    /**
     * True when the content of the edited element does not restrict the edits.
     */
    private boolean isLoose()
    {
        return !isValid(currentContent());
    }

    private List<Node> currentContent()
    {
        content.clear();
        for (Node child = editedElement.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            content.add(child);
        }
        return content;
    }

    private boolean allows(List<Node> newContent)
    {
        return isValid(newContent) || isLoose();
    }

    private boolean isChild(Node node)
    {
        return node == null || node.getParent() == editedElement;
    }

    private boolean isRange(Node first, Node last)
    {
        return first != null && last != null
            && EditUtil.checkRange(editedElement, first, last) == EditUtil.RangeStatus.OK;
    }

    private static Node[] rangeNodes(Node first, Node last)
    {
        ArrayList<Node> list = new ArrayList<Node>();
        for (Node node = first; ; node = node.getNextSibling()) {
            list.add(node);
            if (node == last) {
                break;
            }
        }
        return list.toArray(new Node[list.size()]);
    }

    private static boolean isRangeEditable(Node first, Node last)
    {
        for (Node node = first; ; node = node.getNextSibling()) {
            if (!node.isEditable()) {
                return false;
            }
            if (node == last) {
                return true;
            }
        }
    }

    /**
     * The content with nodes inserted before before; returns the index of the first inserted node.
     */
    private int insertion(Node before, Node[] nodes, int count, List<Node> list)
    {
        currentContent();
        list.clear();
        list.addAll(content);
        int index = (before == null) ? list.size() : list.indexOf(before);
        for (int i = 0; i < count; ++i) {
            list.add(index + i, nodes[i]);
        }
        return index;
    }

    /**
     * The content with the text node split at offset and nodes inserted at the split point.
     */
    private int insertion(TextNode text, int offset, Node[] nodes, int count, List<Node> list)
    {
        int length = text.getTextLength();
        if (offset <= 0 || text.getType() != Node.Type.TEXT) {
            return insertion(offset <= 0 ? text : text.getNextSibling(), nodes, count, list);
        }
        if (offset >= length) {
            return insertion(text.getNextSibling(), nodes, count, list);
        }

        int index = insertion(text, nodes, count, list);
        list.set(index + count, new Text(text.getText().substring(offset)));
        list.add(index, new Text(text.getText().substring(0, offset)));
        return index + 1;
    }

    /**
     * The content with first..last replaced by nodes; returns the index of the first new node.
     */
    private int replacement(Node first, Node last, Node[] nodes, int count, List<Node> list)
    {
        int index = insertion(first, nodes, count, list);
        for (Node node = first; ; node = node.getNextSibling()) {
            list.remove(node);
            if (node == last) {
                break;
            }
        }
        return index;
    }

    /**
     * Fills fields with the child element fields which may be put at index in
     * list (list having a placeholder at index) and tells whether text may be put there.
     */
    private Allow fillFields(List<Node> list, int index, ArrayList<Field> fields)
    {
        if (fields == null) {
            fields = scratchFields;
        }
        fields.clear();

        boolean loose = isLoose();
        for (Field field : editedElementType.getChildElementFields()) {
            Name name = field.getFieldName();
            list.set(index, new Element((name == null) ? PROBE_NAME : name));
            if (loose || (isValid(list) && probeStructure.childNodeItemCount > index
                          && probeStructure.childNodeItems[index] == field)) {
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }
        }

        list.set(index, new Text("x"));
        boolean text = loose || isValid(list);

        if (text) {
            return Allow.YES_INCLUDING_TEXT;
        }
        return fields.isEmpty() ? Allow.NO : Allow.YES;
    }

    private static final Name PROBE_NAME = Name.get("probe");

    // Insert -----------------------------------------------------------

    public boolean canInsert(Node before)
    {
        return canInsert(before, (ArrayList<Field>) null) != Allow.NO;
    }

    public boolean canInsert(TextNode text, int offset)
    {
        return canInsert(text, offset, (ArrayList<Field>) null) != Allow.NO;
    }

    /**
     * Tells what may be inserted before before: NO, YES (the elements
     * whose fields are added to fields) or YES_INCLUDING_TEXT (these elements and text).
     */
    public Allow canInsert(Node before, ArrayList<Field> fields)
    {
        if (!canEditElement() || !isChild(before)) {
            return Allow.NO;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        int index = insertion(before, new Node[] { null }, 1, list);
        return fillFields(list, index, fields);
    }

    public Allow canInsert(TextNode text, int offset, ArrayList<Field> fields)
    {
        if (!canEditElement() || !isChild(text)) {
            return Allow.NO;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        int index = insertion(text, offset, new Node[] { null }, 1, list);
        return fillFields(list, index, fields);
    }

    public boolean canInsert(Node before, Node node)
    {
        return canInsert(before, new Node[] { node }, 1);
    }

    public boolean canInsert(Node before, Node[] nodes, int count)
    {
        if (!canEditElement() || !isChild(before)) {
            return false;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        insertion(before, nodes, count, list);
        return allows(list);
    }

    public boolean canInsert(TextNode text, int offset, Node node)
    {
        return canInsert(text, offset, new Node[] { node }, 1);
    }

    public boolean canInsert(TextNode text, int offset, Node[] nodes, int count)
    {
        if (!canEditElement() || !isChild(text)) {
            return false;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        insertion(text, offset, nodes, count, list);
        return allows(list);
    }

    public void insert(Node before, Node node)
    {
        editedElement.insertChild(before, node);
    }

    public Element insert(Node before, Field field, Name name)
    {
        Element element = createInstance(editedElement, editedElementType, field, name);
        editedElement.insertChild(before, element);
        return element;
    }

    public Element insert(Node before, Field field, ElementTemplate template)
    {
        Element element = createInstance(editedElement, editedElementType, field, template);
        editedElement.insertChild(before, element);
        return element;
    }

    public void insert(TextNode text, int offset, Node node)
    {
        Document doc = editedElement.getDocument();
        doc.beginEdit();
        try {
            editedElement.insertChild(split(text, offset), node);
        } finally {
            doc.endEdit();
        }
    }

    public Element insert(TextNode text, int offset, Field field, Name name)
    {
        Element element = createInstance(editedElement, editedElementType, field, name);
        insert(text, offset, element);
        return element;
    }

    public Element insert(TextNode text, int offset, Field field, ElementTemplate template)
    {
        Element element = createInstance(editedElement, editedElementType, field, template);
        insert(text, offset, element);
        return element;
    }

    /**
     * Splits a Text node at offset; returns the node before which something
     * is to be inserted at this point.
     */
    private Node split(TextNode text, int offset)
    {
        int length = text.getTextLength();
        if (offset <= 0) {
            return text;
        }
        if (offset >= length || text.getType() != Node.Type.TEXT) {
            return text.getNextSibling();
        }
        Text tail = new Text(text.getText().substring(offset));
        text.deleteText(offset, length - offset);
        editedElement.insertChild(text.getNextSibling(), tail);
        return tail;
    }

    // Replace and delete -----------------------------------------------

    /**
     * Whether first..last may be replaced by something else.
     */
    public boolean canReplace(Node first, Node last)
    {
        return canEditElement() && isRange(first, last) && isRangeEditable(first, last)
            && Node.canReplace(first, last);
    }

    public boolean canReplace(Node first, Node last, Node node)
    {
        return canReplace(first, last, new Node[] { node }, 1);
    }

    public boolean canReplace(Node first, Node last, Node[] nodes, int count)
    {
        if (!canReplace(first, last)) {
            return false;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        replacement(first, last, nodes, count, list);
        return allows(list);
    }

    public Allow canReplace(Node first, Node last, ArrayList<Field> fields)
    {
        if (!canReplace(first, last)) {
            return Allow.NO;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        int index = replacement(first, last, new Node[] { null }, 1, list);
        return fillFields(list, index, fields);
    }

    public void replace(Node first, Node last, Node node)
    {
        replace(first, last, new Node[] { node }, 1);
    }

    public void replace(Node first, Node last, Node[] nodes, int count)
    {
        Document doc = editedElement.getDocument();
        doc.beginEdit();
        try {
            Node before = last.getNextSibling();
            removeRange(first, last);
            for (int i = 0; i < count; ++i) {
                editedElement.insertChild(before, nodes[i]);
            }
        } finally {
            doc.endEdit();
        }
    }

    public Element replace(Node first, Node last, Field field, Name name)
    {
        Element element = createInstance(editedElement, editedElementType, field, name);
        replace(first, last, element);
        return element;
    }

    public Element replace(Node first, Node last, Field field, ElementTemplate template)
    {
        Element element = createInstance(editedElement, editedElementType, field, template);
        replace(first, last, element);
        return element;
    }

    private void removeRange(Node first, Node last)
    {
        for (Node node = first; node != null; ) {
            Node next = node.getNextSibling();
            editedElement.removeChild(node);
            if (node == last) {
                break;
            }
            node = next;
        }
    }

    public boolean canDelete(Node first, Node last)
    {
        return canReplace(first, last, NO_NODES, 0);
    }

    public void delete(Node first, Node last)
    {
        Document doc = editedElement.getDocument();
        doc.beginEdit();
        try {
            removeRange(first, last);
        } finally {
            doc.endEdit();
        }
    }

    private static final Node[] NO_NODES = new Node[0];

    // Copy, cut, paste -------------------------------------------------

    /**
     * Returns the edited element in the format of the clipboard.
     */
    public String copy()
    {
        return formatNodes(new Node[] { editedElement }, 1, editedElement.getDocument());
    }

    /**
     * Returns first..last in the format of the clipboard: plain text when
     * they are all text nodes.
     */
    public String copy(Node first, Node last)
    {
        Node[] nodes = rangeNodes(first, last);

        StringBuilder text = new StringBuilder();
        for (Node node : nodes) {
            if (node.getType() != Node.Type.TEXT) {
                return formatNodes(nodes, nodes.length, editedElement.getDocument());
            }
            text.append(((Text) node).getText());
        }
        return text.toString();
    }

    /**
     * Deletes first..last and returns them in the format of the clipboard.
     */
    public String cut(Node first, Node last)
    {
        String copied = copy(first, last);
        delete(first, last);
        return copied;
    }

    /**
     * Formats count nodes in the format of the clipboard, using the namespace prefixes of doc.
     */
    public static String formatNodes(Node[] nodes, int count, Document doc)
    {
        return ClipboardFormat.format(nodes, count,
                                      (doc == null) ? null : doc.getPrefixPreferences(true),
                                      false);
    }

    private Node[] pasted(String pastable)
    {
        Node[] nodes = xmlClipboard.copyNodes(pastable);
        if (nodes != null && XMLClipboard.isPlainText(nodes)) {
            nodes = new Node[] { new Text(XMLClipboard.getPlainText(nodes)) };
        }
        return nodes;
    }

    private boolean canPasteNodes(Node[] nodes)
    {
        return nodes != null && nodes.length > 0
            && canPasteInclusions(editedElement.getDocument(), nodes);
    }

    public boolean canPaste(Node first, Node last, String pastable)
    {
        return canPaste(first, last, xmlClipboard.getNodes(pastable));
    }

    public boolean canPaste(Node first, Node last, Node[] nodes)
    {
        return canEditElement() && canPasteNodes(nodes)
            && canReplace(first, last, nodes, nodes.length);
    }

    public boolean canPaste(Node before, String pastable)
    {
        Node[] nodes = xmlClipboard.getNodes(pastable);
        return canEditElement() && canPasteNodes(nodes)
            && canInsert(before, nodes, nodes.length);
    }

    public boolean canPaste(TextNode text, int offset, String pastable)
    {
        Node[] nodes = xmlClipboard.getNodes(pastable);
        if (!canEditElement() || !canPasteNodes(nodes)) {
            return false;
        }
        if (XMLClipboard.isPlainText(nodes)) {
            return text.isEditable();
        }
        return canInsert(text, offset, nodes, nodes.length);
    }

    /**
     * Replaces first..last by the nodes of pastable (the clipboard when
     * null); returns the pasted nodes.
     */
    public Node[] paste(Node first, Node last, String pastable)
    {
        return paste(first, last, pasted(pastable));
    }

    public Node[] paste(Node first, Node last, Node[] nodes)
    {
        replace(first, last, nodes, nodes.length);
        trimPastedNodes(nodes);
        return nodes;
    }

    public Node[] paste(Node before, String pastable)
    {
        Node[] nodes = pasted(pastable);
        Document doc = editedElement.getDocument();
        doc.beginEdit();
        try {
            for (Node node : nodes) {
                editedElement.insertChild(before, node);
            }
        } finally {
            doc.endEdit();
        }
        trimPastedNodes(nodes);
        return nodes;
    }

    /**
     * Pastes at offset in text: plain text is inserted in text itself.
     */
    public Node[] paste(TextNode text, int offset, String pastable)
    {
        Node[] nodes = xmlClipboard.copyNodes(pastable);
        if (XMLClipboard.isPlainText(nodes)) {
            text.insertText(offset, XMLClipboard.getPlainText(nodes));
            return new Node[] { text };
        }

        Document doc = editedElement.getDocument();
        doc.beginEdit();
        try {
            Node before = split(text, offset);
            for (Node node : nodes) {
                editedElement.insertChild(before, node);
            }
        } finally {
            doc.endEdit();
        }
        trimPastedNodes(nodes);
        return nodes;
    }

    // Text ranges (used by TextEditor) --------------------------------

    /**
     * The content with the text from first:firstOffset to last:lastOffset
     * (children of the edited element) replaced by nodes.
     */
    private int textReplacement(TextNode first, int firstOffset, TextNode last, int lastOffset,
                                Node[] nodes, int count, List<Node> list)
    {
        int index = replacement(first, last, nodes, count, list);
        if (lastOffset < last.getTextLength()) {
            list.add(index + count, new Text(last.getText().substring(lastOffset)));
        }
        if (firstOffset > 0) {
            list.add(index, new Text(first.getText().substring(0, firstOffset)));
            ++index;
        }
        return index;
    }

    /**
     * Whether the text range may be replaced by nodes.
     */
    boolean canReplaceText(TextNode first, int firstOffset, TextNode last, int lastOffset,
                           Node[] nodes)
    {
        if (!canEditElement() || !isRange(first, last) || !isRangeEditable(first, last)) {
            return false;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        textReplacement(first, firstOffset, last, lastOffset, nodes, nodes.length, list);
        return allows(list);
    }

    /**
     * Fills fields with the fields of the elements which may replace the
     * text range, containing the extracted nodes.
     */
    Allow canConvertText(TextNode first, int firstOffset, TextNode last, int lastOffset,
                         Node[] extracted, String text, ArrayList<Field> fields)
    {
        if (fields == null) {
            fields = new ArrayList<Field>();
        }
        fields.clear();
        if (!canEditElement() || !isRange(first, last) || !isRangeEditable(first, last)) {
            return Allow.NO;
        }
        ArrayList<Node> list = new ArrayList<Node>();
        int index = textReplacement(first, firstOffset, last, lastOffset,
                                    new Node[] { null }, 1, list);
        ArrayList<Field> candidates = new ArrayList<Field>();
        Allow allow = fillFields(list, index, candidates);
        for (Field field : candidates) {
            if (field.getFieldName() != null
                && checkPossibleField(editedElement, editedElementType, field, extracted,
                                      extracted.length, text,
                                      getElementTemplates(editedElement))) {
                fields.add(field);
            }
        }
        if (allow == Allow.YES_INCLUDING_TEXT && first != last) {
            return allow;
        }
        return fields.isEmpty() ? Allow.NO : Allow.YES;
    }

    /**
     * Creates the element of field named name, or copies template, as a
     * child of the edited element, without content.
     */
    Element createEmpty(Field field, Name name, ElementTemplate template)
    {
        Element element = (name != null) ? new Element(name) :
            createInstance(editedElement, editedElementType, field, template);
        element.removeAllChildren();
        return element;
    }

    // Convert and wrap -------------------------------------------------

    /**
     * Fills fields with the fields of the elements to which element (a
     * child of the edited element) may be converted, keeping its content.
     */
    public boolean canConvert(Element element, ArrayList<Field> fields)
    {
        if (fields == null) {
            fields = new ArrayList<Field>();
        }
        fields.clear();
        if (!canReplace(element, element)) {
            return false;
        }

        Node[] children = element.getChildren();
        ArrayList<Field> candidates = new ArrayList<Field>();
        canReplace(element, element, candidates);
        for (Field field : candidates) {
            Name name = field.getFieldName();
            if (name != null && name != element.getName()
                && checkPossibleField(editedElement, editedElementType, field, children,
                                      children.length, element.getText(),
                                      getElementTemplates(editedElement))) {
                fields.add(field);
            }
        }
        return !fields.isEmpty();
    }

    /**
     * Replaces element by an element named name having its attributes and content.
     */
    public Element convert(Element element, Field field, Name name)
    {
        return convert(element, field, new Element(name));
    }

    public Element convert(Element element, Field field, ElementTemplate template)
    {
        Element converted = createInstance(editedElement, editedElementType, field, template);
        converted.removeAllChildren();
        return convert(element, field, converted);
    }

    private Element convert(Element element, Field field, Element converted)
    {
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            converted.appendChild(child.copy());
        }
        ElementType type = editedElementType.getChildElementType(field, converted.getName());
        copyAttributes(element, converted, (type == null) ? AnyElementType.INSTANCE : type,
                       true);
        editedElement.replaceChild(element, converted);
        return converted;
    }

    public boolean canConvertToText(Node first, Node last)
    {
        if (!canReplace(first, last)) {
            return false;
        }
        return canReplace(first, last, new Text(textOf(first, last)));
    }

    /**
     * Replaces first..last by a text node containing their text.
     */
    public Text convertToText(Node first, Node last)
    {
        Text text = new Text(textOf(first, last));
        replace(first, last, text);
        return text;
    }

    private static String textOf(Node first, Node last)
    {
        StringBuilder buf = new StringBuilder();
        for (Node node = first; ; node = node.getNextSibling()) {
            switch (node.getType()) {
            case TEXT:
                buf.append(((Text) node).getText());
                break;
            case ELEMENT:
                buf.append(((Element) node).getAllText(false));
                break;
            default:
                break;
            }
            if (node == last) {
                return buf.toString();
            }
        }
    }

    /**
     * Fills fields with the fields of the elements which may wrap first..last.
     */
    public boolean canWrap(Node first, Node last, ArrayList<Field> fields)
    {
        if (fields == null) {
            fields = new ArrayList<Field>();
        }
        fields.clear();
        if (!canReplace(first, last)) {
            return false;
        }

        Node[] nodes = rangeNodes(first, last);
        ArrayList<Field> candidates = new ArrayList<Field>();
        canReplace(first, last, candidates);
        for (Field field : candidates) {
            if (field.getFieldName() != null
                && checkPossibleField(editedElement, editedElementType, field, nodes,
                                      nodes.length, textOf(first, last),
                                      getElementTemplates(editedElement))) {
                fields.add(field);
            }
        }
        return !fields.isEmpty();
    }

    public Element wrap(Node first, Node last, Field field, Name name)
    {
        return wrap(first, last, new Element(name));
    }

    public Element wrap(Node first, Node last, Field field, ElementTemplate template)
    {
        Element wrapper = createInstance(editedElement, editedElementType, field, template);
        wrapper.removeAllChildren();
        return wrap(first, last, wrapper);
    }

    private Element wrap(Node first, Node last, Element wrapper)
    {
        for (Node node : rangeNodes(first, last)) {
            wrapper.appendChild(node.copy());
        }
        replace(first, last, wrapper);
        return wrapper;
    }

    /**
     * Finds where an element named name (text when name is null) may be
     * inserted after node, node being tried first, then its ancestors. The
     * parent of the node found becomes the edited element and fields receives
     * the fields allowed there.
     *
     * @return the node after which to insert; null if none.
     */
    public Node findInsertAfter(Node node, Name name, ArrayList<Field> fields)
    {
        return findInsert(node, name, fields, true);
    }

    public Node findInsertBefore(Node node, Name name, ArrayList<Field> fields)
    {
        return findInsert(node, name, fields, false);
    }

    private Node findInsert(Node node, Name name, ArrayList<Field> fields, boolean after)
    {
        for (; node != null && node.getParentElement() != null; node = node.getParentElement()) {
            editElement(node.getParentElement());
            Allow allow = canInsert(after ? node.getNextSibling() : node, fields);
            if (name == null) {
                if (allow == Allow.YES_INCLUDING_TEXT) {
                    return node;
                }
            } else {
                for (Field field : fields) {
                    if (field.getFieldName() == name
                        || (field.getFieldName() == null && field.getFieldNameClass() != null
                            && field.getFieldNameClass().containsName(name))) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    // Text content -----------------------------------------------------

    /**
     * Whether the content of the edited element may be replaced by text.
     */
    public boolean canSetText(String text)
    {
        if (!canEditElement()) {
            return false;
        }
        if (editedElementType.getElementContentType() == ContentType.DATA) {
            try {
                editedElementType.getElementDataType().parseData(
                    text, editedElement, UncheckedUnparsedEntities.INSTANCE);
                return true;
            } catch (DataFormatException e) {
                return false;
            }
        }
        ArrayList<Node> list = new ArrayList<Node>();
        if (text.length() > 0) {
            list.add(new Text(text));
        }
        return allows(list);
    }

    public void setText(String text)
    {
        if (!editedElement.setText(text)) {
            editedElement.forceText(text);
        }
    }

    // Attributes -------------------------------------------------------

    private List<Field> attributeFields(Name name)
    {
        scratchFields.clear();
        editedElementType.getAttributeFields(name, scratchFields);
        if (scratchFields.isEmpty()) {
            // No field names this attribute: a wildcard field may still allow it.
            for (Field field : editedElementType.getAttributeFields()) {
                NameClass nameClass = field.getFieldNameClass();
                if (nameClass != null && nameClass.containsName(name)) {
                    scratchFields.add(field);
                    break;
                }
            }
        }
        return scratchFields;
    }

    /**
     * Whether the edited element may have an attribute named name.
     */
    public boolean isAttribute(Name name)
    {
        return editedElement != null && !attributeFields(name).isEmpty();
    }

    /**
     * The field of the attribute named name, null if the element may not have it.
     */
    public Field getEditedAttributeField(Name name)
    {
        List<Field> fields = attributeFields(name);
        return fields.isEmpty() ? null : fields.get(0);
    }

    public AttributeType getAttributeType(Field field, Name name)
    {
        AttributeType type = editedElementType.getAttributeType(field, name);
        return (type == null) ? AnyAttributeType.INSTANCE : type;
    }

    public boolean isRemovableAttribute(Name name)
    {
        Field field = getEditedAttributeField(name);
        return field == null || !editedElementType.isRequiredAttribute(field);
    }

    public boolean hasAttribute(Name name)
    {
        return editedElement.hasAttribute(name);
    }

    public String getAttribute(Name name)
    {
        return editedElement.getAttribute(name);
    }

    /**
     * Returns an error message if value is not a valid value for an
     * attribute of this type, null if it is valid.
     */
    public String checkAttributeValue(AttributeType type, String value)
    {
        Data data;
        try {
            data = type.getAttributeDataType().parseData(value, editedElement,
                                                         UncheckedUnparsedEntities.INSTANCE);
        } catch (DataFormatException e) {
            return e.getMessage();
        }
        Data fixed = type.getAttributeFixedValue();
        if (fixed != null && !fixed.equals(data)) {
            return Msg.msg("EE.fixedValue", fixed);
        }
        return null;
    }

    /**
     * Fills fields with the fields of the attributes which the edited element may be given.
     */
    public boolean canAddAttribute(List<Field> fields)
    {
        fields.clear();
        if (!canEditElement()) {
            return false;
        }
        for (Field field : editedElementType.getAttributeFields()) {
            Name name = field.getFieldName();
            if (name == null || !editedElement.hasAttribute(name)) {
                fields.add(field);
            }
        }
        return !fields.isEmpty();
    }

    public boolean canAddAttribute(Name name)
    {
        return canEditElement() && !editedElement.hasAttribute(name) && isAttribute(name);
    }

    public boolean canAddAttribute(Name name, String value)
    {
        return canAddAttribute(name) && canPutAttribute(name, value);
    }

    /**
     * Whether the attribute named name may be given this value.
     */
    public boolean canPutAttribute(Name name, String value)
    {
        if (!canEditElement()) {
            return false;
        }
        Field field = getEditedAttributeField(name);
        return field != null && checkAttributeValue(getAttributeType(field, name), value) == null;
    }

    public void putAttribute(Name name, String value)
    {
        editedElement.putAttribute(name, value);
    }

    public boolean canRemoveAttribute(Name name)
    {
        return canEditElement() && editedElement.hasAttribute(name) && isRemovableAttribute(name);
    }

    public void removeAttribute(Name name)
    {
        editedElement.removeAttribute(name);
    }
}
