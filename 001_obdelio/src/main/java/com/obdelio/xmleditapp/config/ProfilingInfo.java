/*
 * Stores a class name and an optional Location read from a profiling configuration element, and
 * writes them back. load checks the location attribute, then takes the class name from a class
 * element that must be the first child element. Both fields are set only when both checks pass.
 * save writes nothing when no class name is held.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class ProfilingInfo extends Info {
    public ProfilingInfo() {
	this(null, null);
    }

    public ProfilingInfo(String className, Location location) {
	this.className = className;
	this.location = location;
    }

    public ProfilingInfo copy() {
	return(new ProfilingInfo(className, location));
    }

    public String getClassName() {
	return(className);
    }

    public Location getLocation() {
	return(location);
    }

    public URL getURL() {
	return(location == null ? null : location.url);
    }

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors) {
	// Squirrel away location, if any.

	Location theLocation = null;

	String locationAttribute = 
	    element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);

	// An absent or empty location is allowed and leaves the location null.
	if (locationAttribute != null && locationAttribute.length() > 0) {
	    try {
		theLocation = new Location(locationAttribute, 
					   element.getBaseURL());
	    } catch (MalformedURLException e) {
	    } 

	    // A malformed URL and a URL that URLUtil.exists rejects both give the same
	    // invalidAttribute error.
	    if (theLocation == null || !URLUtil.exists(theLocation.url)) {
		LoadError.add(errors, element, 
			      "invalidAttribute", "location");
		return(false);
	    }
	}

	// Squirrel away class.

	String theClassName = null;

	// Only the first child element is looked at; a class element in any later position counts as
	// missing.
	Element child = element.getChildElement(0);

	if (child != null && child.getName() == CLASS_ELEMENT) {
	    theClassName = child.getText();

	    if (theClassName != null) {
		theClassName = theClassName.trim();

		// Whitespace-only text is treated as no class name.
		if (theClassName.length() == 0) {
		    theClassName = null;
		}
	    }
	}

	if (theClassName == null) {
	    LoadError.add(errors, element, "missingChild", "class");
	    return(false);
	}

	this.className = theClassName;
	this.location = theLocation;
	return(true);
    }

    public boolean save(NamespaceToPrefixes prefixes, Element element) {
	if (className == null) {
	    return(false);
	}

	Element node = 
	    new Element(Name.get(Namespace.CONFIGURATION, "profiling"));
	element.appendChild(node);

	if (location != null) {
	    // The systemId is saved as written, not the resolved URL that getURL returns, so a reload
	    // resolves it again against that element's base URL.
	    node.putAttribute(LOCATION_ATTRIBUTE, location.systemId);
	}

	Element child = new Element(CLASS_ELEMENT);
	node.appendChild(child);

	Text text = new Text(className);
	child.appendChild(text);

	return(true);
    }

    private String className;
    private Location location;
}
