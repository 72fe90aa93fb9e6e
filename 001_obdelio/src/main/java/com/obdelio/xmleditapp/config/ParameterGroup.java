/*
 * Pairs a group name with its parameter names; equals and compareTo look only at the name, so
 * groups with one name but different parameters are equal and sort together.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;

public final class ParameterGroup implements Comparable<ParameterGroup> {
    public ParameterGroup(String name, String[] parameters) {
	// A null parameter array is replaced by StringUtil.EMPTY_LIST, so parameters is never null.
	if (parameters == null) {
	    parameters = StringUtil.EMPTY_LIST;
	}

	this.name = name;
	this.parameters = parameters;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof ParameterGroup)) {
            return(false);
        }

        return(this.name.equals(((ParameterGroup) o).name));
    }

    public int compareTo(ParameterGroup other) {
	return(this.name.compareTo(other.name));
    }

    public static final ParameterGroup[] EMPTY_LIST = new ParameterGroup[0];

    public final String name;
    public final String[] parameters;
}
