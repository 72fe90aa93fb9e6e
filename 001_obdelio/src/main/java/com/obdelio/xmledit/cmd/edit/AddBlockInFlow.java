/*
 * Inserts a block-level element, by name or from an element template, into flowing content near
 * the selection or the caret. prepare parses the parameter: an optional "[container]" prefix
 * followed by a qualified name or "#template(name,actionId)". It then climbs from the start node
 * past ancestors that are inline or cannot hold the new element, and takes as insertion point the
 * first following sibling that is a non-inline element. The inline names come from the
 * configuration's inlineElementNames property or from the child fields of the container element,
 * and are cached on the document. doExecute inserts at the recorded point, selects the new element
 * and clears the state that prepare left in the protected fields.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class AddBlockInFlow extends CommandBase
{
    public AddBlockInFlow()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView view,
                           String parameter, int x, int y)
    {
        // Fields are cleared first, so a failed prepare leaves nothing from an earlier call for
        // doExecute.
        insertName = null;
        insertTemplate = null;
        elementTemplates = null;
        beforeNode = null;
        insertField = null;
        list.clear();

        MarkManager mgr = view.getMarkManager();
        if (mgr == null || mgr.getMark() != null || mgr.getSelected2() != null)
            return false;

        // The start is the selected node, otherwise the caret's text node; the check above already
        // refused the command if a mark or a second selection exists.
        Node node = null;
        NodeMark selected = mgr.getSelected();
        if (selected == null) {
            TextLocation dot = mgr.getDot();
            if (dot != null)
                node = dot.getTextNode();
        } else
            node = selected.getNode();
        if (node == null)
            return false;
        
        // The document in whose *content* we insert a block-level
        // element.
        Document doc = view.getDocument();

        // parseInsertName sets insertName, and for a template it also sets insertTemplate and
        // elementTemplates.
        if (!parseInsertName(parameter, doc))
            return false;

        DocumentType doctype = (DocumentType)
            doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (doctype == null)
            return false;

        // The inline names are computed once per document and container prefix, and cached as a
        // document property.
        Map<Name,Name> inlineElementNames =
            getInlineNames(doc, doctype, parameter);

        // Climbs while the parent is inline or cannot contain insertName, so node ends as the
        // container's child. For example, with b inline and insertName p, a caret in text inside b
        // inside p inside body moves node to b. It moves on to p if p cannot contain p, and stops
        // at body once body can. Reaching the root without a container leaves null and fails.
        Element parentElement = node.getParentElement();
        while (parentElement != null) {
            if (inlineElementNames.containsKey(parentElement.getName()) ||
                !canContain(parentElement, insertName, doctype)) {
                node = parentElement;
                parentElement = node.getParentElement();
            } else
                break;
        }
        if (parentElement == null)
            return false;

        // Position of insertion.

        beforeNode = node.getNextSibling();
        // Skips text, other non-element nodes and inline elements, so the new block goes before
        // the next block sibling, leaving beforeNode null when none follows.
        while (beforeNode != null) {
            if (beforeNode.getType() != Node.Type.ELEMENT ||
                inlineElementNames.containsKey(((Element) beforeNode).getName()))
                beforeNode = beforeNode.getNextSibling();
            else
                break;
        }

        // ---

        ElementEditor ed = view.getElementEditor();
        // The container is put under edit before canInsert, which fills list with the fields then
        // searched for insertField.
        ed.editElement(parentElement);

        if (ed.canInsert(beforeNode, list) == Allow.NO)
            return false;

        // For a template, the field comes from FieldUtil.checkTemplate, which also receives the
        // container and all templates; otherwise it is the field in list named insertName. A null
        // field means the element cannot go there.
        if (insertTemplate != null) {
            insertField = FieldUtil.checkTemplate(insertTemplate, list,
                                                  parentElement,
                                                  elementTemplates);
        } else
            insertField = FieldUtil.findField(list, insertName);
        return (insertField != null);
    }

    // ---
    
    protected boolean parseInsertName(String parameter, 
                                      Document insertionDoc)
    {
        if (parameter == null)
            return false;
        
        // The insert name is everything after the first ']', or the whole parameter when there is
        // none, with leading spaces skipped. For example, "[body] para" gives start 6, then 7
        // after the space, so "para" is parsed; an empty remainder fails.
        int start = parameter.indexOf(']');
        if (start < 0)
            start = 0;
        else
            ++start;

        int len = parameter.length();
        while (start < len && parameter.charAt(start) == ' ')
            ++start;
        if (start >= len)
            return false;
        
        return doParseInsertName(parameter, start, insertionDoc);
    }

    protected boolean doParseInsertName(String parameter, int start,
                                        Document insertionDoc)
    {
        // Text that does not start with '#' is a qualified name; otherwise "#template(" must begin
        // exactly at start.
        if (parameter.charAt(start) != '#') {
            insertName = Name.fromString(parameter.substring(start));
            return (insertName != null);
            
        } else {
            if (parameter.indexOf("#template(") != start)
                return false;

            elementTemplates = (ElementTemplates)
                insertionDoc.getProperty(
                    com.obdelio.xmledit.edit.Constants.ELEMENT_TEMPLATES_PROPERTY);
            if (elementTemplates == null)
                return false;

            // "#template(" is ten characters long, so the argument lies between start + 10 and the
            // last ')'. For example, "#template(p,simple)" at start 0 gives end 18 and arg
            // "p,simple". The last comma splits that into element name "p" and action id "simple";
            // a comma at the very start or end fails.
            int end = parameter.lastIndexOf(')');
            if (end <= 10)
                return false;

            String arg = parameter.substring(start + 10, end);
            int comma = arg.lastIndexOf(',');
            if (comma <= 0 || comma == arg.length() - 1)
                return false;

            String elementQName = arg.substring(0, comma).trim();
            String actionId = arg.substring(comma + 1).trim();
            
            Name elementName = Name.fromString(elementQName);
            if (elementName == null)
                return false;

            insertTemplate = elementTemplates.get(elementName, actionId);
            if (insertTemplate == null)
                return false;

            // insertName is taken from the template so that canContain, the field lookup and the
            // undo label work the same for both forms.
            insertName = insertTemplate.getElementName();
            return true;
        }
    }
    
    // ---
    
    protected static final boolean canContain(Element parentElement, 
                                              Name childName,
                                              DocumentType doctype)
    {
        // Field names are compared by reference, so childName must be the same Name object the
        // field holds. When the element type is unknown, the parent is taken as able to contain
        // the child, which stops the climb in prepare there.
        ElementType elementType = doctype.getElementType(parentElement);
        // We can't be sure.
        if (elementType == null)
            return true;

        Field[] fields = elementType.getChildElementFields();
        for (int i = 0; i < fields.length; ++i) {
            if (childName == fields[i].getFieldName())
                return true;
        }
        
        return false;
    }
    
    // ---

    protected Name insertName;
    protected ElementTemplate insertTemplate;
    protected ElementTemplates elementTemplates;
    protected Node beforeNode;
    protected Field insertField;
    protected ArrayList<Field> list = new ArrayList<Field>();
    
    // ---
    
    protected Map<Name,Name> getInlineNames(Document doc,
                                            DocumentType doctype, 
                                            String parameter)
    {
        // A container is named only by a "[...]" prefix at the very start; a ']' elsewhere does
        // not count. Without one, a single map is cached per document; with one, a per-document
        // map goes from the container string to its names.
        String container = null;
        int end = parameter.indexOf(']');
        if (end > 0 && parameter.charAt(0) == '[')
            container = parameter.substring(1, end).trim();

        Map<String,Map<Name,Name>> byContainer = null;
        Map<Name,Name> inlineElementNames;
        if (container == null) {
            inlineElementNames = (Map<Name,Name>)
                doc.getProperty(INLINE_ELEMENT_NAMES_PROPERTY);
        } else {
            byContainer = (Map<String,Map<Name,Name>>)
                doc.getProperty(CONTAINER_INLINE_NAMES_PROPERTY);
            if (byContainer == null) {
                byContainer = new HashMap<String,Map<Name,Name>>();
                doc.putProperty(CONTAINER_INLINE_NAMES_PROPERTY, byContainer);
            }
            inlineElementNames = byContainer.get(container);
        }
        
        // The result is cached even when an error left it empty or partial, so an error is
        // reported only once per document and container prefix.
        if (inlineElementNames == null) {
            inlineElementNames = doGetInlineNames(doc, doctype, parameter);
            assert(inlineElementNames != null);
            // byContainer is non-null exactly when a container was given, so it decides which
            // cache receives the new map.
            if (byContainer == null)
                doc.putProperty(INLINE_ELEMENT_NAMES_PROPERTY,
                                inlineElementNames);
            else
                byContainer.put(container, inlineElementNames);
        }
        
        return inlineElementNames;
    }

    protected Map<Name,Name> doGetInlineNames(Document doc,
                                              DocumentType doctype, 
                                              String parameter)
    {
        // An IdentityHashMap used as a set, with each name mapped to itself, so lookups depend on
        // the Name objects themselves rather than on equal names.
        Map<Name,Name> result = new IdentityHashMap<Name,Name>();

        Name containerName = null;
        int end = parameter.indexOf(']');
        if (end > 0 && parameter.charAt(0) == '[') {
            String s = parameter.substring(1, end).trim();
            containerName = Name.fromString(s);
            // A container that does not parse as a Name is reported, and an empty map is returned,
            // which the caller then caches.
            if (containerName == null) {
                reportError(doc, "'" + s + "', not a Name");
                return result;
            }
        }

        if (containerName == null) {
            if (!parseInlineElementNames(doc, doctype, result))
                reportError(doc, "missing or invalid property \"$c inlineElementNames\"");

        } else {
            if (!getChildElementNames(doctype, containerName, result))
                reportError(doc, "cannot determine the names of the child elements of " + containerName);
        }
        
        return result;
    }
    
    private static void reportError(Document document, String message)
    {
        // When the document has a configuration name, it is added to the message to show which
        // configuration the error belongs to.
        String configName = "";
        String s = (String)
            document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (s != null)
            configName = " in configuration \"" + s + "\"";
        
        DocumentView.getCommandEnv(document, true)
            .reportError("addBlockInFlow" + configName + ": " + 
                         message);
    }

    // ---
    
    public static final boolean parseInlineElementNames(Document doc, 
                                                        DocumentType doctype,
                                                        Map<Name,Name> result)
    {
        boolean parsed = false;
        
        // The value is looked up as "<configuration name> inlineElementNames". Without a
        // configuration name, or with a missing or blank value, the method returns false.
        String s = (String)
            doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (s != null) {
            s = DocumentView.getCommandEnv(doc, true)
                .getSystemProperty(s + " inlineElementNames");
            if (s != null) {
                s = s.trim();
                if (s.length() > 0)
                    parsed = doParseInlineElementNames(s, doctype, result);
            }
        }
        
        return parsed;
    }
    
    private static final boolean doParseInlineElementNames(String value,
                                                           DocumentType doctype,
                                                           Map<Name,Name> result)
    {
        String[] tokens = StringUtil.split(value.trim());

        int n = tokens.length;
        if (n == 0)
            return false;

        // ---

        for (int i = 0; i < n; ++i) {
            value = tokens[i];

            // A "container(x)" token adds the child element names of x instead of x itself.
            // "container(" is ten characters, so "container(list)" yields "list". Parsing stops at
            // the first invalid token and keeps the names already added.
            boolean container = false;
            if (value.startsWith("container(") && value.endsWith(")")) {
                value = value.substring(10, value.length() - 1);
                container = true;
            }

            Name name = Name.fromString(value);
            if (name == null)
                return false;
            
            if (container) {
                if (!getChildElementNames(doctype, name, result))
                    return false;
            } else
                result.put(name, name);
        }

        return true;
    }
    
    public static final boolean getChildElementNames(DocumentType doctype, 
                                                     Name name, 
                                                     Object result)
    {
        // result is either a Map, filled with each name mapped to itself, or a List. found is true
        // whenever the element type is known, even if it adds no names.
        boolean found = false;
        
        // The type of a standalone element named name.
        ElementType standalone = doctype.getElementType(new Element(name));
        ElementType[] elementTypes =
            (standalone == null) ? null : new ElementType[] { standalone };
        if (elementTypes != null) {
            for (ElementType elementType : elementTypes) {
                Field[] fields = elementType.getChildElementFields();
                for (Field field : fields) {
                    // We want to avoid text blocks.
                    Name fieldName = field.getFieldName();
                    if (fieldName != null) {
                        if (result instanceof Map)
                            ((Map<Name,Name>) result).put(fieldName, fieldName);
                        else
                            ((List<Name>) result).add(fieldName);
                    }
                }
            }
            
            found = true;
        }
        
        return found;
    }
    
    protected static final Name INLINE_ELEMENT_NAMES_PROPERTY = 
        Name.get(Constants.PROPERTY_NAMESPACE, "inlineElementNames");

    private static final Name CONTAINER_INLINE_NAMES_PROPERTY = 
        Name.get(Constants.PROPERTY_NAMESPACE, "containerInlineElementNames");

    // ---

    public CommandResult doExecute(DocumentView view, 
                                   String parameter,
                                   int x, int y)
    {
        // Relies on a successful prepare: insertField, beforeNode and insertName are used as
        // prepare left them.
        ElementEditor ed = view.getElementEditor();
        MarkManager mgr = view.getMarkManager();
        
        // The insertion and the new selection are made between beginMark and endMark.
        mgr.beginMark();
        
        Element newElement;
        if (insertTemplate != null) {
            newElement = ed.insert(beforeNode, insertField, insertTemplate);
        } else {
            newElement = ed.insert(beforeNode, insertField, insertName);
        }
        // The undo label uses the local part of insertName, which is set for the template form
        // too.
        view.describeUndo(Msg.msg("ABIF.add", insertName.localPart));

        // Clear the mark and the secondary selection so that only the
        // new element is selected.
        mgr.remove("MARK");
        mgr.remove("SELECTED2");
        
        mgr.set("SELECTED", newElement);
        view.moveDotInto(newElement);
        
        mgr.endMark();

        // State is cleared as at the start of prepare.
        insertName = null;
        insertTemplate = null;
        elementTemplates = null;
        beforeNode = null;
        insertField = null;
        list.clear();
        
        return CommandResult.DONE;
    }
}
