/*
 * Inserts a reference to a fragment of another document, such as an XInclude element, before,
 * into, after or in place of the current node or text range. prepare parses the command parameter
 * into the op, flag and target fields. doExecute then either opens a chooser dialog, when no
 * includable id was given, or looks the id up in an already loaded document. execute formats the
 * inclusion text and hands it to an internal Paste command. resetCommand clears the per-invocation
 * state after every execution. While the dialog is open, the chooser calls back into
 * filterIncludables, which reads currentDocView to keep only the includables the current caret or
 * selection can accept.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.IdentityHashMap;

public class Include
    extends CommandBase
    implements InclusionChooser.IncludableFilter
{
    static private enum Op {
	INSERT_BEFORE,
	INSERT_INTO,
	INSERT_AFTER,
	REPLACE;

	/**
	 * Returns the same keyword that prepare matches, so appending an Op in makeParameter gives a
	 * parameter prepare can parse again.
	 */
	public String toString() {
	    switch (this) {
	    case INSERT_BEFORE: return "before";
	    case INSERT_INTO: return "into";
	    case INSERT_AFTER: return "after";
	    case REPLACE: return "replace";
	    }

	    return "???";
	}

	/**
	 * Gives the localized text used as the dialog title, the result label and the undo
	 * description.
	 */
	public String getLabel() {
	    switch (this) {
	    case INSERT_BEFORE: return Msg.msg("I.includeBefore");
	    case INSERT_INTO: return Msg.msg("I.includeInto");
	    case INSERT_AFTER: return Msg.msg("I.includeAfter");
	    case REPLACE: return Msg.msg("I.includeReplace");
	    }

	    return "???";
	}
    }

    /**
     * Created once and passed to formatting only for XInclude schemes; ALLOW_ADVANCED_XPOINTER
     * stays set, and SUPPORT_MULTIPLE_INSTANCES is overwritten on each execute.
     */
    private IdentityHashMap<Object,Object> xincludeOptions;

    /**
     * Set by prepare and cleared by resetCommand, so it is only meaningful between a successful
     * prepare and the end of doExecute.
     */
    private Op op; // != null
    private boolean implicitElement;
    private boolean implicitNode;
    private boolean multipleInstances;

    /**
     * Target parsed from the parameter; an includableId of null after prepare means the user must
     * pick the includable in the dialog.
     */
    private URL includableSourceURL;
    protected String includableId;
    private boolean createAbsoluteReference;
    private String absoluteReference;

    /**
     * Assigned only on the dialog path, because filterIncludables has no other way to reach the
     * view whose marks it checks.
     */
    protected DocumentView currentDocView;
    private InclusionChooser inclusionChooser;
    private Paste pasteCmd;

    /**
     * The options map is built once here and reused by every execution of this command instance.
     */
    public Include() {
	super(true, true);

	this.xincludeOptions = new IdentityHashMap<Object,Object>();
	xincludeOptions.put(XIncludeScheme.Option.ALLOW_ADVANCED_XPOINTER,
			    Boolean.TRUE);
    }

    /**
     * Returns false, which leaves the command unusable, when the document has no source URL, has
     * no simple inclusion scheme, or the parameter is null or starts with an unknown keyword;
     * otherwise every parsed field is reset before being reassigned.
     */
    public boolean prepare(DocumentView docView, String param,
			   int x, int y) {
	Document document = docView.getDocument();
	if (document == null ||
	    !document.hasProperty(Constants.SOURCE_URL_PROPERTY)) {
	    // TODO: untitled document

	    return false;
	}

	if (!hasSimpleInclusionSchemes(document)) {
	    // TODO: register unusable command

	    return false;
	}

	if (param == null) {
	    // Pretend this command is unusable, when there is no parameter
	    // i.e. always when popping-up the menu.

	    return false;
	}

	// 'param' is a string similar to
	//
	// replace[implicitNode] href-or-filename xpointer [absoluteReference]
	//
	// Where bracketed things are optional and 'href-or-filename' and
	// 'xpointer' are mandatory.

	int index;
	// The four keywords share no prefix, so testing order is irrelevant; for example
	// "replace[implicitNode] a.xml s1" gives REPLACE with index 7.
	if (param.startsWith("before")) {
	    op = Op.INSERT_BEFORE;
	    index = "before".length();
	} else if (param.startsWith("into")) {
	    op = Op.INSERT_INTO;
	    index = "into".length();
	} else if (param.startsWith("after")) {
	    op = Op.INSERT_AFTER;
	    index = "after".length();
	} else if (param.startsWith("replace")) {
	    op = Op.REPLACE;
	    index = "replace".length();
	} else {
	    return false;
	}

	implicitElement = false;
	implicitNode = false;

	final String IMPLICIT_ELEMENT = "[implicitElement]";
	// indexOf from index equal to index means the token starts exactly there; implicitNode is only
	// tried when implicitElement is absent, so at most one of the two is set, and in the example
	// index moves from 7 to 21.
	if (param.indexOf(IMPLICIT_ELEMENT, index) == index) {
	    implicitElement = true;
	    index += IMPLICIT_ELEMENT.length();
	} else {
	    final String IMPLICIT_NODE = "[implicitNode]";
	    if (param.indexOf(IMPLICIT_NODE, index) == index) {
		implicitNode = true;
		index += IMPLICIT_NODE.length();
	    }
	}

	final int PARAM1_LIMIT = param.length();
	// Skipping blanks lets "[multipleInstances]" follow a space, the form makeParameter writes.
	while (index < PARAM1_LIMIT &&
	       Character.isWhitespace(param.charAt(index))) {

	    ++index;
	}

	multipleInstances = false;

	final String MULTIPLE_INSTANCES = "[multipleInstances]";
	if (param.indexOf(MULTIPLE_INSTANCES, index) == index) {
	    multipleInstances = true;
	    index += MULTIPLE_INSTANCES.length();
	}

	// If nothing follows the flags, or the argument count is not 2 or 3, includableId stays null
	// and doExecute falls back to the dialog.
	includableSourceURL = null;
	includableId = null;
	createAbsoluteReference = false;
	absoluteReference = null;
	if (index < PARAM1_LIMIT) {
	    String[] args = StringUtil.split(param.substring(index).trim());

	    if (args.length >= 2 && args.length <= 3) {
		// 'filename' or 'href' should not contain spaces.

		try {
		    // An absolute URL is tried first, then a path relative to the document's own source
		    // URL, and only then a catalog lookup.
		    includableSourceURL = URLUtil.newURL(args[0]);
		} catch (MalformedURLException ignored) {
		}

		if (includableSourceURL == null) {
		    try {
			includableSourceURL =
			    URLUtil.newURL(document.getSourceURL(), args[0]);
		    } catch (MalformedURLException ignored) {
		    }

		    if (includableSourceURL == null) {
			// As a last resort, try to interpret args[0] as a
			// URN by using resolver catalogs.

			try {
			    // Only a failure in this last catalog step makes prepare fail; a successful
			    // catalog resolution keeps the original string as absoluteReference.
			    includableSourceURL =
				XMLCatalogs.resolveURI(args[0],
						  document.getSourceURL());
			    absoluteReference = args[0];
			} catch (MalformedURLException missing) {
			    return false;
			}
		    }
		}

		includableId = args[1];

		// A catalog-resolved name always produces an absolute reference; otherwise one is made
		// only when the third argument is exactly "[absoluteReference]".
		if (absoluteReference != null) {
		    createAbsoluteReference = true;
		} else if (args.length == 3) {
		    createAbsoluteReference =
			args[2].equals("[absoluteReference]");
		}
	    }
	}

	return true;
    }

    public CommandResult doExecute(DocumentView docView, String param,
				   int x, int y) {
	// A dialog parent is required even on the lookup path; every later return first calls
	// resetCommand so no parsed state leaks into the next invocation.
	if (docView.getDialogParent() == null) {
	    return CommandResult.STOPPED;
	}

	InclusionChoice inclusion;
	if (includableId == null) {
	    // Set before the dialog opens, because the chooser calls filterIncludables on this command
	    // while the dialog is showing.
	    currentDocView = docView;
	    inclusion = chooseInclusion(docView);
	    if (inclusion == null) {
		// The user canceled the dialog.
		resetCommand();
		return CommandResult.CANCELED;
	    }
	} else {
	    inclusion = getInclusionChoice(docView);
	    if (inclusion == null) {
		CommandResult result = includableNotFound(docView);
		resetCommand();
		return result;
	    }
	}

	CommandResult result = execute(docView, inclusion);

	resetCommand();

	return result;
    }

    //--------------------------------------------------------------------

    protected InclusionChooser getInclusionChooser(DocumentView docView) {
	// Created lazily on first use and then kept, so every later dialog and id lookup shares the
	// same chooser and its loaded document set.
	if (inclusionChooser == null) {
	    inclusionChooser =
		new InclusionChooser(15, 20, docView.getCommandEnv());
	}

	return inclusionChooser;
    }

    protected void resetCommand() {
	op = null;
	implicitElement = false;
	implicitNode = false;
	multipleInstances = false;
	includableSourceURL = null;
	includableId = null;
	createAbsoluteReference = false;
	absoluteReference = null;
	currentDocView = null;
    }

    /**
     * Shows a modal dialog titled with the op label; the chooser filters the candidate includables
     * through this command, and the method returns null when the user cancels.
     */
    protected InclusionChoice chooseInclusion(DocumentView docView) {
	InclusionChooser chooser = getInclusionChooser(docView);

	InclusionChooserDialog dialog =
	    new InclusionChooserDialog(docView.getDialogParent(),
				       op.getLabel(), chooser);

	Document document = docView.getDocument();

	InclusionChoice choice =
	    dialog.chooseInclusion(document.getSourceURL(),
				   getSimpleInclusionSchemes(document),
				   this);

	// The chooser is reused by the next dialog.
	chooser.removeInclusionChooserListener(dialog);

	return choice;
    }

    /**
     * Finds the includable named by includableId in the already loaded document at
     * includableSourceURL. Only schemes whose names also appear among the current document's
     * simple schemes are searched, and the first includable with an equal id wins. Null is
     * returned if the document is not loaded, has no schemes, or no id matches.
     */
    protected InclusionChoice getInclusionChoice(DocumentView docView) {
	InclusionChooser chooser = getInclusionChooser(docView);

	// Note: may be null!
	Document document =
	    chooser.getDocumentSet().getDocument(includableSourceURL);

	if (document == null) {
	    return null;
	}

	SimpleInclusionScheme[] schemes = getSimpleInclusionSchemes
	    (docView.getDocument());

	XInclusionScheme[] documentSchemes = (XInclusionScheme[])
	    document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
	if (documentSchemes == null || documentSchemes.length == 0) {
	    return null;
	}

	for (int i = 0; i < documentSchemes.length; ++i) {
	    XInclusionScheme documentScheme = documentSchemes[i];
	    // Matching is by scheme name, and a matching scheme is then used through the
	    // SimpleInclusionScheme type.
	    if (!containsScheme(schemes, documentScheme)) {
		continue;
	    }

	    // It would be nice to avoid this cast...
	    SimpleInclusionScheme scheme =
		(SimpleInclusionScheme) documentScheme;

	    Includable[] includables = scheme.listIncludables(document);

	    if (includables == null || includables.length == 0) {
		continue;
	    }

	    for (int k = 0; k < includables.length; ++k) {
		if (!includables[k].id.equals(includableId)) {
		    continue;
		}

		return new InclusionChoice(includables[k], scheme,
					   createAbsoluteReference,
					   absoluteReference);
	    }
	}

	return null;
    }

    /**
     * Compares schemes by name rather than by identity, since the two documents hold their own
     * scheme objects.
     */
    static private final boolean containsScheme(SimpleInclusionScheme[] array,
						XInclusionScheme scheme) {
	String schemeName = scheme.getSchemeName();

	for (int i = 0; i < array.length; ++i) {
	    if (schemeName.equals(array[i].getSchemeName())) {
		return true;
	    }
	}

	return false;
    }

    /**
     * The failure message names both the missing id and the source it was looked for in.
     */
    protected CommandResult includableNotFound(DocumentView docView) {
	String message = Msg.msg("I.includableNotFound", includableId,
				 URLUtil.toLabel(includableSourceURL));
	return docView.commandResultFailed(message);
    }
    
    //--------------------------------------------------------------------

    public Includable[] filterIncludables(Includable[] includables) {
	// Check with the most specialized editor between TextEditor
	// and ElementEditor.

	TextEditor textEditor = null;
	TextNode markTextNode = null;
	int markOffset = -1;
	TextNode dotTextNode = null;
	int dotOffset = -1;

	ElementEditor elementEditor = null;
	Node replaceFirstNode = null;
	Node replaceLastNode = null;
	TextNode intoTextNode = null;
	int intoOffset = -1;
	Node insertionPointNode = null;

	// Without a mark manager there is no position to test, so null is returned.
	MarkManager markManager = currentDocView.getMarkManager();
	if (markManager == null) {
	    return null;
	}

	NodeMark selection1 = markManager.getSelected();
	NodeMark selection2 = markManager.getSelected2();
	TextLocation dot = markManager.getDot();
	TextLocation mark = markManager.getMark();

	// A collapsed or absent text range is checked by the ElementEditor against a parent element; a
	// real range with mark != dot is checked by the TextEditor.
	if (mark == null || dot == null ||
	    (mark.getTextNode() == dot.getTextNode() &&
	     mark.getOffset() == dot.getOffset())) {

	    Element parentElement = null;
	    Node activeNode = null;

	    switch (op) {
	    case INSERT_BEFORE:
	    case INSERT_AFTER:
		{
		    Node referencedNode;

		    // Without a node selection, before and after need one of the implicit flags to take
		    // the node from the caret: its parent element or the caret's own text node.
		    if (selection1 == null) {
			if (dot == null) {
			    return null;
			}

			if (implicitElement) {
			    referencedNode =
				dot.getTextNode().getParentElement();
			} else if (implicitNode) {
			    referencedNode = dot.getTextNode();
			} else {
			    return null;
			}

		    } else {
			// With two selected nodes, before uses whichever comes first and after uses whichever
			// comes last.
			referencedNode = whichNode(op == Op.INSERT_BEFORE,
						   selection1,
						   selection2);
		    }

		    parentElement = referencedNode.getParentElement();

		    if (op == Op.INSERT_BEFORE) {
			insertionPointNode = referencedNode;
		    } else {
			// The insertion point is null when the referenced node has no next sibling.
			insertionPointNode = referencedNode.getNextSibling();
		    }
		}
		break;
	
	    case INSERT_INTO:
		{
		    // Into works at the caret, into a selected element with no children, or at the caret
		    // inside the single selected node; a two-node selection is refused.
		    if (selection1 == null) {
			if (dot == null) {
			    return null;
			}

			intoTextNode = dot.getTextNode();
			intoOffset = dot.getOffset();
			parentElement = intoTextNode.getParentElement();

		    } else {
			if (selection2 != null) {
			    return null;
			}

			Node n = selection1.getNode();
			if (n.getType() == Node.Type.ELEMENT &&
			    ((Element) n).hasNoChildren()) {

			    parentElement = (Element) n;

			} else if (dot != null && dot.getTextNode().isDescendantOf(n)) {
			    intoTextNode = dot.getTextNode();
			    intoOffset = dot.getOffset();
			    parentElement = intoTextNode.getParentElement();

			} else {
			    return null;
			}
		    }
		}
		break;
	    
	    case REPLACE:
		// Replace covers the range selection1 to selection2, or a single selected node, or the
		// caret's element or text node when an implicit flag allows it.
		if (selection1 == null) {
		    if (dot == null) {
			return null;
		    }

		    if (implicitElement) {
			replaceFirstNode = replaceLastNode =
			    dot.getTextNode().getParentElement();
		    } else if (implicitNode) {
			replaceFirstNode = replaceLastNode = dot.getTextNode();
		    } else {
			return null;
		    }

		} else {
		    replaceFirstNode = selection1.getNode();
		    replaceLastNode = (selection2 == null) ? 
			replaceFirstNode : selection2.getNode();
		}

		parentElement = replaceFirstNode.getParentElement();
		break;
	    }

	    // A null parent, such as when the referenced node is the root element, means nothing can
	    // be included here.
	    if (parentElement == null) {
		return null;
	    }

	    // The element editor is pointed at parentElement before any canInsert or canReplace query
	    // below.
	    elementEditor = currentDocView.getElementEditor();
	    elementEditor.editElement(parentElement);

	} else {
	    // A text range only supports into and replace, which are both checked with canPaste.
	    switch (op) {
	    case INSERT_BEFORE:
	    case INSERT_AFTER:
		return null;

	    default:
		markTextNode = mark.getTextNode();
		markOffset = mark.getOffset();

		dotTextNode = dot.getTextNode();
		dotOffset = dot.getOffset();

		textEditor = currentDocView.getTextEditor();
		break;
	    }
	}

	// Each includable's sibling range is copied into one reusable buffer, and includables with an
	// empty range are skipped.
	Includable[] filtered = new Includable[includables.length];
	int filteredCount = 0;

	Node[] includedNodes = new Node[1];
	for (int i = 0; i < includables.length; ++i) {
	    Includable includable = includables[i];
	    int n = nodeCount(includable);
	    if (n <= 0) {
		continue;
	    }

	    if (n > includedNodes.length) {
		// The buffer grows to max(n, twice its size); starting at 1, n=3 gives 3 and a later n=4
		// gives 6.
		includedNodes = new Node[Math.max(n, 2*includedNodes.length)];
	    }
	    nodeRange(includable, includedNodes);

	    boolean canInc = false;
	    if (textEditor != null) {
		Node[] theNodes;
		// canPaste takes a bare array, so the buffer is trimmed to exactly n when larger; the
		// ElementEditor methods take the count separately.
		if (n == includedNodes.length) {
		    theNodes = includedNodes;
		} else {
		    theNodes = ArrayUtil.trimToSize(includedNodes, n);
		}

		canInc = textEditor.canPaste(markTextNode, markOffset,
					     dotTextNode, dotOffset,
					     theNodes);
	    } else if (replaceFirstNode != null) {
		canInc = elementEditor.canReplace(replaceFirstNode,
						  replaceLastNode,
						  includedNodes, n);
	    } else if (intoTextNode != null) {
		canInc = elementEditor.canInsert(intoTextNode, intoOffset,
						 includedNodes, n);
	    } else {
		canInc = elementEditor.canInsert(insertionPointNode,
						 includedNodes, n);
	    }
	    
	    if (canInc) {
		filtered[filteredCount++] = includable;
	    }
	}

	return ArrayUtil.trimToSize(filtered, filteredCount);
    }

    /**
     * Works out the document order of two sibling selections by walking siblings. For before,
     * finding node2 among node1's previous siblings returns node2, otherwise node1. For after,
     * finding node1 among node2's next siblings returns node1, otherwise node2.
     */
    static private final
	Node whichNode(boolean insertBefore, NodeMark mark1, NodeMark mark2)
    {
	Node node1 = mark1.getNode();

	if (mark2 == null) {
	    return node1;
	}

	Node node2 = mark2.getNode();
	if (node2 == node1) {
	    return node1;
	}

	if (insertBefore) {
	    // Return the first of the two nodes.

	    for (Node node = node1.getPreviousSibling();
		 node != null; node = node.getPreviousSibling()) {

		if (node == node2) {
		    return node2;
		}
	    }

	    return node1;

	} else  {
	    // Return the last of the two nodes.

	    for (Node node = node2.getNextSibling();
		 node != null; node = node.getNextSibling()) {

		if (node == node1) {
		    return node1;
		}
	    }

	    return node2;
	}
    }

    /**
     * Counts nodes from firstNode along the sibling chain up to and including lastNode, stopping
     * at the chain's end if lastNode is never met; a null firstNode gives 0.
     */
    static private final int nodeCount(Includable includable) {
	Node first = includable.firstNode;
	Node last = includable.lastNode;

	int n = 0;
	for (Node node = first; node != null; node = node.getNextSibling()) {
	    ++n;
	    if (node == last) {
		break;
	    }
	}

	return n;
    }

    /**
     * Fills the array in the same order nodeCount counts, so the array must hold at least
     * nodeCount entries.
     */
    static private final void nodeRange(Includable includable, Node[] array) {
	Node first = includable.firstNode;
	Node last = includable.lastNode;

	int i = 0;
	for (Node node = first; node != null; node = node.getNextSibling()) {
	    array[i++] = node;
	    if (node == last) {
		break;
	    }
	}
    }

    //--------------------------------------------------------------------

    protected CommandResult execute(DocumentView docView,
				    InclusionChoice choice) {
	IdentityHashMap xincOpts = null;

	// Only XInclude schemes receive options, and the multiple-instances option is refreshed from
	// this invocation's parsed flag.
	if (choice.inclusionScheme instanceof XIncludeScheme) {
	    xincOpts = xincludeOptions;
	    xincludeOptions.put
		(XIncludeScheme.Option.SUPPORT_MULTIPLE_INSTANCES,
		 multipleInstances ? Boolean.TRUE : Boolean.FALSE);
	}

	String inclusion = CopyAsInclusion.formatInclusion
	    (choice.includable.firstNode, choice.includable.lastNode,
	     choice.inclusionScheme, choice.createAbsoluteReference,
	     choice.absoluteReference, xincOpts,
	     false, // XXX: really no prettyPrinting for this?
	     docView);

	if (inclusion == null) {
	    // Error should have been already reported.
	    return CommandResult.FAILED;
	}

	// The success result carries a parameter that prepare can replay; if the paste is not done,
	// its status and value replace this result and the parameter is dropped.
	CommandResult result = CommandResult.success
	    (null, makeParameter(choice), op.getLabel());
	CommandResult pasteResult = invokePaste(docView, inclusion);

	if (!CommandResult.isDone(pasteResult)) {
	    result = new CommandResult(pasteResult.status, pasteResult.value,
				       null);
	}

	return result;
    }

    private CommandResult invokePaste(final DocumentView docView,
				      String inclusion) {
	// Call Paste's prepare() on every invocation.
	if (pasteCmd == null) {
	    // The Paste subclass is built once; its undo text reads op, which is still set because
	    // resetCommand runs only after execute returns.
	    pasteCmd = new Paste() {
		    protected void describeUndo(DocumentView docView) {
			docView.describeUndo(Include.this.op.getLabel());
		    }
		};
	}

	String pasteParam = makePasteParameter(inclusion);
	if (!pasteCmd.prepare(docView, pasteParam, -1, -1)) {
	    String message = Msg.msg("I.cannotInclude");
	    return docView.commandResultFailed(message);
	}

	return pasteCmd.doExecute(docView, pasteParam, -1, -1);
    }

    /**
     * Maps the op to Paste's keywords, with REPLACE becoming "to"; for example INSERT_AFTER with
     * implicitNode gives "after[implicitNode] " followed by the inclusion text.
     */
    private String makePasteParameter(String inclusion) {
	StringBuilder buf = new StringBuilder();

	switch (op) {
	case INSERT_BEFORE:
	    buf.append("before");
	    break;

	case INSERT_INTO:
	    buf.append("into");
	    break;

	case INSERT_AFTER:
	    buf.append("after");
	    break;

	case REPLACE:
	    buf.append("to");
	    break;
	}

	// No "[implicitElement]" nor "[implicitNode]" with Op.INSERT_INTO
	if (op != Op.INSERT_INTO) {
	    if (implicitElement) {
		buf.append("[implicitElement]");
	    } else if (implicitNode) {
		buf.append("[implicitNode]");
	    }
	}

	buf.append(' ');

	buf.append(inclusion);

	return buf.toString();
    }

    //--------------------------------------------------------------------

    private String makeParameter(InclusionChoice choice) {
	// Rebuilds a parameter in prepare's grammar, for example "replace[implicitNode]
	// [multipleInstances]" followed by the choice; format starts with its own space, and prepare
	// skips and trims that whitespace.
	StringBuilder buf = new StringBuilder();

	buf.append(op);

	// No "[implicitElement]" nor "[implicitNode]" with Op.INSERT_INTO
	if (op != Op.INSERT_INTO) {
	    if (implicitElement) {
		buf.append("[implicitElement]");
	    } else if (implicitNode) {
		buf.append("[implicitNode]");
	    }
	}

	if (multipleInstances) {
	    buf.append(" [multipleInstances]");
	}

	buf.append(' ');

	choice.format(buf);

	return buf.toString();
    }

    //--------------------------------------------------------------------

    static public final boolean hasSimpleInclusionSchemes(Document document) {
	// True as soon as any registered scheme is a SimpleInclusionScheme; a missing property gives
	// false.
	XInclusionScheme[] schemes = (XInclusionScheme[])
	    document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

	if (schemes == null) {
	    return false;
	}

	for (int i = 0; i < schemes.length; ++i) {
	    if (schemes[i] instanceof SimpleInclusionScheme) {
		return true;
	    }
	}

	return false;
    }

    static public final SimpleInclusionScheme[] getSimpleInclusionSchemes
	(Document document) {

	XInclusionScheme[] schemes = (XInclusionScheme[])
	    document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

	if (schemes == null) {
	    return null;
	}

	// Counting first sizes the result exactly; null, not an empty array, is returned when no
	// simple scheme exists.
	int n = 0;
	for (int i = 0; i < schemes.length; ++i) {
	    if (schemes[i] instanceof SimpleInclusionScheme) {
		++n;
	    }
	}

	if (n == 0) {
	    return null;
	}

	SimpleInclusionScheme[] selected = new SimpleInclusionScheme[n];
	int k = 0;
	for (int i = 0; i < schemes.length; ++i) {
	    if (schemes[i] instanceof SimpleInclusionScheme) {
		selected[k++] = (SimpleInclusionScheme) schemes[i];
	    }
	}

	return selected;
    }
}
