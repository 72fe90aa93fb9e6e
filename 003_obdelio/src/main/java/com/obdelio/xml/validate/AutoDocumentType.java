/*
 * Builds a permissive grammar by recording, for each element name seen in a live document, which
 * attribute names and child element names have occurred under it. The constructor walks the root
 * element's subtree through Traversal. During that walk, enterElement creates or reuses one
 * ElementTypeImpl per name and adds names to its two field tables. Afterwards the class listens to
 * document changes: added attributes and inserted child elements are recorded at once, or queued
 * while an edit sequence is open and applied in editCompleted. Names are only ever added, never
 * removed, so the tables grow with the variety of names in the document.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* A document type built from correctly instance documents. XXX: This
* document type treats any element as possibly EMPTY and has ANY
* content model but remembers all child element names and all
* attribute names! Grammar tables will grow big if the number of
* element or attribute names is big!
*/
public final class AutoDocumentType 
    extends AnyDocumentType
    implements Traversal.Handler, 
               DocumentListener
{
    /**
     * Field for one concrete attribute or child element name; it carries no name class, so
     * getFieldNameClass returns null and the label is simply the formatted name.
     */
    private static final class NamedField implements Field
    {
        public final Name name;

        public NamedField(Name name)
        {
            this.name = name;
        }

        // Field implementation -----------------------------------

        public Name getFieldName()
        {
            return name;
        }

        public NameClass getFieldNameClass()
        {
            return null;
        }

        public String getFieldLabel(
            boolean withPrefix, NamespaceToPrefixes nsIndex)
        {
            return name.format(withPrefix, nsIndex);
        }
    }

    /**
     * Per-name record of seen attributes and children; it is an inner class so getChildElementType
     * can reach the enclosing instance's elementTypes map. Both tables stay null until a first
     * name is added, and the getters test for that null to return the shared any-only fields.
     */
    private final class ElementTypeImpl 
        extends AnyElementType 
    {
        private IdentityLinearHashtable<Name,Field> attributeFieldMap;
        private IdentityLinearHashtable<Name,Field> childElementFieldMap;

        public ElementTypeImpl()
        {
        }
        
        // Package level ------------------------------------------

        public void addAttribute(Name attributeName)
        {
            // Created lazily so element types that never carried an attribute keep a null map, the
            // marker the getters use to fall back to ANY_FIELDS_1.
            if(attributeFieldMap == null) {
                attributeFieldMap = new IdentityLinearHashtable<Name,Field>();
            }

            // Duplicate names are ignored, so each name maps to exactly one NamedField and
            // repeated adds from traversal or edit events change nothing.
            if(!attributeFieldMap.containsKey(attributeName)) {
                NamedField field = new NamedField(attributeName);
                attributeFieldMap.put(attributeName, field);
            }
        }

        public void addChildElement(Name childName)
        {
            if(childElementFieldMap == null) {
                childElementFieldMap = new IdentityLinearHashtable<Name,Field>();
            }

            // Same deduplication for child names; an element seen with children a, b, a keeps two
            // fields.
            if(!childElementFieldMap.containsKey(childName)) {
                NamedField field = new NamedField(childName);
                childElementFieldMap.put(childName, field);
            }
        }

        // ElementType implementation -----------------------------

        public Field[] getAttributeFields()
        {
            if(attributeFieldMap == null) {
                return ANY_FIELDS_1;
            } 

            // The array holds every recorded field followed by AnyField.INSTANCE in the last slot,
            // so unrecorded names are still accepted; for example two recorded attributes give a
            // length-3 array with the wildcard at index 2.
            int n = attributeFieldMap.size();
            Field[] attributeFields = new Field[n+1]; 
            attributeFieldMap.copyElementsInto(attributeFields);
            attributeFields[n] = AnyField.INSTANCE;
            return attributeFields;
        }

        public void getAttributeFields(Name name, List<Field> output)
        {
            // Output ends with at most two entries: the matching named field if this name was
            // recorded, then always the wildcard.
            output.clear();

            if(attributeFieldMap != null) {
                Field field = attributeFieldMap.get(name);

                if(field != null) {
                    output.add(field);
                }
            } 

            output.add(AnyField.INSTANCE);
        }

        public Field[] getChildElementFields()
        {
            if(childElementFieldMap == null) {
                return ANY_FIELDS_1;
            }

            int n = childElementFieldMap.size();
            Field[] childElementFields = new Field[n+1];
            childElementFieldMap.copyElementsInto(childElementFields);
            childElementFields[n] = AnyField.INSTANCE;
            return childElementFields;
        }

        public void getChildElementFields(Name name, List<Field> output)
        {
            output.clear();

            if(childElementFieldMap != null) {
                Field field = childElementFieldMap.get(name);

                if(field != null) {
                    output.add(field);
                }
            } 

            output.add(AnyField.INSTANCE);
        }

        public boolean getStructure(
            Element element, boolean excludeCommentItems, 
            Structure structure)
        {
            Attribute[] attributes = element.getAllAttributes();
            Node[] children = element.getChildren();

            return getStructure(
                attributes, attributes.length,  children, children.length, 
                excludeCommentItems, structure);
        }

        public boolean getStructure(
            Attribute[] attributes, int nAttributes,
            Node[] children, int nChildren,
            boolean excludeCommentItems, 
            Structure structure)
        {
            // Each attribute is paired with its recorded field, or with the wildcard when the name
            // is unknown or nothing was recorded; pairs are added in input order.
            structure.clear();

            if(attributeFieldMap == null) {
                for(int i=0; i < nAttributes; i++) {
                    structure.addAttributeField(
                        attributes[i].name, AnyField.INSTANCE);
                }
            } else {
                for(int i=0; i < nAttributes; i++) {
                    Name attributeName = attributes[i].name;
                    Field field = attributeFieldMap.get(attributeName);

                    if(field == null) {
                        field = AnyField.INSTANCE;
                    } 

                    structure.addAttributeField(attributeName, field);
                }
            }

            // Children become one item each in document order: text, comment and processing
            // instruction nodes get their own item kinds, and any other node is matched against
            // the recorded child element names.
            for(int i=0; i < nChildren; i++) {
                Node child = children[i];

                switch(child.getType()) {
                case TEXT:
                    structure.addTextItem();
                    break;

                case COMMENT:
                    structure.addCommentItem();
                    break;

                case PROCESSING_INSTRUCTION:
                    structure.addProcessingInstructionItem();
                    break;

                default: {
                    if(childElementFieldMap == null) {
                        structure.addChildNodeItem(AnyField.INSTANCE);
                    } else {
                        // The cast relies on every node type not listed above being an element.
                        Element childElement = (Element) child;
                        Field field = childElementFieldMap.get(
                            childElement.getName());

                        if(field == null) {
                            field = AnyField.INSTANCE;
                        } 

                        structure.addChildNodeItem(field);
                    }
                }
                    break;
                }
            }

            // Success is always reported, since the content model accepts any mix of items.
            return true;
        }

        public AttributeType getAttributeType(Field field, Name name)
        {
            // Reference comparison against the shared XML_ID name gives xml:id the ID type; every
            // other attribute gets the permissive type regardless of field.
            if(name == Name.XML_ID) {
                return XMLIDAttributeType.INSTANCE;
            } else {
                return AnyAttributeType.INSTANCE;
            }
        }

        public ElementType getChildElementType(Field field, Element element)
        {
            return getChildElementType(field, element.getName());
        }

        public ElementType getChildElementType(Field field, Name name)
        {
            // The child is looked up by its own name in the enclosing document type, not by
            // parent; a name never recorded yields null from the map.
            return AutoDocumentType.this.getElementType(name);
        }
    }

    // AutoDocumentType proper --------------------------------------

    public AutoDocumentType(Document doc)
    {
        // The tables are filled from the current tree before the listener is registered, so later
        // events only add to an already built picture.
        initElementTypes(doc);
        doc.addDocumentListener(this, false);
    }

    public boolean equals(Object that)
    {
        // Equality is identity: two instances built from the same document are different types.
        return this == that;
    }

    /**
     * Keyed by Name with reference identity, so two distinct Name objects with the same text would
     * be separate entries.
     */
    private IdentityHashMap<Name,ElementTypeImpl> elementTypes;

    private void initElementTypes(Document doc)
    {
        elementTypes = new IdentityHashMap<Name,ElementTypeImpl>();
        updateElement(doc.getRootElement());
    }

    private void updateElement(Element element) 
    {
        Traversal.traverse(element, this);
    }

    public ElementType getElementType(Element element)
    {
        return getElementType(element.getName());
    }

    private ElementType getElementType(Name elementName)
    {
        return elementTypes.get(elementName);
    }

    // Traversal.Handler implementation -----------------------------

    /**
    XXX: AutoDocumentType only inspects elements belonging to the
    root element.
    */
    public Object enterElement(Element element) 
    {
        // Called once per element during traversal; the element's own attributes and direct child
        // names are recorded here, and deeper descendants are handled when traversal enters them.
        ElementTypeImpl elementType = getElementTypeImpl(element);
        updateElementAttributes(elementType, element);
        updateElementChildren(elementType, element);
        return null;
    }

    private ElementTypeImpl getElementTypeImpl(Element element)
    {
        Name elementName = element.getName();
        ElementTypeImpl elementType =
            elementTypes.get(elementName);

        // Created on first sight so every element name reached by traversal or edits has an entry,
        // even without attributes or children.
        if(elementType == null) {
            elementType = new ElementTypeImpl();
            elementTypes.put(elementName, elementType);
        }

        return elementType;
    }

    private static final void updateElementAttributes(
        ElementTypeImpl elementType, Element element)
    {
        // The count check skips creating an iterator for elements without attributes.
        if(element.getAttributeCount() > 0) {
            Iterator<Attribute> attributes = element.getAttributes();

            while(attributes.hasNext()) {
                Attribute attribute = attributes.next();
                elementType.addAttribute(attribute.name);
            }
        }
    }

    private static final void updateElementChildren(
        ElementTypeImpl elementType, Element element)
    {
        // Only element children contribute names; text, comments and processing instructions are
        // skipped.
        Node child = element.getFirstChild();

        while(child != null) {
            if(child.getType() == Node.Type.ELEMENT) {
                Element childElement = (Element) child;
                elementType.addChildElement(childElement.getName());
            }

            child = child.getNextSibling();
        }
    }

    public Object processText(Text text) 
    {
        return null;
    }

    public Object processPI(ProcessingInstruction pi) 
    {
        return null;
    }

    public Object processComment(Comment comment) 
    {
        return null;
    }

    public Object leaveElement(Element element) 
    {
        return null;
    }

    // DocumentListener implementation ------------------------------

    private boolean editSequence = false;
    /**
     * Attribute names added to each element during an open edit sequence, applied in
     * editCompleted; the arrays may hold duplicates, which addAttribute later ignores.
     */
    private IdentityHashMap<Element,Name[]> pendingElementAttributes = 
        new IdentityHashMap<Element,Name[]>();
    /**
     * Same queue for names of child elements inserted during an edit sequence, keyed by parent.
     */
    private IdentityHashMap<Element,Name[]> pendingElementChildren = 
        new IdentityHashMap<Element,Name[]>();
    /**
     * Used as an identity set of newly inserted elements whose subtrees are traversed once the
     * edit completes; an element inserted twice is queued once.
     */
    private IdentityHashMap<Element,Element> pendingNewElements = 
        new IdentityHashMap<Element,Element>();
    private static final Field[] NO_FIELDS = new Field[0];

    public void editStarted(EditEvent event, int index)
    {
        // From here until editCompleted, attribute and tree events are queued instead of applied.
        editSequence = true;
    }

    public void editCompleted(EditEvent event, int index)
    {
        // Queued work is applied in three passes: attribute names, then child names, then
        // traversal of new subtrees. Each map is cleared after its pass so the next edit starts
        // empty.
        editSequence = false;

        if(pendingElementAttributes.size() > 0) {
            Iterator<Map.Entry<Element,Name[]>> 
                iterator = pendingElementAttributes.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<Element,Name[]> mapEntry = iterator.next();
                Element element = mapEntry.getKey();
                Name[] names = mapEntry.getValue();

                // The element's name is read at completion time, so the entry used is the one for
                // the name the element has then.
                ElementTypeImpl elementType = getElementTypeImpl(element);

                for(int i=0; i < names.length; i++) {
                    elementType.addAttribute(names[i]);
                }
            }

            pendingElementAttributes.clear();
        }

        if(pendingElementChildren.size() > 0) {
            Iterator<Map.Entry<Element,Name[]>> 
                iterator = pendingElementChildren.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<Element,Name[]> mapEntry = iterator.next();
                Element element = mapEntry.getKey();
                Name[] names = mapEntry.getValue();

                ElementTypeImpl elementType = getElementTypeImpl(element);

                for(int i=0; i < names.length; i++) {
                    elementType.addChildElement(names[i]);
                }
            }

            pendingElementChildren.clear();
        }

        if(pendingNewElements.size() > 0) {
            Iterator<Element> iterator = pendingNewElements.values().iterator(); 

            while(iterator.hasNext()) {
                Element element = iterator.next();
                // Traversal records the new element's attributes and children and those of all its
                // descendants, which the child-name pass above does not cover.
                updateElement(element);
            }

            pendingNewElements.clear();
        }
    }

    public void attributeChanged(
        AttributeEvent event, int index)
    {
        // Only additions are recorded; removed or changed attributes leave the table as it is.
        if(event.getType() == DocumentEvent.Type.ATTRIBUTE_ADDED) {
            Element element = event.getElementSource();
            Name attributeName = event.getName();

            if(editSequence) {
                pendingAttribute(element, attributeName);
            } else {
                getElementTypeImpl(element).addAttribute(attributeName);
            }
        }
    }

    private void pendingAttribute(Element elt, Name attrName)
    {
        // Appends by copying into an array one longer; queuing "a" then "b" on one element leaves
        // [a, b].
        Name[] names = pendingElementAttributes.get(elt);

        if(names == null) {
            names = new Name[] { 
                attrName 
            };
        } else {
            Name[] newNames = new Name[names.length+1];
            System.arraycopy(names, 0, newNames, 0, names.length);
            newNames[names.length] = attrName;
            names = newNames;
        }

        pendingElementAttributes.put(elt, names);
    }
        
    public void inclusionUpdated(
        InclusionUpdatedEvent event, int index) 
    {
        // Each element among the new children of an inclusion is handled by the same rule as a
        // tree insertion.
        Element element = event.getElementSource();
            
        if(element != null) { // Sanity???
            Node[] newChildren = event.getNewChildren();

            if(newChildren != null) {
                for(int i=0; i < newChildren.length; i++) {
                    Node newChild = newChildren[i];

                    // Non-element children carry no names for the grammar and are skipped.
                    if(newChild.getType() == Node.Type.ELEMENT) {
                        Element newElement = (Element) newChild;
                        Name newElementName = newElement.getName();

                        if(editSequence) {
                            pendingChildElement(element, newElementName);
                            // The name goes to the parent's pending list and the element itself to
                            // the traversal queue, so both the parent-child link and the new
                            // subtree get recorded later.
                            pendingNewElements.put(newElement, newElement);
                        } else {
                            getElementTypeImpl(element).addChildElement(newElementName);
                            // Outside an edit sequence the parent link is recorded and the new
                            // subtree is walked right away.
                            updateElement(newElement);
                        }
                    }
                }
            }
        }
    }

    public void treeChanged(TreeEvent event, int index) 
    {
        Element element = event.getElementSource();

        if(element != null) { // Sanity???
            Node newChild = event.getNewChild();

            // Events without a new element child, such as removals or text insertions, add
            // nothing.
            if(newChild != null && 
               newChild.getType() == Node.Type.ELEMENT) 
            {
                Element newElement = (Element) newChild;
                Name newElementName = newElement.getName();
                
                if(editSequence) {
                    pendingChildElement(element, newElementName);
                    pendingNewElements.put(newElement, newElement);
                } else {
                    getElementTypeImpl(element).addChildElement(newElementName);
                    updateElement(newElement);
                }
            }
        }
    }

    private void pendingChildElement(Element elt, Name childName)
    {
        // Same growing-array scheme as pendingAttribute, keyed by the parent element.
        Name[] names = pendingElementChildren.get(elt);

        if(names == null) {
            names = new Name[] { 
                childName 
            };
        } else {
            Name[] newNames = new Name[names.length+1];
            System.arraycopy(names, 0, newNames, 0, names.length);
            newNames[names.length] = childName;
            names = newNames;
        }

        pendingElementChildren.put(elt, names);
    }

    // Unused methods -----------------------------------------------

    public void    textChanged(
        TextEvent event, int index)
    {}

    /**
     * Like textChanged, processing instruction and generic events bring no element or attribute
     * names, so they are ignored.
     */
    public void    processingInstructionChanged(
        ProcessingInstructionEvent event, int index)
    {}

    public void    eventHappened(
        DocumentEvent event, int index)
    {}
}
