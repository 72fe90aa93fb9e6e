/*
 * Keeps named properties whose values are either plain strings or Locations, keyed by name in a
 * HashMap. Each load call reads one property element and adds or replaces its entry. save writes
 * all entries sorted by name and marks Location values with url="true", so a reload restores them
 * as Locations. setSystemProperties passes every entry to the CommandEnv as a string.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.edit.CommandEnv;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class PropertyInfo extends Info {
    /**
     * Entries are ordered by name only; the value plays no part in compareTo.
     */
    public static final class Entry implements Comparable<Entry> {
	public Entry(String name, Object value) {
	    this.name = name;
	    this.value = value;
	}

	public int compareTo(Entry entry) {
	    return(this.name.compareTo(entry.name));
	}

	public final String name;
	public final Object value;
    }

    public static final Entry[] NO_ENTRIES = new Entry[0];

    public PropertyInfo() {
	this(null);
    }

    public PropertyInfo(Entry[] entries) {
	if (entries != null) {
	    for (Entry entry : entries) {
		nameToEntry.put(entry.name, entry);
	    }
	}
    }

    public PropertyInfo copy() {
	return(new PropertyInfo(this.getEntries()));
    }

    /**
     * Returns the entry previously held under the name, or null when there was none;
     * setSystemProperties and save cast any value that is not a Location to String.
     */
    public Entry put(String name, Object value) {
	return(nameToEntry.put(name, new Entry(name, value)));
    }

    public Entry remove(String name) {
	return(nameToEntry.remove(name));
    }

    public int size() {
	return(nameToEntry.size());
    }

    public Entry[] getEntries() {
	return(nameToEntry.values().toArray(NO_ENTRIES));
    }

    public void setSystemProperties(CommandEnv env) {
	for (Entry entry : nameToEntry.values()) {
	    // A Location is passed as the external form of its resolved URL, not as the systemId text.
	    String propertyValue =
		(entry.value instanceof Location)
		? ((Location) entry.value).url.toExternalForm()
		: (String) entry.value;

	    env.setSystemProperty(entry.name, propertyValue);
	}
    }

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors) {
	// The name goes through InfoUtil.getExpandedName with the load context instead of being read
	// raw.
	String name = InfoUtil.getExpandedName(element, NAME_ATTRIBUTE, context);

	if (name == null) {
	    LoadError.add(errors, element, 
			  "missingOrInvalidAttribute", "name");
	    return(false);
	}

	Object value = null;

	// An element with no text leaves value null and fails the load below.
	String text = element.getText();

	if (text != null) {
	    boolean loadAsURL =
		element.getBooleanAttribute(URL_ATTRIBUTE, false);

	    if (loadAsURL) {
		// Only URL values are trimmed; a plain string value keeps its surrounding whitespace.
		text = text.trim();

		// Blank text or a malformed URL leaves value null, which is reported as an invalid
		// property element.
		if (text.length() > 0) {
		    try {
			value = new Location(text, element.getBaseURL());
		    } catch (MalformedURLException e) {
		    }
		}
	    } else {
		value = text;
	    }
	}

	if (value == null) {
	    LoadError.add(errors, element,
			  "invalidElement", "property");
	    return(false);
	}

	nameToEntry.put(name, new Entry(name, value));
	return(true);
    }

    public boolean save(NamespaceToPrefixes prefixes, Element element) {
	if (nameToEntry.size() == 0) {
	    return(false);
	}

	Entry[] entries = getEntries();

	// Sorting puts the output in name order, since the HashMap gives none.
	if (entries.length > 1) {
	    Arrays.sort(entries);
	}

	for (Entry entry : entries) {
	    Element child =
		new Element(Name.get(Namespace.CONFIGURATION, "property"));
	    element.appendChild(child);

	    child.putAttribute(NAME_ATTRIBUTE, entry.name);

	    String value;

	    if (entry.value instanceof Location) {
		child.putAttribute(URL_ATTRIBUTE, "true");
		value = ((Location) entry.value).systemId;
	    } else {
		value = (String) entry.value;
	    }

	    child.appendChild(new Text(value));
	}

	return(true);
    }

    private HashMap<String, Entry> nameToEntry = 
	new HashMap<String, Entry>();

    public static final Name URL_ATTRIBUTE =
	Name.get(Namespace.NONE, "url");
}
