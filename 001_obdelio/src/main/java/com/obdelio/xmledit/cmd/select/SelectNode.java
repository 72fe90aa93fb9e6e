package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Selects a node relative to the selected node, or to the text node containing the caret:
 * <dl>
 * <dt>"parent" (or no parameter)</dt><dd>its parent element;</dd>
 * <dt>"children"</dt><dd>all its child nodes;</dd>
 * <dt>"firstChild", "lastChild"</dt><dd>its first or last child node;</dd>
 * <dt>"previousSibling", "nextSibling"</dt><dd>its previous or next sibling.</dd>
 * </dl>
 */
public final class SelectNode extends CommandBase {
    private Node from;
    private Node to;

    public SelectNode() {
	super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String params, int x, int y) {
	from = to = null;

	if (view.getDocument() == null)
	    return false;

	Node node = view.getSelectedNode(true);
	if (node == null)
	    return false;

	String what = (params == null) ? "" : params.trim();
	Tree tree = (node instanceof Tree) ? (Tree) node : null;
	if (what.length() == 0 || "parent".equals(what)) {
	    from = node.getParentElement();
	} else if ("children".equals(what)) {
	    if (tree != null) {
		from = tree.getFirstChild();
		to = tree.getLastChild();
	    }
	} else if ("firstChild".equals(what)) {
	    from = (tree == null) ? null : tree.getFirstChild();
	} else if ("lastChild".equals(what)) {
	    from = (tree == null) ? null : tree.getLastChild();
	} else if ("previousSibling".equals(what)) {
	    from = node.getPreviousSibling();
	} else if ("nextSibling".equals(what)) {
	    from = node.getNextSibling();
	}

	return (from != null);
    }

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	boolean selected = (to == null) ?
	    view.selectNode(from) : view.selectNodeRange(from, to);
	from = to = null;

	return selected ? CommandResult.DONE : CommandResult.FAILED;
    }
}
