/*
 * Keeps registries of view components that are bound either to document elements or to
 * element-name patterns, listens to the Document, and routes each change event only to the
 * components it concerns. Each kind of component has its own linked InfoList and a has-flag that
 * handlers check before iterating. Components bound to an element are also indexed per element in
 * elementDependents, so that removing a subtree can find them. Between editStarted and
 * editCompleted, additions are queued, notifications are gathered per component in pendingNotify,
 * and removals only mark entries; editCompleted then delivers the batches, sweeps the marked
 * entries and performs the queued additions. Counter actions live per element in CounterActionMap
 * and trigger updateCounter on counters whose names were touched, and XPath labels are refreshed
 * through XPathLabelManager with one shared expression context.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xmledit.edit.CommitChangesEvent;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/*
 * Link between view components and the document. Forwards document events
 * to proper view components.
 */
public class CustomViewManager implements DocumentListener, Traversal.Handler
{
    /**
     * Base callbacks for every registered component: doAdd calls customViewAdded once the entry is
     * linked and indexed, and customViewRemoved is called by sweep after unlinking or by
     * setDocument during teardown.
     */
    public static interface CustomView {
	public void customViewAdded();
	public void customViewRemoved();
    }

    /**
     * Editor kinds that also get commitChanges when eventHappened receives a CommitChangesEvent;
     * ElementEditor does not extend this interface and is not asked to commit.
     */
    public static interface CustomEditor extends CustomView {
	public void commitChanges();
    }

    /**
     * Called with no events when child elements change under the parent of the counted element,
     * or, for a hierarchical counter, under an element for which isAncestorOf(parent) holds.
     */
    public static interface SimpleCounter extends CustomView {
	public void counterChanged();
    }

    /**
     * isMultipleCounter makes initCounter gather styles from same-named counters on ancestor
     * elements; updateCounter is called when a counter action using this counter's name was put or
     * removed.
     */
    public static interface Counter extends CustomView {
	public boolean isMultipleCounter();

	public StyleValue.Keyword getCounterStyle();

	/**
	 * Receives the live counter-action map and a style array ordered outermost ancestor first,
	 * with this counter's own style last.
	 */
	public void initCounter(Map<Element, CounterAction[]> actionMap,
				StyleValue.Keyword[] styles);

	public void updateCounter();
    }

    /**
     * Notified of subtree changes that involve child elements and of attribute changes anywhere
     * under its element, one event per call outside an edit sequence or all of them at once at
     * editCompleted.
     */
    public static interface BasicElementEditor extends CustomEditor {
	public void elementChanged(DocumentEvent[] events);
    }

    /**
     * Same dispatch as BasicElementEditor, but also notified of text changes, so registering one
     * turns off the noTextListeners shortcut.
     */
    public static interface SimpleElementEditor extends BasicElementEditor {
    }

    /**
     * Receives the raw DocumentListener calls, editStarted and editCompleted included, for events
     * at or below its element; its events never go through pendingNotify.
     */
    public static interface ElementEditor extends CustomView, DocumentListener
    {
    }

    /**
     * Matched by element name rather than bound to one element; elementChanged gets events whose
     * source element matches one of its NamePatterns.
     */
    public static interface BasicElementObserver extends CustomView {
	public void elementChanged(DocumentEvent[] events);
    }

    /**
     * Like BasicElementObserver, but also notified of text changes inside matching elements.
     */
    public static interface SimpleElementObserver extends BasicElementObserver
    {
    }

    /**
     * Name filter for observers; a null field matches anything, and match compares the namespace
     * by identity and the local part with equals.
     */
    public static final class NamePattern {
	public final Namespace namespace; // may be NULL
	public final String localPart; // may be NULL

	public NamePattern(Namespace namespace, String localPart) {
	    this.namespace = namespace;
	    this.localPart = localPart;
	}
    }
    
    /*
     * Attribute name may be null meaning "value of any attribute".
     */
    public static interface AttributeValueEditor extends CustomEditor {
	/**
	 * Gets attribute events of its element, limited to one attribute when a name was given;
	 * attribute names are compared by identity.
	 */
	public void attributeValueChanged(DocumentEvent[] events);
    }

    public static interface ElementValueEditor extends CustomEditor {
	/**
	 * Called without arguments when child nodes or direct text of exactly its element change, so
	 * it has to read the new value itself.
	 */
	public void elementValueChanged();
    }

    public static interface XPathLabel extends CustomView {
	/**
	 * Receives the one shared expression context, reset before each round, whenever a document
	 * change has been recorded and labels are refreshed.
	 */
	public void documentChanged(ExprContext context);
    }

    /**
     * Registry entry for one component: previous and next make it a node of one InfoList, and
     * removed marks it for the next sweep instead of unlinking it while a list is being iterated.
     */
    private static abstract class Info {
	public Info previous;
	public Info next;
	/**
	 * Selects the InfoList, the mustSweep slot and the branch taken in editCompleted.
	 */
	public final byte type;

	public boolean removed = false;

	protected Info(byte type) {
	    this.type = type;
	}

	/**
	 * True when both links are null, which InfoList.add requires before linking an entry.
	 */
	public final boolean isDetached() {
	    return (previous == null && next == null);
	}

	public final void setDetached() {
	    previous = next = null;
	}

	/**
	 * getModel returns the element the component is bound to, or null for name-pattern observers,
	 * which keeps those out of elementDependents.
	 */
	public abstract CustomView getCustomView();
	public abstract Element getModel();
    }

    /**
     * Type codes index mustSweep, so each must be unique and below TYPE_COUNT.
     */
    private static final byte SIMPLE_COUNTER      = 0;
    private static final byte COUNTER             = 1;
    private static final byte BASIC_ELEMENT_EDITOR= 2;
    private static final byte SIMPLE_ELEMENT_EDITOR=3;
    private static final byte ELEMENT_EDITOR      = 4;
    private static final byte BASIC_ELEMENT_OBSERVER=5;
    private static final byte SIMPLE_ELEMENT_OBSERVER=6;
    private static final byte ATTRIBUTE_VALUE_EDITOR=7;
    private static final byte ELEMENT_VALUE_EDITOR=8;
    private static final byte XPATH_LABEL         = 9;

    private static final int TYPE_COUNT = 10;

    /**
     * hierarchical widens notification from changes directly under the element's parent to changes
     * under any element that is an ancestor of that parent.
     */
    private static final class SimpleCounterInfo extends Info {
	public final SimpleCounter counter;
	public final boolean hierarchical;
	public final Element element;

	public SimpleCounterInfo(SimpleCounter counter,
				 boolean hierarchical, Element element) {
	    super(SIMPLE_COUNTER);

	    this.counter = counter;
	    this.hierarchical = hierarchical;
	    this.element = element;
	}

	public CustomView getCustomView() {
	    return counter;
	}

	public Element getModel() {
	    return element;
	}
    }

    /**
     * counterName ties this entry to CounterActionMap updates and to same-named counters on
     * ancestor elements.
     */
    private static final class CounterInfo extends Info {
	public final Counter counter;
	public final String counterName;
	public final Element element;

	public CounterInfo(Counter counter, String counterName, Element element)
	{
	    super(COUNTER);

	    this.counter = counter;
	    this.counterName = counterName;
	    this.element = element;
	}

	public CustomView getCustomView() {
	    return counter;
	}

	public Element getModel() {
	    return element;
	}
    }

    /**
     * Also the base of SimpleElementEditorInfo, so an instanceof BasicElementEditorInfo test
     * matches both kinds.
     */
    private static class BasicElementEditorInfo extends Info {
	public final BasicElementEditor editor;
	public final Element element;

	public BasicElementEditorInfo(BasicElementEditor editor,
				      Element element) {
	    this(BASIC_ELEMENT_EDITOR, editor, element);
	}

	/**
	 * Lets the subclass pass its own type code while sharing the fields.
	 */
	protected BasicElementEditorInfo(byte type, BasicElementEditor editor,
					 Element element) {
	    super(type);
	    this.editor = editor;
	    this.element = element;
	}

	public CustomView getCustomView() {
	    return editor;
	}

	public Element getModel() {
	    return element;
	}
    }

    private static final class SimpleElementEditorInfo
	extends BasicElementEditorInfo
    {
	public SimpleElementEditorInfo(SimpleElementEditor editor,
				       Element element) {
	    super(SIMPLE_ELEMENT_EDITOR, editor, element);
	}
    }

    private static final class ElementEditorInfo extends Info {
	public final ElementEditor editor;
	public final Element element;

	public ElementEditorInfo(ElementEditor editor, Element element) {
	    super(ELEMENT_EDITOR);

	    this.editor = editor;
	    this.element = element;
	}

	public CustomView getCustomView() {
	    return editor;
	}

	public Element getModel() {
	    return element;
	}
    }

    /**
     * The patterns array is stored as given and read by match on every event.
     */
    private static class BasicElementObserverInfo extends Info {
	public final BasicElementObserver observer;
	public final NamePattern[] patterns;

	public BasicElementObserverInfo(BasicElementObserver observer,
					NamePattern[] patterns) {
	    this(BASIC_ELEMENT_OBSERVER, observer, patterns);
	}

	protected BasicElementObserverInfo(byte type,
					   BasicElementObserver observer,
					   NamePattern[] patterns) {
	    super(type);

	    this.observer = observer;
	    this.patterns = patterns;
	}

	public CustomView getCustomView() {
	    return observer;
	}

	public Element getModel() {
	    return null;
	}
    }

    private static class SimpleElementObserverInfo extends BasicElementObserverInfo {
	public SimpleElementObserverInfo(SimpleElementObserver observer,
					 NamePattern[] patterns) {
	    super(SIMPLE_ELEMENT_OBSERVER, observer, patterns);
	}
    }

    /**
     * A null attributeName means any attribute of the element.
     */
    private static class AttributeValueEditorInfo extends Info {
	public final AttributeValueEditor editor;
	public final Element element;
	public final Name attributeName;

	public AttributeValueEditorInfo(AttributeValueEditor editor,
					Element element, Name attributeName) {
	    super(ATTRIBUTE_VALUE_EDITOR);

	    this.editor = editor;
	    this.element = element;
	    this.attributeName = attributeName;
	}

	public CustomView getCustomView() {
	    return editor;
	}

	public Element getModel() {
	    return element;
	}
    }

    private static class ElementValueEditorInfo extends Info {
	public final ElementValueEditor editor;
	public final Element element;

	public ElementValueEditorInfo(ElementValueEditor editor,
				      Element element) {
	    super(ELEMENT_VALUE_EDITOR);

	    this.editor = editor;
	    this.element = element;
	}

	public CustomView getCustomView() {
	    return editor;
	}

	public Element getModel() {
	    return element;
	}
    }

    private static class XPathLabelInfo extends Info {
	public final XPathLabel xpathLabel;
	public final Element element;

	public XPathLabelInfo(XPathLabel xpathLabel, Element element) {
	    super(XPATH_LABEL);

	    this.xpathLabel = xpathLabel;
	    this.element = element;
	}

	public CustomView getCustomView() {
	    return xpathLabel;
	}

	public Element getModel() {
	    return element;
	}
    }

    /**
     * Doubly linked list threaded through the Info entries themselves, so unlinking needs no
     * search; an entry must be detached before it joins a list.
     */
    private static final class InfoList implements Iterable<Info> {
	public Info first;
	public Info last;

	public InfoList() {
	}

	public boolean isEmpty() {
	    return (first == null);
	}

	/**
	 * Appends at the tail and throws if the entry still has links, which keeps an entry from being
	 * linked into two lists.
	 */
	public void add(Info info) {
	    if (!info.isDetached()) {
		throw new IllegalArgumentException(info+" not detached");
	    }

	    Info old = last;

	    if (old == null) {
		last = first = info;
	    } else {
		assert first != null;

		last = info;
		info.previous = old;
		old.next = info;
	    }
	}

	/**
	 * Saves both neighbours, clears the entry's own links, joins the neighbours, and moves first
	 * or last when the entry was at an end.
	 */
	public void remove(Info info) {
	    Info prev = info.previous;
	    Info next = info.next;

	    info.setDetached();

	    if (prev != null) {
		prev.next = next;
	    }

	    if (next != null) {
		next.previous = prev;
	    }

	    if (info == first) {
		first = next;
	    }

	    if (info == last) {
		last = prev;
	    }
	}

	/**
	 * Clears every entry's links so each counts as detached again, then empties the list.
	 */
	public void clear() {
	    if (first != null) {
		Info info = first;

		while (info != null) {
		    Info next = info.next;
		    info.setDetached();
		    info = next;
		}

		last = first = null;
	    }
	}

	/**
	 * Counts by walking the links, one step per entry.
	 */
	public int size() {
	    int n = 0;

	    Info info = first;
	    while (info != null) {
		++n;
		info = info.next;
	    }

	    return n;
	}

	/**
	 * The iterator follows next links live; because remove sets an entry's next to null, unlinking
	 * the current entry mid-iteration would end the loop early, which is why dispatch only marks
	 * entries and sweep unlinks them later.
	 */
	public Iterator<Info> iterator() {
	    final Info head = first;

	    return new Iterator<Info>() {
		    private Info current = head;

		    public boolean hasNext() {
			return (current != null);
		    }

		    public Info next() {
			if (current == null) {
			    throw new NoSuchElementException();
			}

			Info next = current;
			current = current.next;
			return next;
		    }

		    public void remove() {
			throw new UnsupportedOperationException();
		    }
		};
	}
    }

    /**
     * Used by XPathLabelManager to reach the document view's mark manager.
     */
    protected ViewFactoryBase viewFactory;

    private Document doc = null;
    /**
     * True once this object is registered with doc; doAdd registers lazily when the first
     * component arrives and a document is set.
     */
    private boolean isDocListener = false;

    /**
     * Each InfoList has a has-flag that is set on add and recomputed by finishRemove, letting
     * event handlers skip an empty kind without touching its list.
     */
    private InfoList simpleCounters = new InfoList();
    private boolean hasSimpleCounters = false;

    private InfoList counters = new InfoList();
    private boolean hasCounters = false;

    private InfoList basicElementEditors = new InfoList();
    private boolean hasBasicElementEditors = false;

    private InfoList simpleElementEditors = new InfoList();
    private boolean hasSimpleElementEditors = false;

    private InfoList elementEditors = new InfoList();
    private boolean hasElementEditors = false;

    private InfoList basicElementObservers = new InfoList();
    private boolean hasBasicElementObservers = false;

    private InfoList simpleElementObservers = new InfoList();
    private boolean hasSimpleElementObservers = false;

    private InfoList attributeValueEditors = new InfoList();
    private boolean hasAttributeValueEditors = false;

    private InfoList elementValueEditors = new InfoList();
    private boolean hasElementValueEditors = false;

    private InfoList xpathLabels = new InfoList();
    /**
     * Created with the first XPath label and disposed when the last one is swept, so non-null
     * means XPath labels are registered.
     */
    private XPathLabelManager xpathLabelManager = null;

    /**
     * True when no text-interested kind is registered, letting textChanged return at once; it is
     * recomputed from the has-flags in finishRemove and editCompleted.
     */
    private boolean noTextListeners = true;

    /**
     * Holds counter actions per element and the names of counters that still need updateCounter.
     */
    private CounterActionMap counterActionMap = new CounterActionMap();

    /**
     * For each element, the entries bound to it; add and remove replace the array rather than
     * change it. Used to find the dependents of removed subtrees, the counters on ancestors in
     * initCounter, and by the hasXxxFor queries.
     */
    private IdentityHashMap<Element, Info[]> elementDependents =
	new IdentityHashMap<Element, Info[]>();

    // While an edit sequence is in progress, additions, removals and
    // notifications are postponed until editCompleted.
    private boolean editSequence = false;
    /**
     * One flag per type code, set when an entry of that type is marked removed; finishRemove
     * sweeps only the flagged lists.
     */
    private boolean[] mustSweep = new boolean[TYPE_COUNT];

    /**
     * Entries registered during an edit sequence; editCompleted adds them after the sweep, unless
     * cancelAdd dropped them first.
     */
    private ArrayList<Info> pendingAdd = new ArrayList<Info>();

    // Notifications collected during an edit sequence. Emptied every time
    // editCompleted is invoked.
    private IdentityHashMap<Info, ArrayList<DocumentEvent>> pendingNotify =
	new IdentityHashMap<Info, ArrayList<DocumentEvent>>();

    /**
     * Zero-length typed array used only to give toArray its element type.
     */
    private static final DocumentEvent[] NO_EVENTS = new DocumentEvent[0];

    /**
     * Shared placeholder for kinds that take no events; it may only be stored for entries that
     * never go through pendingNotifyAdd, or the shared list would collect events.
     */
    private static final ArrayList<DocumentEvent> EMPTY_EVENT_LIST =
	new ArrayList<DocumentEvent>();

    // Reused to dispatch a single event outside of an edit sequence.
    private DocumentEvent[] events1 = new DocumentEvent[1];

    /**
     * The factory is reached later by the XPath label manager to find the mark manager.
     */
    public CustomViewManager(ViewFactoryBase viewFactory) {
	this.viewFactory = viewFactory;
    }

    public ViewFactoryBase getViewFactoryBase() {
	return viewFactory;
    }

    // ----------------------------------------------------------------------
    // Add & remove view components for an element.
    // ----------------------------------------------------------------------

    public void add(SimpleCounter counter, boolean hierarchical, Element element)
    {
	// Outside an edit sequence the counter is linked and announced at once; inside one it waits in
	// pendingAdd, and customViewAdded is delayed until editCompleted.
	SimpleCounterInfo info =
	    new SimpleCounterInfo(counter, hierarchical, element);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(simpleCounters, info);
	    hasSimpleCounters = true;
	}
    }

    public void add(Counter counter, String counterName, Element element) {
	CounterInfo info = new CounterInfo(counter, counterName, element);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    // initCounter runs before doAdd, so the counter is initialized before customViewAdded is
	    // called on it.
	    initCounter(counter, counterName, element);
	    doAdd(counters, info);
	    hasCounters = true;
	}
    }

    /**
     * For a multiple counter, climbs the ancestors and, at each one, prepends the style of the
     * first same-named counter bound there. Example: counter "sec" with style C, parent's "sec"
     * style B, grandparent's "sec" style A: start [C], the parent gives [B, C], the grandparent
     * gives [A, B, C].
     */
    private void initCounter(Counter counter, String counterName,
			     Element element) {
	StyleValue.Keyword[] styles = new StyleValue.Keyword[] {
	    counter.getCounterStyle()
	};

	if (counter.isMultipleCounter()) {
	    for (Element el = element.getParentElement();
		 el != null;
		 el = el.getParentElement()) {
		Info[] infos = elementDependents.get(el);

		if (infos != null) {
		    for (int i = 0; i < infos.length; ++i) {
			Info p = infos[i];

			if (p instanceof CounterInfo) {
			    CounterInfo c = (CounterInfo) p;
			
			    if (c.counterName.equals(counterName)) {
				styles =
				    ArrayUtil.prepend(styles,
						      c.counter.getCounterStyle());
				// Stops at the first same-named counter on this ancestor only; the climb to higher
				// ancestors goes on.
				break;
			    }
			}
		    }
		}
	    }
	}

	// Passes the map object itself, so later puts and removes are visible to the counter.
	counter.initCounter(counterActionMap.map, styles);
    }

    public void add(BasicElementEditor editor, Element element) {
	BasicElementEditorInfo info = new BasicElementEditorInfo(editor,element);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(basicElementEditors, info);
	    hasBasicElementEditors = true;
	}
    }

    public void add(SimpleElementEditor editor, Element element) {
	SimpleElementEditorInfo info = new SimpleElementEditorInfo(editor,element);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(simpleElementEditors, info);
	    hasSimpleElementEditors = true;
	    // Simple element editors listen to text, so the textChanged shortcut must be turned off.
	    noTextListeners = false;
	}
    }

    public void add(ElementEditor editor, Element element) {
	ElementEditorInfo info = new ElementEditorInfo(editor, element);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(elementEditors, info);
	    hasElementEditors = true;
	    noTextListeners = false;
	}
    }

    public void add(BasicElementObserver observer, NamePattern pattern) {
	// Wraps the single pattern in a one-element array.
	add(observer, new NamePattern[] { pattern });
    }

    public void add(BasicElementObserver observer, NamePattern[] patterns) {
	BasicElementObserverInfo info =
	    new BasicElementObserverInfo(observer, patterns);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(basicElementObservers, info);
	    hasBasicElementObservers = true;
	}
    }

    public void add(SimpleElementObserver observer, NamePattern pattern) {
	add(observer, new NamePattern[] { pattern });
    }

    public void add(SimpleElementObserver observer, NamePattern[] patterns) {
	SimpleElementObserverInfo info =
	    new SimpleElementObserverInfo(observer, patterns);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(simpleElementObservers, info);
	    hasSimpleElementObservers = true;
	    noTextListeners = false;
	}
    }

    public void add(AttributeValueEditor editor, Element element,
		    Name attributeName) {
	AttributeValueEditorInfo info =
	    new AttributeValueEditorInfo(editor, element, attributeName);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(attributeValueEditors, info);
	    hasAttributeValueEditors = true;
	}
    }

    public void add(ElementValueEditor editor, Element element) {
	ElementValueEditorInfo info =
	    new ElementValueEditorInfo(editor, element);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(elementValueEditors, info);
	    hasElementValueEditors = true;
	    noTextListeners = false;
	}
    }

    /**
     * Outside a sequence, the manager is created with the first label, and because label refresh
     * depends on text changes that also marks text listeners as present.
     */
    public void add(XPathLabel label, Element element) {
	XPathLabelInfo info = new XPathLabelInfo(label, element);

	if (editSequence) {
	    pendingAdd.add(info);
	} else {
	    doAdd(xpathLabels, info);

	    if (xpathLabelManager == null) {
		xpathLabelManager = new XPathLabelManager();
		noTextListeners = false;
	    }

	    // Hands the new label the shared context at once; on first use this also hooks the manager
	    // to the mark manager.
	    xpathLabelManager.xpathLabelAdded(label);
	}
    }

    /**
     * Links the entry into its list, appends it to a fresh copy of its element's dependents array,
     * announces the component, and registers with the document if that has not happened yet.
     * Observers have no model element and are never indexed.
     */
    private void doAdd(InfoList infoList, Info info) {
	infoList.add(info);

	Element el = info.getModel();

	if (el != null) {
	    Info[] infos = elementDependents.get(el);

	    if (infos == null) {
		infos = new Info[] { info };
	    } else {
		int len = infos.length;

		Info[] temp = new Info[len+1];
		System.arraycopy(infos, 0, temp, 0, len);
		temp[len] = info;
		infos = temp;
	    }

	    elementDependents.put(el, infos);
	}

	info.getCustomView().customViewAdded();

	// Registration waits until a component exists and a document is set.
	if (!isDocListener && doc != null) {
	    doc.addDocumentListener(this, false);
	    isDocListener = true;
	}
    }

    /*
     * Remove only that component that are bound to the element.
     */
    public void remove(CustomView component, Element element) {
	// During an edit sequence, a component still waiting in pendingAdd is only dropped from the
	// queue; cancelAdd stops at its first match, and nothing else is done.
	if (editSequence) {
	    boolean canceled = cancelAdd(component);

	    if (canceled) {
		return;
	    }
	}
	
	// Rebuilds the element's dependents without this component's entries, which are only marked
	// here and unlinked by finishRemove. Example: dependents [a, b, c] with b removed gives temp
	// [a, c, null], trimmed to [a, c]; when every entry matches, the element's key is dropped.
	Info[] infos = elementDependents.get(element);

	if (infos != null) {
	    int len = 0;
	    Info[] temp = new Info[infos.length];

	    for (int i = 0; i < infos.length; ++i) {
		Info info = infos[i];

		if (info.getCustomView() == component) {
		    // Postpone removal of info. This is done later by
		    // finishRemove.
		    info.removed = true;
		    mustSweep[info.type] = true;
		} else {
		    temp[len++] = info;
		}
	    }

	    if (len > 0) {
		if (len != temp.length) {
		    temp = ArrayUtil.trimToSize(temp, len);
		}
		elementDependents.put(element, temp);
	    } else {
		elementDependents.remove(element);
	    }
	}

	// Inside an edit sequence the sweep waits for editCompleted, so lists that dispatch is
	// iterating stay linked.
	if (!editSequence) {
	    finishRemove();
	}
    }

    /*
     * Remove the component from the element observers.
     */
    public void remove(CustomView component) {
	// Scans only the two observer lists, since observers have no element and cannot be found
	// through elementDependents; matches are marked and swept as in the other remove.
	if (editSequence) {
	    boolean canceled = cancelAdd(component);

	    if (canceled) {
		return;
	    }
	}

	if (hasBasicElementObservers) {
	    for (Info info : basicElementObservers) {
		BasicElementObserverInfo o = (BasicElementObserverInfo) info;

		if (o.observer == component) {
		    info.removed = true;
		    mustSweep[info.type] = true;
		}
	    }
	}

	if (hasSimpleElementObservers) {
	    for (Info info : simpleElementObservers) {
		SimpleElementObserverInfo o = (SimpleElementObserverInfo) info;

		if (o.observer == component) {
		    info.removed = true;
		    mustSweep[info.type] = true;
		}
	    }
	}

	if (!editSequence) {
	    finishRemove();
	}
    }

    /**
     * Removes the first queued entry whose view is the same object and reports whether one was
     * found.
     */
    private boolean cancelAdd(CustomView component) {
	int size = pendingAdd.size();

	if (size > 0) {
	    for (int i = 0; i < size; ++i) {
		Info info = pendingAdd.get(i);

		if (info.getCustomView() == component) {
		    pendingAdd.remove(i);
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Clears every sweep flag before a fresh removal pass.
     */
    private void initRemove() {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    mustSweep[i] = false;
	}
    }

    /**
     * For each flagged type, unlinks the marked entries, calls their customViewRemoved and
     * recomputes the has-flag; sweeping the last XPath label disposes the manager. Then
     * noTextListeners is recomputed from the kinds that react to text.
     */
    private void finishRemove() {
	if (mustSweep[SIMPLE_COUNTER]) {
	    mustSweep[SIMPLE_COUNTER] = false;
	    sweep(simpleCounters);
	    hasSimpleCounters = !(simpleCounters.isEmpty());
	}

	if (mustSweep[COUNTER]) {
	    mustSweep[COUNTER] = false;
	    sweep(counters);
	    hasCounters = !(counters.isEmpty());
	}

	if (mustSweep[BASIC_ELEMENT_EDITOR]) {
	    mustSweep[BASIC_ELEMENT_EDITOR] = false;
	    sweep(basicElementEditors);
	    hasBasicElementEditors = !(basicElementEditors.isEmpty());
	}

	if (mustSweep[SIMPLE_ELEMENT_EDITOR]) {
	    mustSweep[SIMPLE_ELEMENT_EDITOR] = false;
	    sweep(simpleElementEditors);
	    hasSimpleElementEditors = !(simpleElementEditors.isEmpty());
	}

	if (mustSweep[ELEMENT_EDITOR]) {
	    mustSweep[ELEMENT_EDITOR] = false;
	    sweep(elementEditors);
	    hasElementEditors = !(elementEditors.isEmpty());
	}

	if (mustSweep[BASIC_ELEMENT_OBSERVER]) {
	    mustSweep[BASIC_ELEMENT_OBSERVER] = false;
	    sweep(basicElementObservers);
	    hasBasicElementObservers = !(basicElementObservers.isEmpty());
	}

	if (mustSweep[SIMPLE_ELEMENT_OBSERVER]) {
	    mustSweep[SIMPLE_ELEMENT_OBSERVER] = false;
	    sweep(simpleElementObservers);
	    hasSimpleElementObservers = !(simpleElementObservers.isEmpty());
	}

	if (mustSweep[ATTRIBUTE_VALUE_EDITOR]) {
	    mustSweep[ATTRIBUTE_VALUE_EDITOR] = false;
	    sweep(attributeValueEditors);
	    hasAttributeValueEditors = !(attributeValueEditors.isEmpty());
	}

	if (mustSweep[ELEMENT_VALUE_EDITOR]) {
	    mustSweep[ELEMENT_VALUE_EDITOR] = false;
	    sweep(elementValueEditors);
	    hasElementValueEditors = !(elementValueEditors.isEmpty());
	}

	if (mustSweep[XPATH_LABEL]) {
	    mustSweep[XPATH_LABEL] = false;
	    sweep(xpathLabels);

	    if (xpathLabels.isEmpty() && xpathLabelManager != null) {
		xpathLabelManager.dispose();
		xpathLabelManager = null;
	    }
	}

	noTextListeners =
	    (!hasSimpleElementEditors
	     && !hasElementEditors
	     && !hasElementValueEditors
	     && !hasSimpleElementObservers
	     && xpathLabelManager == null);
    }

    /**
     * next is saved before remove because remove clears the entry's links; customViewRemoved runs
     * after the entry is unlinked.
     */
    private final static void sweep(InfoList infoList) {
	Info next;

	for (Info info = infoList.first; info != null; info = next) {
	    next = info.next;

	    if (info.removed) {
		infoList.remove(info);
		CustomView cc = info.getCustomView();
		cc.customViewRemoved();
	    }
	}
    }

    // ----------------------------------------------------------------------
    // Other methods.
    // ----------------------------------------------------------------------

    public boolean hasAttributeEditorFor(Element element, Name attr) {
	// Looks only at entries bound to this very element; a null attributeName counts as a wildcard,
	// and names are compared by identity.
	Info[] infos = elementDependents.get(element);

	if (infos != null) {
	    for (int i = 0; i < infos.length; ++i) {
		Info info = infos[i];

		if (info instanceof AttributeValueEditorInfo) {
		    AttributeValueEditorInfo ave = (AttributeValueEditorInfo) info;

		    if (ave.attributeName == null || ave.attributeName == attr) {
			// An AttributeValueEditor bound to
			// <element>/@attribute was found.
			return true;
		    }
		}
	    }
	}

	return false;
    }

    /**
     * Also matches SimpleElementEditorInfo through its BasicElementEditorInfo base; attribute
     * editors, observers and counters do not count.
     */
    public boolean hasElementEditorFor(Element element) {
	Info[] infos = elementDependents.get(element);

	if (infos != null) {
	    for (int i = 0; i < infos.length; ++i) {
		Info info = infos[i];

		if (info instanceof ElementValueEditorInfo
		    || info instanceof BasicElementEditorInfo
		    || info instanceof ElementEditorInfo) {
		    // An editor bound to <element> was found.
		    return true;
		}
	    }
	}

	return false;
    }

    // ----------------------------------------------------------------------
    // Change document.
    // ----------------------------------------------------------------------

    public void reset() {
	// Tears down every registered component and all pending state, then reattaches the same
	// document; since every has-flag is then false, listener registration waits for the next add.
	setDocument(doc);
    }

    /**
     * With an old document set: counter actions and the dependents index are cleared; each
     * non-empty kind calls customViewRemoved on every entry, including entries already marked
     * removed, and empties its list; edit state is discarded and the listener is removed.
     */
    public void setDocument(Document doc) {
	if (this.doc != null) {
	    counterActionMap.clear();
	    elementDependents.clear();

	    if (hasSimpleCounters) {
		for (Info info : simpleCounters) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		simpleCounters.clear();
		hasSimpleCounters = false;
	    }

	    if (hasCounters) {
		for (Info info : counters) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		counters.clear();
		hasCounters = false;
	    }

	    if (hasBasicElementEditors) {
		for (Info info : basicElementEditors) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		basicElementEditors.clear();
		hasBasicElementEditors = false;
	    }

	    if (hasSimpleElementEditors) {
		for (Info info : simpleElementEditors) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		simpleElementEditors.clear();
		hasSimpleElementEditors = false;
	    }

	    if (hasElementEditors) {
		for (Info info : elementEditors) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		elementEditors.clear();
		hasElementEditors = false;
	    }

	    if (hasBasicElementObservers) {
		for (Info info : basicElementObservers) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		basicElementObservers.clear();
		hasBasicElementObservers = false;
	    }

	    if (hasSimpleElementObservers) {
		for (Info info : simpleElementObservers) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		simpleElementObservers.clear();
		hasSimpleElementObservers = false;
	    }

	    if (hasAttributeValueEditors) {
		for (Info info : attributeValueEditors) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		attributeValueEditors.clear();
		hasAttributeValueEditors = false;
	    }

	    if (hasElementValueEditors) {
		for (Info info : elementValueEditors) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		elementValueEditors.clear();
		hasElementValueEditors = false;
	    }

	    if (xpathLabelManager != null) {
		for (Info info : xpathLabels) {
		    CustomView cc = info.getCustomView();
		    cc.customViewRemoved();
		}

		xpathLabels.clear();

		xpathLabelManager.dispose();
		xpathLabelManager = null;
	    }

	    noTextListeners = true;

	    editSequence = false;
	    pendingAdd.clear();
	    pendingNotify.clear();
	    initRemove();

	    this.doc.removeDocumentListener(this);
	    this.doc = null;
	    isDocListener = false;
	}

	if (doc != null) {
	    this.doc = doc;

	    // Registers at once only when observers were added while no document was set; other kinds
	    // register through doAdd on their next addition.
	    if (hasBasicElementObservers || hasSimpleElementObservers) {
		this.doc.addDocumentListener(this, false);
		isDocListener = true;
	    }
	}
    }

    public Document getDocument() {
	return doc;
    }

    // ----------------------------------------------------------------------
    // DocumentListener
    // ----------------------------------------------------------------------

    public void editStarted(EditEvent e, int index) {
	// Starts batching by resetting the pending queues, the counter flag and the sweep flags;
	// ElementEditors get the raw call directly.
	editSequence = true;
	pendingAdd.clear();
	pendingNotify.clear();

	// This is the very start of an edit sequence.
	counterActionMap.pendingUpdateCounters = false;
	initRemove();

	if (hasElementEditors) {
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;
		o.editor.editStarted(e, index);
	    }
	}
    }

    /**
     * Flushes the sequence in a fixed order: batched notifications, counter updates, the
     * ElementEditors' editCompleted, XPath labels, the sweep of removals, and last the queued
     * additions.
     */
    public void editCompleted(EditEvent e, int index) {
	editSequence = false;

	 if (pendingNotify.size() > 0) {
	     for (Map.Entry<Info, ArrayList<DocumentEvent>> entry :
		    pendingNotify.entrySet()) {
		Info info = entry.getKey();

		// Entries marked removed during the sequence get no notification.
		if (info.removed) {
		    continue;
		}

		// COUNTER, ELEMENT_EDITOR and XPATH_LABEL entries are never put into pendingNotify, so no
		// branch handles them; counters go through pendingUpdateCounters and element editors get
		// events directly.
		switch (info.type) {
		case SIMPLE_COUNTER:
		    {
			SimpleCounterInfo o = (SimpleCounterInfo) info;
			o.counter.counterChanged();
		    }

		    break;

		case BASIC_ELEMENT_EDITOR:
		case SIMPLE_ELEMENT_EDITOR:
		    {
			BasicElementEditorInfo o = (BasicElementEditorInfo) info;
			// Every event gathered for this entry during the sequence is delivered, in arrival
			// order, in one call.
			DocumentEvent[] dispatched =
			    entry.getValue().toArray(NO_EVENTS);
			o.editor.elementChanged(dispatched);
		    }

		    break;

		case BASIC_ELEMENT_OBSERVER:
		case SIMPLE_ELEMENT_OBSERVER:
		    {
			BasicElementObserverInfo o = (BasicElementObserverInfo) info;
			DocumentEvent[] dispatched =
			    entry.getValue().toArray(NO_EVENTS);
			o.observer.elementChanged(dispatched);
		    }

		    break;

		case ATTRIBUTE_VALUE_EDITOR:
		    {
			AttributeValueEditorInfo o = (AttributeValueEditorInfo) info;
			DocumentEvent[] dispatched =
			    entry.getValue().toArray(NO_EVENTS);
			o.editor.attributeValueChanged(dispatched);
		    }

		    break;

		case ELEMENT_VALUE_EDITOR:
		    {
			ElementValueEditorInfo o = (ElementValueEditorInfo) info;
			o.editor.elementValueChanged();
		    }

		    break;
		}
	    }

	    pendingNotify.clear();
	}

	// A single updateCounters covers every counter-relevant change made in the sequence.
	if (counterActionMap.pendingUpdateCounters) {
	    counterActionMap.updateCounters();
	    counterActionMap.pendingUpdateCounters = false;
	}

	if (hasElementEditors) {
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;
		o.editor.editCompleted(e, index);
	    }
	}

	if (xpathLabelManager != null) {
	    xpathLabelManager.checkMustNotify();
	}

	// This is the very end of an edit sequence.
	finishRemove();

	// Queued additions run after the sweep, so a label manager disposed because all older labels
	// were removed is created again for labels added in the sequence.
	int n = pendingAdd.size();

	if (n > 0) {
	    for (int i = 0; i < n; ++i) {
		Info info = pendingAdd.get(i);

		switch (info.type) {
		case SIMPLE_COUNTER:
		    doAdd(simpleCounters, info);
		    hasSimpleCounters = true;
		    break;

		// Counters queued in the sequence are initialized here, after the sweep, so ancestor
		// styles come only from counters still registered.
		case COUNTER:
		    {
			CounterInfo o = (CounterInfo) info;
			initCounter(o.counter, o.counterName, o.element);
			doAdd(counters, info);
			hasCounters = true;
		    }

		    break;

		case BASIC_ELEMENT_EDITOR:
		    doAdd(basicElementEditors, info);
		    hasBasicElementEditors = true;
		    break;

		case SIMPLE_ELEMENT_EDITOR:
		    doAdd(simpleElementEditors, info);
		    hasSimpleElementEditors = true;
		    break;

		case ELEMENT_EDITOR:
		    doAdd(elementEditors, info);
		    hasElementEditors = true;
		    break;

		case BASIC_ELEMENT_OBSERVER:
		    doAdd(basicElementObservers, info);
		    hasBasicElementObservers = true;
		    break;

		case SIMPLE_ELEMENT_OBSERVER:
		    doAdd(simpleElementObservers, info);
		    hasSimpleElementObservers = true;
		    break;
		    
		case ATTRIBUTE_VALUE_EDITOR:
		    doAdd(attributeValueEditors, info);
		    hasAttributeValueEditors = true;
		    break;

		case ELEMENT_VALUE_EDITOR:
		    doAdd(elementValueEditors, info);
		    hasElementValueEditors = true;
		    break;

		// Unlike add(XPathLabel), this does not set noTextListeners; the recomputation after the
		// loop covers it.
		case XPATH_LABEL:
		    doAdd(xpathLabels, info);

		    if (xpathLabelManager == null) {
			xpathLabelManager = new XPathLabelManager();
		    }

		    xpathLabelManager.xpathLabelAdded(((XPathLabelInfo) info).xpathLabel);
		    break;
		}
	    }

	    pendingAdd.clear();

	    // Recomputed because the kinds added in the sequence may react to text.
	    noTextListeners =
		(!hasSimpleElementEditors
		 && !hasElementEditors
		 && !hasElementValueEditors
		 && !hasSimpleElementObservers
		 && xpathLabelManager == null);
	}
    }

    /**
     * The dependents of a removed element child are marked first, so outside a sequence they are
     * swept before any component is notified. The involved flags come from the old and new child
     * types; comment or PI children set neither.
     */
    public void treeChanged(TreeEvent e, int index) {
	Element source = e.getElementSource();

	if (source == null) {
	    return;
	}

	Node oldNode = e.getOldChild();
	Node.Type oldNodeType = (oldNode == null) ? null : oldNode.getType();

	if (oldNodeType == Node.Type.ELEMENT) {
	    elementRemoved((Element) oldNode);
	}

	Node newNode = e.getNewChild(); 
	Node.Type newNodeType = (newNode == null) ? null : newNode.getType();

	boolean elementInvolved =
	    (oldNodeType == Node.Type.ELEMENT
	     || newNodeType == Node.Type.ELEMENT);

	boolean textInvolved =
	    (oldNodeType == Node.Type.TEXT
	     || newNodeType == Node.Type.TEXT);

	treeChanged(source, elementInvolved, textInvolved, e);

	// Forward the event to the element editors bound to an ancestor of
	// the source element.
	if (hasElementEditors) {
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;

		// The removed check matters during a sequence, where marked entries stay linked until
		// editCompleted.
		if (!o.removed && o.element.isAncestorOf(source)) {
		    o.editor.treeChanged(e, index);
		}
	    }
	}
    }

    /**
     * Marks every component bound within the removed element through the traversal callbacks;
     * outside a sequence it runs its own init and sweep, inside one it leaves the sweep to
     * editCompleted.
     */
    private void elementRemoved(Element el) {
	if (!editSequence) {
	    initRemove();
	}

	Traversal.traverse(el, this);

	if (!editSequence) {
	    finishRemove();
	}
    }

    // Implement Traversal.Handler:

    public Object enterElement(Element el) {
	// For each element the traversal enters, drops its counter actions and its dependents entry
	// and marks those entries removed for the pending sweep.
	if (!counterActionMap.isEmpty) {
	    counterActionMap.remove(el);
	}

	Info[] infos = elementDependents.remove(el);

	if (infos != null) {
	    for (int i = 0; i < infos.length; ++i) {
		Info info = infos[i];
		info.removed = true;
		mustSweep[info.type] = true;
	    }
	}

	return null;
    }

    /**
     * Nothing is done on leaving an element or for text, PI and comment nodes.
     */
    public Object leaveElement(Element el) {
	return null;
    }

    public Object processText(Text text) {
	return null;
    }

    public Object processPI(ProcessingInstruction pi) {
	return null;
    }

    public Object processComment(Comment comment) {
	return null;
    }

    /**
     * Shared dispatcher for tree, rename and inclusion changes at source. Value editors need
     * source to be their element, simple counters need it to be their element's parent or an
     * ancestor of it, element editors need their element to be an ancestor of source, and
     * observers need a name match on source.
     */
    private void treeChanged(Element source,
			     boolean elementInvolved, boolean textInvolved,
			     DocumentEvent e) {
	if (hasElementValueEditors && (elementInvolved || textInvolved)) {
	    for (Info info : elementValueEditors) {
		ElementValueEditorInfo o = (ElementValueEditorInfo) info;

		if (o.element != source) {
		    continue;
		}

		// During an edit sequence, the change is dispatched at the end
		// of the sequence.
		if (editSequence) {
		    // No events are kept for value editors; the map key alone schedules one
		    // elementValueChanged.
		    pendingNotify.put(o, EMPTY_EVENT_LIST);
		} else {
		    o.editor.elementValueChanged();
		}
	    }
	}

	if (hasSimpleCounters && elementInvolved) {
	    for (Info info : simpleCounters) {
		SimpleCounterInfo o = (SimpleCounterInfo) info;
		Tree oParent = o.element.getParent();

		// Example: a hierarchical counter on element x whose parent is p is notified for source p
		// or any source with source.isAncestorOf(p) true; a non-hierarchical one only for source
		// p.
		if (source != oParent
		    && (!o.hierarchical || !source.isAncestorOf(oParent))) {
		    continue;
		}

		if (editSequence) {
		    pendingNotify.put(o, EMPTY_EVENT_LIST);
		} else {
		    o.counter.counterChanged();
		}
	    }
	}

	if (hasCounters && elementInvolved) {
	    if (editSequence) {
		counterActionMap.pendingUpdateCounters = true;
	    } else {
		counterActionMap.updateCounters();
	    }
	}
		
	if (hasBasicElementEditors && elementInvolved) {
	    for (Info info : basicElementEditors) {
		BasicElementEditorInfo o = (BasicElementEditorInfo) info;

		if (!o.element.isAncestorOf(source)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    // events1 is reused by every direct dispatch and overwritten by the next event, so a
		    // receiver must not keep the array.
		    events1[0] = e;
		    o.editor.elementChanged(events1);
		}
	    }
	}

	if (hasSimpleElementEditors
	    && (elementInvolved || textInvolved)) {
	    for (Info info : simpleElementEditors) {
		SimpleElementEditorInfo o = (SimpleElementEditorInfo) info;

		if (!o.element.isAncestorOf(source)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.editor.elementChanged(events1);
		}
	    }
	}

	if (hasBasicElementObservers && elementInvolved) {
	    // The name parts are read once per event and tested against every observer's patterns.
	    Name name = source.getName();
	    Namespace ns = name.namespace;
	    String lname = name.localPart;

	    for (Info info : basicElementObservers) {
		BasicElementObserverInfo o = (BasicElementObserverInfo) info;

		if (!match(ns, lname, o.patterns)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.observer.elementChanged(events1);
		}
	    }
	}

	if (hasSimpleElementObservers
	    && (elementInvolved || textInvolved)) {
	    Name name = source.getName();
	    Namespace ns = name.namespace;
	    String lname = name.localPart;

	    for (Info info : simpleElementObservers) {
		SimpleElementObserverInfo o = (SimpleElementObserverInfo) info;

		if (!match(ns, lname, o.patterns)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.observer.elementChanged(events1);
		}
	    }
	}

	// Outside a sequence labels are refreshed right away; inside one they wait for editCompleted.
	if (xpathLabelManager != null) {
	    xpathLabelManager.setMustNotify();
	}
    }

    /**
     * Appends to the entry's list, creating it on first use, and stores e.copy() rather than the
     * event passed in.
     */
    private void pendingNotifyAdd(Info info, DocumentEvent e) {
	ArrayList<DocumentEvent> list = pendingNotify.get(info);

	if (list == null) {
	    list = new ArrayList<DocumentEvent>();
	}

	list.add(e.copy());
	pendingNotify.put(info, list);
    }

    /**
     * Returns true at the first pattern whose non-null parts match, and false for an empty array.
     * Example: pattern (null, "p") matches "p" in any namespace, and (ns, null) matches every
     * element in ns.
     */
    private final static boolean match(Namespace ns, String lname,
				       NamePattern[] patterns) {
	for (NamePattern pat : patterns) {
	    if ((pat.namespace == null || pat.namespace == ns)
		&& (pat.localPart == null || pat.localPart.equals(lname))) {
		return true;
	    }
	}

	return false;
    }

    /**
     * A rename is dispatched as if both elements and text were involved, so every kind whose
     * filter accepts source is notified.
     */
    public void elementNameChanged(ElementNameEvent e, int index) {
	Element source = e.getElementSource();

	if (source == null) {
	    return;
	}

	treeChanged(source, true, true, e); 

	// Forward the event to the element editors bound to an ancestor of
	// the source element.
	if (hasElementEditors) {
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;

		if (!o.removed && o.element.isAncestorOf(source)) {
		    o.editor.elementNameChanged(e, index);
		}
	    }
	}
    }

    /**
     * Removed element children are handled in two ways: inside a sequence each one is marked at
     * once, outside they are collected and then marked in one init, traverse and sweep pass before
     * dispatch.
     */
    public void inclusionUpdated(InclusionUpdatedEvent e, int index) {
	Element source = e.getElementSource();

	if (source == null) {
	    return;
	}

	boolean elementInvolved = false;
	boolean textInvolved = false;
	Element[] elements = null;
	int nelements = 0;

	Node[] oldChildren = e.getOldChildren();

	for (Node node : oldChildren) {
	    switch (node.getType()) {
	    case TEXT:
		textInvolved = true;
		break;

	    case ELEMENT:
		elementInvolved = true;

		if (editSequence) {
		    elementRemoved((Element) node);
		} else {
		    // oldChildren.length is an upper bound on the elements collected.
		    if (elements == null) {
			elements = new Element[oldChildren.length];
		    }

		    elements[nelements++] = (Element) node;
		}

		break;
	    }
	}

	Node[] newChildren = e.getNewChildren();

	for (Node node : newChildren) {
	    switch (node.getType()) {
	    case TEXT:
		textInvolved = true;
		break;

	    case ELEMENT:
		elementInvolved = true;
		break;
	    }
	}

	// One removal pass for all collected elements, so components bound inside them are gone before
	// treeChanged dispatches.
	if (nelements > 0) {
	    initRemove();

	    for (int i = 0; i < nelements; ++i) {
		Traversal.traverse(elements[i], this);
	    }

	    finishRemove();
	}

	treeChanged(source, elementInvolved, textInvolved, e); 

	if (hasElementEditors) {
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;

		if (!o.removed && o.element.isAncestorOf(source)) {
		    o.editor.inclusionUpdated(e, index);
		}
	    }
	}
    }

    /**
     * Any attribute change triggers a counter update, whatever the attribute; element editors and
     * observers here are filtered only by ancestry or name, not by attribute.
     */
    public void attributeChanged(AttributeEvent e, int index) {
	Element source = e.getElementSource();

	if (source == null) {
	    return;
	}

	if (hasCounters) {
	    if (editSequence) {
		counterActionMap.pendingUpdateCounters = true;
	    } else {
		counterActionMap.updateCounters();
	    }
	}

	if (hasAttributeValueEditors) {
	    Name name = e.getName();

	    for (Info info : attributeValueEditors) {
		AttributeValueEditorInfo o = (AttributeValueEditorInfo) info;

		// Example: an editor bound to element el and attribute a skips changes to attribute b of
		// el and changes on other elements, while one with a null name takes every attribute of
		// el.
		if (o.element != source
		    || (o.attributeName != null && o.attributeName != name)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.editor.attributeValueChanged(events1);
		}
	    }
	}

	if (hasBasicElementEditors) {
	    for (Info info : basicElementEditors) {
		BasicElementEditorInfo o = (BasicElementEditorInfo) info;

		if (!o.element.isAncestorOf(source)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.editor.elementChanged(events1);
		}
	    }
	}

	if (hasSimpleElementEditors) {
	    for (Info info : simpleElementEditors) {
		SimpleElementEditorInfo o = (SimpleElementEditorInfo) info;

		if (!o.element.isAncestorOf(source)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.editor.elementChanged(events1);
		}
	    }
	}

	// Forward the event to the element editors bound to an ancestor of
	// the source element.
	if (hasElementEditors) {
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;

		if (!o.removed && o.element.isAncestorOf(source)) {
		    o.editor.attributeChanged(e, index);
		}
	    }
	}

	if (hasBasicElementObservers) {
	    Name name = source.getName();
	    Namespace ns = name.namespace;
	    String lname = name.localPart;

	    for (Info info : basicElementObservers) {
		BasicElementObserverInfo o = (BasicElementObserverInfo) info;
		
		if (!match(ns, lname, o.patterns)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.observer.elementChanged(events1);
		}
	    }
	}

	if (hasSimpleElementObservers) {
	    Name name = source.getName();
	    Namespace ns = name.namespace;
	    String lname = name.localPart;

	    for (Info info : simpleElementObservers) {
		SimpleElementObserverInfo o = (SimpleElementObserverInfo) info;

		if (!match(ns, lname, o.patterns)) {
		    continue;
		}

		if (editSequence) {
		    pendingNotifyAdd(o, e);
		} else {
		    events1[0] = e;
		    o.observer.elementChanged(events1);
		}
	    }
	}

	if (xpathLabelManager != null) {
	    xpathLabelManager.setMustNotify();
	}
    }

    /**
     * Returns at once when no text-interested kind exists. Only TEXT nodes reach value editors,
     * simple element editors and simple observers; ElementEditors get changes of any TextNode
     * under their element.
     */
    public void textChanged(TextEvent e, int index) {
	if (noTextListeners) {
	    return;
	}

	if (xpathLabelManager != null) {
	    // Sets the flag directly rather than through setMustNotify, so outside a sequence labels
	    // refresh only at the next checkMustNotify, from editCompleted or a context change.
	    xpathLabelManager.mustNotify = true;
	}

	if (hasElementValueEditors) {
	    TextNode text = e.getTextSource();
	    Element parent = text.getParentElement();

	    if (text.getType() == Node.Type.TEXT) {
		for (Info info : elementValueEditors) {
		    ElementValueEditorInfo o = (ElementValueEditorInfo) info;

		    // Value editors take text changes only from direct children of their element, whereas
		    // simple element editors below accept text anywhere under theirs.
		    if (o.element != parent) {
			continue;
		    }

		    // During an edit sequence, the change is dispatched at
		    // the end of the sequence.
		    if (editSequence) {
			pendingNotify.put(o, EMPTY_EVENT_LIST);
		    } else {
			o.editor.elementValueChanged();
		    }
		}
	    }
	}

	if (hasSimpleElementEditors) {
	    TextNode text = e.getTextSource();
	    Element parent = text.getParentElement();

	    if (text.getType() == Node.Type.TEXT) {
		for (Info info : simpleElementEditors) {
		    SimpleElementEditorInfo o = (SimpleElementEditorInfo) info;

		    if (!o.element.isAncestorOf(parent)) {
			continue;
		    }

		    if (editSequence) {
			pendingNotifyAdd(o, e);
		    } else {
			events1[0] = e;
			o.editor.elementChanged(events1);
		    }
		}
	    }
	}

	if (hasElementEditors) {
	    TextNode text = e.getTextSource();
	    Element parent = text.getParentElement();

	    // Forward the event to the element editors bound to an ancestor
	    // of the parent element.
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;

		if (!o.removed && o.element.isAncestorOf(parent)) {
		    o.editor.textChanged(e, index);
		}
	    }
	}

	if (hasSimpleElementObservers) {
	    TextNode text = e.getTextSource();
	    Element parent = text.getParentElement();

	    if (text.getType() == Node.Type.TEXT) {
		// Simple observers are matched against the name of the element that holds the text.
		Name name = parent.getName();
		Namespace ns = name.namespace;
		String lname = name.localPart;

		for (Info info : simpleElementObservers) {
		    SimpleElementObserverInfo o = (SimpleElementObserverInfo) info;

		    if (!match(ns, lname, o.patterns)) {
			continue;
		    }

		    if (editSequence) {
			pendingNotifyAdd(o, e);
		    } else {
			events1[0] = e;
			o.observer.elementChanged(events1);
		    }
		}
	    }
	}
    }

    /**
     * Processing-instruction changes go only to ElementEditors above the instruction and to XPath
     * labels.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent e, int index) {
	if (hasElementEditors) {
	    ProcessingInstruction pi = e.getProcessingInstructionSource();
	    Element el = pi.getParentElement();

	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;

		if (!o.removed && o.element.isAncestorOf(el)) {
		    o.editor.processingInstructionChanged(e, index);
		}
	    }
	}

	if (xpathLabelManager != null) {
	    xpathLabelManager.setMustNotify();
	}
    }

    /**
     * A CommitChangesEvent asks all editor kinds except ElementEditors to commit; ElementEditors
     * get every event through eventHappened, that one included.
     */
    public void eventHappened(DocumentEvent e, int index) {
	if (e instanceof CommitChangesEvent) {
	    if (hasAttributeValueEditors) {
		for (Info info : attributeValueEditors) {
		    AttributeValueEditorInfo o = (AttributeValueEditorInfo) info;
		    o.editor.commitChanges();
		}
	    }

	    if (hasElementValueEditors) {
		for (Info info : elementValueEditors) {
		    ElementValueEditorInfo o = (ElementValueEditorInfo) info;
		    o.editor.commitChanges();
		}
	    }

	    if (hasBasicElementEditors) {
		for (Info info : basicElementEditors) {
		    BasicElementEditorInfo o = (BasicElementEditorInfo) info;
		    o.editor.commitChanges();
		}
	    }

	    if (hasSimpleElementEditors) {
		for (Info info : simpleElementEditors) {
		    SimpleElementEditorInfo o = (SimpleElementEditorInfo) info;
		    o.editor.commitChanges();
		}
	    }

	    if (xpathLabelManager != null) {
		xpathLabelManager.setMustNotify();
	    }
	}

	if (hasElementEditors) {
	    for (Info info : elementEditors) {
		ElementEditorInfo o = (ElementEditorInfo) info;
		o.editor.eventHappened(e, index);
	    }
	}
    }

    // ----------------------------------------------------------------------
    // XPath labels.
    // ----------------------------------------------------------------------

    private final class XPathLabelManager implements ContextChangeListener {
	/**
	 * One context shared by all labels and reset before each refresh round.
	 */
	private ExprContextImpl exprContext;

	/**
	 * Fetched lazily from the view factory's document view and may stay null, in which case no
	 * context changes are received.
	 */
	private MarkManager markManager;

	/**
	 * Set when a change was recorded that the labels have not yet seen.
	 */
	public boolean mustNotify = false;

	public XPathLabelManager() {
	    exprContext = new ExprContextImpl();
	}

	/**
	 * Only unhooks from the mark manager; the caller removes the labels themselves.
	 */
	public void dispose() {
	    if (markManager != null) {
		markManager.removeContextChangeListener(this);
	    }
	}

	/**
	 * Looks up the mark manager only while none is held, so a null result is looked up again with
	 * the next label.
	 */
	public void xpathLabelAdded(XPathLabel label) {
	    if (markManager == null) {
		markManager = viewFactory.getDocumentView().getMarkManager();

		if (markManager != null) {
		    markManager.addContextChangeListener(this);
		}
	    }

	    label.documentChanged(exprContext);
	}

	/**
	 * Refreshes only when a change was recorded, then clears the flag.
	 */
	public void checkMustNotify() {
	    if (mustNotify) {
		notifyXPathLabels();
		mustNotify = false;
	    }
	}

	/**
	 * Entries marked removed but not yet swept are skipped.
	 */
	private void notifyXPathLabels() {
	    exprContext.reset();

	    for (Info info : xpathLabels) {
		if (info.removed) {
		    continue;
		}

		XPathLabelInfo o = (XPathLabelInfo) info;
		o.xpathLabel.documentChanged(exprContext);
	    }
	}

	public void setMustNotify() {
	    mustNotify = true;

	    if (!editSequence) {
		notifyXPathLabels();
		mustNotify = false;
	    }
	}

	/**
	 * Outside a sequence, a context change flushes a pending refresh; with no recorded document
	 * change it notifies nobody.
	 */
	public void contextChanged(ContextChangeEvent e) {
	   if (!editSequence) {
	       checkMustNotify();
	    }
	}
    }

    // ----------------------------------------------------------------------
    // counterActionMap.
    // ----------------------------------------------------------------------

    public CounterAction[] getCounterActions(Element element) {
	// Returns the stored array for the element, or null when none is stored.
	return counterActionMap.get(element);
    }

    /**
     * Each action is merged through put, so an Integer.MIN_VALUE field leaves an existing value
     * unchanged.
     */
    public void putCounterActions(Element element, CounterAction[] actions) {
	for (CounterAction a : actions) {
	    counterActionMap.put(element, a.counterName, a.resetValue, a.incrementValue);
	}
    }

    public void putCounterAction(Element element, String counterName,
				 int resetValue, int incrementValue) {
	counterActionMap.put(element, counterName, resetValue, incrementValue);
    }

    public void removeCounterActions(Element element) {
	// The isEmpty guard skips the map lookup when no actions are stored.
	if (!counterActionMap.isEmpty) {
	    counterActionMap.remove(element);
	}
    }

    private final class CounterActionMap {
	/**
	 * The same object is handed to counters through initCounter.
	 */
	public IdentityHashMap<Element, CounterAction[]> map;
	public boolean isEmpty;
	/**
	 * Set during an edit sequence instead of updating at once; editCompleted performs the update
	 * and clears it.
	 */
	public boolean pendingUpdateCounters;

	// Names of the counters which need to be updated.
	private HashMap<String, String> updateSet;

	public CounterActionMap() {
	    clear();
	}

	/**
	 * Replaces the map and the name set rather than emptying them, so a map passed earlier to
	 * Counter.initCounter no longer sees changes; setDocument calls this while removing every
	 * counter.
	 */
	public void clear() {
	    map = new IdentityHashMap<Element, CounterAction[]>();
	    pendingUpdateCounters = false;
	    isEmpty = true;
	    updateSet = new HashMap<String, String>();
	}

	public CounterAction[] get(Element element) {
	    return map.get(element);
	}

	/**
	 * Integer.MIN_VALUE marks a field as unspecified. Example: an existing action with reset 0 and
	 * increment 1, then a put with reset MIN_VALUE and increment 2, leaves reset 0 and sets
	 * increment to 2. With both fields unspecified nothing is recorded; a new action keeps
	 * MIN_VALUE in an unspecified field.
	 */
	public void put(Element element, String counterName,
			int resetValue, int incrementValue) {
	    if (resetValue == Integer.MIN_VALUE
		&& incrementValue == Integer.MIN_VALUE) {
		return;
	    }

	    // An existing CounterAction for the same counter is updated in
	    // place.

	    CounterAction[] actions = map.get(element);

	    if (actions != null) {
		boolean found = false;

		for (CounterAction a : actions) {
		    if (a.counterName.equals(counterName)) {
			if (resetValue != Integer.MIN_VALUE) {
			    a.resetValue = resetValue;
			}

			if (incrementValue != Integer.MIN_VALUE) {
			    a.incrementValue = incrementValue;
			}

			found = true;
			break;
		    }
		}

		// Appends into a fresh array, so an array handed out earlier by get keeps its length.
		if (!found) {
		    // Notice that we're creating a
		    // new CounterAction[] array.
		    CounterAction a = new CounterAction(counterName, resetValue, incrementValue);
		    int n = actions.length;
		    CounterAction[] actions2 = new CounterAction[n+1];
		    System.arraycopy(actions, 0, actions2, 0, n);
		    actions2[n] = a;
		    map.put(element, actions2);
		}
	    } else {
		CounterAction a = new CounterAction(counterName, resetValue, incrementValue);
		map.put(element, new CounterAction[] { a });
	    }

	    // The name is recorded for the next updateCounters whether the action was new or merged.
	    updateSet.put(counterName, counterName);
	    isEmpty = false;
	}

	/**
	 * Removing an element's actions schedules an update for every counter name they used.
	 */
	public void remove(Element element) {
	    CounterAction[] actions = map.remove(element);

	    if (actions != null) {
		for (CounterAction a : actions) {
		    String s = a.counterName;
		    updateSet.put(s, s);
		}

		isEmpty = map.isEmpty();
	    }
	}

	/**
	 * Only counters not marked removed whose name was touched since the last run get
	 * updateCounter; the set is then cleared, so each touched name costs one round.
	 */
	public void updateCounters() {
	    if (!updateSet.isEmpty()) {
		for (Info info : counters) {
		    CounterInfo o = (CounterInfo) info;

		    if (!o.removed && updateSet.containsKey(o.counterName)) {
			o.counter.updateCounter();
		    }
		}

		updateSet.clear();
	    }
	}
    }
}
