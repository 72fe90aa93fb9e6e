package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.SystemUtil;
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
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.Bindings;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkChangeEvent;
import com.obdelio.xmledit.edit.MarkChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Root gadget of a {@link DocumentPane} which displays a {@link Document}.
 * 
 * <p>
 * DocumentView is responsible for:
 * 
 * <ul>
 * <li>Building and maintaining the tree of views (gadgets) associated with
 * the nodes of the displayed Document, using a {@link ViewFactory}.
 * 
 * <li>Associating keyboard and mouse input with editing commands using
 * so-called <i>bindings</i>.
 * 
 * <li>Displaying the highlights created by its {@link HighlightFactory} for
 * the marks of the document (the caret "DOT", the text selection "MARK",
 * the node selection "SELECTED" and "SELECTED2") and keeping them up to
 * date when the marks or the document change.
 * 
 * <li>Mapping on-screen coordinates to document locations and vice versa.
 * 
 * <li>Inserting typed characters at the caret.
 * </ul>
 * 
 * <p>
 * The services it needs (clipboard, command registry, dialogs, status) are
 * obtained from the {@link CommandEnv} of its DocumentPane.
 */
public class DocumentView extends RootGadget
				  implements DocumentListener,
					     MarkChangeListener,
					     RectangleList {
    protected ViewFactory viewFactory;
    protected HighlightFactory highlightFactory;

    protected Bindings bindings;
    protected Bindings bindingsWhenEditable;

    protected boolean editable;
    protected boolean showingMarks;
    protected boolean overwriteMode;

    protected boolean masterView;

    protected Document document;
    protected MarkManager markManager;
    protected UndoManager undoManager;
    protected Highlight[] highlights;
    // Required for efficiently repainting highlights when an event occurs in
    // the middle of a very large Document.
    protected HashMap<Object,Highlight[]> idToHighlights;

    protected TextEditor textEditor;
    protected ElementEditor elementEditor;

    protected ComposeArea composeArea;

    protected ViewTreeAttacher attachViewTree;
    protected ViewTreeDetacher detachViewTree;

    // Column the DOT will try to go to on up or down cursor motions.
    // If -1, such column is not defined.
    protected int magicX;
    protected MacroRecorder macroRecorder;

    protected boolean editSequence;
    protected Gadget refreshRoot;
    protected boolean newLayout;

    /**
     * Scratch objects reused across calls. Methods that return rect or fill gadgetList overwrite
     * earlier results, so callers must copy what they keep.
     */
    protected Point point = new Point();
    protected Rectangle rect = new Rectangle();
    protected Rectangle damaged = new Rectangle();
    protected RectangleListImpl rectList = new RectangleListImpl();
    protected GadgetListImpl gadgetList = new GadgetListImpl();
    protected TreeEvent treeEvent = new TreeEvent();
    protected TextOffset textOffset = new TextOffset();
    protected TextRangeList rangeList = new TextRangeList();
    protected TextCollector textCollector = new TextCollector();

    public DocumentView(DocumentPane pane) {
	super(pane);
	BidiExtension.init();
	
	viewFactory = createViewFactory();
	highlightFactory = createHighlightFactory();

	// bindings must be non-null before replaceBindings, which starts from the current list.
	bindings = new Bindings(this, Binding.EMPTY_LIST);
	replaceBindings(DefaultBindingSpecs.EDITOR);
	bindingsWhenEditable = bindings;
	editable = true;
	showingMarks = true;
	overwriteMode = false;

	masterView = true;

	document = null;
	markManager = null;
	undoManager = null;
	highlights = Highlight.EMPTY_LIST;
	idToHighlights = new HashMap<Object,Highlight[]>();

	textEditor = null;
	elementEditor = null;

	composeArea = null;

	attachViewTree = new ViewTreeAttacher();
	detachViewTree = new ViewTreeDetacher();

	magicX = -1;
	macroRecorder = null;

	editSequence = false;
	refreshRoot = null;
	newLayout = false;
    }

    // Overrides Gadget's.
    protected EventDispatcher createEventDispatcher() {
	return new DocumentViewEventDispatcher(this);
    }

    // Overridable.
    protected ViewFactory createViewFactory() {
	return new TreeViewFactory(this);
    }

    // Overridable.
    protected HighlightFactory createHighlightFactory() {
	return new BasicHighlightFactory(this);
    }

    protected ComposeArea getComposeArea() {
	if (composeArea == null) {
	    composeArea = new ComposeArea(this);
	}

	return composeArea;
    }

    // Overridable.
    //
    // If not called a DocumentView instance will use TreeViewFactory which
    // merely displays the content (and structure) of an XML document AS IS.
    //
    public void setViewFactory(ViewFactory viewFactory) {
	// The factory must have been created for this view.
	if (viewFactory.getDocumentView() != this) {
	    throw new IllegalArgumentException(
		"viewFactory not attached to this DocumentView");
	}

	// The current document is detached and reattached so that the new factory rebuilds its whole
	// view tree.
	Document doc = this.document;

	if (doc != null) {
	    setDocument(null);
	}

	this.viewFactory = viewFactory;

	if (doc != null) {
	    setDocument(doc);
	}
    }

    public ViewFactory getViewFactory() {
	return viewFactory;
    }

    // Overridable.
    public void setHighlightFactory(HighlightFactory highlightFactory) {
	if (highlightFactory.getDocumentView() != this) {
	    throw new IllegalArgumentException(
		"highlightFactory not attached to this DocumentView");
	}

	// Old highlights are disposed first. New ones are built only when a document, and so a
	// MarkManager, is present.
	removeAllHighlights();

	this.highlightFactory = highlightFactory;

	if (this.markManager != null) {
	    addAllHighlights();
	}
    }

    public HighlightFactory getHighlightFactory() {
	return highlightFactory;
    }

    /**
     * Every highlight is disposed before both lists are reset.
     */
    protected void removeAllHighlights() {
	int n = highlights.length;
	if (n > 0) {
	    for (int i = 0; i < n; ++i) {
		highlights[i].dispose();
	    }

	    highlights = Highlight.EMPTY_LIST;
	    idToHighlights.clear();
	}
    }

    protected void addAllHighlights() {
	idToHighlights.clear();

	ArrayList<Highlight> list = new ArrayList<Highlight>();

	for (Mark mark : markManager.getAll()) {
	    // The factory may return null for marks it does not display.
	    Highlight highlight = highlightFactory.createHighlight(mark);

	    if (highlight != null) {
		list.add(highlight);

		putHighlight(highlight.getMark().getId(), highlight);

		Mark mark2 = highlight.getMark2();
		if (mark2 != null) {
		    putHighlight(mark2.getId(), highlight);
		}
	    }
	}

	highlights = list.toArray(Highlight.EMPTY_LIST);
    }

    /**
     * Arrays are copied, never changed in place, so an array already returned keeps its contents.
     * A highlight with two marks is registered under both ids, e.g. a text selection under "MARK"
     * and "DOT", so a change to either mark repaints it.
     */
    protected void putHighlight(Object id, Highlight highlight) {
	Highlight[] array = idToHighlights.get(id);

	if (array == null) {
	    array = new Highlight[1];
	    array[0] = highlight;
	} else {
	    int n = array.length;
	    Highlight[] temp = new Highlight[n + 1];
	    System.arraycopy(array, 0, temp, 0, n);
	    temp[n] = highlight;
	    array = temp;
	}

	idToHighlights.put(id, array);
    }

    /**
     * Highlights are matched by identity. Example: with n = 3 and index = 1, element 0 is copied,
     * then element 2 goes into slot 1. Removing the last entry drops the key.
     */
    protected void unputHighlight(Object id, Highlight highlight) {
	Highlight[] array = idToHighlights.get(id);

	if (array == null) {
	    return;
	}

	int index = -1;
	int n = array.length;

	for (int i = 0; i < n; ++i) {
	    if (array[i] == highlight) {
		index = i;
		break;
	    }
	}

	if (index < 0) {
	    return;
	}

	if (n == 1) {
	    idToHighlights.remove(id);
	    return;
	}

	Highlight[] temp = new Highlight[n - 1];
	if (index > 0) {
	    System.arraycopy(array, 0, temp, 0, index);
	}
	
	int afterIndex = index + 1;
	int afterLen = n - afterIndex;
	if (afterLen > 0) {
	    System.arraycopy(array, afterIndex, temp, index, afterLen);
	}

	idToHighlights.put(id, temp);
    }

    // --

    protected static final AtomicReference<BindingSpec[]>
    bindingSpecsWhenNotEditable = new AtomicReference<BindingSpec[]>(
	DefaultBindingSpecs.BROWSER);

    protected static final int SPACE_CHAR = 32;
    protected static final int FIRST_KEY_CHAR1 = 32;
    protected static final int LAST_KEY_CHAR1 = 126;
    protected static final int NBSP_CHAR = 160;
    protected static final int FIRST_KEY_CHAR2 = 160;
    protected static final int LAST_KEY_CHAR2 = 255;

    public static void setBindingSpecsWhenNotEditable(
	BindingSpec[] bindingSpecs) {

	// null restores the default browser bindings. The value is shared by all views and read only
	// when a view becomes non-editable.
	if (bindingSpecs == null) {
	    bindingSpecs = DefaultBindingSpecs.BROWSER;
	}

	bindingSpecsWhenNotEditable.set(bindingSpecs);
    }

    public static BindingSpec[] getBindingSpecsWhenNotEditable() {
	return bindingSpecsWhenNotEditable.get();
    }

    // -- Bindings

    /**
     * Adds new key and/or mouse bindings to this DocumentView. If one of the
     * specified BindingSpec matches a pre-existing binding, it is ignored.
     *
     * <p>
     * Warning: this method causes all bindings instances returned by the last
     * call to method <tt>getBindings</tt> to become invalid.
     *
     * @param bindingSpecs the bindings to add.
     * @exception IllegalArgumentException thrown if one of the BindingSpecs
     * to add cannot be converted into an actual key or mouse Binding
     * (because the command it triggers is unknown).
     */
    public void addBindings(BindingSpec[] bindingSpecs)
	throws IllegalArgumentException {

	addBindings(bindingSpecs, false);
    }

    /**
     * Adds the specified key and/or mouse bindings to this DocumentView,
     * replacing the pre-existing bindings they match.
     *
     * <p>
     * Warning: this method causes all bindings instances returned by previous
     * calls to method <tt>getBindings</tt> to become invalid.
     *
     * @param bindingSpecs the new bindings.
     * @exception IllegalArgumentException thrown if one of the specified
     * BindingSpecs cannot be converted into an actual key or mouse Binding
     * (because the command it triggers is unknown).
     */
    public void replaceBindings(BindingSpec[] bindingSpecs)
	throws IllegalArgumentException {

	addBindings(bindingSpecs, true);
    }

    protected void addBindings(BindingSpec[] bindingSpecs,
			       boolean replaceExisting)
	throws IllegalArgumentException {

	// Keys use Binding equality, so a spec equal to an existing binding either replaces it or is
	// dropped. If any spec fails, nothing changes, since setBindings runs only after the loop. The
	// resulting order is HashMap order.
	HashMap<Binding,Binding> map = new HashMap<Binding,Binding>();

	for (Binding b : getBindings()) {
	    map.put(b, b);
	}

	CommandRegistry registry = getCommandRegistry();

	for (BindingSpec bindingSpec : bindingSpecs) {
	    Binding b = bindingSpec.toBinding(registry);
	    if (b == null) {
		throw new IllegalArgumentException(
		    "command triggered by '" + bindingSpec.triggerToString()
		    + "' is unknown");
	    }

	    if (replaceExisting || !map.containsKey(b)) {
		map.put(b, b);
	    }
	}

	setBindings(map.values().toArray(Binding.EMPTY_LIST));
    }

    /**
     * Removes key and/or mouse bindings from this DocumentView.
     *
     * <p>
     * Warning: this method causes all bindings instances returned by the last
     * call to method <tt>getBindings</tt> to become invalid.
     *
     * @param bindingSpecs the specification of the bindings to remove.
     */
    public void removeBindings(BindingSpec[] bindingSpecs) {
	ArrayList<Binding> list = new ArrayList<Binding>();

	for (Binding b : getBindings()) {
	    boolean found = false;

	    for (BindingSpec bindingSpec : bindingSpecs) {
		if (b.hasSameTrigger(bindingSpec)) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		list.add(b);
	    }
	}

	setBindings(list.toArray(Binding.EMPTY_LIST));
    }

    /**
     * Removes all bindings currently known by this DocumentView.
     *
     * <p>
     * Warning: this method causes all bindings instances returned by the last
     * call to method <tt>getBindings</tt> to become invalid.
     */
    public void removeAllBindings() {
	setBindings(Binding.EMPTY_LIST);
    }

    /**
     * Sets the bindings used by this DocumentView.
     *
     * <p>
     * Warning: this method causes all bindings instances returned by the last
     * call to method <tt>getBindings</tt> to become invalid.
     * 
     * @param bindings the bindings used by this DocumentView. Must be
     * non-null.
     * @see #setEditable
     * @see DefaultBindingSpecs#EDITOR
     */
    public void setBindings(Binding[] bindings) {
	// While editable, the new set is also kept for restoring when editing is re-enabled. While not
	// editable, only the current set changes.
	this.bindings = new Bindings(this, bindings);

	if (editable) {
	    bindingsWhenEditable = this.bindings;
	}
    }

    /**
     * Returns all input bindings currently used by this DocumentView.
     *
     * @return key and mouse bindings. May be used as input to DocumentView's
     * setBindings method.
     */
    public Binding[] getBindings() {
	return bindings.getAll();
    }

    /**
     * Finds an input Binding that matches the specified Command and parameter.
     *
     * @param command a command.
     * @param parameter a parameter (may be <tt>null</tt>).
     * @return a Binding instance that matches specified command and
     * parameter. May be <tt>null</tt>.
     */
    public Binding findBinding(Command command, String parameter) {
	return findBinding(bindings.getAll(), command, parameter);
    }

    /**
     * Finds in the specified list of bindings, a Binding that matches the
     * specified Command and parameter.
     *
     * @param bindings a list of bindings.
     * @param command a command.
     * @param parameter a parameter (may be <tt>null</tt>).
     * @return a Binding instance that matches specified command and
     * parameter. May be <tt>null</tt>.
     */
    public static final Binding findBinding(
	Binding[] bindings, Command command, String parameter) {
	
	// Commands match by identity. A null parameter matches only a binding that has no parameter.
	for (Binding binding : bindings) {
	    if (binding.getCommand() == command) {
		String p = binding.getParameter();

		if ((p == null && parameter == null)
		    || (p != null && p.equals(parameter))) {

		    return binding;
		}
	    }
	}

	return null;
    }

    public Bindings getBindingsDelegate() {
	return bindings;
    }

    // --

    /**
     * Sets the editable mode associated with this DocumentView. When
     * editable, the document may be edited as expected. When not editable,
     * the bindings returned by <tt>getBindingSpecsWhenNotEditable</tt> are
     * used and marks are not shown.
     *
     * @param editable editable mode.
     * @see #isEditable
     * @see DefaultBindingSpecs#EDITOR
     */
    public void setEditable(boolean editable) {
	setEditable(editable, null, false);
    }
    
    /**
     * Sets the editable mode associated with this DocumentView. When
     * editable, the document may be edited as expected.
     *
     * @param editable editable mode.
     * @param bindingSpecs specification of the bindings used when not
     * editable. If <tt>null</tt>, those returned by
     * <tt>getBindingSpecsWhenNotEditable</tt> are used.
     * @param showingMarks whether marks are shown when not editable.
     */
    public void setEditable(boolean editable,
			    BindingSpec[] bindingSpecs,
			    boolean showingMarks) {

	if (editable != this.editable) {
	    // Updated first so that removeAllBindings and addBindings below leave the saved editable
	    // bindings untouched.
	    this.editable = editable;

	    if (editable) {
		// Restore the bindings used when editable.
		bindings = bindingsWhenEditable;
		this.showingMarks = true;
	    } else {
		if (bindingSpecs == null) {
		    bindingSpecs = getBindingSpecsWhenNotEditable();
		}

		removeAllBindings();
		addBindings(bindingSpecs);

		this.showingMarks = showingMarks;
	    }

	    repaint(false);
	}
    }

    /**
     * Returns the editable mode associated with this DocumentView.
     * 
     * @return <tt>true</tt> if this DocumentView is editable; <tt>false</tt>
     * otherwise.
     * @see #setEditable
     */
    final public boolean isEditable() {
	return editable;
    }

    public void setShowingMarks(boolean showingMarks) {
	// Marks are always shown while editable. This only toggles them in non-editable mode.
	if (!editable && showingMarks != this.showingMarks) {
	    this.showingMarks = showingMarks;

	    repaint(false);
	}
    }

    /**
     * Returns the state of Marks, i.e. whether they are actually displayed or
     * not. Only relevant when this DocumentView is not editable.
     *
     * @return <tt>true</tt> if Marks are displayed; <tt>false</tt>
     * otherwise.
     */
    final public boolean isShowingMarks() {
	return showingMarks;
    }

    // --

    /**
     * Sets the overwrite mode for this DocumentView. When overwrite mode is
     * on, characters being inserted replace the character under caret.
     * 
     * @param overwriteMode new overwrite mode.
     * @see #getOverwriteMode
     */
    public void setOverwriteMode(boolean overwriteMode) {
	if (overwriteMode != this.overwriteMode) {
	    this.overwriteMode = overwriteMode;

	    if (markManager == null) {
		return;
	    }

	    TextLocation location = markManager.getDot();
	    if (location == null) {
		return;
	    }

	    Highlight highlight = caretHighlight(location);
	    if (highlight == null) {
		return;
	    }

	    // Old and new caret bounds are merged, so one repaint clears the old caret and draws the
	    // new one.
	    rect.x = rect.y = rect.width = rect.height = 0;

	    Rectangle r = highlight.getBounds();
	    AWTUtil.union(rect, r);

	    r = highlight.relayout();
	    AWTUtil.union(rect, r);

	    if (rect.width > 0 && rect.height > 0) {
		repaintDamaged(rect.x, rect.y, rect.width, rect.height);
	    }	
	}
    }

    /**
     * Repaints the specified area, enlarged by one pixel on each side when
     * AWTUtil reports the thin rectangle drawing bug.
     */
    protected void repaintDamaged(int x, int y, int width, int height) {
	// Example: (10, 20, 5, 5) becomes (9, 19, 7, 7).
	if (AWTUtil.hasDrawThinRectBug()) {
	    --x;
	    --y;
	    width += 2;
	    height += 2;
	}

	repaint(x, y, width, height, false);
    }

    protected Highlight caretHighlight(TextLocation location) {
	// The DOT entry also holds the text selection highlight, registered under its second mark.
	// Only the one with DOT as first mark and no second mark is the caret.
	Highlight[] array = idToHighlights.get("DOT");

	if (array != null) {
	    for (int i = 0; i < array.length; ++i) {
		Highlight highlight = array[i];
		Mark mark = highlight.getMark();
		Mark mark2 = highlight.getMark2();

		if (mark == location && mark2 == null) {
		    return highlight;
		}
	    }
	}

	return null;
    }

    /**
     * Returns the overwrite mode for this DocumentView. When overwrite mode is
     * on, characters being inserted replace the character under caret.
     *
     * @return the overwrite mode of this DocumentView.
     * @see #setOverwriteMode
     */
    public boolean getOverwriteMode() {
	return overwriteMode;
    }

    // --

    /**
     * Sets the master/slave status of this DocumentView. When marks change,
     * a master DocumentView scrolls to make the selection or the caret
     * visible; otherwise it centers itself on them.
     *
     * @param masterView <tt>true</tt> if master; <tt>false</tt> otherwise.
     * @see #isMasterView
     */
    public void setMasterView(boolean masterView) {
	this.masterView = masterView;
    }

    /**
     * Returns the master/slave status of this DocumentView.
     *
     * @return <tt>true</tt> if master; <tt>false</tt> otherwise.
     * @see #setMasterView
     */
    public boolean isMasterView() {
	return masterView;
    }

    // --

    /**
     * Detaches the Document currently displayed and associates the specified
     * new Document with this DocumentView.
     *
     * @param doc the new document to display. May be <tt>null</tt>.
     * @see #getDocument
     */
    public void setDocument(Document doc) {
	// Teardown order: highlights are disposed while the marks still exist. The listener index is
	// read before the listener is removed, since it names this view's data slot on every node.
	if (this.document != null) {
	    removeAllHighlights();

	    int viewIndex = this.document.indexOfDocumentListener(this, true);
	    detachViewTree(this.document.getRootElement(), viewIndex);
	    if (getChildCount() > 0) {
		removeChild(0);
	    }

	    viewFactory.setDocument(null);
	    highlightFactory.setDocument(null);
	    if (composeArea != null) {
		composeArea.setDocument(null);
	    }

	    // The editors outlive the document; only their document type and edited element are reset.
	    textEditor.setDocumentType(null);
	    elementEditor.setEditedElement(null);
	    elementEditor.setDocumentType(null);

	    markManager.removeMarkChangeListener(this);
	    markManager = null;
	    undoManager = null;
	    document.removeDocumentListener(this);
	    document = null;

	    magicX = -1;
	    macroRecorder = null;

	    editSequence = false;
	    refreshRoot = null;

	    gadgetList.removeAll();
	}

	if (doc != null) {
	    document = doc;
	    document.addDocumentListener(this, true, true);

	    // An existing MarkManager property is reused; otherwise a new one is created.
	    markManager = ((MarkManager)
		document.getProperty(Constants.MARK_MANAGER_PROPERTY));

	    XMLClipboard xmlClipboard = getXMLClipboard();

	    if (markManager == null) {
		markManager = new MarkManager(xmlClipboard, true, document);
	    }

	    markManager.addMarkChangeListener(this);

	    undoManager = ((UndoManager)
		document.getProperty(Constants.UNDO_MANAGER_PROPERTY));

	    DocumentType dt = ((DocumentType)
		document.getProperty(
		    com.obdelio.xml.doc.Constants.
		    DOCUMENT_TYPE_PROPERTY));

	    // The editors are created once, with the first document's type, and are only given a new
	    // type afterwards.
	    if (textEditor == null) {
		textEditor = new TextEditor(xmlClipboard, dt);
	    }

	    textEditor.setDocumentType(dt);

	    if (elementEditor == null) {
		elementEditor = new ElementEditor(xmlClipboard, dt,
						  null /* editedElement */);
	    }

	    elementEditor.setDocumentType(dt);

	    viewFactory.setDocument(document); // before attachViewTree
	    highlightFactory.setDocument(document); // before addAllHighlights
	    if (composeArea != null) {
		composeArea.setDocument(document);
	    }

	    Element rootElement = document.getRootElement();
	    // The listener was registered above, which must happen before its slot index is asked for.
	    int viewIndex = document.indexOfDocumentListener(this, true);

	    // endRebuildView runs even if attaching throws.
	    viewFactory.beginRebuildView(rootElement);

	    try { 
		attachViewTree(rootElement, viewIndex); 
	    } finally {
		viewFactory.endRebuildView(rootElement);
	    }

	    ElementView view = (ElementView)
		rootElement.getDocumentListenerData(viewIndex);

	    // ---
	    // The last gadget of the root element view becomes the child of
	    // this DocumentView.

	    gadgetList.removeAll();

	    // Only the last gadget of the root element view becomes this view's child.
	    view.getGadgets(gadgetList, viewIndex);
	    if (gadgetList.size > 0) {
		addChild(gadgetList.list[gadgetList.size - 1]);
	    }

	    // Highlights are laid out on the view tree, so they are added last.
	    addAllHighlights();
	    // ---
	}
    }    

    /**
     * Returns the Document currently displayed by this DocumentView.
     *
     * @return a Document instance.
     * @see #setDocument
     */
    public Document getDocument() {
	return document;
    }

    // ---

    /**
     * Returns the selected node.
     *
     * @return may be <tt>null</tt>.
     */
    public Node getSelectedNode() {
	if (markManager != null) {
	    NodeMark mark = markManager.getSelected();
	    return (mark == null) ? null : mark.getNode();
	}

	return null;
    }

    /**
     * Returns the second node in a node-range selection.
     *
     * @return if non-<tt>null</tt>, a sibling of the first node in a
     * node-range selection (see {@link #selectNodeRange selectNodeRange} and
     * {@link #getSelectedNode getSelectedNode}) .
     */
    public Node getSelectedNode2() {
	if (markManager != null) {
	    NodeMark mark2 = markManager.getSelected2();
	    return (mark2 == null) ? null : mark2.getNode();
	}

	return null;
    }

    /**
     * A node selection excludes a text selection. Otherwise DOT and MARK must both exist and
     * differ.
     */
    public boolean hasTextSelection() {
	if (markManager != null
	    && markManager.getSelected() == null) {

	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return false;
	    }

	    TextLocation mark = markManager.getMark();
	    if (mark == null) {
		return false;
	    }

	    TextNode markNode = mark.getTextNode();
	    int markOffset = mark.getOffset();
	    TextNode dotNode = dot.getTextNode();
	    int dotOffset = dot.getOffset();

	    if (markNode == dotNode && markOffset == dotOffset) {
		return false;
	    } else {
		return true;
	    }
	}

	return false;
    }

    public String getSelectedChars() {
	if (!hasTextSelection()) {
	    return "";
	}

	TextLocation dot = markManager.getDot();
	TextLocation mark = markManager.getMark();

	// MARK may lie after DOT.
	return textEditor.copyChars(mark.getTextNode(), mark.getOffset(),
				    dot.getTextNode(), dot.getOffset());
    }

    public Element getSelectedElement(boolean ifDotInside) {
	if (markManager == null) {
	    return null;
	}

	NodeMark mark = markManager.getSelected();

	if (mark != null) {
	    Node node = mark.getNode();
	    if (node.getType() != Node.Type.ELEMENT) {
		return null;
	    }

	    // A node-range selection is not a single element.
	    NodeMark mark2 = markManager.getSelected2();
	    if (mark2 != null
		&& mark2.getNode() != node) {

		return null;
	    }

	    return (Element) node;

	} else if (ifDotInside) {
	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return null;
	    }

	    // With ifDotInside, the parent element of the caret's text node is returned only when
	    // there is no text selection.
	    TextLocation mark2 = markManager.getMark();
	    if (mark2 != null
		&& (mark2.getTextNode() != dot.getTextNode()
		    || mark2.getOffset() != dot.getOffset())) {

		return null;
	    }

	    return dot.getTextNode().getParentElement();
	}

	return null;
    }

    public Node getSelectedNode(boolean ifDotInside) {
	if (markManager == null) {
	    return null;
	}

	NodeMark mark = markManager.getSelected();

	if (mark != null) {
	    // A node-range selection is not a single node.
	    Node node = mark.getNode();

	    NodeMark mark2 = markManager.getSelected2();
	    if (mark2 != null
		&& mark2.getNode() != node) {

		return null;
	    }

	    return node;

	} else if (ifDotInside) {
	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return null;
	    }

	    TextLocation mark2 = markManager.getMark();
	    if (mark2 != null
		&& (mark2.getTextNode() != dot.getTextNode()
		    || mark2.getOffset() != dot.getOffset())) {

		return null;
	    }

	    return dot.getTextNode();
	}

	return null;
    }

    // ---

    public boolean selectNodeRange(Node fromNode, Node toNode) {
	if (fromNode == toNode) {
	    return selectNode(fromNode);
	}

	// toNode must be a sibling of fromNode in this document. SELECTED marks fromNode, SELECTED2
	// marks toNode, and DOT is moved into toNode unless it is already inside.
	if (document != null
	    && fromNode.getDocument() == document
	    && toNode.isSiblingOf(fromNode)) {

	    markManager.beginMark();

	    markManager.remove("MARK");
	    markManager.set("SELECTED", fromNode);
	    markManager.set("SELECTED2", toNode);

	    // optional
	    ensureDotIsInside(toNode);

	    markManager.endMark();
	    return true;
	}

	return false;
    }

    public boolean selectNode(Node node) {
	if (document != null
	    && node.getDocument() == document) {

	    markManager.beginMark();

	    markManager.remove("MARK");
	    markManager.remove("SELECTED2");
	    markManager.set("SELECTED", node);
	    ensureDotIsInside(node);

	    markManager.endMark();
	    return true;
	}

	return false;
    }

    public boolean ensureDotIsInside(Node node) {
	if (document != null
	    && node.getDocument() == document) {

	    TextLocation dot = markManager.getDot();
	    if (dot != null
		&& node.isAncestorOf(dot.getTextNode())) {

		return true;
	    }

	    return moveDotInto(node, false /* !nodeSelected */);
	}

	return false;
    }

    public boolean moveDotInto(Node node) {
	return moveDotInto(node, false /* !nodeSelected */);
    }

    public boolean moveDotInto(Node node, boolean nodeSelected) {
	if (document != null
	    && node.getDocument() == document) {

	    TextNode textNode = (TextNode) Traversal.traverse(
		node, Traversal.textNodeFinder);

	    // With no text inside node, nodeSelected decides: false fails, and true selects the node
	    // itself.
	    if (textNode == null
		&& !nodeSelected) {

		return false;
	    }

	    markManager.beginMark();
	    markManager.remove("MARK");

	    if (textNode == null) {
		markManager.remove("SELECTED2");
		markManager.set("SELECTED", node);
	    } else {
		// DOT goes to offset 0 of the text node found by Traversal.textNodeFinder.
		markManager.set("DOT", textNode, 0, true);
	    }

	    markManager.endMark();
	    return true;
	}

	return false;
    }

    public boolean selectShowNode(Node node) {
	boolean b = selectNode(node);
	if (b) {
	    showNode(node);
	}

	return b;
    }

    public boolean selectText(TextNode fromTextNode, int fromOffset,
			      TextNode toTextNode, int toOffset) {
	if (document != null
	    && fromTextNode.getDocument() == document
	    && toTextNode.getDocument() == document) {

	    markManager.beginMark();

	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    markManager.set("MARK", fromTextNode, fromOffset);
	    markManager.set("DOT", toTextNode, toOffset, true);

	    markManager.endMark();
	    return true;
	}

	return false;
    }

    public boolean selectShowText(TextNode fromTextNode, int fromOffset,
				  TextNode toTextNode, int toOffset) {
	boolean b = selectText(fromTextNode, fromOffset, toTextNode, toOffset);
	if (b) {
	    showText(fromTextNode, fromOffset, toTextNode, toOffset);
	}

	return b;
    }

    /**
     * Expands the view of the specified node if needed and centers this
     * DocumentView on it (or on its closest displayed ancestor).
     */
    public void showNode(Node node) {
	ensureViewIsExpanded(node);

	while (node != null) {
	    Rectangle r = modelToView(node);
	    if (r != null && r.width > 0 && r.height > 0) {
		centerRectangle(r, true, true, true);
		break;
	    }

	    node = node.getParentElement();
	}
    }

    /**
     * Expands the views of the specified text nodes if needed and centers
     * this DocumentView on the end location (or on the closest displayed
     * ancestor of its text node).
     */
    public void showText(TextNode fromTextNode, int fromOffset,
			 TextNode toTextNode, int toOffset) {
	// The end node is expanded and shown; the start node is only expanded.
	ensureViewIsExpanded(toTextNode);
	if (fromTextNode != toTextNode) {
	    ensureViewIsExpanded(fromTextNode);
	}

	Node node = toTextNode;
	int offset = toOffset;

	while (node != null) {
	    Rectangle r = (offset >= 0)
		? modelToView((TextNode) node, offset)
		: modelToView(node);
	    if (r != null && r.width > 0 && r.height > 0) {
		centerRectangle(r, true, true, true);
		break;
	    }

	    node = node.getParentElement();
	    // Ancestors are shown as a whole.
	    offset = -1;
	}
    }

    /**
     * Expands all the collapsed gadgets containing the view of the
     * specified node.
     *
     * @return <tt>true</tt> if the view of the node has been found;
     * <tt>false</tt> otherwise.
     */
    public boolean ensureViewIsExpanded(Node node) {
	if (document == null) {
	    return false;
	}

	NodeView view = getNodeView(node);
	if (view == null) {
	    return false;
	}

	Gadget gadget = getGadgetContainingView(view);
	if (gadget == null) {
	    return false;
	}

	ensureGadgetIsExpanded(gadget);
	return true;
    }

    // --

    /**
     * @return <tt>null</tt> if the Node instance is not associated with
     * this DocumentView, otherwise returns the NodeView instance associated
     * with the Node instance.
     */	
    public NodeView getNodeView(Node node) {
	// Requires a document to be set.
	return (NodeView) node.getDocumentListenerData(document.
	    indexOfDocumentListener(this, true));
    }

    /**
     * @return <tt>null</tt> if the NodeView instance has no gadgets or if
     * its gadgets have no common ancestor, otherwise returns the Gadget
     * containing all the gadgets of the NodeView instance.
     */
    public Gadget getGadgetContainingView(NodeView view) {
	gadgetList.removeAll();
	int viewIndex = document.indexOfDocumentListener(this, true);
	view.getGadgets(gadgetList, viewIndex);

	if (gadgetList.size == 0) {
	    return null;
	}

	// A single gadget is its own container. Any gadget with no common ancestor with the others
	// yields null.
	Gadget commonAncestor = gadgetList.list[0];
	for (int i = 1; i < gadgetList.size; ++i) {
	    commonAncestor = findCommonAncestor(commonAncestor,
						gadgetList.list[i]);

	    if (commonAncestor == null) {
		return null;
	    }
	}

	return commonAncestor;
    }

    protected static final Gadget findCommonAncestor(Gadget ancestor,
						     Gadget gadget) {
	// Fast path: ancestor is gadget itself or one of its parents.
	for (Gadget g = gadget; g != null; g = g.parent) {
	    if (g == ancestor) {
		return ancestor;
	    }
	}

	// Otherwise, walks up from gadget and returns the first gadget also found among ancestor's
	// ancestors. This is the nearest common ancestor, or null when the two are in separate trees.
	Gadget[] ancestorArray = ancestor.getAncestors();

	for (Gadget g = gadget; g != null; g = g.parent) {
	    for (int i = ancestorArray.length - 1; i >= 0; --i) {
		if (g == ancestorArray[i]) {
		    return g;
		}
	    }
	}

	return null;
    }

    protected void ensureGadgetIsExpanded(Gadget gadget) {
	Gadget refreshGadget = null;

	// Every collapsed ancestor is expanded, but refreshGadget ends up as the outermost one, whose
	// refresh also covers the inner ones.
	while (gadget != null) {
	    if (gadget instanceof CollapsibleGadget) {
		CollapsibleGadget collapsible = (CollapsibleGadget) gadget;
		if (collapsible.isCollapsed()) {
		    collapsible.setCollapsed(false);
		    refreshGadget = gadget;
		}
	    }

	    gadget = gadget.parent;
	}

	if (refreshGadget != null) {
	    refreshGadget.refresh();
	}
    }

    /**
     * If the selection is not visible on the screen, makes it visible.
     */
    public void makeSelectionVisible() {
	Rectangle r = null;

	// Requires a document, since markManager is used without a check.
	NodeMark nodeMark = markManager.getSelected();
	if (nodeMark != null) {
	    r = modelToVisibleView(nodeMark.getNode());
	} else {
	    TextLocation dot = markManager.getDot();
	    if (dot != null) {
		r = modelToView(dot);
		if (r == null) {
		    r = modelToVisibleView(dot.getTextNode());
		}
	    }
	}

	if (r != null) {
	    makeRectangleVisible(r);
	}
    }

    /**
     * If the caret is not visible on the screen, moves it to some text
     * which is visible.
     *
     * @return <tt>true</tt> if DOT is already visible or has been moved
     * to visible text; <tt>false</tt> otherwise.
     */
    public boolean ensureDotIsVisible() {
	if (document == null) {
	    return false;
	}

	Rectangle visible = getVisibleRectangle();
	if (visible.height <= 0) {
	    return false;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return false;
	}

	Highlight highlight = caretHighlight(dot);
	if (highlight == null) {
	    return false;
	}

	// The caret's current bounds are intersected with the visible area, and any overlap counts as
	// visible.
	Rectangle r = highlight.relayout();
	intersection(r, visible, rect);
	if (rect.height > 0) {
	    // optimization
	    return true;
	}

	// If the DOT is not visible, search for text at the horizontal
	// center of the visible area, going down from its top in steps.
	// As soon as some text has been found, move the DOT there.

	int x = visible.x + visible.width/2;
	int y = visible.y + visible.height;
	int skipY = visible.height/10;
	if (skipY == 0) {
	    skipY = 1;
	}
	int nAttempts = 2;
	int deltaY = skipY/nAttempts;
	if (deltaY == 0) {
	    deltaY = 1;
	}

	for (int i = 0; i < nAttempts; ++i) {
	    // Example: visible.height = 300 gives skipY = 30 and deltaY = 15. Pass 0 probes the top,
	    // top+30 and so on; pass 1 probes top+15, top+45 and so on, all at the horizontal center.
	    // A height under 10 gives skipY = 1.
	    for (int yy = visible.y + i*deltaY; yy < y; yy += skipY) {
		if (pickText(x, yy, textOffset)) {
		    dot.moveTo(textOffset.text, textOffset.offset);
		    return true;
		}
	    }
	}

	return false;
    }

    // --

    /**
     * Refreshes the view associated with the specified Node.
     * This may be required in some cases where one detects from the outside
     * that the model and view have become out of sync.
     * 
     * <p>
     * Note: the effect of this refresh operation on marker and highlights is
     * undefined.
     *
     * @param node the root node of the subtree to refresh.
     * @return <tt>true</tt> if node's Document is the same as the watched
     * Document; <tt>false</tt> otherwise.
     * @see #rebuildView
     */
    public boolean refreshView(Node node) {
	if (document != null
	    && node.getDocument() == document) {

	    if (node == document) {
		node = document.getRootElement();
	    }

	    int viewIndex = document.indexOfDocumentListener(this, true);
	    refreshNodeView(node, viewIndex);

	    return true;
	}

	return false;
    }

    /**
     * Refreshes the view associated with the specified node in all
     * DocumentView instances observing the document of the specified node.
     * 
     * <p>
     * Note: the effect of this refresh operation on marker and highlights is
     * undefined.
     *
     * @param node a document node.
     * @see #refreshView
     */
    public static void refreshAllViews(Node node) {
	Document document = node.getDocument();
	if (document == null) {
	    return;
	}

	DocumentListener[] array = document.getDocumentListeners(true);
	if (array != null) {
	    DocumentView view;

	    for (DocumentListener listener : array) {
		if (listener instanceof DocumentView) {
		    view = (DocumentView) listener;
		    view.refreshView(node);
		}
	    }
	}
    }

    /**
     * Rebuilds the view associated with the specified Node.
     * This may be required in some cases where one detects from the outside
     * that the model and view have become out of sync.
     * 
     * <p>
     * Note: the effect of this rebuild operation on marker and highlights is
     * undefined.
     *
     * @param node the root node of the subtree to rebuild and refresh.
     * @return <tt>true</tt> if node's Document is the same as the watched
     * Document; <tt>false</tt> otherwise.
     * @see #refreshView
     */
    public boolean rebuildView(Node node) {
	if (document != null
	    && node.getDocument() == document) {

	    if (node == document) {
		node = document.getRootElement();
	    }

	    viewFactory.beginRebuildView(node);

	    try {
		int viewIndex = document.indexOfDocumentListener(this, true);
		rebuildNodeView(node, viewIndex);
	    } finally {
		viewFactory.endRebuildView(node);
	    }

	    return true;
	}

	return false;
    }

    /**
     * Rebuilds the view associated with the specified node in all
     * DocumentView instances observing the document of the specified node.
     * 
     * <p>
     * Note: the effect of this rebuild operation on marker and highlights is
     * undefined.
     *
     * @param node a document node.
     * @see #rebuildView
     */
    public static void rebuildAllViews(Node node) {
	Document document = node.getDocument();
	if (document == null) {
	    return;
	}

	DocumentListener[] array = document.getDocumentListeners(true);
	if (array != null) {
	    DocumentView view;

	    for (DocumentListener listener : array) {
		if (listener instanceof DocumentView) {
		    view = (DocumentView) listener;
		    view.rebuildView(node);
		}
	    }
	}
    }

    /**
     * @return the on-screen rectangle associated with node or <tt>null</tt>.
     */
    public Rectangle modelToView(Node node) {
	modelToView(node, rectList);
	return rectListToRect(rectList, rect);
    }

    protected static final Rectangle rectListToRect(RectangleListImpl rectList,
						    Rectangle rect) {
	// Rectangles with no height are skipped. Zero-width ones are widened to 1 so a caret-like
	// sliver still counts. The list is emptied, and the shared rect is returned, or null when
	// there is no area at all.
	rect.x = rect.y = rect.width = rect.height = 0;

	int n = rectList.size;
	if (n == 0) {
	    return null;
	}

	Rectangle[] rectArray = rectList.list;

	for (int i = 0; i < n; ++i) {
	    Rectangle r = rectArray[i];

	    // skip empty ones
	    if (r.height > 0) {
		if (r.width <= 0) {
		    r.width = 1;
		}

		AWTUtil.union(rect, r);
	    }
	}

	rectList.removeAll();

	if (rect.width <= 0 || rect.height <= 0) {
	    return null;
	}

	return rect;
    }

    public void modelToView(Node node, RectangleListImpl rectList) {
	rectList.removeAll();

	int viewIndex = document.indexOfDocumentListener(this, true);
	NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);

	if (view != null) {
	    gadgetList.removeAll();
	    view.getGadgets(gadgetList, viewIndex);

	    for (int i = 0; i < gadgetList.size; ++i) {
		Gadget g = gadgetList.list[i];

		point.x = point.y = 0;
		g.gadgetToRoot(point);

		// Only gadgets overlapping this view's 0..width by 0..height area in root coordinates are
		// kept.
		if (point.x < width && point.y < height
		    && point.x + g.width > 0
		    && point.y + g.height > 0) {

		    rectList.appendRectangle(point.x, point.y,
					     g.width, g.height);
		}
	    }
	}
    }

    public Rectangle modelToVisibleView(Node node) {
	modelToVisibleView(node, rectList);
	return rectListToRect(rectList, rect);
    }

    public void modelToVisibleView(Node node, RectangleListImpl rectList) {
	rectList.removeAll();

	int viewIndex = document.indexOfDocumentListener(this, true);

	// Climbs through ancestors until some node has a gadget overlapping the view. The rectangles
	// of that first node are returned.
	while (node != null) {
	    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);

	    if (view != null) {
		gadgetList.removeAll();
		view.getGadgets(gadgetList, viewIndex);

		for (int i = 0; i < gadgetList.size; ++i) {
		    Gadget g = gadgetList.list[i];

		    point.x = point.y = 0;
		    g.gadgetToRoot(point);

		    if (point.x < width && point.y < height
			&& point.x + g.width > 0
			&& point.y + g.height > 0) {

			rectList.appendRectangle(point.x, point.y,
						 g.width, g.height);
		    }
		}

		if (rectList.size > 0) {
		    break;
		}
	    }

	    node = node.getParentElement();
	}
    }

    public Rectangle modelToView(TextLocation location) {
	return modelToView(location.getTextNode(), location.getOffset());
    }

    public Rectangle modelToView(TextNode textNode, int offset) {
	modelToView(textNode, offset, rect);
	if (rect.height <= 0) {
	    return null;
	}

	// A caret position is always reported 1 pixel wide.
	rect.width = 1;
	return rect;
    }

    protected Rectangle appendRect = null;

    public void modelToView(TextNode textNode, int offset,
			    Rectangle retval) {

	retval.x = retval.y = retval.width = retval.height = 0;

	// This view is passed below as the RectangleList, and appendRectangle writes into appendRect,
	// that is into retval.
	appendRect = retval;

	int viewIndex = document.indexOfDocumentListener(this, true);
	TextNodeView view = (TextNodeView) textNode.
	    getDocumentListenerData(viewIndex);

	if (view != null) {
	    gadgetList.removeAll();
	    view.getTextGadgets(gadgetList, viewIndex);

	    for (int i = 0; i < gadgetList.size; ++i) {
		Gadget g = gadgetList.list[i];

		if (g instanceof TextNodeViewText) { // one is enough
		    point.x = point.y = 0;
		    g.gadgetToRoot(point);

		    if (point.x < width && point.y < height
			&& point.x + g.width > 0
			&& point.y + g.height > 0) {

			// try to find actual model location
			if (((TextNodeViewText) g).modelToGadget(
				offset, 0, this  /* appendRect */)
			    > 0) {

			    // Gadget-local coordinates are turned into root coordinates. Only the first text
			    // gadget that maps the offset is used. If none does, retval stays all zeros and
			    // the two-argument form returns null.
			    retval.x += point.x;
			    retval.y += point.y;
			    return;
			}
		    }
		}
	    }
	}
    }

    // from RectangleList interface
    public void appendRectangle(int x, int y, int width, int height) {
	appendRect.x = x;
	appendRect.y = y;
	appendRect.width = width;
	appendRect.height = height;
    }

    public Rectangle modelToView(TextLocation start, TextLocation end) {
	return modelToView(start.getTextNode(), start.getOffset(),
			   end.getTextNode(), end.getOffset());
    }

    public Rectangle modelToView(TextNode startTextNode, int startOffset,
				 TextNode endTextNode, int endOffset) {

	if (startTextNode == endTextNode && startOffset == endOffset) {
	    return modelToView(startTextNode, startOffset);
	}

	modelToView(startTextNode, startOffset,
		    endTextNode, endOffset, rectList);

	return rectListToRect(rectList, rect);
    }

    public void modelToView(TextNode startTextNode, int startOffset,
			    TextNode endTextNode, int endOffset,
			    RectangleListImpl rectList) {

	rectList.removeAll();

	int viewIndex = document.indexOfDocumentListener(this, true);

	textCollector.collect(startTextNode, startOffset,
			      endTextNode, endOffset, rangeList);

	TextRange[] rangeArray = rangeList.list;
	int n = rangeList.size;

	for (int i = 0; i < n; ++i) {
	    TextRange r = rangeArray[i];
	    TextNodeView view = (TextNodeView)
		r.text.getDocumentListenerData(viewIndex);

	    if (view != null) {
		gadgetList.removeAll();
		view.getTextGadgets(gadgetList, viewIndex);

		for (int j = 0; j < gadgetList.size; ++j) {
		    Gadget g = gadgetList.list[j];

		    if (g instanceof TextNodeViewText) {
			point.x = point.y = 0;
			g.gadgetToRoot(point);

			if (point.x < width && point.y < height
			    && point.x + g.width > 0
			    && point.y + g.height > 0) {

			    // n2 is the number of rectangles this gadget just appended. Only those last n2
			    // entries are shifted into root coordinates.
			    int n2 = ((TextNodeViewText) g).modelToGadget(
				r.offset, r.count, rectList);

			    if (n2 > 0) {
				Rectangle[] rectArray2 = rectList.list;

				int nEnd = rectList.size;
				int nStart = nEnd - n2;

				for (int k = nStart; k < nEnd; ++k) {
				    Rectangle r2 = rectArray2[k];

				    r2.x += point.x;
				    r2.y += point.y;
				}
			    }
			}
		    }
		}
	    }
	}
    }

    // ---

    public Node viewToModel(int x, int y) {
	point.x = x;
	point.y = y;
	Gadget gadget = findGadgetAt(point);
	if (gadget == null || !(gadget instanceof NodeViewPart)) {
	    return null;
	}

	return ((NodeViewPart) gadget).getView().getModel();
    }

    public boolean viewToModel(int x, int y, TextOffset retval) {
	point.x = x;
	point.y = y;
	Gadget gadget = findGadgetAt(point);
	if (gadget == null || !(gadget instanceof TextNodeViewText)) {
	    retval.text = null;
	    retval.offset = 0;
	    return false;
	}

	TextNodeViewText textText = (TextNodeViewText) gadget;
	retval.text = textText.getTextNodeView().getTextNode();
	// gadgetToModel receives point exactly as findGadgetAt left it.
	retval.offset = textText.gadgetToModel(point.x, point.y);
	return true;
    }
    
    // Unlike viewToModel, also finds the text closest to (x, y) when
    // (x, y) is not over text.
    public boolean pickText(int x, int y, TextOffset retval) {
	TextNodeViewText textText = null;

	point.x = x;
	point.y = y;
	Gadget gadget = findGadgetAt(point);

	// When the hit gadget is neither text nor a container other than a TreeView, no text is
	// picked.
	if (gadget != null) {
	    if (gadget instanceof TextNodeViewText) {
		textText = (TextNodeViewText) gadget;
	    } else if (gadget instanceof GadgetContainer
		       && !(gadget instanceof TreeView)) {

		// Here "gadget" is not a TextNodeViewText. Search the
		// child gadget that is the closest to (x, y) and, if
		// necessary, descend recursively into child gadgets to
		// find a TextNodeViewText.

		int xx = point.x;
		int yy = point.y;
		GadgetContainer parent = (GadgetContainer) gadget;

		while (true) {
		    Gadget[] children = parent.getChildren();
		    Gadget best = null;
		    int distance = Integer.MAX_VALUE;

		    for (Gadget child : children) {
			// Only children spanning yy vertically compete. Distance is horizontal only, and 0
			// when xx falls inside. On a tie the earlier child is kept.
			if (yy >= child.y && yy < child.y + child.height) {
			    if (child instanceof TextNodeViewText
				|| child instanceof GadgetContainer) {
			
				int thisDistance = 0;

				if (xx < child.x) {
				    // left of gadget
				    thisDistance = child.x - xx;
				} else if (xx >= child.x + child.width) {
				    // right of gadget
				    thisDistance = xx - (child.x + child.width);
				} // else "in" gadget

				if (best == null || thisDistance < distance) {
				    best = child;
				    distance = thisDistance;
				}
			    }
			}
		    }

		    if (best == null) {
			break;
		    }

		    // Coordinates are made relative to the chosen child before descending. If no child of
		    // a container spans yy, the search stops without text.
		    xx -= best.x;
		    yy -= best.y;

		    if (best instanceof TextNodeViewText) {
			point.x = xx;
			point.y = yy;
			textText = (TextNodeViewText) best;
			break;
		    } else {
			parent = (GadgetContainer) best;
		    }
		}
	    }
	}

	if (textText == null) {
	    retval.text = null;
	    retval.offset = 0;
	    return false;
	}

	// Clamp point.x between 0 and (gadgetWidth - 1).

	Gadget textGadget = (Gadget) textText;
	// Example: in a gadget 120 wide, x = -5 maps to 0 and x = 200 maps to 119.
	int xx = point.x;
	if (xx < 0) {
	    xx = 0;
	} else if (xx >= textGadget.width) {
	    xx = textGadget.width - 1;
	}

	// A TextNodeViewText2 can refuse the mapping, and then nothing is picked.
	if (textText instanceof TextNodeViewText2
	    && !((TextNodeViewText2) textText).canMapGadgetToModel(xx, point.y)) {

	    retval.text = null;
	    retval.offset = 0;
	    return false;
	}

	retval.text = textText.getTextNodeView().getTextNode();
	retval.offset = textText.gadgetToModel(xx, point.y);
	return true;
    }

    // --

    public Highlight[] getAllHighlights() {
	return highlights;
    }

    public void repaintHighlights(Mark[] marks) {
	rect.x = rect.y = rect.width = rect.height = 0;

	for (Highlight highlight : highlights) {
	    Mark mark = highlight.getMark();
	    Mark mark2 = highlight.getMark2();
	    boolean found = false;

	    for (Mark m : marks) {
		if (mark == m || mark2 == m) {
		    found = true;
		    break;
		}
	    }

	    if (found) {
		Rectangle r = highlight.getBounds();
		AWTUtil.union(rect, r);

		r = highlight.relayout();
		AWTUtil.union(rect, r);
	    }
	}

	if (rect.width > 0 && rect.height > 0) {
	    repaintDamaged(rect.x, rect.y, rect.width, rect.height);
	}
    }

    public Rectangle getCaretBounds() {
	if (document == null) {
	    return null;
	}

	TextLocation location = markManager.getDot();
	if (location == null) {
	    return null;
	}

	Highlight highlight = caretHighlight(location);
	if (highlight == null) {
	    return null;
	}

	Rectangle r = highlight.getBounds();
	if (r == null || r.height <= 0) {
	    r = highlight.relayout();
	}

	return r;
    }

    public Rectangle getTextSelectionBounds() {
	Highlight highlight = getTextSelectionHighlight();
	if (highlight == null) {
	    return null;
	}

	Rectangle r = highlight.getBounds();
	if (r == null || r.height <= 0) {
	    r = highlight.relayout();
	}

	return r;
    }

    public Highlight getTextSelectionHighlight() {
	if (document == null) {
	    return null;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return null;
	}

	TextLocation mark = markManager.getMark();
	if (mark == null
	    || (mark.getTextNode() == dot.getTextNode()
		&& mark.getOffset() == dot.getOffset())) {

	    return null;
	}

	// A text selection highlight is registered under both MARK and DOT. It is looked up here by
	// MARK and must have MARK first and DOT second.
	Highlight[] array =
	    idToHighlights.get("MARK");

	if (array != null) {
	    for (Highlight highlight : array) {
		Mark mark2 = highlight.getMark();
		Mark mark3 = highlight.getMark2();

		if (mark2 == mark && mark3 == dot) {
		    return highlight;
		}
	    }
	}

	return null;
    }

    public Rectangle getNodeSelectionBounds() {
	Highlight highlight = getNodeSelectionHighlight();
	if (highlight == null) {
	    return null;
	}

	Rectangle r = highlight.getBounds();
	if (r == null || r.height <= 0) {
	    r = highlight.relayout();
	}

	return r;
    }

    public Highlight getNodeSelectionHighlight() {
	if (document == null) {
	    return null;
	}

	NodeMark mark = markManager.getSelected();
	if (mark == null) {
	    return null;
	}

	NodeMark mark2 = markManager.getSelected2();
	// A true node range has SELECTED2 on a different node, and its highlight pairs SELECTED with
	// SELECTED2. Otherwise the single-node highlight is the one with no second mark.
	if (mark2 != null
	    && mark2.getNode() != mark.getNode()) {

	    Highlight[] array =
		idToHighlights.get("SELECTED2");

	    if (array != null) {
		for (Highlight highlight : array) {
		    Mark mark3 = highlight.getMark();
		    Mark mark4 = highlight.getMark2();

		    if (mark3 == mark && mark4 == mark2) {
			return highlight;
		    }
		}
	    }

	} else {

	    Highlight[] array =
		idToHighlights.get("SELECTED");

	    if (array != null) {
		for (Highlight highlight : array) {
		    Mark mark3 = highlight.getMark();
		    Mark mark4 = highlight.getMark2();

		    if (mark3 == mark && mark4 == null) {
			return highlight;
		    }
		}
	    }
	}

	return null;
    }

    public boolean selectionContains(int x, int y) {
	Highlight highlight = getTextSelectionHighlight();
	if (highlight == null) {
	    highlight = getNodeSelectionHighlight();
	    if (highlight == null) {
		return false;
	    }
	}

	return highlight.contains(x, y);
    }

    // ---

    public boolean canInsertString() {
	if (document == null) {
	    return false;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return false;
	}

	TextLocation mark = markManager.getMark();
	if (mark != null
	    && !(mark.getTextNode() == dot.getTextNode()
		 && mark.getOffset() == dot.getOffset())) {

	    // text-selection

	    return textEditor.canDelete(mark.getTextNode(), mark.getOffset(),
					dot.getTextNode(), dot.getOffset());
	}

	TextNode textNode = dot.getTextNode();
	return textNode.isEditable();
    }

    public boolean insertString(String s, boolean overwriteMode) {
	if (document == null) {
	    return false;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return false;
	}

	TextLocation mark = markManager.getMark();
	if (mark != null
	    && !(mark.getTextNode() == dot.getTextNode()
		 && mark.getOffset() == dot.getOffset())) {

	    // text-selection

	    if (!textEditor.canDelete(mark.getTextNode(), mark.getOffset(),
				      dot.getTextNode(), dot.getOffset())) {

		return false;
	    }

	    // Deleting the selection and inserting the string form one edit and one mark group.
	    markManager.beginMark();
	    document.beginEdit();

	    // Ordered so that the first location passed to delete is not after the second.
	    if (mark.isAfter(dot)) {
		mark.swapWith(dot);
	    }

	    textEditor.delete(mark, dot);
	    // DOT is read again after the deletion. If none remains, nothing is inserted and false is
	    // returned, but the deletion stays.
	    dot = markManager.getDot();

	    boolean b = false;

	    if (dot != null) {
		b = insertString(s, overwriteMode, dot,
		    markManager, document, true /* nested */);
	    }

	    document.endEdit();
	    markManager.endMark();

	    return b;
	}

	return insertString(s, overwriteMode, dot,
	    markManager, document, false /* !nested */);
    }

    protected static final boolean insertString(
	String s, boolean overwriteMode, TextLocation dot,
	MarkManager markManager, Document document, boolean nested) {

	TextNode textNode = dot.getTextNode();
	if (!textNode.isEditable()) {
	    return false;
	}

	if (overwriteMode) {
	    int n = textNode.getTextLength();
	    int offset = dot.getOffset();
	    int len = s.length();

	    // nested is true when the caller already opened a mark group and an edit. Nested calls
	    // must neither open nor close their own.
	    if (!nested) {
		markManager.beginMark();
	    }

	    if (offset == n) {
		textNode.insertText(offset, s);
	    } else {
		if (offset + len <= n) {
		    textNode.replaceText(offset, len, s);
		} else {
		    // Here the replace and the append form a single edit.
		    if (!nested) {
			document.beginEdit();
		    }

		    // Example: text length n = 10, DOT at 8, s = "abcd". chunk1 = 2, so the last 2
		    // characters are replaced by "ab", "cd" is appended at 10, and DOT moves to 12.
		    int chunk1 = n - offset;
		    textNode.replaceText(offset, chunk1, s.substring(0, chunk1));
		    textNode.insertText(n, s.substring(chunk1));

		    if (!nested) {
			document.endEdit();
		    }
		}
	    }

	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    markManager.remove("MARK");
	    dot.moveTo(textNode, offset + len);

	    if (!nested) {
		markManager.endMark();
	    }

	    return true;
	}

	// Plain insertion clears any node or text selection and inserts at DOT. DOT is not moved here.
	markManager.remove("SELECTED");
	markManager.remove("SELECTED2");
	markManager.remove("MARK");
	textNode.insertText(dot.getOffset(), s);

	return true;
    }

    // -- Context change listeners.

    public void notifyContextChangeListeners(
	ContextChangeEvent.Reason reason) {

	if (markManager != null) {
	    markManager.notifyContextChangeListeners(reason);
	}
    }

    public void notifyContextChangeListeners() {
	notifyContextChangeListeners(ContextChangeEvent.Reason.FORCED);
    }

    // --

    public CommandEnv getCommandEnv() {
	return ((DocumentPane) gadgetPanel).getCommandEnv();
    }

    /**
     * Returns the CommandEnv of the first DocumentView found among the
     * listeners of the document of the specified node.
     * 
     * @param node usually a Document's Node.
     * @param useSharedInstanceIfNotFound use
     * CommandEnv.getSharedInstance() if no DocumentView instance has been
     * found?
     * @return a CommandEnv instance or <tt>null</tt>.
     * @see CommandEnv#getSharedInstance
     */
    public static CommandEnv getCommandEnv(Node node,
					   boolean useSharedInstanceIfNotFound) {
	CommandEnv commandEnv = null;

	Document doc; 
	// Takes the CommandEnv of the first DocumentView listener. The shared instance is a fallback
	// only when requested.
	if (node != null && (doc = node.getDocument()) != null) {
	    DocumentView view;

	    DocumentListener[] array = doc.getDocumentListeners(true);
	    if (array != null) {
		for (DocumentListener listener : array) {
		    if (listener instanceof DocumentView) {
			view = (DocumentView) listener;
			commandEnv = view.getCommandEnv();
			break;
		    }
		}
	    }
	}

	if (commandEnv == null && useSharedInstanceIfNotFound) {
	    commandEnv = CommandEnv.getSharedInstance();
	}

	return commandEnv;
    }

    public XMLClipboard getXMLClipboard() {
	return getCommandEnv().getXMLClipboard();
    }

    public CommandRegistry getCommandRegistry() {
	return getCommandEnv().getCommandRegistry();
    }
    
    /**
     * Executes an editing command.
     *
     * @param commandName a registered command name.
     * @param parameter optional command parameter. May be <tt>null</tt>.
     * @param x x-position of mouse pointer when calling method
     * executeCommand.
     * @param y y-position of mouse pointer when calling method
     * executeCommand.
     * @return a CommandResult describing the result of the command, or
     * <tt>null</tt>.
     */ 
    public CommandResult executeCommandByName(
	String commandName, String parameter, int x, int y) {

	CommandRegistry commandRegistry = getCommandRegistry();
	Command command = commandRegistry.getCommand(commandName);
	if (command != null) {
	    // The command runs only if prepareCommand accepts it. An unknown or refused command yields
	    // null.
	    if (command.prepareCommand(this, parameter, x, y)) {
		return command.executeCommand(this, parameter, x, y);
	    }
	}

	return null;
    }

    /**
     * Returns a good default parent window for child dialog windows associated
     * with this DocumentView.
     *
     * @return a Component.
     */
    public Component getDialogParent() {
	return getCommandEnv().getDialogParent(gadgetPanel);
    }

    /**
     * Prints the specified message on status line associated with this
     * DocumentView.
     */
    public void showStatus(String msg) {
	getCommandEnv().showStatus(gadgetPanel, msg, true);
    }

    public void showStatus(String msg, boolean resetAfterSomeTime) {
	getCommandEnv().showStatus(gadgetPanel, msg, resetAfterSomeTime);
    }

    /**
     * Reports the specified error message.
     */
    public void showError(String msg) {
	getCommandEnv().showError(msg, gadgetPanel);
    }

    public TextEditor getTextEditor() {
	return textEditor;
    }

    public ElementEditor getElementEditor() {
	return elementEditor;
    }

    public MarkManager getMarkManager() {
	return markManager;
    }

    public UndoManager getUndoManager() {
	return undoManager;
    }

    public void describeUndo(String description) {
	if (undoManager != null) {
	    UndoManager.Action action = undoManager.getTopUndoAction();

	    // Only an undo action without a description is named; an existing description is kept.
	    if (action != null
		&& action.getDescription() == null) {

		action.setDescription(description);
	    }
	}
    }

    public CommandHistory getCommandHistory() {
	CommandHistory commandHistory = null;

	if (document != null) {
	    commandHistory = ((CommandHistory) document.getProperty(
	     			 Constants.COMMAND_HISTORY_PROPERTY));
	}

	return commandHistory;
    }

    public CommandResult commandResultFailed(String msg) {
	Component dialogParent = getDialogParent();

	// With a dialog parent, the error is shown at once and a bare FAILED is returned. Otherwise
	// the message travels in the result.
	if (dialogParent == null) {
	    return CommandResult.failed(msg);

	} else {
	    Alert.showError(dialogParent, msg);
	    return CommandResult.FAILED;
	}
    }

    public void setMagicX(int magicX) {
	this.magicX = magicX;
    }

    public int getMagicX() {
	return magicX;
    }

    public boolean setMacroRecorder(MacroRecorder macroRecorder) {
	boolean b = false;

	if (macroRecorder == null) {
	    // null always clears. A new recorder is refused, returning false, while another one is
	    // installed.
	    this.macroRecorder = null;
	    b = true;
	} else if (this.macroRecorder == null) {
	    this.macroRecorder = macroRecorder;
	    b = true;
	}

	return b;
    }

    public MacroRecorder getMacroRecorder() {
	return macroRecorder;
    }

    public boolean isRecordingMacro() {
	return (getMacroRecorder() != null);
    }

    public Boolean recordCommand(String commandName, String parameter) {
	MacroRecorder mm = macroRecorder;
	// Returns null when not recording and TRUE when recorded. Returns FALSE when the command is
	// unknown, and then the recorder is disposed with a message.
	if (mm != null) {
	    CommandRegistry registry = getCommandRegistry();
	    Command command = registry.getCommand(commandName);

	    if (command != null) {
		mm.record(command, parameter);
		return Boolean.TRUE;

	    } else {
		mm.dispose(Msg.msg("DV.unknownCommand", commandName));
		return Boolean.FALSE;
	    }
	}

	return null;
    }

    // ---

    protected final class ViewTreeAttacher extends Traversal.HandlerBase {
	// Maintains parent relationships.
	private Stack<ElementView> stack = new Stack<ElementView>();
	private int viewIndex;

	// Gadget which needs to be refreshed after the views have been
	// attached.
	private Gadget refreshed;

	/**
	 * Seeds the stack with the existing parent view so the subtree attaches under it; for the root
	 * element the stack starts empty. Returns the gadget to refresh, or null when the parent has
	 * no view.
	 */
	public Gadget run(Node node, int viewIndex) {
	    this.viewIndex = viewIndex;

	    Element parent = node.getParentElement();

	    if (parent != null) {
		ElementView parentView = (ElementView)
		    parent.getDocumentListenerData(viewIndex);

		if (parentView == null) {
		    // out of sync
		    return null;
		}

		stack.push(parentView);
	    }

	    this.refreshed = null;

	    try {
		Traversal.traverse(node, this);
	    } finally {
		// The stack is emptied even on failure, so a later run never sees stale parents.
		while (!stack.empty()) {
		    stack.pop();
		}
	    }
	    
	    Gadget retval = this.refreshed;
	    this.refreshed = null;

	    return retval;
	}

	// from Traversal.HandlerBase

	public Object enterElement(Element element) {
	    ElementView parent = stack.empty() ? null : stack.peek();
	    ElementView elementView = viewFactory.createElementView(element,
								    parent);
	    // A null view skips the element and its subtree, and no data is stored for them.
	    if (elementView == null) {
		// skip element subtree
		return Traversal.LEAVE_ELEMENT;
	    }

	    stack.push(elementView);
	    return null;
	}

	public Object processText(Text text) {
	    ElementView parent = stack.empty() ? null : stack.peek();
	    TextNodeView textView = viewFactory.createTextView(text, parent);

	    if (textView != null) {
		text.setDocumentListenerData(viewIndex, textView);
		// Assumes a parent view on the stack. Text, comment and PI views are registered at once;
		// element views only in leaveElement, after their children.
		refreshed = parent.addChildViewGadgets(textView, viewIndex);
	    }

	    return null;
	}

	public Object processComment(Comment comment) {
	    ElementView parent = stack.empty() ? null : stack.peek();
	    TextNodeView commentView = viewFactory.createCommentView(comment,
								     parent);
	    if (commentView != null) {
		comment.setDocumentListenerData(viewIndex, commentView);
		refreshed = parent.addChildViewGadgets(commentView, viewIndex);
	    }

	    return null;
	}

	public Object processPI(ProcessingInstruction pi) {
	    ElementView parent = stack.empty() ? null : stack.peek();
	    TextNodeView piView = viewFactory.createProcessingInstructionView(
		pi, parent);

	    if (piView != null) {
		pi.setDocumentListenerData(viewIndex, piView);
		refreshed = parent.addChildViewGadgets(piView, viewIndex);
	    }

	    return null;
	}

	/**
	 * leaveElement runs after the children, so the final value of refreshed comes from the subtree
	 * root.
	 */
	public Object leaveElement(Element element) {
	    ElementView elementView = stack.peek();
	    stack.pop();

	    ElementView parent = stack.empty() ? null : stack.peek();

	    element.setDocumentListenerData(viewIndex, elementView);

	    // No parent view means the root element. Its last gadget replaces this view's single
	    // child, and the whole view is refreshed.
	    if (parent == null) {
		GadgetListImpl gadgets = gadgetList;
		gadgets.removeAll();
		elementView.getGadgets(gadgets, viewIndex);

		if (getChildCount() > 0) {
		    removeChild(0);
		}

		if (gadgets.size > 0) {
		    addChild(gadgets.list[gadgets.size - 1]); // last one
		}

		refreshed = DocumentView.this;
	    } else {
		refreshed = parent.addChildViewGadgets(elementView, viewIndex);
	    }

	    return null;
	}
    }

    protected final class ViewTreeDetacher extends Traversal.HandlerBase {
	private int viewIndex;

	public boolean run(Node node, int viewIndex) {
	    this.viewIndex = viewIndex;

	    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);
	    if (view == null) {
		// out of sync
		return false;
	    }

	    Traversal.traverse(node, this);
	    return true;
	}

	// from Traversal.HandlerBase

	public Object enterElement(Element element) {
	    ElementView view = (ElementView)
		element.getDocumentListenerData(viewIndex);
	    if (view == null) {
		// out of sync
		return Traversal.LEAVE_ELEMENT;
	    }

	    // Element data is cleared only in leaveElement, so descendants are detached while their
	    // parent element's view can still be reached.
	    view.detachingFromModel(document, viewIndex);
	    return null;
	}

	public Object processText(Text text) {
	    NodeView view = (NodeView) text.getDocumentListenerData(viewIndex);
	    if (view != null) {
		view.detachingFromModel(document, viewIndex);
		text.setDocumentListenerData(viewIndex, null);
	    }

	    return null;
	}

	public Object processComment(Comment comment) {
	    NodeView view = (NodeView)
		comment.getDocumentListenerData(viewIndex);
	    if (view != null) {
		view.detachingFromModel(document, viewIndex);
		comment.setDocumentListenerData(viewIndex, null);
	    }

	    return null;
	}

	public Object processPI(ProcessingInstruction pi) {
	    NodeView view = (NodeView)
		pi.getDocumentListenerData(viewIndex);
	    if (view != null) {
		view.detachingFromModel(document, viewIndex);
		pi.setDocumentListenerData(viewIndex, null);
	    }

	    return null;
	}

	public Object leaveElement(Element element) {
	    element.setDocumentListenerData(viewIndex, null);
	    return null;
	}
    }

    // Fail if NodeView subtree is "out of sync".

    protected boolean detachViewTree(Node node, int viewIndex) {
	return detachViewTree.run(node, viewIndex);
    }

    protected Gadget attachViewTree(Node node, int viewIndex) {
	return attachViewTree.run(node, viewIndex);
    }

    protected Gadget updateViewTree(Node node, int viewIndex) {
	detachViewTree.run(node, viewIndex);
	return attachViewTree.run(node, viewIndex);
    }

    // --

    // from DocumentListener interface

    public void editStarted(EditEvent event, int viewIndex) {
	// During an edit sequence, refreshes are merged into refreshRoot and done once in
	// editCompleted.
	editSequence = true;
    }

    public void editCompleted(EditEvent event, int viewIndex) {
	editSequence = false;

	if (refreshRoot != null) {
	    // A refreshRoot that the edit detached from the tree is replaced by the whole view.
	    if (refreshRoot.getRoot() == null) {
		refreshRoot = this;
	    }

	    refreshRoot.refresh();
	    refreshRoot = null;
	}

	// Cleared after every sequence. Single changes outside a sequence clear it in their own
	// handlers.
	elementEditor.setEditedElement(null);
    }

    public void processingInstructionChanged(ProcessingInstructionEvent event,
					     int viewIndex) {
	rebuildNodeView(event.getProcessingInstructionSource(), viewIndex);
    }

    public void elementNameChanged(ElementNameEvent event, int viewIndex) {
	rebuildNodeView(event.getElementSource(), viewIndex);

	if (!editSequence) {
	    elementEditor.setEditedElement(null);
	}
    }

    public void attributeChanged(AttributeEvent event, int viewIndex) {
	switch (viewFactory.attributeChanged(event, viewIndex)) {
	case REFRESH:
	    refreshNodeView(event.getElementSource(), viewIndex);
	    break;

	case REBUILD:
	    rebuildNodeView(event.getElementSource(), viewIndex);
	    break;

	default:
	    break;
	}

	if (!editSequence) {
	    elementEditor.setEditedElement(null);
	}
    }

    protected void refreshNodeView(Node node, int viewIndex) {
	NodeView nodeView = (NodeView) node.getDocumentListenerData(viewIndex);

	if (nodeView != null) { // NULL: out of sync
	    Gadget gadget = findRefreshedGadget(nodeView, viewIndex);
	    if (gadget != null) {
		refreshGadget(gadget);
	    }
	}
    }

    /**
     * The old gadgets are removed first. The refresh covers the common ancestor of where they were
     * and where the new ones went, or else the whole view.
     */
    protected void rebuildNodeView(Node node, int viewIndex) {
	Element parent = node.getParentElement();
	Gadget gadget;

	if (parent == null) {
	    // Root element: the whole view is rebuilt.
	    if (getChildCount() > 0) {
		removeChild(0);
	    }
	    gadget = this;
	} else {
	    gadget = removeChildViewGadgets(parent, node, viewIndex);
	}

	Gadget gadget2 = updateViewTree(node, viewIndex);
	refreshGadget(gadget, gadget2);
    }

    protected Gadget removeChildViewGadgets(Element parent, Node node,
					    int viewIndex) {
	NodeView nodeView = (NodeView) node.getDocumentListenerData(viewIndex);
	if (nodeView == null) {
	    // out of sync
	    return null;
	}

	ElementView parentView = (ElementView)
	    parent.getDocumentListenerData(viewIndex);
	if (parentView == null) {
	    // should not occur
	    return this;
	}

	return parentView.removeChildViewGadgets(nodeView, viewIndex);
    }

    protected void refreshGadget(Gadget gadget1, Gadget gadget2) {
	if (gadget1 == null) {
	    if (gadget2 != null) {
		refreshGadget(gadget2);
	    }
	    // else no-op
	} else if (gadget2 == null) {
	    refreshGadget(gadget1);
	} else {
	    Gadget gadget = findCommonAncestor(gadget1, gadget2);
	    if (gadget == null) {
		refreshGadget(this);
	    } else {
		refreshGadget(gadget);
	    }
	}
    }

    public void inclusionUpdated(InclusionUpdatedEvent event, int viewIndex) {
	Element parent = event.getElementSource();
	if (parent == null) {
	    // out of sync
	    return;
	}

	Node[] oldChildren = event.getOldChildren();
	// Both child arrays must be non-empty, since their first elements are read unconditionally.
	int nOldChildren = oldChildren.length;
	Node[] newChildren = event.getNewChildren();
	int nNewChildren = newChildren.length;

	// Ask the view factory whether replacing the first (and the last)
	// child requires rebuilding the parent view from scratch.

	Node nextSibling = newChildren[0].getNextSibling();
	// The shared treeEvent is reused to ask the factory about the first replacement, and about the
	// last one when more than one child is involved. Either answer can force a rebuild.
	treeEvent.initialize(parent, DocumentEvent.Type.CHILD_REPLACED,
	    nextSibling, oldChildren[0], newChildren[0]);
	boolean fromScratch = viewFactory.treeChanged(treeEvent, viewIndex);

	if (!fromScratch) {
	    if (nOldChildren > 1 || nNewChildren > 1) {
		nextSibling = newChildren[nNewChildren - 1].getNextSibling();
		treeEvent.initialize(parent, DocumentEvent.Type.CHILD_REPLACED,
		    nextSibling, oldChildren[nOldChildren - 1],
		    newChildren[nNewChildren - 1]);
		fromScratch = viewFactory.treeChanged(treeEvent, viewIndex);
	    }
	}

	if (fromScratch) {
	    // Rebuild parent NodeView
	    for (int i = 0; i < nOldChildren; ++i) {
		Node node = oldChildren[i];
		// Old children are unhooked before the parent is rebuilt.
		removeChildViewGadgets(parent, node, viewIndex);
		detachViewTree(node, viewIndex);
	    }
	    rebuildNodeView(parent, viewIndex);
	} else if (nOldChildren == 1 && nNewChildren == 1) {
	    // Replace children of ElementView
	    Gadget gadget1 = removeChildViewGadgets(parent, oldChildren[0], viewIndex);
	    detachViewTree(oldChildren[0], viewIndex);

            Gadget gadget2 = attachViewTree(newChildren[0], viewIndex);
            refreshGadget(gadget1, gadget2);
	} else {
	    // Refresh children of ElementView

            Gadget gadget = null;

	    for (int i = 0; i < nOldChildren; ++i) {
		Node from = oldChildren[i];
 		Gadget gadget1 = removeChildViewGadgets(parent, from, viewIndex);
		detachViewTree(from, viewIndex);
                // Refresh targets are merged, so one refresh covers all removals and additions.
                gadget = composeRefreshGadget(gadget, gadget1);
            }

	    for (int i = 0; i < nNewChildren; ++i) {
		Node to = newChildren[i];
                Gadget gadget2 = attachViewTree(to, viewIndex);
                gadget = composeRefreshGadget(gadget, gadget2);
	    }

            if (gadget != null) {
                refreshGadget(gadget);
            }
	}

	if (!editSequence) {
	    elementEditor.setEditedElement(null);
	}
    }

    protected Gadget composeRefreshGadget(Gadget gadget1, Gadget gadget2) {
        if (gadget2 == null) {
            return gadget1;
        } else if (gadget1 == null) {
            // Once the whole view is the target, it absorbs everything. Disjoint gadgets fall back
            // to this view.
            return gadget2;
        } else if (gadget1 == gadget2 || gadget1 == this) {
            return gadget1; // refresh gadget1
        } else {
            Gadget gadget3 = findCommonAncestor(gadget1, gadget2);

            Gadget gadget;
            if (gadget3 == null) {
                gadget = this;
            } else {
                gadget = gadget3;
            }

            return gadget;
        }
    }

    public void treeChanged(TreeEvent event, int viewIndex) {
	Element parent = event.getElementSource();
	if (parent == null) {
	    // out of sync
	    return;
	}

	boolean fromScratch = viewFactory.treeChanged(event, viewIndex);

	if (fromScratch) {
	    switch (event.getType()) {
	    case CHILD_REPLACED:
	    case CHILD_REMOVED:
		// An added child has nothing to detach; rebuilding the parent attaches it.
		Node node = event.getOldChild();
		removeChildViewGadgets(parent, node, viewIndex);
		detachViewTree(node, viewIndex);
		break;
	    default:
		break;
	    }

	    rebuildNodeView(parent, viewIndex);
	} else {
	    switch (event.getType()) {
	    case CHILD_REPLACED:
		{
 		    Node node = event.getOldChild();
 		    Gadget gadget1 = removeChildViewGadgets(parent, node, viewIndex);
		    detachViewTree(node, viewIndex);

 		    Gadget gadget2 = attachViewTree(event.getNewChild(), viewIndex);
                    refreshGadget(gadget1, gadget2);
		}
		break;

	    case CHILD_REMOVED:
		{
 		    Node node = event.getOldChild();
 		    Gadget gadget = removeChildViewGadgets(parent, node, viewIndex);
		    detachViewTree(node, viewIndex);
		    if (gadget != null) {
			refreshGadget(gadget);
		    }
		}
		break;

	    case CHILD_ADDED:
		{
 		    Gadget gadget = attachViewTree(event.getNewChild(), viewIndex);

		    if (gadget != null) {
			refreshGadget(gadget);
		    }
		}
		break;

	    default:
		break;
	    }
	}

	if (!editSequence) {
	    elementEditor.setEditedElement(null);
	}
    }

    public void eventHappened(DocumentEvent event, int viewIndex) {
	if (event instanceof PropertyEvent) {
	    PropertyEvent evt = (PropertyEvent) event;
	    
	    // Property names are compared by reference. Only a real change of this document's source
	    // URL rebuilds the whole view.
	    if (evt.getName() == com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY
		&& evt.getSource() == document
		&& !ObjectUtil.equals(evt.getOldValue(), evt.getNewValue())) {

		rebuildView(document.getRootElement());
	    }
	}
    }

    public void textChanged(TextEvent event, int viewIndex) {
	TextNodeView textNodeView = (TextNodeView)
	    event.getTextSource().getDocumentListenerData(viewIndex);
	if (textNodeView == null) {
	    // out of sync
	    return;
	}

	// Inside an edit sequence, every text change is merged into one deferred refresh.
	if (editSequence) {
	    Gadget gadget = findRefreshedGadget(textNodeView, viewIndex);
	    if (gadget != null) {
                refreshGadget(gadget);
	    }
	} else {
	    switch (event.getType()) {
	    case TEXT_INSERTED:
		{
		    String s = event.getNewString();
		    // A single inserted or deleted character goes to the view incrementally; longer
		    // changes refresh its gadget.
		    if (s.length() == 1) {
			textNodeView.charInserted(s.charAt(0),
						  event.getOffset());
			break;
		    }

		    Gadget gadget = findRefreshedGadget(textNodeView, viewIndex);
		    if (gadget != null) {
			gadget.refresh();
		    }
		}
		break;

	    case TEXT_DELETED:
		{
		    String s = event.getOldString();
		    if (s.length() == 1) {
			textNodeView.charDeleted(s.charAt(0),
						  event.getOffset());
			break;
		    }

		    Gadget gadget = findRefreshedGadget(textNodeView, viewIndex);
		    if (gadget != null) {
			gadget.refresh();
		    }
		}
		break;

	    default:
		{
		    Gadget gadget = findRefreshedGadget(textNodeView, viewIndex);
		    if (gadget != null) {
			gadget.refresh();
		    }
		}
		break;
	    }
	}
    }

    protected Gadget findRefreshedGadget(NodeView nodeView, int viewIndex) {
	gadgetList.removeAll();
	nodeView.getGadgets(gadgetList, viewIndex);
	Gadget refreshed = null;

	// "fast" path

	int n = gadgetList.size;
	Gadget[] gadgets = gadgetList.list;
	int i = 0;

	// Example: three gadgets sharing parent P refresh P, and one gadget refreshes itself. Gadgets
	// with no common ancestor fall back to this view.
	switch (n) {
	case 0:
	    return null;

	case 1:
	    refreshed = gadgets[0];
	    break;

	default:
	    {
		Gadget parent = gadgets[0].parent;

		for (i = 1; i < n; ++i) {
		    if (gadgets[i].parent != parent) {
			break;
		    }
		}

		if (i == n) {
		    refreshed = parent;
		} else {
		    refreshed = gadgets[0];

		    for (i = 1; i < n; ++i) {
			refreshed = findCommonAncestor(refreshed, gadgets[i]);

			if (refreshed == null) {
			    break;
			}
		    }
		}
	    }
	    break;
	}

	if (refreshed == null) {
	    refreshed = this;
	}

	return refreshed;
    }

    protected void refreshGadget(Gadget gadget) {
	// Outside a sequence, refresh now. Inside one, refreshRoot widens to the common ancestor of
	// all requests; once it is this view, it stays so.
	if (!editSequence) {
            gadget.refresh();
	} else {
	    if (refreshRoot == null) {
	        refreshRoot = gadget;
	    } else if (refreshRoot == gadget || refreshRoot == this) {
                // no-op
	    } else {
		Gadget commonAncestor = findCommonAncestor(refreshRoot,
							   gadget);
		if (commonAncestor == null) {
		    refreshRoot = this;
		} else {
		    refreshRoot = commonAncestor;
		}
	    }
        }
    }

    // --

    // from MarkChangeListener interface

    public void markChanged(MarkChangeEvent event) {
	// Avoid repainting a same highlight more than once.
	damaged.x = damaged.y = damaged.width = damaged.height = 0;
	boolean cursorMoved = false;

	Rectangle dotRectangle = null;
	Rectangle textSelectionRectangle = null;
	Rectangle nodeSelectionRectangle = null;
	Rectangle nodeSelectionRectangle2 = null;

	// Each change adds the affected old and new highlight bounds into damaged, and a single
	// repaint after the loop covers them all. The rectangle locals keep the latest relaid-out
	// bounds per kind, so the scrolling step below need not compute them again.
	for (MarkChangeEvent.Change change : event.getChanges()) {
	    Mark mark = change.mark;
	    Object id = mark.getId();

	    switch (change.type) {
	    case NODE_MARK_ADDED:
	    case TEXT_LOCATION_ADDED: 
		{
		    Highlight highlight = highlightFactory.createHighlight(mark);

		    if (highlight != null) {
			addHighlight(highlight);

			putHighlight(highlight.getMark().getId(), highlight);

			Mark mark2 = highlight.getMark2();
			if (mark2 != null) {
			    putHighlight(mark2.getId(), highlight);
			}

			Rectangle r = highlight.relayout();
			AWTUtil.union(damaged, r);

			// Mark ids are compared by reference, which matches only the interned literal
			// instances; Java interns every string literal. Any change to DOT resets magicX, so
			// the next up or down motion takes its column from the new caret.
			if (id == "DOT") {
			    if (mark2 == null) {
				dotRectangle = r;
			    } else {
				textSelectionRectangle = r;
			    }
			    cursorMoved = true;

			    magicX = -1; // reset
			} else if (id == "MARK") {
			    textSelectionRectangle = r;
			    cursorMoved = true;
			} else if (id == "SELECTED") {
			    if (mark2 == null) {
				nodeSelectionRectangle = r;
			    } else {
				nodeSelectionRectangle2 = r;
			    }
			    cursorMoved = true;
			} else if (id == "SELECTED2") {
			    nodeSelectionRectangle2 = r;
			    cursorMoved = true;
			}
		    }
		}
		break;

	    case NODE_MARK_MOVED:
	    case TEXT_LOCATION_MOVED:
		{
		    Highlight[] array = idToHighlights.get(id);
                    
		    if (array != null) {
			for (Highlight highlight : array) {
			    Rectangle r = highlight.getBounds();
                            AWTUtil.union(damaged, r);

			    r = highlight.relayout();
			    AWTUtil.union(damaged, r);

			    if (id == "DOT") {
				if (highlight.getMark2() == null) {
				    dotRectangle = r;
				} else {
				    textSelectionRectangle = r;
				}
				cursorMoved = true;

				magicX = -1; // reset
			    } else if (id == "MARK") {
				textSelectionRectangle = r;
				cursorMoved = true;
			    } else if (id == "SELECTED") {
				if (highlight.getMark2() == null) {
				    nodeSelectionRectangle = r;
				} else {
				    nodeSelectionRectangle2 = r;
				}
				cursorMoved = true;
			    } else if (id == "SELECTED2") {
				nodeSelectionRectangle2 = r;
				cursorMoved = true;
			    }
			}
		    }
		}
		break;

	    case NODE_MARK_REMOVED:
	    case TEXT_LOCATION_REMOVED: 
		{
		    // The entry for id is removed outright. unputHighlight then drops each highlight from
		    // its other mark's entry, so a text selection removed through MARK also leaves the DOT
		    // list. For the id just removed, unputHighlight finds nothing and returns.
		    Highlight[] array = idToHighlights.remove(id);
		    if (array != null) {
			for (Highlight highlight : array) {
			    Rectangle r = highlight.getBounds();
                            AWTUtil.union(damaged, r);

			    unputHighlight(highlight.getMark().getId(), highlight);

			    Mark mark2 = highlight.getMark2();
			    if (mark2 != null) {
				unputHighlight(mark2.getId(), highlight);
			    }

			    removeHighlight(highlight);

			    // Disposed only after it has left both the map and the highlights array.
			    highlight.dispose();

			    if (id == "DOT") {
				dotRectangle = textSelectionRectangle = null;
				cursorMoved = true;

				magicX = -1; // reset
			    } else if (id == "MARK") {
				textSelectionRectangle = null;
				cursorMoved = true;
			    } else if (id == "SELECTED") {
				nodeSelectionRectangle = nodeSelectionRectangle2 = null;
				cursorMoved = true;
			    } else if (id == "SELECTED2") {
				nodeSelectionRectangle2 = null;
				cursorMoved = true;
			    }
			}
		    }
		}
		break;

	    default:
		break;
	    }
	}

	if (damaged.width > 0 && damaged.height > 0) {
	    repaintDamaged(damaged.x, damaged.y, damaged.width, damaged.height);
	}

	if (!cursorMoved) {
	    return;
	}

	if (masterView) {
	    Rectangle r = null;

	    // A node selection is preferred to the DOT, unless the DOT is
	    // inside it.

	    NodeMark mark = markManager.getSelected2();
	    // The SELECTED2 end of a node range wins over SELECTED. A single node selection reuses the
	    // rectangle computed above when there is one.
	    if (mark != null) {
		r = modelToView(mark.getNode());
	    } else {
		mark = markManager.getSelected();
		if (mark != null) {
		    if (nodeSelectionRectangle != null) {
			r = nodeSelectionRectangle;
		    } else {
			r = modelToView(mark.getNode());
		    }
		}
	    }

	    if (r != null && (r.width <= 0 || r.height <= 0)) {
		r = null;
	    }

	    TextLocation location = markManager.getDot();
	    if (location != null && dotRectangle == null) {
		dotRectangle = getCaretBounds();
	    }

	    if (dotRectangle != null 
		&& (dotRectangle.width <= 0 || dotRectangle.height <= 0)) {

		dotRectangle = null;
	    }

	    // The node rectangle gives way to the caret when it has no area or when the caret lies
	    // inside it. For example, a selected paragraph that contains DOT scrolls only to DOT.
	    if (r == null || (dotRectangle != null && r.intersects(dotRectangle))) {
		r = dotRectangle;
	    }

	    if (r != null) {
		makeRectangleVisible(r.x, r.y, r.width, r.height);
	    }
	} else {
	    // A non-master view centers instead of scrolling, trying in order: the text selection,
	    // then a node range, then a single node, then the caret if nothing else has an area.
	    Rectangle r = null;

	    TextLocation location = markManager.getDot();
	    TextLocation location2 = markManager.getMark();

	    if (location2 != null && location != null
		&& !(location2.getTextNode() == location.getTextNode()
		     && location2.getOffset() == location.getOffset())) {

		if (textSelectionRectangle != null) {
		    r = textSelectionRectangle;
		} else {
		    r = getTextSelectionBounds();
		}
	    } else {
		NodeMark mark = markManager.getSelected();

		if (mark != null) {
		    NodeMark mark2 = markManager.getSelected2();
		    if (mark2 != null && mark2.getNode() != mark.getNode()) {
			if (nodeSelectionRectangle2 != null) {
			    r = nodeSelectionRectangle2;
			} else {
			    r = getNodeSelectionBounds();
			}
		    } else {
			if (nodeSelectionRectangle != null) {
			    r = nodeSelectionRectangle;
			} else {
			    r = getNodeSelectionBounds();
			}
		    }
		}
	    }

	    if ((r == null || r.width <= 0 || r.height <= 0)
		&& location != null) {

		if (dotRectangle != null) {
		    r = dotRectangle;
		} else {
		    r = getCaretBounds();
		}
	    }

	    if (r != null && r.width > 0 && r.height > 0) {
		centerRectangle(r, true, true, true);
	    }
	}
    }

    /**
     * highlights is always replaced by a new array, never modified, so an array obtained from
     * getAllHighlights does not change afterwards.
     */
    protected void addHighlight(Highlight highlight) {
	int n = highlights.length;
	Highlight[] tmp = new Highlight[n + 1];
	System.arraycopy(highlights, 0, tmp, 0, n);
	tmp[n] = highlight;
	highlights = tmp;
    }

    protected void removeHighlight(Highlight highlight) {
	int index = -1;
	int n = highlights.length;
	for (int i = 0; i < n; ++i) {
	    if (highlights[i] == highlight) {
		index = i;
		break;
	    }
	}

	if (index >= 0) {
	    Highlight[] tmp = new Highlight[n - 1];

	    if (index > 0) {
		System.arraycopy(highlights, 0, tmp, 0, index);
	    }

	    int afterIndex = index + 1;
	    int afterLen = n - afterIndex;
	    if (afterLen > 0) {
		System.arraycopy(highlights, afterIndex, tmp, index, afterLen);
	    }

	    highlights = tmp;
	}
    }

    // ---

    // from Gadget

    /**
     * Prints this DocumentView together with its printable highlights.
     *
     * @param g the context to use for rendering.
     */
    public void print(Graphics g) {
	super.print(g);

	Highlight[] array = new Highlight[highlights.length];
	int n = 0;

	for (Highlight h : highlights) {
	    if (h.isPrintable()) {
		array[n++] = h;
	    }
	}

	if (n != array.length) {
	    array = ArrayUtil.trimToSize(array, n);
	}

	Rectangle clip = g.getClipBounds();

	// Printing always relays out highlights and draws only the printable ones.
	paintHighlights(array, false /* !topLayer */, true /* relayout */, g, clip);
	paintText(this, g);
	paintHighlights(array, true /* topLayer */, true /* relayout */, g, clip);
    }

    public void repaint(int x, int y, int width, int height, boolean inLayout) {
	if (inLayout) {
	    // Makes the next paint relay out highlights. paint clears the flag.
	    newLayout = true;
	}

	super.repaint(x, y, width, height, inLayout);
    }

    public void paint(Graphics g) {
	super.paint(g);

	Rectangle clip = g.getClipBounds();

	// Highlights are relaid out only if a layout-time repaint happened since the last paint;
	// otherwise their cached bounds are used. The order is: highlights under the text, the text,
	// highlights above it, then the compose area.
	paintHighlights(highlights, false /* !topLayer */, newLayout, g, clip);
	paintText(this, g);
	paintHighlights(highlights, true /* topLayer */, newLayout, g, clip);
	newLayout = false;

	if (composeArea != null) {
	    composeArea.paint(g);
	}
    }

    protected final void paintHighlights(Highlight[] array,
					 boolean topLayer,
					 boolean relayout,
					 Graphics g, Rectangle clip) {

	// The text selection highlight is painted last.
	Highlight selection = null;

	TextLocation caretLocation = null;
	TextLocation selectionLocation = null;

	if (!topLayer && markManager != null) {
	    // Only the layer below the text singles out the text selection. On the top layer both
	    // locations stay null and highlights paint in array order.
	    caretLocation = markManager.getMark();
	    selectionLocation = markManager.getDot();
	}

	for (Highlight h : array) {
	    if (h.isAboveText() == topLayer) {
		Rectangle r;

		if (relayout) {
		    r = h.relayout();
		} else {
		    r = h.getBounds();
		}

		if (clip == null
		    || (r.x < clip.x + clip.width
			&& r.y < clip.y + clip.height
			&& r.x + r.width > clip.x
			&& r.y + r.height > clip.y)) {

		    // Do not draw selection now.
		    if (caretLocation != null
			&& selection == null
			&& h.getMark() == caretLocation
			&& h.getMark2() == selectionLocation) {

			// This is the highlight whose first mark is MARK and whose second mark is DOT. It is
			// held back so that it paints over the other highlights of its layer.
			selection = h;
		    } else {
			h.paint(g);
		    }
		}
	    }
	}

	if (selection != null) {
	    selection.paint(g);
	}
    }
	    
    protected static final void paintText(GadgetContainer container, Graphics g) {
	Rectangle clip = g.getClipBounds();

	int containerWidth = container.width;

	for (Gadget g2 : container.getChildren()) {
	    if (g2 instanceof TextNodeViewText) {
		if (clip == null
		    || (g2.x < clip.x + clip.width
			&& g2.y < clip.y + clip.height
			&& g2.x + g2.width > clip.x
			&& g2.y + g2.height > clip.y)) {

		    // Text is clipped at the container's right edge rather than at the gadget's own width,
		    // so glyphs may extend into the rest of the row. Nested containers below are clipped
		    // to their own size.
		    Graphics clone = g.create(g2.x, g2.y,
					      containerWidth - g2.x, g2.height);
		    try {
			((TextNodeViewText) g2).paintText(clone);
		    } finally {
			clone.dispose();
		    }
		}
	    } else if (g2 instanceof GadgetContainer) {
		if (clip == null
		    || (g2.x < clip.x + clip.width
			&& g2.y < clip.y + clip.height
			&& g2.x + g2.width > clip.x
			&& g2.y + g2.height > clip.y)) {

		    Graphics clone = g.create(g2.x, g2.y, g2.width, g2.height);
		    try {
			paintText((GadgetContainer) g2, clone);
		    } finally {
			clone.dispose();
		    }
		}
	    }
	}
    }

    // Single-character strings for characters 0 to 255.
    protected static final String[] CHAR_STRINGS = new String[256];
    static {
	// Indexed by char value. handleKeyEvent reads only indexes 0x20..0x7E and 0xA0..0xFF.
	char[] ch = new char[1];
	for (int i = 0; i < 256; ++i) {
	    ch[0] = (char) i;
	    CHAR_STRINGS[i] = new String(ch, 0, 1);
	}
    }

    // from Gadget

    // Overrides Gadget's.
    public boolean grabsMouseButton(MouseEvent event) {
	return bindings.grabsMouseButton(event);
    }

    // Overrides Gadget's.
    public void handleMouseEvent(MouseEvent event) {
	bindings.handleMouseEvent(event);
    }

    // Overrides Gadget's.
    public boolean handleKeyEvent(KeyEvent event) {
	if (bindings.handleKeyEvent(event)) {
	    return true;
	}
	
	if (event.getID() == KeyEvent.KEY_TYPED && editable) {
	    // ALT_MASK and CTRL_MASK are distinct bits, so outside Mac OS the two masked values are
	    // equal only when both are zero. Alt alone gives 8 against 0, Ctrl alone 0 against 2, and
	    // both give 8 against 2, so all three are rejected.
	    int modifiers = event.getModifiers();

	    // Only plain typed characters are inserted: neither Alt nor Ctrl
	    // (on Mac OS, neither Ctrl nor Meta) must be down.
	    if ((!SystemUtil.IS_MAC_OS
		 && (modifiers & InputEvent.ALT_MASK)
		 == (modifiers & InputEvent.CTRL_MASK))
		|| (SystemUtil.IS_MAC_OS
		    && (modifiers & (InputEvent.CTRL_MASK
				     | InputEvent.META_MASK)) == 0)) {

		char c = event.getKeyChar();
		String s = null;

		// Printable ASCII and 0xA0..0xFF reuse the cached one-character strings. Controls
		// 0x00..0x1F and 0x7F..0x9F fall through with no string.
		if ((c >= FIRST_KEY_CHAR1 && c <= LAST_KEY_CHAR1)
		    // ISO-8859-1 as ASCII
		    || (c >= FIRST_KEY_CHAR2 && c <= LAST_KEY_CHAR2)) {

		    s = CHAR_STRINGS[c];
		} else if ((c > 0xFF && c <= 0xD7FF)
			   || (c >= 0xE000 && c <= 0xFFFD)) {

		    // Other BMP characters get a new String. Surrogates 0xD800..0xDFFF and 0xFFFE and
		    // 0xFFFF yield no string, so the event goes back to the caller and false is returned.
		    s = Character.toString(c);
		}

		if (s != null) {
		    insertString(s, overwriteMode);
		    if (macroRecorder != null) {
			// The character is recorded and the event consumed even when insertString refused to
			// insert it.
			recordCommand(overwriteMode ? "overwriteString" : "insertString", s);
		    }

		    return true;
		}
	    }
	}

	// let caller process event
	return false;
    }

    // Overrides Gadget's.
    public boolean isAppEventHandler(AppEvent appEvent) {
	return bindings.isAppEventHandler(appEvent);
    }

    // Overrides Gadget's.
    public Object handleAppEvent(AppEvent appEvent) {
	return bindings.handleAppEvent(appEvent);
    }
}
