package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
A location path of the simple XPath subset: '/', or steps separated by '/'
or '//', possibly preceded by '/' or '//'. A step is '.', a node test or
'@' followed by a name test. The node tests are a name, 'prefix:*', '*',
'text()', 'comment()', 'processing-instruction()' and 'node()'. Names
without a prefix are in no namespace.
*/
public final class Path implements Serializable
{
	public static final XNode[] NO_XNODES = new XNode[0];

	private boolean absolute;
	private Step[] steps;

	private Path() {
	}

	/**
	Parses a path.
	@param strict if true, only the relative paths made of names, wildcards,
		'.' and '@' allowed in the selectors and fields of XML Schema
		identity constraints are accepted
	@return null if s cannot be parsed or uses an unbound prefix
	*/
	public static Path fromString(String s,
		PrefixToNamespace prefixToNamespace, boolean strict)
	{
		s = s.trim();
		int length = s.length();
		if (length == 0) {
			return null;
		}

		Path path = new Path();
		ArrayList<Step> list = new ArrayList<Step>();
		int i = 0;
		boolean descendant = false;

		if (s.startsWith("//")) {
			path.absolute = true;
			descendant = true;
			i = 2;
		} else if (s.charAt(0) == '/') {
			path.absolute = true;
			i = 1;
			if (length == 1) {
				path.steps = new Step[0];
				return strict ? null : path;
			}
		}
		if (strict && path.absolute) {
			return null;
		}

		for (;;) {
			int end = s.indexOf('/', i);
			if (end < 0) {
				end = length;
			}
			String token = s.substring(i, end).trim();
			if (!parseStep(token, descendant, prefixToNamespace, strict,
						   list)) {
				return null;
			}
			if (end == length) {
				break;
			}

			if (end + 1 < length && s.charAt(end + 1) == '/') {
				descendant = true;
				i = end + 2;
			} else {
				descendant = false;
				i = end + 1;
			}
			if (i >= length) {
				return null;
			}
		}

		path.steps = list.toArray(new Step[list.size()]);
		return path;
	}

	private static boolean parseStep(String token, boolean descendant,
		PrefixToNamespace prefixToNamespace, boolean strict,
		ArrayList<Step> list)
	{
		Step.Axis axis = descendant ?
			Step.Axis.DESCENDANT_OR_SELF : Step.Axis.CHILD;

		if (token.equals(".")) {
			if (descendant) {
				list.add(new Step(axis, Step.Test.NODE, null, null));
			}
			list.add(new Step(Step.Axis.SELF, Step.Test.NODE, null, null));
			return true;
		}

		boolean attribute = token.startsWith("@");
		if (attribute) {
			token = token.substring(1).trim();
			if (descendant) {
				list.add(new Step(axis, Step.Test.NODE, null, null));
			}
			axis = Step.Axis.ATTRIBUTE;
		}

		if (token.equals("*")) {
			list.add(new Step(axis, Step.Test.ALL, null, null));
			return true;
		}

		if (token.endsWith(":*")) {
			String prefix = token.substring(0, token.length() - 2);
			Name name = Name.parse(prefix + ":x", true, prefixToNamespace);
			if (name == null) {
				return false;
			}
			list.add(new Step(axis, Step.Test.NAMESPACE, null,
							  name.namespace));
			return true;
		}

		if (token.endsWith("()")) {
			if (strict) {
				return false;
			}
			String function =
				token.substring(0, token.length() - 2).trim();
			Step.Test test;
			if (function.equals("node")) {
				test = Step.Test.NODE;
			} else if (attribute) {
				return false;
			} else if (function.equals("text")) {
				test = Step.Test.TEXT;
			} else if (function.equals("comment")) {
				test = Step.Test.COMMENT;
			} else if (function.equals("processing-instruction")) {
				test = Step.Test.PROCESSING_INSTRUCTION;
			} else {
				return false;
			}
			list.add(new Step(axis, test, null, null));
			return true;
		}

		Name name = Name.parse(token, true, prefixToNamespace);
		if (name == null) {
			return false;
		}
		list.add(new Step(axis, Step.Test.NAME, name, null));
		return true;
	}

	public boolean isAbsolute() {
		return absolute;
	}

	/**
	Returns the steps. Note that array this method returns is the internal
	array: do not modify it.
	*/
	public Step[] getSteps() {
		return steps;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Path)) {
			return false;
		}
		Path path = (Path) other;
		return absolute == path.absolute && Arrays.equals(steps, path.steps);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(steps) ^ (absolute ? 1 : 0);
	}

	public void toString(StringBuilder buffer,
						 NamespaceToPrefixes namespaceToPrefixes)
	{
		if (absolute) {
			buffer.append('/');
		}
		for (int i = 0; i < steps.length; ++i) {
			Step step = steps[i];
			if (step.getAxis() == Step.Axis.DESCENDANT_OR_SELF) {
				if (i > 0 || !absolute) {
					buffer.append('/');
				}
				buffer.append('/');
				// '//@a' and '//.' are made of a node() step and another.
				if (step.getTest() == Step.Test.NODE &&
					i + 1 < steps.length &&
					(steps[i+1].getAxis() == Step.Axis.ATTRIBUTE ||
					 steps[i+1].getAxis() == Step.Axis.SELF)) {
					steps[i+1].toString(buffer, namespaceToPrefixes);
					++i;
					continue;
				}
			} else if (i > 0) {
				buffer.append('/');
			}
			step.toString(buffer, namespaceToPrefixes);
		}
	}

	// -----------------------------------------------------------------------

	/**
	Selects nodes, starting from tree (a relative path) or from the root of
	tree (an absolute path).
	@param first if true, returns at most the first selected node
	@return the selected nodes in document order, possibly NO_XNODES
	*/
	public XNode[] select(Tree tree, boolean first)
	{
		XNode start = tree;
		if (absolute) {
			while (start.parent() != null) {
				start = start.parent();
			}
		}

		LinkedHashSet<XNode> current = new LinkedHashSet<XNode>();
		current.add(start);

		for (int s = 0; s < steps.length; ++s) {
			Step step = steps[s];
			LinkedHashSet<XNode> selected = new LinkedHashSet<XNode>();

			for (XNode context : current) {
				switch (step.getAxis()) {
				case SELF:
					if (step.test(context)) {
						selected.add(context);
					}
					break;
				case CHILD:
					for (XNode child = context.firstChild(); child != null;
						 child = child.following()) {
						if (step.test(child)) {
							selected.add(child);
						}
					}
					break;
				case DESCENDANT_OR_SELF:
					if (includesSelf(s) && step.test(context)) {
						selected.add(context);
					}
					selectDescendants(context, step, selected);
					break;
				case ATTRIBUTE:
					Iterator<XNode> iter = context.attributes();
					if (iter != null) {
						while (iter.hasNext()) {
							XNode attr = iter.next();
							if (step.test(attr)) {
								selected.add(attr);
							}
						}
					}
					break;
				}
			}

			if (selected.isEmpty()) {
				return NO_XNODES;
			}
			current = selected;
		}

		XNode[] result = current.toArray(new XNode[current.size()]);
		Arrays.sort(result);
		if (first && result.length > 1) {
			result = new XNode[] { result[0] };
		}
		return result;
	}

	private static void selectDescendants(XNode node, Step step,
		LinkedHashSet<XNode> selected)
	{
		for (XNode child = node.firstChild(); child != null;
			 child = child.following()) {
			if (step.test(child)) {
				selected.add(child);
			}
			selectDescendants(child, step, selected);
		}
	}

	// The node() step of '//@a' or '//.' also selects the context node.
	private boolean includesSelf(int i)
	{
		return steps[i].getTest() == Step.Test.NODE &&
			i + 1 < steps.length &&
			(steps[i+1].getAxis() == Step.Axis.ATTRIBUTE ||
			 steps[i+1].getAxis() == Step.Axis.SELF);
	}

	/**
	Tests whether node would be selected by this path from some context
	(from the document for an absolute path).
	*/
	public boolean match(XNode node)
	{
		return match(steps.length, node);
	}

	private boolean match(int count, XNode node)
	{
		if (count == 0) {
			return absolute ?
				(node != null && node.type() == XNode.Type.DOCUMENT) : true;
		}
		if (node == null) {
			return false;
		}

		Step step = steps[count-1];
		if (!step.test(node)) {
			return false;
		}

		switch (step.getAxis()) {
		case SELF:
			return match(count-1, node);
		case CHILD:
			if (node.type() == XNode.Type.ATTRIBUTE) {
				return false;
			}
			return match(count-1, node.parent());
		case ATTRIBUTE:
			return match(count-1, node.parent());
		default:
			// DESCENDANT_OR_SELF: the rest must match a proper ancestor,
			// or the node itself for the node() step before '@' or '.'.
			if (includesSelf(count-1) && match(count-1, node)) {
				return true;
			}
			for (XNode ancestor = node.parent(); ;
				 ancestor = ancestor.parent()) {
				if (match(count-1, ancestor)) {
					return true;
				}
				if (ancestor == null) {
					return false;
				}
			}
		}
	}
}
