package com.obdelio.xmleditapp.desktop.custom;

import java.net.URL;
import java.util.Arrays;

/**
 * The XSLT stylesheets, and possibly the CSS stylesheets, which may be used by a conversion
 * command of a configuration, with the one selected in each list and the names of the properties
 * storing the user's choices.
 */
final class ConversionStylesheets implements Comparable<ConversionStylesheets>
{
    /**
     * The label of the conversion.
     */
    public String label;
    public String paramsDoc;
    public String attrSetsDoc;
    public URL docBase;

    public ConversionStylesheet[] xslt;
    public int selectedXSLT;
    public String selectXSLTPropertyName;
    public String userXSLTPropertyName;

    /**
     * null when the conversion has no CSS stylesheet.
     */
    public ConversionStylesheet[] css;
    public int selectedCSS;
    public String selectCSSPropertyName;
    public String userCSSPropertyName;

    /**
     * Copies the list; the stylesheet arrays of each copy may be changed without changing the
     * originals.
     */
    public static ConversionStylesheets[] copy(ConversionStylesheets[] list)
    {
	ConversionStylesheets[] copy = new ConversionStylesheets[list.length];
	for (int i = 0; i < list.length; ++i) {
	    ConversionStylesheets from = list[i];
	    ConversionStylesheets to = new ConversionStylesheets();
	    to.label = from.label;
	    to.paramsDoc = from.paramsDoc;
	    to.attrSetsDoc = from.attrSetsDoc;
	    to.docBase = from.docBase;
	    to.xslt = (from.xslt == null) ? null : from.xslt.clone();
	    to.selectedXSLT = from.selectedXSLT;
	    to.selectXSLTPropertyName = from.selectXSLTPropertyName;
	    to.userXSLTPropertyName = from.userXSLTPropertyName;
	    to.css = (from.css == null) ? null : from.css.clone();
	    to.selectedCSS = from.selectedCSS;
	    to.selectCSSPropertyName = from.selectCSSPropertyName;
	    to.userCSSPropertyName = from.userCSSPropertyName;
	    copy[i] = to;
	}
	return copy;
    }

    /**
     * Two entries are equal when they list the same stylesheets with the same selections.
     */
    @Override
    public boolean equals(Object obj)
    {
	if (!(obj instanceof ConversionStylesheets))
	    return false;

	ConversionStylesheets other = (ConversionStylesheets) obj;
	return label.equals(other.label) &&
	    Arrays.equals(xslt, other.xslt) && selectedXSLT == other.selectedXSLT &&
	    Arrays.equals(css, other.css) && selectedCSS == other.selectedCSS;
    }

    @Override
    public int hashCode()
    {
	return label.hashCode();
    }

    @Override
    public int compareTo(ConversionStylesheets other)
    {
	return label.compareTo(other.label);
    }

    @Override
    public String toString()
    {
	return label;
    }
}
