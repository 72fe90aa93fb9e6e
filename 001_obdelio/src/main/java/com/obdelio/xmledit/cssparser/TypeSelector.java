package com.obdelio.xmledit.cssparser;

/**
 * Matches an {@link Element} whose element type name is equal to a
 * given name.
 * 
 * <p>
 * Syntax:
 * 
 * <blockquote><pre>
 *  type_selector : 
 *              element_name
 *  element_name:
 *              IDENT
 *              '*'
 * </pre></blockquote>
 */

public final class TypeSelector extends com.obdelio.xmledit.cssparser.SimpleSelector
{
	/**
	 * Namespace prefix of the element name, or <code>null</code>.
	 */
	public String elementPrefix;
	/**
	 * Element name (may be &#42;).
	 */
	public String elementName;
	
	public TypeSelector() {}
	
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		toString(buffer);
		return buffer.toString();
	}
	
	/**
	 * Writes the selector in CSS syntax, e.g. "svg|rect", wrapped in ":not(" and ")" when negated.
	 * Prefix and '|' are left out when elementPrefix is null.
	 */
	public void toString(StringBuilder buffer)
	{
		if (negated) {
			buffer.append(":not(");
		}
		
		if (elementPrefix != null) {
			buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.escapeIdentOrStar(elementPrefix));
			buffer.append('|');
		}
		
		buffer.append(com.obdelio.xmledit.cssparser.FormatUtil.escapeIdentOrStar(elementName));
		
		if (negated) {
			buffer.append(')');
		}
	}
}
