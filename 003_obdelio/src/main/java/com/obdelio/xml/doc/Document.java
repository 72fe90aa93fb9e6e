/*
 * Represents an XML document as the top of a node tree and routes every change notification for
 * that tree to registered listeners. The doctype and root element are found by scanning the
 * top-level children on first request; the result is cached until an overridden mutator clears it.
 * Listeners live in two arrays, one for listeners that receive their position and one for
 * listeners that receive -1. Each array is replaced, never changed in place, when a listener is
 * added or removed. Each event kind reuses one event object, and prefix lookups go to the
 * namespace-prefix property or to a shared default.
 */
package com.obdelio.xml.doc;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.util.Iterator;

/**
 * An XML document.
 */
public final class Document extends Tree implements NamespacePrefixMap {
    /**
     * True when the cached doctype and root element are stale and the next getter must rescan the
     * children; the field starts false.
     */
    private boolean topChildrenUnset;

    private DocumentTypeDeclaration documentTypeDeclaration;
    private Element rootElement;

    // ---------------------------------------
    // Listeners
    // ---------------------------------------

    private transient int editSequenceNesting;
    private transient Object editSequenceArgument;

    /**
     * Listeners registered without data; during dispatch they always receive -1 as their index.
     */
    private transient DocumentListener[] listenersNoData = new DocumentListener[0];
    /**
     * Listeners registered with data; during dispatch each receives its position in this array, so
     * prepending or removing one shifts the index of the others.
     */
    private transient DocumentListener[] listeners = new DocumentListener[0];

    private transient boolean notifyDisabled;

    /**
     * One reusable event object per kind; each fire method reinitializes it, so a listener that
     * keeps a reference will see the values of the next event.
     */
    private transient PropertyEvent propertyEvent = new PropertyEvent();
    private transient TextEvent textEvent = new TextEvent();
    private transient ProcessingInstructionEvent processingInstructionEvent =
        new ProcessingInstructionEvent();
    private transient PITargetEvent piTargetEvent =
        new PITargetEvent();
    private transient InclusionUpdatedEvent inclusionUpdatedEvent =
        new InclusionUpdatedEvent();
    private transient TreeEvent treeEvent = new TreeEvent();
    private transient AttributeEvent attributeEvent = new AttributeEvent();
    private transient EditEvent editEvent = new EditEvent();

    // ---------------------------------------
    // Document
    // ---------------------------------------

    public Document() {
    }

    public Node copy() {
        // The new document starts with empty listener arrays, so listeners are not carried over to
        // the copy.
        Document doc = new Document();
        copyProperties(doc);

        for (Node child = first; child != null; child = child.next) {
            // Each child is copied with its own copy() and appended in order, which keeps the
            // sibling order of the original.
            doc.appendChild(child.copy());
        }

        return doc;
    }

    // ---------------------------------------
    // Node properties
    // ---------------------------------------

    public Type getType() {
        return Type.DOCUMENT;
    }

    public Document getDocument() {
        return this;
    }

    public DocumentTypeDeclaration getDocumentTypeDeclaration() {
        // The doctype and root element are computed together, so a call to either getter also
        // fills the other's cache.
        if (topChildrenUnset) {
            setTopChildren();
        }
 
        return documentTypeDeclaration;
    }

    public Element getRootElement() {
        if (topChildrenUnset) {
            setTopChildren();
        }

        return rootElement;
    }

    /**
     * Walks the top-level children once, keeping the first doctype and the first element and
     * ignoring every other node type. If a second doctype or element is found it throws
     * RuntimeException, so a document whose children are doctype, comment, element, element fails
     * on the second element.
     */
    private void setTopChildren() {
        // Cleared before the scan, so if the scan throws, later calls return the partial result
        // instead of scanning again.
        topChildrenUnset = false;
        documentTypeDeclaration = null;
        rootElement = null;

        for (Node child = first; child != null; child = child.next) {
            switch (child.getType()) {
            case DOCUMENT_TYPE_DECLARATION:
                if (documentTypeDeclaration == null) {
                    documentTypeDeclaration = (DocumentTypeDeclaration) child;
                } else {
                    throw new RuntimeException("document contains several " +
                                               "document type declarations");
                }
                break;

            case ELEMENT:
                if (rootElement == null) {
                    rootElement = (Element) child;
                } else {
                    throw new RuntimeException("document contains several " +
                                               "root elements");
                }
                break;
            }
        }
    }

    // ---------------------------------------
    // Mutators
    // ---------------------------------------

    public void insertChild(Node node, Node newnode) {
        super.insertChild(node, newnode);
        // Clears the cache only when it is currently valid, so repeated edits between reads cost
        // nothing extra.
        if (!topChildrenUnset) {
            unsetTopChildren();
        }
    }

    public void replaceChild(Node node, Node newnode) {
        super.replaceChild(node, newnode);
        if (!topChildrenUnset) {
            unsetTopChildren();
        }
    }

    public void updateInclusion(Node first_, Node last_,
                                Node[] inserted) {
        super.updateInclusion(first_, last_, inserted);
        if (!topChildrenUnset) {
            unsetTopChildren();
        }
    }

    /**
     * Drops the cached references as well as setting the flag, so stale nodes are not kept
     * reachable.
     */
    private void unsetTopChildren() {
        topChildrenUnset = true;
        documentTypeDeclaration = null;
        rootElement = null;
    }

    public void addDocumentListener(DocumentListener listener, boolean withData) {
        addDocumentListener(listener, withData, false);
    }

    public void addDocumentListener(DocumentListener listener, boolean withData,
                                    boolean prepend) {
        // A listener already present in either array is ignored, so a listener is never registered
        // twice, even with the other withData flag.
        if (indexOfDocumentListener(listener, true) < 0 &&
            indexOfDocumentListener(listener, false) < 0) {

            if (withData) {
                int count = listeners.length;
                DocumentListener[] newListeners = new DocumentListener[count + 1];

                // With prepend the new listener takes index 0 and every existing with-data
                // listener moves up by one; for example, [A, B] becomes [L, A, B].
                if (prepend) {
                    newListeners[0] = listener;
                    if (count > 0) {
                        System.arraycopy(listeners, 0,
                                         newListeners, 1, count);
                    }
                } else {
                    if (count > 0) {
                        System.arraycopy(listeners, 0,
                                         newListeners, 0, count);
                    }
                    newListeners[count] = listener;
                }
                // The array is replaced rather than modified, so a dispatch loop already holding
                // the old array is unaffected.
                listeners = newListeners;

                // Only with-data listeners are announced to the nodes, because only their indices
                // are passed to listeners during dispatch.
                listenerAdded(this, prepend);
            } else {
                int count = listenersNoData.length;
                DocumentListener[] newListenersNoData = new DocumentListener[count + 1];

                if (prepend) {
                    newListenersNoData[0] = listener;
                    if (count > 0) {
                        System.arraycopy(listenersNoData, 0,
                                         newListenersNoData, 1, count);
                    }
                } else {
                    if (count > 0) {
                        System.arraycopy(listenersNoData, 0,
                                         newListenersNoData, 0, count);
                    }
                    newListenersNoData[count] = listener;
                }
                listenersNoData = newListenersNoData;
            }
        }
    }

    /**
     * Recursion descends only through element children, telling the tree itself and then every
     * child node in document order; non-element children get the notice directly.
     */
    private static final void listenerAdded(Tree tree, boolean prepend) {
        tree.listenerAdded(prepend);

        for (Node node = tree.first; node != null; node = node.next) {
            if (node.getType() == Node.Type.ELEMENT) {
                listenerAdded((Element) node, prepend);
            } else {
                node.listenerAdded(prepend);
            }
        }
    }

    public void removeDocumentListener(DocumentListener listener) {
        // The with-data array is searched first; the no-data array is searched only if the
        // listener is not found there.
        int index = indexOfDocumentListener(listener, true);

        if (index >= 0) {
            int count = listeners.length;
            DocumentListener[] newListeners = new DocumentListener[count - 1];
            // Builds the shorter array around the removed slot: with count 4 and index 1, element
            // 0 is copied, then the 2 elements from index 2 go to positions 1 and 2.
            if (index > 0) {
                System.arraycopy(listeners, 0,
                                 newListeners, 0, index);
            }
            int nextIndex = index+1;
            int tail = count-nextIndex;
            if (tail > 0) {
                System.arraycopy(listeners, nextIndex,
                                 newListeners, index, tail);
            }
            listeners = newListeners;

            // Nodes get the removed position so they can account for the shift of every later
            // with-data listener; no-data removals need no such notice.
            listenerRemoved(this, index);
        } else {
            index = indexOfDocumentListener(listener, false);

            if (index >= 0) {
                int count = listenersNoData.length;
                DocumentListener[] newListenersNoData = new DocumentListener[count - 1];
                if (index > 0) {
                    System.arraycopy(listenersNoData, 0,
                                     newListenersNoData, 0, index);
                }
                int nextIndex = index+1;
                int tail = count-nextIndex;
                if (tail > 0) {
                    System.arraycopy(listenersNoData, nextIndex,
                                     newListenersNoData, index, tail);
                }
                listenersNoData = newListenersNoData;
            }
        }
    }

    private static final void listenerRemoved(Tree tree, int index) {
        tree.listenerRemoved(index);

        for (Node node = tree.first; node != null; node = node.next) {
            if (node.getType() == Node.Type.ELEMENT) {
                listenerRemoved((Element) node, index);
            } else {
                node.listenerRemoved(index);
            }
        }
    }

    /**
     * Compares by identity, not equals(), and returns -1 when the listener is absent from the
     * chosen array.
     */
    public int indexOfDocumentListener(DocumentListener listener, boolean withData) {
        int i, n, index = -1;

        if (withData) {
            for (i = 0, n = listeners.length; i < n; i++) {
                if (listeners[i] == listener) {
                    index = i;
                    break;
                }
            }
        } else {
            for (i = 0, n = listenersNoData.length; i < n; i++) {
                if (listenersNoData[i] == listener) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    public int getDocumentListenerCount(boolean withData) {
        return withData ? listeners.length : listenersNoData.length;
    }

    public DocumentListener getDocumentListener(int index, boolean withData) {
        return withData ? listeners[index] : listenersNoData[index];
    }

    /**
     * Returns the live internal array, not a copy; writing into it changes who receives events.
     */
    public DocumentListener[] getDocumentListeners(boolean withData) {
        return withData ? listeners : listenersNoData;
    }

    public PrefixEntry[] getPrefixPreferences(boolean includeDefault_) {
        // Returns null unless the namespace-prefix property holds a PrefixPreferences, so another
        // kind of NamespacePrefixMap stored there yields null here.
        Object value = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

        if (value != null &&
            value instanceof PrefixPreferences) {
            PrefixPreferences prefixPreferences = (PrefixPreferences) value;

            PrefixEntry[] prefixes = prefixPreferences.getAll();

            // Include default namespace?
            if (includeDefault_) {
                Namespace defaultNamespace = prefixPreferences.getDefaultNamespace();

                if (defaultNamespace != null) {
                    PrefixEntry[] prefixes2 =
                        new PrefixEntry[prefixes.length + 1];
                    System.arraycopy(prefixes, 0,
                                     prefixes2, 0, prefixes.length);
                    prefixes2[prefixes.length] =
                        new PrefixEntry("", defaultNamespace);
                    prefixes = prefixes2;
                }
            }

            return prefixes;
        } else {
            return null;
        }
    }

    public void addPrefixPreferences(Element root, boolean defaultNamespace_, boolean removeAttributes) {
        Object value = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

        if (value != null &&
            value instanceof PrefixPreferences) {
            PrefixPreferences prefixPreferences = (PrefixPreferences) value;
            // Does nothing when the property is missing or is not a PrefixPreferences.
            collectPrefixPreferences(root, defaultNamespace_, removeAttributes,
                                     prefixPreferences);
        }
    }

    /**
     * Walks the subtree under root and offers each declared prefix on every element to
     * prefixPreferences. After the walk, namespaces whose prefix was refused get the prefix "ns".
     */
    public static void collectPrefixPreferences(Element root,
                                                final boolean defaultNamespace_,
                                                final boolean removeAttributes,
                                                final PrefixPreferences prefixPreferences) {
        // Keyed by namespace identity, so a namespace refused on many elements is retried with
        // "ns" only once.
        final IdentityLinearHashtable rejected =
            new IdentityLinearHashtable();

        // A one-element array lets the anonymous handler record a value that the enclosing method
        // reads after the traversal.
        final Namespace[] defaultNamespace = new Namespace[1];

        Traversal.traverse(root, new Traversal.HandlerBase() {
                public Object enterElement(Element elm) {
                    PrefixEntry[] declaredPrefixes;
                    declaredPrefixes = (PrefixEntry[])
                        elm.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

                    if (declaredPrefixes != null) {
                        for (int i = 0; i < declaredPrefixes.length; ++i) {
                            PrefixEntry entry = declaredPrefixes[i];

                            Namespace namespace = entry.namespace;
                            String prefix = entry.prefix;

                            // A null result means the preferences refused this namespace-prefix
                            // pair.
                            PrefixEntry added = prefixPreferences.add(namespace, prefix);
                            if (added == null) {
                                // Was rejected.
                                rejected.put(namespace, namespace);
                            }

                            // Only the first empty-prefix declaration in traversal order counts,
                            // and the NONE and XML namespaces are never chosen as the default.
                            if (defaultNamespace_ &&
                                defaultNamespace[0] == null &&
                                prefix.length() == 0 &&
                                namespace != Namespace.NONE &&
                                namespace != Namespace.XML) {
                                defaultNamespace[0] = namespace;
                            }
                        }

                        // The declared-prefix property is removed only after its entries have been
                        // read.
                        if (removeAttributes) {
                            elm.removeProperty(Constants.DECLARED_PREFIXES_PROPERTY);
                        }
                    }

                    return null;
                }
            });

        // Rejected namespaces get the fallback prefix "ns".
        if (rejected.size() > 0) {
            Iterator it = rejected.elements();
            while (it.hasNext()) {
                Namespace namespace = (Namespace) it.next();
                prefixPreferences.add(namespace, "ns");
            }
        }

        // The default namespace is set after the fallback prefixes are added, and only if one was
        // found.
        if (defaultNamespace_ && defaultNamespace[0] != null) {
            prefixPreferences.setDefaultNamespace(defaultNamespace[0]);
        }
    }

    public void beginEdit() {
        beginEdit(null);
    }

    /**
     * Calls nest: only the outermost call fires EDIT_STARTED and records its argument; inner
     * arguments are ignored. For example, two beginEdit calls followed by two endEdit calls fire
     * one start and one completion.
     */
    public void beginEdit(Object argument) {
        if (editSequenceNesting == 0) {
            editSequenceArgument = argument;
            fireEditSequence(this, DocumentEvent.Type.EDIT_STARTED,
                             editSequenceArgument);
        }

        ++editSequenceNesting;
    }

    public void endEdit() {
        // An endEdit without a matching beginEdit is ignored, so the counter never goes negative.
        if (editSequenceNesting > 0) {
            --editSequenceNesting;

            if (editSequenceNesting == 0) {
                // The completion event carries the argument of the outermost beginEdit, which is
                // then cleared.
                fireEditSequence(this, DocumentEvent.Type.EDIT_COMPLETED,
                                 editSequenceArgument);
                editSequenceArgument = null;
            }
        }
    }

    /**
     * While disabled, every event fired through notifyDocumentListeners is dropped rather than
     * queued, so nothing is replayed when it is re-enabled.
     */
    public void setNotifyDisabled(boolean disabled) {
        this.notifyDisabled = disabled;
    }

    public boolean isNotifyDisabled() {
        return this.notifyDisabled;
    }

    public void notifyDocumentListeners(DocumentEvent event) {
        if (notifyDisabled) {
            return;
        }

        // Snapshots both arrays into locals; because add and remove replace the arrays, a listener
        // that registers or unregisters during dispatch does not change who receives the current
        // event.
        DocumentListener[] listeners_ = listeners;
        int n = listeners_.length;

        DocumentListener[] listenersNoData_ = listenersNoData;
        int m = listenersNoData_.length;

        // With-data listeners are always called before no-data listeners, each group in array
        // order, and each event kind goes to its own callback.
        switch (event.getType()) {
        case TEXT_INSERTED:
        case TEXT_REPLACED:
        case TEXT_DELETED:
            for (int i = 0; i < n; ++i) {
                listeners_[i].textChanged((TextEvent) event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].textChanged((TextEvent) event, -1);
            }
            break;

        case CHILD_ADDED:
        case CHILD_REPLACED:
        case CHILD_REMOVED:
            for (int i = 0; i < n; ++i) {
                listeners_[i].treeChanged((TreeEvent) event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].treeChanged((TreeEvent) event, -1);
            }
            break;

        case INCLUSION_UPDATED:
            for (int i = 0; i < n; ++i) {
                listeners_[i].inclusionUpdated((InclusionUpdatedEvent) event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].inclusionUpdated((InclusionUpdatedEvent) event, -1);
            }
            break;

        case ATTRIBUTE_ADDED:
        case ATTRIBUTE_CHANGED:
        case ATTRIBUTE_REMOVED:
            for (int i = 0; i < n; ++i) {
                listeners_[i].attributeChanged((AttributeEvent) event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].attributeChanged((AttributeEvent) event, -1);
            }
            break;

        case TARGET_CHANGED:
            for (int i = 0; i < n; ++i) {
                listeners_[i].processingInstructionChanged((ProcessingInstructionEvent) event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].processingInstructionChanged((ProcessingInstructionEvent) event, -1);
            }
            break;

        case EDIT_STARTED:
            for (int i = 0; i < n; ++i) {
                listeners_[i].editStarted((EditEvent) event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].editStarted((EditEvent) event, -1);
            }
            break;

        case EDIT_COMPLETED:
            for (int i = 0; i < n; ++i) {
                listeners_[i].editCompleted((EditEvent) event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].editCompleted((EditEvent) event, -1);
            }
            break;

        // Event kinds without a dedicated callback, such as property changes and
        // processing-instruction target detection, go to eventHappened.
        default:
            for (int i = 0; i < n; ++i) {
                listeners_[i].eventHappened(event, i);
            }
            for (int i = 0; i < m; ++i) {
                listenersNoData_[i].eventHappened(event, -1);
            }
            break;
        }
    }

    /**
     * Package-private fire methods fill the shared event object for their kind and dispatch it
     * synchronously before returning.
     */
    void firePropertyChanged(Node node, Name property,
                             Object oldValue, Object newValue) {

        PropertyEvent event = propertyEvent;
        event.initialize(node, property, oldValue, newValue);
        notifyDocumentListeners(event);
    }

    void fireTextChanged(Object source, DocumentEvent.Type type,
                         int offset, String oldString, String newString) {
        TextEvent event = textEvent;
        event.initialize(source, type, offset, oldString, newString);
        notifyDocumentListeners(event);
    }

    void fireInclusionUpdated(Object source, Inclusion inclusion,
                              Node[] oldNodes, Node[] newNodes) {
        InclusionUpdatedEvent event = inclusionUpdatedEvent;
        event.initialize(source, inclusion, oldNodes, newNodes);
        notifyDocumentListeners(event);
    }

    void fireTreeChanged(Object source, DocumentEvent.Type type,
                         Node parent, Node firstChild, Node lastChild) {
        TreeEvent event = treeEvent;
        event.initialize(source, type, parent, firstChild, lastChild);
        notifyDocumentListeners(event);
    }

    void fireAttributeChanged(Object source, DocumentEvent.Type type,
                              Name attribute, String oldValue, String newValue) {
        AttributeEvent event = attributeEvent;
        event.initialize(source, type, attribute, oldValue, newValue);
        notifyDocumentListeners(event);
    }

    void fireProcessingInstructionChanged(Object source, DocumentEvent.Type type,
                                          String newTarget) {
        ProcessingInstructionEvent event = processingInstructionEvent;
        event.initialize(source, type, newTarget);
        notifyDocumentListeners(event);
    }

    void firePITargetDetected(ProcessingInstruction pi) {
        PITargetEvent event = piTargetEvent;
        event.initialize(pi);
        notifyDocumentListeners(event);
    }

    private void fireEditSequence(Object source, DocumentEvent.Type type,
                                  Object argument) {
        EditEvent event = editEvent;
        event.initialize(source, type, argument);
        notifyDocumentListeners(event);
    }

    // ---------------------------------------
    // NamespacePrefixMap implementation
    // ---------------------------------------

    public NamespacePrefixMap namespacePrefixMap() {
        return this;
    }

    public Namespace prefixToNamespace(String prefix) {
        Object value = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        // When the property is absent the shared PrefixPreferences.INSTANCE answers; a property
        // value that is not a NamespacePrefixMap causes a ClassCastException.
        NamespacePrefixMap ns = (value == null) ? PrefixPreferences.INSTANCE :
            (NamespacePrefixMap) value;

        return ns.prefixToNamespace(prefix);
    }

    public String[] namespaceToPrefixes(Namespace namespace) {
        Object value = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        // Resolved the same way as prefixToNamespace, so both directions of lookup always use the
        // same map.
        NamespacePrefixMap ns = (value == null) ? PrefixPreferences.INSTANCE :
            (NamespacePrefixMap) value;

        return ns.namespaceToPrefixes(namespace);
    }
}
