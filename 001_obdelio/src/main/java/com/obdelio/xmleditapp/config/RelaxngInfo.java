/*
 * Holds a Location, a compact-syntax flag and an optional encoding read from a relaxng
 * configuration element. load requires a resolvable location, takes the compact flag from its
 * attribute or else from the location's file extension, and checks any encoding. It assigns all
 * three fields only after every check passes. save writes them back unless no location is held.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.List;

public final class RelaxngInfo extends Info {
    public RelaxngInfo() {
	this(null, false, null);
    }

    public RelaxngInfo(Location location, boolean compactSyntax, 
		       String encoding) {
	this.location = location;
	this.compactSyntax = compactSyntax;
	this.encoding = encoding;
    }

    public RelaxngInfo copy() {
	return(new RelaxngInfo(this.getLocation(), this.isCompactSyntax(),
			       this.getEncoding()));
    }

    public Location getLocation() {
	return(location);
    }

    public boolean isCompactSyntax() {
	return(compactSyntax);
    }

    public String getEncoding() {
	return(encoding);
    }

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors) {
	Location theLocation = null;

	String locationAttribute = 
	    element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);

	// An empty or malformed location gives the same error as an absent one.
	if (locationAttribute != null && locationAttribute.length() > 0) {
	    try {
		theLocation = new Location(locationAttribute, 
					   element.getBaseURL());
	    } catch (MalformedURLException e) {
	    }
	}

	if (theLocation == null) {
	    LoadError.add(errors, element, 
			  "missingOrInvalidAttribute", "location");
	    return(false);
	}

	boolean theCompactSyntax;

	if (element.hasAttribute(COMPACT_SYNTAX_ATTRIBUTE)) {
	    // When the attribute is present, its value wins over the file extension.
	    theCompactSyntax =
		element.getBooleanAttribute(COMPACT_SYNTAX_ATTRIBUTE, false);
	} else {
	    // Only an all-lowercase or all-uppercase extension counts: "a.rnc" and "a.RNC" give true,
	    // while "a.Rnc" or "a.rng" give false.
	    theCompactSyntax =
		(locationAttribute.endsWith(".rnc") ||
		 locationAttribute.endsWith(".RNC"));
	}

	String theEncoding = null;

	// An absent encoding stays null; a present one that is not a valid name token fails the load.
	if (element.hasAttribute(ENCODING_ATTRIBUTE)) {
	    theEncoding = 
		element.getNmtokenAttribute(ENCODING_ATTRIBUTE, null);

	    if (theEncoding == null) {
		LoadError.add(errors, element, 
			      "invalidAttribute", "encoding");
		return(false);
	    }
	}

	this.location = theLocation;
	this.compactSyntax = theCompactSyntax;
	this.encoding = theEncoding;
	return(true);
    }

    public boolean save(NamespaceToPrefixes prefixes, Element element) {
	if (location == null) {
	    return(false);
	}

	Element child = new Element(RELAXNG_ELEMENT);
	element.appendChild(child);

	child.putAttribute(LOCATION_ATTRIBUTE, location.systemId);

	// The attribute is always written, so the value survives a reload.
	{
	    String value = Boolean.toString(compactSyntax);

	    child.putAttribute(COMPACT_SYNTAX_ATTRIBUTE, value);
	}

	// A null encoding is left out, so a reload also finds no encoding attribute and keeps it null.
	if (encoding != null) {
	    child.putAttribute(ENCODING_ATTRIBUTE, encoding);
	}

	return(true);
    }

    private Location location;
    private boolean compactSyntax;
    private String encoding;

    public static final Name RELAXNG_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "relaxng");

    public static final Name COMPACT_SYNTAX_ATTRIBUTE =
	Name.get(Namespace.NONE, "compactSyntax");

    public static final Name ENCODING_ATTRIBUTE =
	Name.get(Namespace.NONE, "encoding");
}
