/*
 * Immutable value that pairs an includable with the scheme and the reference options chosen for
 * it. Equality, hashing, ordering and toString all use only the includable's id, so two choices
 * with the same id but different schemes are equal. format writes the " URL id
 * [absoluteReference]" tail that Include.prepare parses.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusionScheme;

import java.net.URL;

public final class InclusionChoice
    implements Comparable<InclusionChoice>
{
    public final Includable includable;
    public final SimpleInclusionScheme inclusionScheme;
    public final boolean createAbsoluteReference;
    public final String absoluteReference; // may be null

    public InclusionChoice(Includable includable,
			   SimpleInclusionScheme inclusionScheme,
			   boolean createAbsoluteReference) {
	// The short form records no explicit absolute reference string.
	this(includable, inclusionScheme, createAbsoluteReference, null);
    }

    public InclusionChoice(Includable includable,
			   SimpleInclusionScheme inclusionScheme,
			   boolean createAbsoluteReference,
			   String absoluteReference) {
	this.includable = includable;
	this.inclusionScheme = inclusionScheme;
	this.createAbsoluteReference = createAbsoluteReference;
	this.absoluteReference = absoluteReference;
    }

    public String toString() {
	return includable.id;
    }

    /**
     * Hashes the id alone to stay consistent with equals.
     */
    public int hashCode() {
	return includable.id.hashCode();
    }

    public boolean equals(Object other) {
	if (other == null || !(other instanceof InclusionChoice)) {
	    return false;
	}

	InclusionChoice otherIncl = (InclusionChoice) other;
	return includable.id.equals(otherIncl.includable.id);
    }

    public int compareTo(InclusionChoice other) {
	return includable.id.compareTo(other.includable.id);
    }

    public String format() {
	StringBuilder buf = new StringBuilder();
	format(buf);

	return buf.toString();
    }

    /**
     * Writes a leading space, the external form of the source URL of the document owning
     * firstNode, the id, and an optional flag, for example " file:/a.xml s1 [absoluteReference]".
     */
    public void format(StringBuilder buf) {
	buf.append(' ');

	Document document = includable.firstNode.getDocument();
	URL sourceURL = document.getSourceURL();
	buf.append(sourceURL.toExternalForm());

	buf.append(' ');
	buf.append(includable.id);

	if (createAbsoluteReference) {
	    buf.append(" [absoluteReference]");
	}
    }

    /**
     * A null or blank command is omitted; " into " gives "into" followed by a space and then
     * format's own leading space.
     */
    public String toCommandParameter(String command) {
	StringBuilder buf = new StringBuilder();

	if (command != null) {
	    command = command.trim();
	    if (command.length() > 0) {
		buf.append(command);
		buf.append(' ');
	    }
	}

	format(buf);

	return buf.toString();
    }
}
