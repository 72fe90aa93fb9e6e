/*
 * Editor command that evaluates an XPath node-set expression from a context node and selects what
 * it finds. prepare picks the context node from the selected node mark or, with an
 * "[implicitNode]" or "[implicitElement]" prefix, from the caret's text node or its parent. It
 * also compiles any expression in the parameter, rewriting "{uri}" forms into generated prefixes.
 * doExecute then asks XPathSearchDialog for an expression if none was compiled, evaluates it, and
 * selects one node or a contiguous range. contextNode, expression and selector carry state from
 * prepare to doExecute, and each exit of doExecute clears them through reset.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.HashMap;

public final class XPathSearch
    extends CommandBase
    implements PrefixToNamespace {
    private XNode contextNode;
    private String expression;
    private NodeSetExpr selector;
    /**
     * Generated prefix to namespace; cleared and refilled only when the expression contains '{'.
     */
    private HashMap<String,Namespace> prefixToNamespaceMap =
	new HashMap<String,Namespace>();

    public XPathSearch() {
	super(true, true);
    }

    /**
     * Returns false when no context node can be chosen or the expression does not parse; true with
     * a null selector means doExecute will prompt for the expression.
     */
    public boolean prepare(DocumentView view, String parameter, 
			   int x, int y) {
	contextNode = null;
	expression = null;
	selector = null;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	/*
	  Prepare for doExecute():

	  --> find contextNode

	  If some node Mark exists then contextNode = node Mark.

	  Else if "[implicitNode]" or "[implicitElement]" was specified
	  and there is no text selection then contextNode = dot's text
	  node (or its parent for "[implicitElement]").

	  Else fail.
	
	  --> if parameter's not empty then compile selector (= parse
	  parameter).

	  If parameter includes "{namespace}" then substitute generated
	  prefixes for these namespaces.
	 */

	boolean implicitElement = false;
	boolean implicitNode = false;

	String expr;
	// A null parameter means an implicit node and no expression, so doExecute will open the dialog.
	if (parameter == null) {
	    expr = "[implicitNode]";
	} else {
	    expr = parameter.trim();
	}

	if (expr.startsWith("[")) {
	    // Impl note: don't expect whitespace to be allowed around "[",
	    // "implicitElement" and "]".

	    String implicit;

	    // Splits off the first token, e.g. "[implicitElement] //p" gives implicit
	    // "[implicitElement]" and expr "//p", while "[implicitNode]" alone leaves expr null.
	    int k = expr.indexOf(' ', 1);
	    if (k > 0) {
		implicit = expr.substring(0, k);
		expr = expr.substring(k + 1);
	    } else {
		implicit = expr;
		expr = null;
	    }

	    // An unrecognized bracket token sets neither flag, so without a node mark prepare then
	    // fails.
	    if (implicit.indexOf("[implicitElement]") >= 0) {
		implicitElement = true;
	    } else if (implicit.indexOf("[implicitNode]") >= 0) {
		implicitNode = true;
	    }
	}

	NodeMark mark = markManager.getSelected();

	// A selected node mark takes precedence over the implicit prefix; a second mark on a different
	// node makes the context ambiguous and prepare fails.
	if (mark != null) {
	    contextNode = mark.getNode();

	    mark = markManager.getSelected2();
	    if (mark != null && mark.getNode() != contextNode) {
		contextNode = null;
		return false;
	    }
	} else if (implicitElement || implicitNode) {
	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return false;
	    }

	    TextLocation mark2 = markManager.getMark();
	    // A mark at another text node or offset means a text range is selected, which rules out
	    // the caret as context.
	    if (mark2 != null && (mark2.getTextNode() != dot.getTextNode() ||
				  mark2.getOffset() != dot.getOffset())) {
		return false;
	    }

	    contextNode = dot.getTextNode();
	    if (implicitElement) {
		contextNode = contextNode.parent();
	    }
	} else {
	    return false;
	}

	if (expr != null && expr.length() > 0) {
	    expr = expr.trim();

	    boolean allow;
	    PrefixToNamespace ns4Prefix;
	    // For "{uri}" forms this object resolves prefixes, trying the generated ones before the
	    // context node's map, and the default namespace is not allowed.
	    if (expr.indexOf('{') >= 0) {
		prefixToNamespaceMap.clear();

		expr = 
		    substituteNamespaces(
		       expr, Long.toString(System.currentTimeMillis(), 36), 
		       prefixToNamespaceMap);

		allow = false;
		ns4Prefix = this;
	    } else {
		allow = true;
		ns4Prefix = contextNode.namespacePrefixMap();
	    }

	    selector = 
		XPathSearchDialog.parseNodeSetExpr(expr, ns4Prefix, allow);

	    if (selector == null) {
		contextNode = null;
		expression = null;
		return false;
	    }

	    expression = expr;
	}

	return true;
    }

    /**
     * Replaces each "{uri}" with a generated prefix and ':', reusing one prefix per URI and
     * recording it in map; e.g. "{u1}a/{u2}b/{u1}c" with stem S becomes "S0:a/S1:b/S0:c". Nested,
     * empty or unbalanced braces return expr unchanged.
     */
    private static final String substituteNamespaces(
	String expr, String sentinel, HashMap<String,Namespace> map) {
	// key=found namespace URI, value=substituting prefix.
	HashMap<String,String> encountered = new HashMap<String,String>();
	int randomNum = 0;

	StringBuilder s = new StringBuilder();
	StringBuilder namespace = null;

	int len = expr.length();
	for (int i = 0; i < len; ++i) {
	    char ch = expr.charAt(i);
	    switch (ch) {
	    case '{':
		if (namespace == null) {
		    namespace = new StringBuilder();
		} else {
		    // Syntax error.
		    return expr;
		}
		break;
	    case '}':
		if (namespace != null) {
		    // The URI is trimmed, so "{ u }" and "{u}" share one prefix.
		    String k = namespace.toString().trim();
		    int n = k.length();

		    if (n == 0) {
			// Syntax error.
			return expr;
		    }

		    String ss = encountered.get(k);
		    if (ss == null) {
			ss = sentinel + randomNum++;

			map.put(ss, Namespace.get(k));
			encountered.put(k, ss);
		    }
			
		    s.append(ss);
		    s.append(':');

		    namespace = null;
		} else {
		    // Syntax error.
		    return expr;
		}
		break;
	    default:
		if (namespace != null) {
		    namespace.append(ch);
		} else {
		    s.append(ch);
		}
		break;
	    }
	}

	if (namespace != null) {
	    // Syntax error.
	    return expr;
	}
	    
	return new String(s);
    }

    /**
     * Needs a non-null contextNode, so it only works between prepare and reset.
     */
    public Namespace prefixToNamespace(String prefix) {
	Namespace ns = prefixToNamespaceMap.get(prefix);
	if (ns == null) {
	    ns = contextNode.namespacePrefixMap().prefixToNamespace(prefix);
	}

	return ns;
    }

    public CommandResult doExecute(DocumentView view, String parameter, 
				   int x, int y) {
	Component dialogParent = view.getDialogParent();

	// Nothing compiled in prepare; without a dialog parent the command stops instead of prompting.
	if (selector == null) {
	    if (dialogParent == null) {
		reset();
		return CommandResult.STOPPED;
	    }

	    XPathSearchDialog dialog = new XPathSearchDialog(dialogParent);

	    XPathSearchDialog.Info info =
		dialog.getInfo(contextNode.namespacePrefixMap(),
			       contextNode.getLabel());

	    if (info == null) {
		// Canceled.
		reset();
		return CommandResult.CANCELED;
	    } else {
		expression = info.expression;
		selector = info.selector;
	    }
	}

	XNode first = null;
	XNode previous = null;
	XNode last = null;

	try {
	    ExprContextImpl exprContext = new ExprContextImpl();

	    NodeIterator iter = selector.eval(contextNode, exprContext);
	    
	    for (;;) {
		XNode node = iter.next();

		if (node == null) {
		    break;
		}

		// An attribute match is mapped to its owner element; text, comment and
		// processing-instruction nodes count only when their parent is an element; any other type
		// is dropped.
		switch (node.type()) {
		case ATTRIBUTE: 
		    node = node.parent();
		    break;
		case ELEMENT:
		    break;
		case TEXT:
		case COMMENT:
		case PROCESSING_INSTRUCTION:
		    {
			// Ignore nodes which are not contained in an
			// element.

			if (node.parent().type() != XNode.Type.ELEMENT) {
			    node = null;
			}
		    }
		    break;
		default:
		    // Any other node type.
		    node = null;
		    break;
		}

		if (node != null) {
		    if (first == null) {
			// 1st node
			first = node;
			last = first;
		    } else {
			// Each kept node must have the previous kept node as preceding(); at the first gap
			// last falls back to first, so a non-contiguous result selects only its first node.
			if (node.preceding() == previous) {
			    // Preceded by its predecessor.
			    last = node;
			} else {
			    // A no longer *contiguous* node set.
			    last = first;
			    break;
			}
		    }

		    previous = node;
		}
	    }
	} catch (EvalException exc) {
	    // The expression is shortened to 80 characters in the failure message.
	    CommandResult result = 
		view.commandResultFailed(Msg.msg("XS.cannotEval",
			       ShowStatus.shorten(expression, 80),
			       ThrowableUtil.reason(exc)));

	    reset();

	    return result;
	}

	if (first == null) {
	    view.showStatus(Msg.msg("XS.notFound", 
				    ShowStatus.shorten(expression, 40))); 

	    reset();

	    return CommandResult.FAILED;
	}

	// The recorded parameter holds the expression actually run, which may come from the dialog.
	CommandResult result =
	    CommandResult.success(null, makeParameter(parameter, expression),
				  Msg.msg("XSD.title"));

	NavigationHistory.Location location = null;

	NavigationHistory navigHistory =
	    view.getCommandEnv().getNavigationHistory();
	if (navigHistory != null) {
	    // Marks are read before the selection changes, so the history entry added afterwards
	    // points to the position before the jump.
	    location = NavigationHistory.locationFromMarks(view.getMarkManager());
	}

	Node show;

	// A range is selected from first to last and last is the node shown.
	if (last != first) {
	    show = (Node) last;
	    view.selectNodeRange((Node) first, show);
	} else {
	    show = (Node) first;
	    view.selectNode(show);
	}

	if (dialogParent != null) {
	    view.showNode(show);
	}

	if (navigHistory != null) {
	    navigHistory.add(location);
	}

	reset();

	return result;
    }

    private void reset() {
	contextNode = null;
	expression = null;
	selector = null;
    }

    /**
     * Records the implicit prefix together with the expression actually evaluated, which may have
     * been typed in the dialog. Null parameter is recorded as "[implicitNode]".
     */
    private static String makeParameter(String parameter, String expression) {
	StringBuilder s = new StringBuilder();

	// A null parameter is recorded with the "[implicitNode]" prefix since prepare treats it that
	// way.
	if (parameter == null || parameter.trim().startsWith("[implicitNode]")) {
	    s.append("[implicitNode] ");
	} else {
	    // An expression without a bracket prefix is recorded bare, e.g. "//p" stays "//p".
	    String k = parameter.trim();
	    if (k.startsWith("[implicitElement]")) {
		s.append("[implicitElement] ");
	    }
	}

	s.append(expression);

	return s.toString();
    }
}
