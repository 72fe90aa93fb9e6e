/*
 * Holds a conversion specification and writes it back as a conversion element. Ordering and
 * hashing use only the name, while equals compares every field, with URLs compared as strings and
 * arrays by content. save writes the steps in a fixed order: DITA and XHTML arguments, then the
 * transform, then either the FO processor or the process command, then the preview. An empty
 * conversion, made by the one-argument constructor, is saved as a self-closing element without
 * steps.
 */
package com.obdelio.xslutil;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;

/**
 * A conversion specification, as found in a <tt>xslutil.conversions</tt> file: the optional
 * DITA or XHTML pre-processing, the XSLT transform, the FO processor or command which processes
 * its result and the preview command. Immutable.
 */
public final class Conversion implements Comparable<Conversion>
{
    /**
     * Must not be null: compareTo, hashCode and equals call methods on it.
     */
    public final String name;
    public final String description;
    public final ConversionIcon icon;
    public final String category;
    public final ConversionIcon categoryIcon;
    public final boolean outputIsDir;
    public final String outputExtension;
    /**
     * Command arguments, written in order as argument children; null means no such step.
     */
    public final String[] processDITA;
    public final String[] processXHTML;
    public final URL xsltStyleSheet;
    /**
     * Set to "1.0" by the one-argument constructor.
     */
    public final String xsltVersion;
    public final String styleSheetDoc;
    /** Alternating parameter names and values. */
    public final String[] xsltParameters;
    public final String foProcessorName;
    /** Alternating parameter names and values. */
    public final String[] foProcessorParameters;
    public final String processCommand;
    public final String previewCommand;

    /**
     * Creates an empty conversion: one which does nothing. In a user file, it deletes the stock
     * conversion having the same name.
     */
    public Conversion(String name)
    {
	// Only name and xsltVersion are set, so isEmpty returns true.
	this(name, null, null, null, null, false, null, null, null,
	     null, "1.0", null, null, null, null, null, null);
    }

    public Conversion(String name, String description, ConversionIcon icon,
		      String category, ConversionIcon categoryIcon,
		      boolean outputIsDir, String outputExtension,
		      String[] processDITA, String[] processXHTML,
		      URL xsltStyleSheet, String xsltVersion,
		      String styleSheetDoc, String[] xsltParameters,
		      String foProcessorName, String[] foProcessorParameters,
		      String processCommand, String previewCommand)
    {
	this.name = name;
	this.description = description;
	this.icon = icon;
	this.category = category;
	this.categoryIcon = categoryIcon;
	this.outputIsDir = outputIsDir;
	this.outputExtension = outputExtension;
	this.processDITA = processDITA;
	this.processXHTML = processXHTML;
	this.xsltStyleSheet = xsltStyleSheet;
	this.xsltVersion = xsltVersion;
	this.styleSheetDoc = styleSheetDoc;
	this.xsltParameters = xsltParameters;
	this.foProcessorName = foProcessorName;
	this.foProcessorParameters = foProcessorParameters;
	this.processCommand = processCommand;
	this.previewCommand = previewCommand;
    }

    /**
     * Returns true if this conversion has no step at all.
     */
    public boolean isEmpty()
    {
	// Ignores description, icons, category, output fields and xsltVersion, so a conversion with
	// only those still counts as empty.
	return (processDITA == null && processXHTML == null &&
		xsltStyleSheet == null && foProcessorName == null &&
		processCommand == null && previewCommand == null);
    }

    public int compareTo(Conversion other)
    {
	return name.compareTo(other.name);
    }

    /**
     * Consistent with equals because equal conversions have equal names; conversions that share a
     * name but differ elsewhere have the same hash and are still unequal.
     */
    public int hashCode()
    {
	return name.hashCode();
    }

    /**
     * Compares all the fields. URLs are compared by their external form.
     */
    public boolean equals(Object o)
    {
	if (!(o instanceof Conversion))
	    return false;
	Conversion c = (Conversion) o;

	// Arrays.equals compares contents and treats two null arrays as equal.
	return (name.equals(c.name) &&
		ObjectUtil.equals(description, c.description) &&
		ObjectUtil.equals(icon, c.icon) &&
		ObjectUtil.equals(category, c.category) &&
		ObjectUtil.equals(categoryIcon, c.categoryIcon) &&
		outputIsDir == c.outputIsDir &&
		ObjectUtil.equals(outputExtension, c.outputExtension) &&
		Arrays.equals(processDITA, c.processDITA) &&
		Arrays.equals(processXHTML, c.processXHTML) &&
		ObjectUtil.equals(toString(xsltStyleSheet),
				  toString(c.xsltStyleSheet)) &&
		ObjectUtil.equals(xsltVersion, c.xsltVersion) &&
		ObjectUtil.equals(styleSheetDoc, c.styleSheetDoc) &&
		Arrays.equals(xsltParameters, c.xsltParameters) &&
		ObjectUtil.equals(foProcessorName, c.foProcessorName) &&
		Arrays.equals(foProcessorParameters, c.foProcessorParameters) &&
		ObjectUtil.equals(processCommand, c.processCommand) &&
		ObjectUtil.equals(previewCommand, c.previewCommand));
    }

    private static String toString(URL url)
    {
	// A null URL stays null, so two conversions without a style sheet compare equal here.
	return (url == null)? null : url.toExternalForm();
    }

    /**
     * Writes this conversion as a <tt>conversion</tt> element which ConversionLoader reads back.
     * A style sheet located in directory configURI (which may be null) is written as a
     * "xslutil-config:" URI.
     */
    public void save(Writer out, String configURI) throws IOException
    {
	out.write("<conversion name=");
	out.write(XMLText.quoteXML(name));
	attribute(out, "description", description);
	attribute(out, "icon", (icon == null)? null : icon.location);
	attribute(out, "category", category);
	attribute(out, "categoryIcon",
		  (categoryIcon == null)? null : categoryIcon.location);
	// Written only when true; a missing attribute reads as false.
	if (outputIsDir)
	    attribute(out, "outputIsDirectory", "true");
	attribute(out, "outputExtension", outputExtension);

	// An empty conversion closes its start tag at once, leaving out any xsltVersion.
	if (isEmpty()) {
	    out.write("/>\n");
	    return;
	}
	out.write(">\n");

	arguments(out, "processDITA", processDITA);
	arguments(out, "processXHTML", processXHTML);

	if (xsltStyleSheet != null) {
	    String styleSheet = xsltStyleSheet.toExternalForm();
	    // A plain prefix test: with configURI "file:/c/" and style sheet "file:/c/xsl/a.xsl", the
	    // attribute becomes "xslutil-config:xsl/a.xsl".
	    if (configURI != null && styleSheet.startsWith(configURI))
		styleSheet = "xslutil-config:" +
		    styleSheet.substring(configURI.length());

	    // This start tag is left open; parameters closes it, either as an empty tag or with
	    // parameter children.
	    out.write("  <transform");
	    attribute(out, "styleSheet", styleSheet);
	    attribute(out, "xsltVersion", xsltVersion);
	    attribute(out, "documentation", styleSheetDoc);
	    parameters(out, "transform", xsltParameters);
	}

	// When both an FO processor and a process command are set, only the processor is written.
	if (foProcessorName != null) {
	    out.write("  <processFO");
	    attribute(out, "processor", foProcessorName);
	    parameters(out, "processFO", foProcessorParameters);
	} else if (processCommand != null) {
	    out.write("  <process");
	    attribute(out, "command", processCommand);
	    out.write("/>\n");
	}

	if (previewCommand != null) {
	    out.write("  <preview");
	    attribute(out, "command", previewCommand);
	    out.write("/>\n");
	}

	out.write("</conversion>\n");
    }

    private static void attribute(Writer out, String name, String value)
	throws IOException
    {
	// A null value writes no attribute at all.
	if (value != null) {
	    out.write(' ');
	    out.write(name);
	    out.write('=');
	    out.write(XMLText.quoteXML(value));
	}
    }

    private static void arguments(Writer out, String element, String[] args)
	throws IOException
    {
	// A null array writes no element; an empty one writes the element with no argument children.
	if (args == null)
	    return;

	out.write("  <" + element + ">\n");
	for (int i = 0; i < args.length; ++i) {
	    out.write("    <argument>");
	    out.write(XMLText.escapeXML(args[i]));
	    out.write("</argument>\n");
	}
	out.write("  </" + element + ">\n");
    }

    /**
     * Ends the start tag of element and writes its parameter children.
     */
    private static void parameters(Writer out, String element, String[] params)
	throws IOException
    {
	// With no parameters the still-open start tag is closed as an empty element.
	if (params == null || params.length == 0) {
	    out.write("/>\n");
	    return;
	}

	out.write(">\n");
	// Stops before an unpaired trailing name: for {"a","1","b"} only a=1 is written.
	for (int i = 0; i + 1 < params.length; i += 2) {
	    out.write("    <parameter name=");
	    out.write(XMLText.quoteXML(params[i]));
	    out.write('>');
	    out.write(XMLText.escapeXML(params[i + 1]));
	    out.write("</parameter>\n");
	}
	out.write("  </" + element + ">\n");
    }
}
