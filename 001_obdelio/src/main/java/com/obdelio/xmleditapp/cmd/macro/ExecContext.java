/*
 * Holds the state of one macro run and acts as the XPath expression context that macro expressions
 * are evaluated against. getGlobalVariable maps a fixed set of names to live view state: node
 * selection marks, the text dot and mark, the clicked node, the XML clipboard and the system
 * selection. setVariable writes those same names back by moving marks, changing the selection or
 * setting a clipboard. Any other name goes to a variable map: a table shared per view for the
 * view-scope namespace, otherwise this context's own map. resetForPrepare must bind a view before
 * evaluation, and copyForExecute then gives a copy with its own macroVars and an empty private
 * map.
 */
package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ArrayNodeIterator;
import com.obdelio.xml.xpath.BooleanVariant;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.NumberVariant;
import com.obdelio.xml.xpath.PermanentNodeSetVariant;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;
import java.util.ArrayList;

final class ExecContext extends ExprContextImpl {
    /**
     * The slots of macroVars are laid out as follows: the first VAR_NAMES.length slots are filled
     * by MacroCommandUtil.setVariables, then one slot holds the macro name, then one holds the
     * last result. For example, with 5 entries in VAR_NAMES, the name is at index 5, the result at
     * index 6, and the count is 7.
     */
    public static final int MACRO_NAME_INDEX = MacroCommandUtil.VAR_NAMES.length;
    public static final int LAST_RESULT_INDEX = MacroCommandUtil.VAR_NAMES.length + 1;
    public static final int MACRO_VAR_COUNT = MacroCommandUtil.VAR_NAMES.length + 2;
    /**
     * One-character variable names, parallel to macroVars, so that MACRO_VAR_NAMES[i] names
     * macroVars[i].
     */
    public static final char[] MACRO_VAR_NAMES = new char[MACRO_VAR_COUNT];

    static {
        // Static initializers run in textual order, so the array and the index constants above
        // already exist here; the shared names are copied first, then the two extra names are
        // appended.
        System.arraycopy(MacroCommandUtil.VAR_NAMES, 0, MACRO_VAR_NAMES, 0,
                         MacroCommandUtil.VAR_NAMES.length);
        MACRO_VAR_NAMES[MACRO_NAME_INDEX] = 'M';
        MACRO_VAR_NAMES[LAST_RESULT_INDEX] = '_';
    }

    // ----------------------------------------------------------------------
    // Global variables
    // ----------------------------------------------------------------------

    public static final String IMPLICIT_ELEMENT_LP =
        "implicitElement";

    public static final String SELECTED_ELEMENT_LP =
        "selectedElement";

    public static final String IMPLICIT_NODE_LP =
        "implicitNode";

    public static final String SELECTED_NODE_LP =
        "selectedNode";

    public static final String SELECTED_CHARS_LP =
        "selectedChars";

    public static final String SELECTED_NODES_LP =
        "selectedNodes";

    public static final String SELECTED_LP =
        "selected";

    public static final String SELECTED2_LP =
        "selected2";

    public static final String CLICKED_ELEMENT_LP =
        "clickedElement";

    public static final String CLICKED_NODE_LP =
        "clickedNode";

    public static final String DOT_LP =
        "dot";

    public static final String MARK_LP =
        "mark";

    public static final String DOT_OFFSET_LP =
        "dotOffset";

    public static final String MARK_OFFSET_LP =
        "markOffset";

    public static final String CLIPBOARD_LP =
        "clipboard";

    public static final String SYSTEM_SELECTION_LP =
        "systemSelection";

    public static final String HAS_EXPLICIT_SELECTION_LP =
        "hasExplicitSelection";

    /**
     * getGlobalVariable and setVariable compare names with ==, so their dispatch depends on these
     * constants being the very instances that Name.get hands out; any other Name falls through to
     * the variable map.
     */
    private static final Name IMPLICIT_ELEMENT_NAME =
        Name.get(IMPLICIT_ELEMENT_LP);

    private static final Name SELECTED_ELEMENT_NAME =
        Name.get(SELECTED_ELEMENT_LP);

    private static final Name IMPLICIT_NODE_NAME =
        Name.get(IMPLICIT_NODE_LP);

    private static final Name SELECTED_NODE_NAME =
        Name.get(SELECTED_NODE_LP);

    private static final Name SELECTED_CHARS_NAME =
        Name.get(SELECTED_CHARS_LP);

    private static final Name SELECTED_NODES_NAME =
        Name.get(SELECTED_NODES_LP);

    private static final Name SELECTED_NAME =
        Name.get(SELECTED_LP);

    private static final Name SELECTED2_NAME =
        Name.get(SELECTED2_LP);

    private static final Name CLICKED_ELEMENT_NAME =
        Name.get(CLICKED_ELEMENT_LP);

    private static final Name CLICKED_NODE_NAME =
        Name.get(CLICKED_NODE_LP);

    private static final Name DOT_NAME =
        Name.get(DOT_LP);

    private static final Name MARK_NAME =
        Name.get(MARK_LP);

    private static final Name DOT_OFFSET_NAME =
        Name.get(DOT_OFFSET_LP);

    private static final Name MARK_OFFSET_NAME =
        Name.get(MARK_OFFSET_LP);

    private static final Name CLIPBOARD_NAME =
        Name.get(CLIPBOARD_LP);

    private static final Name SYSTEM_SELECTION_NAME =
        Name.get(SYSTEM_SELECTION_LP);

    private static final Name HAS_EXPLICIT_SELECTION_NAME =
        Name.get(HAS_EXPLICIT_SELECTION_LP);

    // ----------------------------------------------------------------------
    // A per-view scope.
    // ----------------------------------------------------------------------

    private static final Namespace VIEW_SCOPE_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/scope/view");

    // ----------------------------------------------------------------------

    private static final PermanentNodeSetVariant EMPTY_NODE_SET_VARIANT;

    static {
        // A single empty node-set, shared wherever a lookup finds nothing, because a variant
        // returned to the evaluator must not be null.
        PermanentNodeSetVariant v = null;
        try {
            v = new PermanentNodeSetVariant(new NullNodeIterator());
        } catch (EvalException e) {}
        EMPTY_NODE_SET_VARIANT = v;
    }

    /**
     * Returned for absent strings and for undefined variables.
     */
    private static final StringVariant EMPTY_STRING_VARIANT =
        new StringVariant("");

    /**
     * Returned for dotOffset or markOffset when that location does not exist; -1 cannot be
     * confused with a real offset, which starts at 0.
     */
    private static final NumberVariant NO_OFFSET_VARIANT =
        new NumberVariant(-1.);

    // ----------------------------------------------------------------------

    public boolean trace;

    /**
     * Copied into macroVars[MACRO_NAME_INDEX] by resetForPrepare, with "" when it is null.
     */
    public String macroName;

    /**
     * Dereferenced by both getGlobalVariable and setVariable, so it must be set, by a successful
     * resetForPrepare, before any evaluation.
     */
    public DocumentView docView;
    /**
     * View coordinates that viewToModel resolves into clickedNode and clickedElement.
     */
    public int mouseX, mouseY;

    /**
     * Split form of the argument string; an empty list when the arguments are null.
     */
    public String[] macroArgs;
    public String macroAllArgs;

    // Not null if setVariables() has already been called for this
    // execution context.
    public URL docURL;

    /**
     * Per-run string values, indexed as described at MACRO_NAME_INDEX.
     */
    public String[] macroVars; // length == MACRO_VAR_COUNT
    /**
     * Starts as DONE here and in every copy.
     */
    public CommandResult lastResult; // not null

    /**
     * Holds the variables that are neither built-in names nor in the view-scope namespace; keys
     * are compared by identity.
     */
    private IdentityLinearHashtable<Name, Variant> varMap;

    public ExecContext() {
        macroVars = new String[MACRO_VAR_COUNT];
        lastResult = CommandResult.DONE;

        varMap = new IdentityLinearHashtable<Name, Variant>();
    }

    /**
     * The copy shares the view, the mouse position and the argument array, but clones macroVars so
     * slot writes made during execution do not reach this context. It starts with an empty varMap
     * and a DONE result, so variables and results never leak between runs, while view-scope
     * variables still live on the view.
     */
    private ExecContext(ExecContext other) {
        trace = other.trace;

        macroName = other.macroName;

        docView = other.docView;
        mouseX = other.mouseX;
        mouseY = other.mouseY;

        macroArgs = other.macroArgs;
        macroAllArgs = other.macroAllArgs;

        docURL = other.docURL;

        macroVars = other.macroVars.clone();
        lastResult = CommandResult.DONE;

        varMap = new IdentityLinearHashtable<Name, Variant>();
    }

    /**
     * Returns false, leaving docView null, when the view has no document; otherwise it binds the
     * view, the arguments and the per-run variables. Clearing docView before the check keeps a
     * failed prepare from leaving a stale view behind.
     */
    public boolean resetForPrepare(URL macroURL, DocumentView view,
                                   String args, int mouseX, int mouseY) {
        reset();

        docView = null;

        Document doc = view.getDocument();
        if (doc == null) {
            return false;
        }

        this.docView = view;
        this.mouseX = mouseX;
        this.mouseY = mouseY;

        // Null arguments give an empty list and an empty string rather than null, so later code
        // need not check for null.
        if (args == null) {
            macroArgs = StringUtil.EMPTY_LIST;
            macroAllArgs = "";
        } else {
            macroArgs = StringUtil.splitArguments(args);
            macroAllArgs = args;
        }

        // setVariables runs only when the document's URL differs from the cached one, so preparing
        // twice on the same document reuses the values already in macroVars. On the first call
        // this.docURL is null, and equals(null) is false, so the values are always computed.
        URL docURL = doc.getSourceURL();
        if (!docURL.equals(this.docURL)) {
            MacroCommandUtil.setVariables(doc, null, macroURL, macroVars);
            this.docURL = docURL;
        }

        macroVars[MACRO_NAME_INDEX] =
            (this.macroName == null ? "" : this.macroName);

        // The last-result slot is cleared at each prepare so a previous run's value is not
        // visible.
        macroVars[LAST_RESULT_INDEX] = null;
        return true;
    }

    public ExecContext copyForExecute() {
        return new ExecContext(this);
    }

    // ----------------------------------------------------------------------
    // Global variables
    // ----------------------------------------------------------------------

    @Override
    public Variant getGlobalVariable(Name name, XNode node)
        throws EvalException {

        // Fetched once because several branches below read selection and text marks from it.
        MarkManager marks = docView.getMarkManager();

        // The boolean passed to getSelectedElement is true only for implicitElement; both names
        // otherwise share the same path.
        if (name == IMPLICIT_ELEMENT_NAME ||
            name == SELECTED_ELEMENT_NAME) {

            Element e = docView.getSelectedElement(
                name == IMPLICIT_ELEMENT_NAME);

            if (e != null) {
                return nodeSetVariant(e);
            } else {
                // Variants must not be null => empty node-set.
                return EMPTY_NODE_SET_VARIANT;
            }
        }

        if (name == IMPLICIT_NODE_NAME || name == SELECTED_NODE_NAME) {
            Node n = docView.getSelectedNode(name == IMPLICIT_NODE_NAME);

            if (n != null) {
                return nodeSetVariant(n);
            } else {
                return EMPTY_NODE_SET_VARIANT;
            }
        }

        // A null or zero-length selection returns the shared empty string instead of a new
        // variant.
        if (name == SELECTED_CHARS_NAME) {
            String s = docView.getSelectedChars();
            if (s == null || s.length() == 0) {
                return EMPTY_STRING_VARIANT;
            }

            return new StringVariant(s);
        }

        // With only SELECTED, or with SELECTED2 on the same node, the result is a single node.
        // Otherwise it is the range that EditUtil.getRange builds between the two marks.
        if (name == SELECTED_NODES_NAME) {
            NodeMark m = marks.getSelected();
            NodeMark m2 = marks.getSelected2();

            if (m == null) {
                return EMPTY_NODE_SET_VARIANT;
            }

            Node n = m.getNode();
            if (m2 == null || (m2.getNode() == n)) {
                return nodeSetVariant(n); // single node in node-set.
            } else {
                return nodeSetVariant(n, m2.getNode());
            }
        }

        // selected and selected2 go through getSelectedNode, which orders the pair by sibling
        // position, so selected is the earlier node.
        if (name == SELECTED_NAME) {
            Node n = getSelectedNode(docView, true);
            if (n == null) {
                return EMPTY_NODE_SET_VARIANT;
            }

            return nodeSetVariant(n);
        }

        if (name == SELECTED2_NAME) {
            Node n = getSelectedNode(docView, false);
            if (n == null) {
                return EMPTY_NODE_SET_VARIANT;
            }

            return nodeSetVariant(n);
        }

        // A hit on a non-element node climbs to its parent element for clickedElement only;
        // clickedNode returns the hit node as it is.
        if (name == CLICKED_ELEMENT_NAME ||
            name == CLICKED_NODE_NAME) {

            Node n = docView.viewToModel(mouseX, mouseY);
            if (n != null &&
                name == CLICKED_ELEMENT_NAME &&
                n.getType() != Node.Type.ELEMENT) {
                n = n.getParentElement();
            }

            if (n == null) {
                return EMPTY_NODE_SET_VARIANT;
            }

            return nodeSetVariant(n);
        }

        // dot gives the text node as a node-set, and dotOffset gives the character offset; the
        // mark branch below mirrors this.
        if (name == DOT_NAME || name == DOT_OFFSET_NAME) {
            TextLocation loc = marks.getDot();

            if (loc == null) {
                if (name == DOT_NAME) {
                    return EMPTY_NODE_SET_VARIANT;
                } else {
                    return NO_OFFSET_VARIANT;
                }
            }

            if (name == DOT_NAME) {
                return nodeSetVariant(loc.getTextNode());
            } else {
                return new NumberVariant(loc.getOffset());
            }
        }

        if (name == MARK_NAME || name == MARK_OFFSET_NAME) {
            TextLocation loc = marks.getMark();

            if (loc == null) {
                if (name == MARK_NAME) {
                    return EMPTY_NODE_SET_VARIANT;
                } else {
                    return NO_OFFSET_VARIANT;
                }
            }

            if (name == MARK_NAME) {
                return nodeSetVariant(loc.getTextNode());
            } else {
                return new NumberVariant(loc.getOffset());
            }
        }

        // Reads the view's XML clipboard; an empty clipboard yields "".
        if (name == CLIPBOARD_NAME) {
            String s = docView.getXMLClipboard().get();

            Variant v;
            if (s == null) {
                v = EMPTY_STRING_VARIANT;
            } else {
                v = new StringVariant(s);
            }

            return v;
        }

        if (name == SYSTEM_SELECTION_NAME) {
            String s = ClipboardHelper.getSelection(docView.getCommandEnv()
                    .getSystemSelection());

            Variant v;
            if (s == null) {
                v = EMPTY_STRING_VARIANT;
            } else {
                v = new StringVariant(s);
            }

            return v;
        }

        // True when either a node selection (SELECTED) or a text selection anchor (MARK) exists; a
        // dot on its own does not count.
        if (name == HAS_EXPLICIT_SELECTION_NAME) {
            boolean hasExplicitSelection = (marks.getSelected() != null ||
                                            marks.getMark() != null);
            return new BooleanVariant(hasExplicitSelection);
        }

        // Finally, try map of variables.
        Variant v = getVariableMap(name).get(name);
        // Names in the view-scope namespace are looked up in the view's shared table; all other
        // names are looked up in this context's varMap.
        if (v == null) {
            // Attempt to reference an undefined variable does NOT raise
            // an error => the empty string "" is used instead.
            v = EMPTY_STRING_VARIANT;
        }

        return v;
    }

    /**
     * Returns the earlier (firstNode true) or later sibling of the view's two selected nodes. With
     * only one selected node, it returns that node for firstNode and null otherwise. For example,
     * with siblings a, b, c, n = c and n2 = a, the forward walk from c never meets a, so the two
     * are swapped and the result is a first, c second.
     */
    static final Node getSelectedNode(DocumentView docView,
                                      boolean firstNode) {
        Node n = docView.getSelectedNode();
        if (n == null) {
            return null;
        }

        Node n2 = docView.getSelectedNode2();
        if (n2 == null || n2 == n) {
            return (firstNode ? n : null);
        }

        // Make the first node the one which comes first among its
        // siblings.

        boolean swap = true;
        // Walks forward over n's following siblings; finding n2 there proves n already comes
        // first.
        for (Node x=n; x != null; x=x.getNextSibling()) {
            if (x == n2) {
                swap = false;
                break;
            }
        }

        if (swap) {
            Node tmp = n;
            n = n2;
            n2 = tmp;
        }

        return (firstNode ? n : n2);
    }

    /**
     * Wraps one node as a permanent node-set.
     */
    private static final PermanentNodeSetVariant nodeSetVariant(Node n) {
        PermanentNodeSetVariant v = null;
        try {
            v = new PermanentNodeSetVariant(new SingleNodeIterator(n));
        } catch (EvalException e) {}
        return v;
    }

    /**
     * Builds the node range between n1 and n2 under n1's parent element; if EditUtil.getRange
     * returns null, the empty node-set is used.
     */
    private static final PermanentNodeSetVariant nodeSetVariant(Node n1,
                                                                Node n2) {
        PermanentNodeSetVariant v = null;
        Node[] nodes = EditUtil.getRange(n1.getParentElement(), n1, n2);
        if (nodes != null) {
            try {
                v = new PermanentNodeSetVariant(new ArrayNodeIterator(nodes));
            } catch (EvalException e) {}
            return v;
        } else {
            return EMPTY_NODE_SET_VARIANT;
        }
    }

    /**
     * View-scope variables live in a table stored as a client property on the view's gadget panel,
     * keyed by the namespace object, so they are shared by every context working on that view and
     * survive copyForExecute. The table is created lazily on first access.
     */
    private IdentityLinearHashtable<Name, Variant> getVariableMap(Name name) {
        if (name.namespace == VIEW_SCOPE_NAMESPACE) {
            IdentityLinearHashtable<Name, Variant> table = (IdentityLinearHashtable<Name, Variant>) docView.
                                                           getGadgetPanel()
                                                           .getClientProperty(VIEW_SCOPE_NAMESPACE);
            if (table == null) {
                table = new IdentityLinearHashtable<Name, Variant>();
                docView.getGadgetPanel().putClientProperty(VIEW_SCOPE_NAMESPACE,
                        table);
            }

            return table;
        }

        return varMap;
    }

    /**
     * Built-in names change the view state, read-only names and values that cannot be applied
     * raise IllegalArgumentException, and any other name is stored in the variable map.
     */
    public void setVariable(Name name, Variant v)
        throws IllegalArgumentException {

        MarkManager marks = docView.getMarkManager();

        if (name == IMPLICIT_ELEMENT_NAME ||
            name == SELECTED_ELEMENT_NAME ||
            name == IMPLICIT_NODE_NAME ||
            name == SELECTED_NODE_NAME) {

            // A scalar or empty node-set clears an existing node selection. Otherwise only the
            // first node is used, and the two element names also require it to be an element.
            Node[] nodes = toNodes(v);
            if (nodes == null || nodes.length == 0) {
                // If there is a current selection, an empty node set
                // value deselects this selection.
                if (marks.getSelected() != null) {
                    clearNodeSelection(marks);
                }

                return;
            }

            Node n = nodes[0];
            if ((name == IMPLICIT_ELEMENT_NAME ||
                 name == SELECTED_ELEMENT_NAME) &&
                n.getType() != Node.Type.ELEMENT) {
                throw new IllegalArgumentException("node '"+ n +"'"+
                                                   " should be an element");
            }

            docView.selectNode(n);
            return;
        }

        // Only the first and last nodes of the set matter, and they must be siblings; nodes in
        // between are ignored. For example, [a, b, c] selects the range a to c.
        if (name == SELECTED_NODES_NAME) {
            Node[] nodes = toNodes(v);
            if (nodes == null || nodes.length == 0) {
                // If there is a current selection, an empty node set
                // value deselects this selection.
                if (marks.getSelected() != null) {
                    clearNodeSelection(marks);
                }

                return;
            }

            Node n = nodes[0];
            Node n2 = nodes[nodes.length-1];

            if (n == n2) {
                docView.selectNode(n);
            } else {
                if (n.isSiblingOf(n2)) {
                    docView.selectNodeRange(n, n2);
                } else {
                    throw new IllegalArgumentException("node '"+ n +"'" +
                                                       " should be a sibling" +
                                                       " of ' node '"+ n2 +"'");
                }
            }

            return;
        }

        // The selection starts at offset 0 of the first text node found going forward from the
        // earliest node that has one. It ends after the last character of the last text node found
        // going backward from the latest such node. For example, first text "ab" and last text
        // "xyz" give selectText(first, 0, last, 3).
        if (name == SELECTED_CHARS_NAME) {
            Node[] nodes = toNodes(v);
            if (nodes == null || nodes.length == 0) {
                // If there is a current text selection, an empty node set
                // value deselects this selection.
                if (marks.getMark() != null) {
                    marks.remove("MARK");
                }

                return;
            }

            TextNode first = null;
            for (int i=0; i < nodes.length; i++) {
                first = (TextNode)
                        Traversal.traverse(nodes[i], Traversal.textNodeFinder);
                if (first != null) {
                    break;
                }
            }

            TextNode last = null;
            for (int i=(nodes.length-1); i >= 0; i--) {
                last = (TextNode)
                       Traversal.traverseBackwards(nodes[i],
                                                   Traversal.textNodeFinder);
                if (last != null) {
                    break;
                }
            }

            if (first == null || last == null) {
                throw new IllegalArgumentException("no text nodes found in"+
                                                   " node-set value '"+ v +"'");
            }

            docView.selectText(first, 0, last, last.getTextLength());
            return;
        }

        // A new SELECTED is set in one beginMark/endMark batch that also drops MARK and SELECTED2,
        // so a text selection and a second node never outlive it. Nothing is done if the same node
        // is already selected.
        if (name == SELECTED_NAME) {
            Node[] nodes = toNodes(v);
            NodeMark selected = marks.getSelected();

            if (nodes == null || nodes.length == 0) {
                // If there is a current selection, an empty node set
                // value deselects this selection.
                if (selected != null) {
                    clearNodeSelection(marks);
                }

                return;
            }

            Node n = nodes[0];
            if (selected == null || selected.getNode() != n) {
                marks.beginMark();
                marks.remove("MARK");
                marks.remove("SELECTED2");
                marks.set("SELECTED", n);
                marks.endMark();
            }

            return;
        }

        // SELECTED2 is only accepted when SELECTED exists and the new node is its sibling, which
        // is the invariant that getSelectedNode and selectedNodes rely on.
        if (name == SELECTED2_NAME) {
            Node[] nodes = toNodes(v);
            NodeMark selected2 = marks.getSelected2();

            if (nodes == null || nodes.length == 0) {
                // If there is a current selection, an empty node set
                // value deselects this selection.
                if (selected2 != null) {
                    marks.remove("SELECTED2");
                }

                return;
            }

            Node n = nodes[0];
            if (selected2 == null || selected2.getNode() != n) {
                NodeMark selected = marks.getSelected();
                if (selected == null) {
                    throw new IllegalArgumentException("node mark 'SELECTED'"+
                        " should exist before adding node mark 'SELECTED2'");
                }

                Node selectedNode = selected.getNode();

                if (n.isSiblingOf(selectedNode)) {
                    marks.set("SELECTED2", n);
                } else {
                    throw new IllegalArgumentException("node '"+ n +"'" +
                                                       " should be a sibling" +
                                                       " of 'SELECTED' node '"+
                                                       selectedNode +"'");
                }
            }

            return;
        }

        // An empty value is refused while a dot exists, because the dot cannot be removed. A new
        // dot goes to offset 0 of a text node and is skipped if the dot is already on that node.
        if (name == DOT_NAME) {
            Node[] nodes = toNodes(v);
            TextLocation dot = marks.getDot();

            if (nodes == null || nodes.length == 0) {
                // The dot cannot be removed: an empty node set value
                // is refused when there is a dot.
                if (dot != null) {
                    throw new IllegalArgumentException("text location 'DOT'"+
                        " cannot be removed");
                }

                return;
            }

            Node n = nodes[0];
            if (!(n instanceof TextNode)) {
                throw new IllegalArgumentException("'"+ n +"'"+
                                                   " is not a text node: cannot"+
                                                   " mark it as being a text"+
                                                   " location");
            }

            if (dot == null || dot.getNode() != n) {
                marks.set("DOT", (TextNode) n, 0, true);
            }

            return;
        }

        // Setting MARK removes both node selection marks in the same batch, so a text selection
        // and a node selection do not coexist.
        if (name == MARK_NAME) {
            Node[] nodes = toNodes(v);
            TextLocation mark = marks.getMark();

            if (nodes == null || nodes.length == 0) {
                if (mark != null) {
                    marks.remove("MARK");
                }

                return;
            }

            Node n = nodes[0];
            if (!(n instanceof TextNode)) {
                throw new IllegalArgumentException("'"+ n +"'"+
                                                   " is not a text node: cannot"+
                                                   " mark it as being a text"+
                                                   " location");
            }

            if (mark == null || mark.getNode() != n) {
                marks.beginMark();
                marks.remove("SELECTED2");
                marks.remove("SELECTED");
                marks.set("MARK", (TextNode) n, 0);
                marks.endMark();
            }

            return;
        }

        // The offset is rounded, then clamped to the range 0 to the text length. For example, with
        // a text length of 5, 7.6 rounds to 8 and clamps to 5, and -2 clamps to 0. A location
        // already at that offset is not moved.
        if (name == DOT_OFFSET_NAME || name == MARK_OFFSET_NAME) {
            int offset = toOffset(v);

            String loc_id;
            if (name == DOT_OFFSET_NAME) {
                loc_id = "DOT";
            } else {
                loc_id = "MARK";
            }

            TextLocation loc = (TextLocation) marks.get(loc_id);
            if (loc == null) {
                throw new IllegalArgumentException("text location '"+ loc_id +"'"+
                                                   " does not exist: cannot"+
                                                   " move it");
            }

            TextNode node = loc.getTextNode();

            if (offset < 0) {
                offset = 0;
            } else if (offset > node.getTextLength()) {
                offset = node.getTextLength();
            }

            if (loc.getOffset() == offset) {
                return;
            }

            loc.moveTo(node, offset);
            return;
        }

        // Derived from the mouse position, so these cannot be assigned.
        if (name == CLICKED_ELEMENT_NAME ||
            name == CLICKED_NODE_NAME) {
            throw new IllegalArgumentException("variable '"+ name.localPart +"'"+
                                               " is read-only");
        }

        if (name == HAS_EXPLICIT_SELECTION_NAME) {
            throw new IllegalArgumentException("variable '"+ name.localPart +"'"+
                                               " is read-only");
        }

        // Listeners are notified after the clipboard changes so the view's context can follow the
        // new content.
        if (name == CLIPBOARD_NAME) {
            docView.getXMLClipboard().set(toString(v));
            docView.notifyContextChangeListeners();
            return;
        }

        if (name == SYSTEM_SELECTION_NAME) {
            String text = toString(v);
            ClipboardHelper.setSelection(docView.getCommandEnv().getSystemSelection(),
                                         text);
            return;
        }

        // Finally, use map of variables.
        getVariableMap(name).put(name, v);
    }

    // Removes the node selection, if any.
    private static final void clearNodeSelection(MarkManager marks) {
        // Both removals are grouped in one beginMark/endMark batch.
        marks.beginMark();
        marks.remove("SELECTED2");
        marks.remove("SELECTED");
        marks.endMark();
    }

    private Node[] toNodes(Variant v) throws IllegalArgumentException {
        NodeIterator i;
        try {
            i = v.convertToNodeSet();
        } catch (EvalException e) {
            // Scalar value: not a node-set.
            return null;
        }

        Document doc = docView.getDocument();

        ArrayList<Node> nodes = new ArrayList<Node>();
        for (;;) {
            XNode n;
            try {
                // A failure while iterating is treated as the end of the set, so any nodes
                // gathered up to that point are still returned.
                n = i.next();
            } catch (EvalException e) {
                n = null;
            }

            if (n == null) {
                break;
            }

            if (n.document() != doc) {
                throw new IllegalArgumentException("node-set value '"+ v +"'"+
                    " contains nodes which are not attached to a document"+
                    " or which are attached to a document which is different"+
                    " from '"+ doc.getSourceURL() +"'");
            }

            switch (n.type()) {
            case ATTRIBUTE:
                n = n.parent();
                break;

            case DOCUMENT:
                n = doc.getRootElement();
                break;

            default:
                if (n.parent() == doc) {
                    if (n.type() != XNode.Type.ELEMENT) {
                        // Non-element node child of document => ignore.
                        continue;
                    }
                }
                break;
            }

            // Add this node unless this exact node has already been added.

            boolean found = false;
            // A linear identity scan, so collecting n nodes costs on the order of n squared
            // comparisons.
            int count = nodes.size();
            for (int j=0; j < count; j++) {
                if (n == nodes.get(j)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                nodes.add((Node) n);
            }
        }

        Node[] array = new Node[nodes.size()];
        nodes.toArray(array);
        return array;
    }

    /**
     * Math.rint rounds halves to the even neighbour, so 2.5 becomes 2 and 3.5 becomes 4. NaN and
     * infinities are refused, with the conversion error's reason when there is one, otherwise "not
     * a number".
     */
    private static int toOffset(Variant v) throws IllegalArgumentException {
        String reason = "not a number";

        double number;
        try {
            number = v.convertToNumber();
        } catch (EvalException e) {
            number = Double.NaN;
            reason = ThrowableUtil.reason(e);
        }

        if (Double.isNaN(number) || Double.isInfinite(number)) {
            throw new IllegalArgumentException("'"+ v +"'"+
                                               " is not a character offset: "+
                                               reason);
        }

        return (int) Math.rint(number);
    }

    /**
     * A value that cannot be converted becomes "".
     */
    private static String toString(Variant v) {
        String s = "";
        try {
            s = v.convertToString();
        } catch (EvalException e) {}
        return s;
    }
}
