package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list elements of a document type, used to promote and demote list
 * items. Specified by property "<i>configuration name</i> listItems", 
 * a whitespace separated list of:
 * <ul>
 * <li><tt>list=</tt><i>name</i>: a list element; the first one is the 
 * default list,
 * <li><tt>item=</tt><i>name</i>: a list item element; the first one is
 * used to create items,
 * <li><tt>paragraph=</tt><i>name</i>: the paragraph element,
 * <li><tt>markup:</tt><i>c</i><tt>=</tt><i>list name</i>[<tt>@</tt><i>attribute</i><tt>=</tt><i>value</i>]:
 * the list created for paragraphs starting with markup character <i>c</i>
 * (<tt>*</tt>, <tt>-</tt>, <tt>1</tt>, <tt>a</tt>, <tt>A</tt>, <tt>i</tt>, <tt>I</tt>).
 * </ul>
 * Example: <tt>list=ul list=ol item=li paragraph=p markup:*=ul markup:1=ol
 * markup:a=ol@type=a</tt>.
 * <p>
 * A list item contains paragraphs: the first one starts the item, the
 * following ones are continuation paragraphs.
 */
public final class ListItemSpec
{
    /**
     * The selection which a command works on: a range of sibling nodes.
     */
    public static final class SelectionInfo
    {
        public Node firstNode;
        public Node lastNode;
        /** The nodes are list items. */
        public boolean isListItem;
        /** The nodes are paragraphs of a list item following its first one. */
        public boolean isContinuationParagraph;

        public void clear()
        {
            firstNode = null;
            lastNode = null;
            isListItem = false;
            isContinuationParagraph = false;
        }
    }

    private static final Name LIST_ITEM_SPEC_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "listItemSpec");
    private static final Name ITEM_START_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "listItemStart");

    public final Name[] listNames;
    public final Name[] itemNames;
    public final Name paragraphName;
    private final HashMap<String, Attribute> listTypes;
    private Element listMockup;

    private ListItemSpec(Name[] listNames, Name[] itemNames, Name paragraphName,
                         HashMap<String, Attribute> listTypes)
    {
        this.listNames = listNames;
        this.itemNames = itemNames;
        this.paragraphName = paragraphName;
        this.listTypes = listTypes;
    }

    /**
     * Returns the specification of the configuration of document; null if
     * there is none.
     */
    public static ListItemSpec get(Document document)
    {
        ListItemSpec spec = 
            (ListItemSpec) document.getProperty(LIST_ITEM_SPEC_PROPERTY);
        if (spec == null) {
            String configName = (String)
                document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
            if (configName == null) {
                return null;
            }
            CommandEnv env = DocumentView.getCommandEnv(document, true);
            String value = env.getSystemProperty(configName + " listItems");
            if (value == null) {
                return null;
            }
            spec = parse(value);
            if (spec == null) {
                env.reportError(Msg.msg("invalidListItemSpec", value));
                return null;
            }
            document.putProperty(LIST_ITEM_SPEC_PROPERTY, spec);
        }
        return spec;
    }

    private static ListItemSpec parse(String value)
    {
        ArrayList<Name> lists = new ArrayList<Name>();
        ArrayList<Name> items = new ArrayList<Name>();
        Name paragraph = null;
        HashMap<String, Attribute> types = new HashMap<String, Attribute>();

        for (String token : StringUtil.split(value)) {
            int pos = token.indexOf('=');
            if (pos <= 0) {
                return null;
            }
            String key = token.substring(0, pos);
            String arg = token.substring(pos + 1);
            if (key.startsWith("markup:")) {
                int at = arg.indexOf('@', arg.startsWith("{") ? arg.indexOf('}') + 1 : 0);
                Name list = Name.fromString((at < 0) ? arg : arg.substring(0, at));
                Name attrName = null;
                String attrValue = null;
                if (at >= 0) {
                    int eq = arg.indexOf('=', at);
                    if (eq < 0) {
                        return null;
                    }
                    attrName = Name.fromString(arg.substring(at + 1, eq));
                    attrValue = arg.substring(eq + 1);
                    if (attrName == null) {
                        return null;
                    }
                }
                if (list == null) {
                    return null;
                }
                types.put(key.substring(7), 
                          new Attribute(new Element(list), attrName, attrValue));
                continue;
            }

            Name name = Name.fromString(arg);
            if (name == null) {
                return null;
            }
            if ("list".equals(key)) {
                lists.add(name);
            } else if ("item".equals(key)) {
                items.add(name);
            } else if ("paragraph".equals(key)) {
                paragraph = name;
            } else {
                return null;
            }
        }

        if (lists.isEmpty() || items.isEmpty() || paragraph == null) {
            return null;
        }
        return new ListItemSpec(lists.toArray(new Name[0]), 
                                items.toArray(new Name[0]), paragraph, types);
    }

    // -----------------------------------------------------------------------

    public boolean isList(Node node)
    {
        return isElement(node, listNames);
    }

    public boolean isListItem(Node node)
    {
        return isElement(node, itemNames);
    }

    public boolean isParagraph(Node node)
    {
        return node != null && node.getType() == Node.Type.ELEMENT &&
            ((Element) node).getName() == paragraphName;
    }

    private static boolean isElement(Node node, Name[] names)
    {
        if (node == null || node.getType() != Node.Type.ELEMENT) {
            return false;
        }
        Name name = ((Element) node).getName();
        for (Name n : names) {
            if (n == name) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(Node node)
    {
        return node.getType() == Node.Type.TEXT && ((TextNode) node).isXMLSpace();
    }

    /**
     * A node which may be moved into a list item: any element but a list
     * item, a comment, a processing instruction or whitespace.
     */
    public boolean isValidListItemChild(Node node)
    {
        switch (node.getType()) {
        case ELEMENT:
            return !isListItem(node);
        case TEXT:
            return isBlank(node);
        default:
            return true;
        }
    }

    /**
     * Returns a list containing an item containing a paragraph, as the 
     * elements which demote creates.
     */
    public Node getListMockup()
    {
        if (listMockup == null) {
            listMockup = new Element(listNames[0]);
            listMockup.appendChild(newItem());
        }
        return listMockup;
    }

    private Element newItem()
    {
        Element item = new Element(itemNames[0]);
        Element paragraph = new Element(paragraphName);
        paragraph.appendChild(new Text(""));
        item.appendChild(paragraph);
        return item;
    }

    /**
     * The list element (with possibly an attribute) created for paragraphs
     * starting with specified markup character; null if there is none.
     */
    public Attribute getListTypeAttribute(String markup)
    {
        return listTypes.get(markup);
    }

    /**
     * The name of the list created in parent.
     */
    public Name lookupListName(Element parent)
    {
        return listNames[0];
    }

    /**
     * Adds an item to list if it has none, at its start or at its end.
     */
    public void ensureContainsAnItem(Element list, boolean atStart)
    {
        for (Node child = list.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            if (isListItem(child)) {
                return;
            }
        }
        list.insertChild(atStart ? list.getFirstChild() : null, newItem());
    }

    /**
     * Finds the selected nodes: the selected node range or the list item
     * or paragraph containing the caret. When the caret is in the first
     * paragraph of an item, the item is selected. Returns false if there 
     * is no such selection.
     */
    public boolean getSelectionInfo(DocumentView view, SelectionInfo info)
    {
        info.clear();
        MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return false;
        }

        Node first = null;
        Node last = null;
        NodeMark selected = marks.getSelected();
        if (selected != null) {
            first = selected.getNode();
            NodeMark selected2 = marks.getSelected2();
            last = (selected2 != null) ? selected2.getNode() : first;
            Element parent = first.getParentElement();
            if (parent == null || last.getParentElement() != parent) {
                return false;
            }
            if (parent.indexOfChild(first) > parent.indexOfChild(last)) {
                Node swap = first;
                first = last;
                last = swap;
            }
        } else {
            TextLocation dot = marks.getDot();
            if (dot == null) {
                return false;
            }
            for (Element e = dot.getTextNode().getParentElement(); e != null; 
                 e = e.getParentElement()) {
                Element parent = e.getParentElement();
                if (isListItem(e) || isParagraph(e) || isListItem(parent)) {
                    first = last = e;
                    break;
                }
            }
            if (first == null) {
                return false;
            }

            Element parent = first.getParentElement();
            if (isListItem(parent) && firstChildElement(parent) == first) {
                first = last = parent;
            }
        }

        Element parent = first.getParentElement();
        if (parent == null) {
            return false;
        }

        boolean allItems = true;
        for (Node node = first; node != null; node = node.getNextSibling()) {
            if (!isListItem(node) && !isBlank(node)) {
                allItems = false;
            }
            if (node == last) {
                break;
            }
        }

        if (allItems && isList(parent)) {
            info.isListItem = true;
        } else if (isListItem(parent)) {
            if (firstChildElement(parent) == first) {
                return false;
            }
            info.isContinuationParagraph = true;
        }
        info.firstNode = first;
        info.lastNode = last;
        return true;
    }

    private static Element firstChildElement(Element element)
    {
        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Removes the children of item and appends them to content. If item
     * contains text, all its children are first wrapped in a paragraph.
     */
    public void unwrapListItem(Element item, List<Node> content)
    {
        Node[] children = item.getChildren();
        boolean hasText = false;
        for (Node child : children) {
            if (child.getType() == Node.Type.TEXT && !isBlank(child)) {
                hasText = true;
            }
        }

        if (hasText) {
            Element paragraph = new Element(paragraphName);
            for (Node child : children) {
                item.removeChild(child);
                paragraph.appendChild(child);
            }
            content.add(paragraph);
        } else {
            for (Node child : children) {
                item.removeChild(child);
                if (!isBlank(child)) {
                    content.add(child);
                }
            }
        }
    }

    /**
     * Records that an item starts at index offset of nodes (if there is
     * such a node).
     */
    public static void addItemBoundary(List<Node> nodes, int offset, 
                                       List<Integer> boundaries)
    {
        if (offset < nodes.size()) {
            boundaries.add(offset);
        }
    }

    /**
     * Marks the nodes starting an item (see {@link #addItemBoundary}), so
     * that {@link #createListItems} restores these items.
     */
    public static void saveItemBoundaries(Document document, List<Node> nodes, 
                                          List<Integer> boundaries)
    {
        for (int i = 0; i < nodes.size(); ++i) {
            Node node = nodes.get(i);
            if (boundaries.contains(i)) {
                node.putProperty(ITEM_START_PROPERTY, Boolean.TRUE);
            } else {
                node.removeProperty(ITEM_START_PROPERTY);
            }
        }
    }

    /**
     * Returns new list items containing copies of the nodes from first to
     * last. An item starts at each node marked by 
     * {@link #saveItemBoundaries}, or, if none is marked, at each node.
     */
    public Element[] createListItems(Document document, Node first, Node last)
    {
        ArrayList<Node> nodes = new ArrayList<Node>();
        boolean marked = false;
        for (Node node = first; node != null; node = node.getNextSibling()) {
            if (!isBlank(node)) {
                nodes.add(node);
                if (node != first && node.hasProperty(ITEM_START_PROPERTY)) {
                    marked = true;
                }
            }
            if (node == last) {
                break;
            }
        }

        ArrayList<Element> items = new ArrayList<Element>();
        Element item = null;
        for (Node node : nodes) {
            if (item == null || !marked || node.hasProperty(ITEM_START_PROPERTY)) {
                item = new Element(itemNames[0]);
                items.add(item);
            }
            Node copy = node.copy();
            copy.removeProperty(ITEM_START_PROPERTY);
            if (copy.getType() == Node.Type.TEXT) {
                Element paragraph = new Element(paragraphName);
                paragraph.appendChild(copy);
                copy = paragraph;
            }
            item.appendChild(copy);
        }
        return items.toArray(new Element[items.size()]);
    }

    /**
     * Removes the children of parent from first to last.
     */
    public static void removeChildRange(Element parent, Node first, Node last)
    {
        for (Node node = first; node != null; ) {
            Node next = node.getNextSibling();
            parent.removeChild(node);
            if (node == last) {
                break;
            }
            node = next;
        }
    }

    /**
     * Replaces the children of parent from first to last by node.
     */
    public static void replaceChildRange(Element parent, Node first, Node last,
                                         Node node)
    {
        parent.insertChild(first, node);
        removeChildRange(parent, first, last);
    }
}
