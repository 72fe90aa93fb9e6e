/*
 * Keeps parameter groups keyed by name and moves them between configuration XML and
 * ParameterGroups. Each load call reads one parameterGroup element and adds it, so groups
 * accumulate across calls. save writes them sorted by name, and registerGroups hands every held
 * group to ParameterGroups.register.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ParameterGroupInfo extends Info {
    public ParameterGroupInfo() {
	this(null);
    }

    public ParameterGroupInfo(ParameterGroup[] groups) {
	if (groups != null) {
	    // A later group with a name already seen replaces the earlier one.
	    for (ParameterGroup group : groups) {
		nameToGroup.put(group.name, group);
	    }
	}
    }

    public ParameterGroupInfo copy() {
	return(new ParameterGroupInfo(getGroups()));
    }

    public ParameterGroup[] getGroups() {
	return(nameToGroup.values().toArray(ParameterGroup.EMPTY_LIST));
    }

    public void registerGroups() {
	for (ParameterGroup group : nameToGroup.values()) {
	    ParameterGroups.register(group.name, group.parameters);
	}
    }

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors) {
	ParameterGroup group = loadGroup(element, errors);

	if (group == null) {
	    return(false);
	}

	// Replaces any earlier group of the same name instead of failing on the duplicate.
	nameToGroup.put(group.name, group);
	return(true);
    }

    /**
     * Records an error and returns null when the name token is missing or empty or the parameters
     * cannot be parsed.
     */
    static ParameterGroup loadGroup(Element element, List<LoadError> errors) {
	String name =
	    element.getTokenAttribute(NAME_ATTRIBUTE, null);

	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, 
			  "missingOrInvalidAttribute", "name");
	    return(null);
	}

	String parameters[] = InfoUtil.parseParameters(element);

	if (parameters == null) {
	    LoadError.add(errors, element, "invalidElement", "parameterGroup");
	    return(null);
	}

	return(new ParameterGroup(name, parameters));
    }

    public boolean save(NamespaceToPrefixes prefixes, Element element) {
	// Returns false with nothing appended, so the caller can tell that no groups were written.
	if (nameToGroup.size() == 0) {
	    return(false);
	}

	saveGroups(getGroups(), element);
	return(true);
    }

    static void saveGroups(ParameterGroup[] groups, Element element) {
	// Sorts the passed array in place by name, giving a fixed output order, since the HashMap
	// values come in no set order.
	if (groups.length > 1) {
	    Arrays.sort(groups);
	}

	for (ParameterGroup group : groups) {
	    Element child = new Element(PARAMETER_GROUP_ELEMENT);
	    element.appendChild(child);

	    child.putAttribute(NAME_ATTRIBUTE, group.name);
	    InfoUtil.saveParameters(group.parameters, child);
	}
    }

    private HashMap<String, ParameterGroup> nameToGroup =
	new HashMap<String, ParameterGroup>();

    //--

    public static final Name PARAMETER_GROUP_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "parameterGroup");
}
