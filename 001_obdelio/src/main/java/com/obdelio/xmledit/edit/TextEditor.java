package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;

import java.util.ArrayList;

/**
 * Performs the edits of ranges of text: from a text location to another
 * one, in document order or not. Deleting the text of a range contained in a
 * single element also deletes the nodes between its ends; a range spanning
 * several elements has only its characters deleted. The structure checks
 * are those of {@link ElementEditor}.
 */
public class TextEditor extends Editor
{
    private final ElementEditor elementEditor;
    private final TextCollector collector = new TextCollector();
    private final TextRangeList rangeList = new TextRangeList();

    public TextEditor(XMLClipboard xmlClipboard, DocumentType documentType)
    {
        super(xmlClipboard, documentType);
        elementEditor = new ElementEditor(xmlClipboard, documentType, null);
    }

    @Override
    public void setXMLClipboard(XMLClipboard xmlClipboard)
    {
        super.setXMLClipboard(xmlClipboard);
        if (elementEditor != null) {
            elementEditor.setXMLClipboard(xmlClipboard);
        }
    }

    @Override
    public void setDocumentType(DocumentType documentType)
    {
        super.setDocumentType(documentType);
        if (elementEditor != null) {
            elementEditor.setDocumentType(documentType);
        }
    }

    @Override
    public void setCreateInstanceOptions(int createInstanceOptions)
    {
        super.setCreateInstanceOptions(createInstanceOptions);
        elementEditor.setCreateInstanceOptions(createInstanceOptions);
    }

    // Ranges -----------------------------------------------------------

    /**
     * A range in document order, its ends being text locations.
     */
    private static final class Range
    {
        TextNode first;
        int firstOffset;
        TextNode last;
        int lastOffset;

        Range(TextNode text1, int offset1, TextNode text2, int offset2)
        {
            if (EditUtil.checkRange(text1, offset1, text2, offset2, null)
                == EditUtil.RangeStatus.REVERSED) {
                first = text2;
                firstOffset = offset2;
                last = text1;
                lastOffset = offset1;
            } else {
                first = text1;
                firstOffset = offset1;
                last = text2;
                lastOffset = offset2;
            }
        }

        boolean inOneElement()
        {
            return first.getParent() == last.getParent()
                && first.getParentElement() != null;
        }
    }

    /**
     * Returns the characters from text1:offset1 to text2:offset2.
     */
    public String copyChars(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        collector.collect(text1, offset1, text2, offset2, rangeList);
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < rangeList.size; ++i) {
            TextRange r = rangeList.list[i];
            buf.append(r.text.getText(), r.offset, r.offset + r.count);
        }
        rangeList.removeAll();
        return buf.toString();
    }

    /**
     * Returns the range in the format of the clipboard: its nodes when it
     * is contained in a single element, plain text otherwise.
     */
    public String copy(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        Range r = new Range(text1, offset1, text2, offset2);
        if (r.first == r.last || !r.inOneElement() || !isText(r.first) || !isText(r.last)) {
            return copyChars(text1, offset1, text2, offset2);
        }
        Node[] nodes = extracted(r);
        return ElementEditor.formatNodes(nodes, nodes.length, r.first.getDocument());
    }

    private static boolean isText(TextNode node)
    {
        return node.getType() == Node.Type.TEXT;
    }

    /**
     * Copies of the nodes of a range contained in a single element.
     */
    private static Node[] extracted(Range r)
    {
        ArrayList<Node> nodes = new ArrayList<Node>();
        if (r.first == r.last) {
            nodes.add(new Text(r.first.getText().substring(r.firstOffset, r.lastOffset)));
        } else {
            nodes.add(new Text(r.first.getText().substring(r.firstOffset)));
            for (Node node = r.first.getNextSibling(); node != r.last;
                 node = node.getNextSibling()) {
                nodes.add(node.copy());
            }
            nodes.add(new Text(r.last.getText().substring(0, r.lastOffset)));
        }
        return nodes.toArray(new Node[nodes.size()]);
    }

    // Delete -----------------------------------------------------------

    public boolean canDelete(TextLocation location1, TextLocation location2)
    {
        return canDelete(location1.getTextNode(), location1.getOffset(),
                         location2.getTextNode(), location2.getOffset());
    }

    public boolean canDelete(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        Range r = new Range(text1, offset1, text2, offset2);
        if (r.first == r.last) {
            return r.first.isEditable();
        }
        if (r.inOneElement()) {
            if (!isText(r.first) || !isText(r.last)) {
                return false;
            }
            elementEditor.editElement(r.first.getParentElement());
            return elementEditor.canReplaceText(r.first, r.firstOffset, r.last, r.lastOffset,
                                                new Node[0]);
        }

        if (collector.collect(r.first, r.firstOffset, r.last, r.lastOffset, rangeList)
            == TextCollector.Status.INVALID_RANGE) {
            return false;
        }
        boolean editable = true;
        for (int i = 0; i < rangeList.size && editable; ++i) {
            editable = rangeList.list[i].text.isEditable();
        }
        rangeList.removeAll();
        return editable;
    }

    /**
     * Deletes the text from location1 to location2; both locations end
     * where the range started.
     */
    public void delete(TextLocation location1, TextLocation location2)
    {
        Range r = new Range(location1.getTextNode(), location1.getOffset(),
                            location2.getTextNode(), location2.getOffset());
        Document doc = r.first.getDocument();
        doc.beginEdit();
        try {
            delete(r);
        } finally {
            doc.endEdit();
        }
        location1.moveTo(r.first, r.firstOffset);
        location2.moveTo(r.first, r.firstOffset);
    }

    private void delete(Range r)
    {
        if (r.first == r.last) {
            r.first.deleteText(r.firstOffset, r.lastOffset - r.firstOffset);
        } else if (r.inOneElement()) {
            Element parent = r.first.getParentElement();
            for (Node node = r.first.getNextSibling(); node != r.last; ) {
                Node next = node.getNextSibling();
                parent.removeChild(node);
                node = next;
            }
            r.first.deleteText(r.firstOffset, r.first.getTextLength() - r.firstOffset);
            String tail = r.last.getText().substring(r.lastOffset);
            parent.removeChild(r.last);
            r.first.appendText(tail);
        } else {
            deleteChars(r);
        }
    }

    /**
     * Deletes the text from location1 to location2 and returns it in the
     * format of the clipboard.
     */
    public String cut(TextLocation location1, TextLocation location2)
    {
        String copied = copy(location1.getTextNode(), location1.getOffset(),
                             location2.getTextNode(), location2.getOffset());
        delete(location1, location2);
        return copied;
    }

    /**
     * Deletes the text from text1:offset1 to text2:offset2, as
     * {@link #delete(TextLocation, TextLocation)} does.
     */
    public void delete(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        Range r = new Range(text1, offset1, text2, offset2);
        Document doc = r.first.getDocument();
        doc.beginEdit();
        try {
            delete(r);
        } finally {
            doc.endEdit();
        }
    }

    /**
     * Whether the characters of the range may be deleted, leaving the nodes in place.
     */
    public boolean canDeleteChars(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        if (collector.collect(text1, offset1, text2, offset2, rangeList)
            == TextCollector.Status.INVALID_RANGE) {
            return false;
        }
        boolean editable = true;
        for (int i = 0; i < rangeList.size && editable; ++i) {
            editable = rangeList.list[i].text.isEditable();
        }
        rangeList.removeAll();
        return editable;
    }

    /**
     * Deletes the characters of the range; no node is removed.
     */
    public void deleteChars(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        Range r = new Range(text1, offset1, text2, offset2);
        Document doc = r.first.getDocument();
        doc.beginEdit();
        try {
            deleteChars(r);
        } finally {
            doc.endEdit();
        }
    }

    private void deleteChars(Range r)
    {
        collector.collect(r.first, r.firstOffset, r.last, r.lastOffset, rangeList);
        TextRange[] ranges = new TextRange[rangeList.size];
        for (int i = 0; i < ranges.length; ++i) {
            TextRange t = rangeList.list[i];
            ranges[i] = new TextRange(t.text, t.offset, t.count);
        }
        rangeList.removeAll();
        for (TextRange t : ranges) {
            if (t.count > 0) {
                t.text.deleteText(t.offset, t.count);
            }
        }
    }

    public boolean canPasteChars(TextNode text1, int offset1, TextNode text2, int offset2,
                                 String text)
    {
        return canDeleteChars(text1, offset1, text2, offset2);
    }

    /**
     * Replaces the characters of the range by text; no node is removed.
     */
    public void pasteChars(TextNode text1, int offset1, TextNode text2, int offset2,
                           String text)
    {
        Range r = new Range(text1, offset1, text2, offset2);
        Document doc = r.first.getDocument();
        doc.beginEdit();
        try {
            deleteChars(r);
            r.first.insertText(r.firstOffset, text);
        } finally {
            doc.endEdit();
        }
    }

    /**
     * Whether the range may be replaced by plain text.
     */
    public boolean canPasteText(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        return canDelete(text1, offset1, text2, offset2);
    }

    /**
     * Deletes the range, as {@link #delete(TextLocation, TextLocation)}
     * does, and inserts text in its place.
     */
    public void pasteText(TextNode text1, int offset1, TextNode text2, int offset2,
                          String text)
    {
        Range r = new Range(text1, offset1, text2, offset2);
        Document doc = r.first.getDocument();
        doc.beginEdit();
        try {
            delete(r);
            r.first.insertText(r.firstOffset, text);
        } finally {
            doc.endEdit();
        }
    }

    // Paste ------------------------------------------------------------

    /**
     * Whether the text range may be replaced by nodes.
     */
    public boolean canPaste(TextNode text1, int offset1, TextNode text2, int offset2,
                            Node[] nodes)
    {
        if (nodes == null || nodes.length == 0
            || !canDelete(text1, offset1, text2, offset2)) {
            return false;
        }
        if (XMLClipboard.isPlainText(nodes)) {
            return true;
        }

        Range r = new Range(text1, offset1, text2, offset2);
        Element parent = r.first.getParentElement();
        if (!r.inOneElement() || !isText(r.first) || !isText(r.last)
            || !canPasteInclusions(r.first.getDocument(), nodes)) {
            return false;
        }
        elementEditor.editElement(parent);
        return elementEditor.canReplaceText(r.first, r.firstOffset, r.last, r.lastOffset,
                                            nodes);
    }

    /**
     * Replaces the text from location1 to location2 by pastable (the
     * clipboard when null); returns the pasted nodes.
     */
    public Node[] paste(TextLocation location1, TextLocation location2, String pastable)
    {
        Document doc = location1.getTextNode().getDocument();
        doc.beginEdit();
        try {
            delete(location1, location2);
            TextNode text = location1.getTextNode();
            elementEditor.editElement(text.getParentElement());
            return elementEditor.paste(text, location1.getOffset(), pastable);
        } finally {
            doc.endEdit();
        }
    }

    public boolean canPaste(TextNode text1, int offset1, TextNode text2, int offset2,
                            String pastable)
    {
        return canPaste(text1, offset1, text2, offset2, xmlClipboard.getNodes(pastable));
    }

    /**
     * Replaces the text range by pastable (the clipboard when null); returns
     * the pasted nodes.
     */
    public Node[] paste(TextNode text1, int offset1, TextNode text2, int offset2,
                        String pastable)
    {
        return paste(text1, offset1, text2, offset2, xmlClipboard.copyNodes(pastable));
    }

    public Node[] paste(TextNode text1, int offset1, TextNode text2, int offset2, Node[] nodes)
    {
        Range r = new Range(text1, offset1, text2, offset2);
        Document doc = r.first.getDocument();
        doc.beginEdit();
        try {
            delete(r);
            if (XMLClipboard.isPlainText(nodes)) {
                r.first.insertText(r.firstOffset, XMLClipboard.getPlainText(nodes));
                return new Node[] { r.first };
            }
            Element parent = r.first.getParentElement();
            elementEditor.editElement(parent);
            Node previous = null;
            for (Node node : nodes) {
                if (previous == null) {
                    elementEditor.insert(r.first, r.firstOffset, node);
                } else {
                    parent.insertChild(previous.getNextSibling(), node);
                }
                previous = node;
            }
            trimPastedNodes(nodes);
            return nodes;
        } finally {
            doc.endEdit();
        }
    }

    // Convert ----------------------------------------------------------

    /**
     * Tells into what the text range, contained in a single element, may be
     * converted: the elements whose fields are added to fields, and text
     * (YES_INCLUDING_TEXT) when the range contains other nodes.
     */
    public Allow canConvert(TextNode text1, int offset1, TextNode text2, int offset2,
                            ArrayList<Field> fields)
    {
        if (fields != null) {
            fields.clear();
        }
        Range r = new Range(text1, offset1, text2, offset2);
        if (!r.inOneElement() || !isText(r.first) || !isText(r.last)) {
            return Allow.NO;
        }
        Node[] nodes = extracted(r);
        elementEditor.editElement(r.first.getParentElement());
        return elementEditor.canConvertText(r.first, r.firstOffset, r.last, r.lastOffset, nodes,
                                            copyChars(text1, offset1, text2, offset2), fields);
    }

    public Element convert(TextLocation location1, TextLocation location2, Field field,
                           Name name)
    {
        return convert(location1, location2, field, name, null);
    }

    public Element convert(TextLocation location1, TextLocation location2, Field field,
                           ElementTemplate template)
    {
        return convert(location1, location2, field, null, template);
    }

    /**
     * Replaces the text range by an element containing it.
     */
    private Element convert(TextLocation location1, TextLocation location2, Field field,
                            Name name, ElementTemplate template)
    {
        Range r = new Range(location1.getTextNode(), location1.getOffset(),
                            location2.getTextNode(), location2.getOffset());
        Element parent = r.first.getParentElement();
        elementEditor.editElement(parent);
        Element element = elementEditor.createEmpty(field, name, template);
        for (Node node : extracted(r)) {
            element.appendChild(node);
        }
        ElementType type = elementEditor.getEditedElementType().getChildElementType(
            field, element.getName());
        getSpaceNormalizer().processSpace(element,
                                          (type == null) ? AnyElementType.INSTANCE : type,
                                          parent);

        replaceRange(r, element);
        return element;
    }

    /**
     * Replaces the text range by the text it contains.
     */
    public Node convertToText(TextLocation location1, TextLocation location2)
    {
        Range r = new Range(location1.getTextNode(), location1.getOffset(),
                            location2.getTextNode(), location2.getOffset());
        Text text = new Text(copyChars(r.first, r.firstOffset, r.last, r.lastOffset));
        replaceRange(r, text);
        return text;
    }

    /**
     * Replaces a text range contained in a single element by node.
     */
    private void replaceRange(Range r, Node node)
    {
        Document doc = r.first.getDocument();
        Element parent = r.first.getParentElement();
        doc.beginEdit();
        try {
            TextNode first = r.first;
            int firstOffset = r.firstOffset;
            delete(r);
            // first now holds the text before the range, then the text after it.
            Node before = first.getNextSibling();
            if (firstOffset < first.getTextLength()) {
                Text tail = new Text(first.getText().substring(firstOffset));
                first.deleteText(firstOffset, first.getTextLength() - firstOffset);
                parent.insertChild(before, tail);
                before = tail;
            }
            parent.insertChild(before, node);
        } finally {
            doc.endEdit();
        }
    }

    // Join and split ---------------------------------------------------

    /**
     * Whether element may be joined to its preceding sibling, an element
     * having the same name.
     */
    public boolean canJoin(Element element)
    {
        Element parent = element.getParentElement();
        Node previous = element.getPreviousSibling();
        if (parent == null || previous == null || previous.getType() != Node.Type.ELEMENT
            || ((Element) previous).getName() != element.getName()
            || !element.isEditable() || !previous.isEditable()) {
            return false;
        }

        elementEditor.editElement(parent);
        if (!elementEditor.canDelete(element, element)) {
            return false;
        }
        elementEditor.editElement((Element) previous);
        Node[] children = element.getChildren();
        return elementEditor.canInsert(null, children, children.length);
    }

    /**
     * Moves the content of element to the end of its preceding sibling and
     * deletes element. Adjacent texts are merged.
     *
     * @return the first node added to the preceding sibling (the text it
     * was merged into, if any); the preceding sibling if element was empty.
     */
    public Node join(Element element)
    {
        Element previous = (Element) element.getPreviousSibling();
        Document doc = element.getDocument();
        doc.beginEdit();
        try {
            Node added = null;
            Node child = element.getFirstChild();
            Node lastChild = previous.getLastChild();
            if (child != null && child.getType() == Node.Type.TEXT
                && lastChild != null && lastChild.getType() == Node.Type.TEXT) {
                ((Text) lastChild).appendText(((Text) child).getText());
                added = lastChild;
                child = child.getNextSibling();
            }
            for (; child != null; child = child.getNextSibling()) {
                Node copy = child.copy();
                previous.appendChild(copy);
                if (added == null) {
                    added = copy;
                }
            }
            element.getParent().removeChild(element);
            return (added == null) ? previous : added;
        } finally {
            doc.endEdit();
        }
    }

    /**
     * Whether element may be split at a location in text, a descendant of element.
     */
    public boolean canSplit(Element element, TextNode text)
    {
        Element parent = element.getParentElement();
        if (parent == null || !text.isDescendantOf(element) || !element.isEditable()
            || text.getType() != Node.Type.TEXT) {
            return false;
        }
        for (Node node = text.getParent(); node != element; node = node.getParent()) {
            if (!node.isEditable()) {
                return false;
            }
        }
        elementEditor.editElement(parent);
        return elementEditor.canInsert(element.getNextSibling(), new Element(element.getName()));
    }

    /**
     * Splits element at offset in text: the content after this point is
     * moved to a new element, inserted after element, having the same name
     * and attributes (IDs excepted).
     *
     * @return the new element.
     */
    public Element split(Element element, TextNode text, int offset)
    {
        Document doc = element.getDocument();
        doc.beginEdit();
        try {
            Element second = splitTree(element, text, offset);
            element.getParent().insertChild(element.getNextSibling(), second);
            return second;
        } finally {
            doc.endEdit();
        }
    }

    private Element splitTree(Element element, TextNode text, int offset)
    {
        Element second = new Element(element.getName());
        ElementType type = documentType.getElementType(element);
        copyAttributes(element, second, (type == null) ? AnyElementType.INSTANCE : type, false);

        Node child = text;
        while (child.getParent() != element) {
            child = child.getParent();
        }

        if (child == text) {
            // An empty text at the end, where the caret lands.
            second.appendChild(new Text(text.getText().substring(offset)));
            if (offset < text.getTextLength()) {
                text.deleteText(offset, text.getTextLength() - offset);
            }
        } else {
            second.appendChild(splitTree((Element) child, text, offset));
        }

        for (Node node = child.getNextSibling(); node != null; ) {
            Node next = node.getNextSibling();
            element.removeChild(node);
            second.appendChild(node);
            node = next;
        }
        return second;
    }
}
