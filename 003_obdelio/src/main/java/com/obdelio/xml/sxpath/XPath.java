package com.obdelio.xml.sxpath;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.Serializable;

/**
A subset of XPath sufficient for efficiently implementing ID and IDREF(S)
attribute datatypes. An XPath is a sequence of Paths separated by '|'.
@see Path
*/
public final class XPath implements Serializable
{
	private Path[] paths;

	private XPath() {
	}

	/**
	Parses a string into an XPath.
	@param s a string such as: '/'; '//foo'; 'x:foo'; 'a://b'; '@foo';
		'//text()'; 'foo/text()'; 'foo/processing-instruction()'; etc
	@param prefixToNamespace a way of converting a prefix into a namespace uri
	*/
	public static XPath fromString(String s, PrefixToNamespace prefixToNamespace)
	{
		return fromString(s, prefixToNamespace, false);
	}

	/**
	Parses a string into an XPath.
	@param strict passed to {@link Path#fromString}
	@return null if one of the paths cannot be parsed or if s contains no
		path at all
	*/
	public static XPath fromString(String s,
		PrefixToNamespace prefixToNamespace, boolean strict)
	{
		// Splitting on '|' can yield blank pieces, as in "a||b" or a trailing '|'. These are
		// skipped below, so k may end up smaller than steps.length.
		String[] steps = StringUtil.split(s, '|');

		Path[] paths = new Path[steps.length];

		int k = 0;
		for (int i = 0; i < steps.length; ++i) {
			// trim() because ' a/b | c/d ' must be handled
			// like 'a/b|c/d'
			String step = steps[i].trim();

			if (step.length() != 0) {
				paths[k] =
					Path.fromString(step, prefixToNamespace, strict);

				// One unparsable path makes the whole XPath unparsable; no partial XPath is ever
				// returned.
				if (paths[k] == null) {
					return null;
				}

				++k;
			}
		}

		// Input made only of separators and blanks, such as " | ", yields no path at all.
		if (k == 0) {
			return null;
		}

		XPath xpath = new XPath();
		// Shrink to exactly k slots so that paths never contains null entries. Every loop over
		// paths dereferences each slot without a check.
		if (k != paths.length) { // unlikely
			xpath.paths = new Path[k];
			System.arraycopy(paths, 0, xpath.paths, 0, k);
		} else {
			xpath.paths = paths;
		}

		return xpath;
	}

	/**
	Returns the paths that make up this XPath. Note that array this method
	returns is the internal array: do not modify it.
	*/
	public Path[] getPaths() {
		return paths;
	}

	/**
	@see #sameAs
	*/
	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof XPath)) {
			return false;
		}

		XPath xpath = (XPath) other;

		if (paths == null || xpath.paths == null) {
			return (paths == xpath.paths);
		} else {
			int n = paths.length;
			if (n != xpath.paths.length) {
				return false;
			}

			// Paths are compared position by position, so "a|b" does not equal "b|a". sameAs
			// ignores order.
			for (int i = 0; i < n; ++i) {
				if (!paths[i].equals(xpath.paths[i])) {
					return false;
				}
			}

			return true;
		}
	}

	@Override
	public int hashCode()
	{
		return (paths == null) ? 0 : paths.length;
	}

	/**
	Compares this XPath with another XPath. Unlike {@link #equals}, the
	order of the paths does not matter: each path of this XPath must be
	equal to a distinct path of the other XPath.
	*/
	public boolean sameAs(XPath xpath)
	{
		if (xpath == null) {
			return false;
		}

		if (paths == null || xpath.paths == null) {
			return (paths == xpath.paths);
		} else {
			int n = paths.length;
			if (n != xpath.paths.length) {
				return false;
			}

			if (n == 1) {
				return paths[0].equals(xpath.paths[0]);
			} else {
				// Slow. Unlikely to happen.
				Path[] array = xpath.paths.clone();

				// Each matched path of the copy is nulled out so it cannot be matched twice. With
				// this, "a|a" is not sameAs "a|b" even though both "a" paths find a match.
				for (int i = 0; i < n; ++i) {
					Path path = paths[i];

					boolean found = false;
					for (int j = 0; j < n; ++j) {
						if (array[j] != null && path.equals(array[j])) {
							found = true;
							array[j] = null;
							break;
						}
					}

					if (!found) {
						return false;
					}
				}

				return true;
			}
		}
	}

	public String toString(NamespaceToPrefixes namespaceToPrefixes) 
	{
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < paths.length; ++i) {
			if (i > 0) {
				buffer.append('|');
			}

			paths[i].toString(buffer, namespaceToPrefixes);
		}

		return buffer.toString();
	}

	/**
	Calls <code>Path.select(tree, false)</code> for every Path in this XPath
	and returns the union of all selected elements.
	
	@see Path#select
	*/
	public XNode[] select(Tree tree) {
		return select(tree, false);
	}

	/**
	Calls <code>Path.select(tree, first)</code> for every Path in this XPath
	and returns the union of all selected elements.
	
	@see Path#select
	*/
	public XNode[] select(Tree tree, boolean first)
	{
		// Starting from the shared empty array lets the first non-empty result be returned as is.
		// union runs only when a second path also selects nodes.
		XNode[] selected = Path.NO_XNODES;

		for (int i = 0; i < paths.length; ++i) {
			XNode[] s = paths[i].select(tree, first);

			if (s != null && s.length != 0) {
				if (selected == Path.NO_XNODES) {
					selected = s;
				} else {
					// Unlikely.
					selected = union(selected, s);
				}
			}
		}

		return selected;
	}

	// Merges selected1 and selected2. Suppress duplicates from returned array.
	public static XNode[] union(XNode[] selected1, XNode[] selected2)
	{
		// Keeps selected1 in order, then appends nodes of selected2. Only the n slots copied from
		// selected1 are searched, so a node repeated within selected2 is kept each time.
		int n = selected1.length;

		XNode[] merged = new XNode[n + selected2.length];
		System.arraycopy(selected1, 0, merged, 0, n);
		int k = n;

		for (int i = 0; i < selected2.length; ++i) {
			XNode node2 = selected2[i];

			boolean unique = true;

			for (int j = 0; j < n; ++j) {
				XNode node1 = merged[j];

				if (node2.equals(node1)) {
					unique = false;
					break;
				}
			}

			if (unique) {
				merged[k] = node2;
				++k;
			}
		}

		// Trim to the real count. For example, 3 and 2 nodes with one node in common give 4.
		if (k != merged.length) {
			XNode[] clone = new XNode[k];
			System.arraycopy(merged, 0, clone, 0, k);
			merged = clone;
		}

		return merged;
	}

	/**
	 * True as soon as any one path matches.
	 */
	public boolean match(XNode xnode)
	{
		for (int i = 0; i < paths.length; ++i) {
			if (paths[i].match(xnode)) {
				return true;
			}
		}

		return false;
	}
}
