package com.obdelio.xmleditapp.desktop.custom;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.XMLText;

import java.net.URL;

/**
 * An entry in the list of conversion stylesheets.
 * <p>
 * Includes a customization template if the stylesheet is a default or
 * alternate stylesheet.
 * <p>
 * Only stylesheets added by the user are editable; stylesheets added by the
 * user and unknown stylesheets are discardable.
 */
final class ConversionStylesheet implements Comparable<ConversionStylesheet>
{
    public final String label;
    public final String systemId;
    public final Origin origin;

    private String customizationTemplate;

    /**
     * Declaration order is the sort order used by compareTo: DEFAULT first, UNKNOWN last.
     */
    public static enum Origin
    {
	/**
	 * A default stylesheet.
	 */
	DEFAULT,
	/**
	 * An alternate stylesheet.
	 */
	ALTERNATE,
	/**
	 * A custom stylesheet.
	 */
	CUSTOM,
	/**
	 * A stylesheet added by the user.
	 */
	USER,
	/**
	 * A "found" stylesheet but no info is known about it.
	 */
	UNKNOWN;

	public URL getIconURL()
	{
	    String resource;

	    switch (this) {
	    case DEFAULT:
		resource = "defaultStylesheet.png";
		break;
	    case ALTERNATE:
		resource = "alternateStylesheet.png";
		break;
	    case CUSTOM:
		resource = "customStylesheet.png";
		break;
	    case USER:
		resource = "userStylesheet.png";
		break;
	    // Reached only by UNKNOWN.
	    default:
		resource = "unknownStylesheet.png";
		break;
	    }

	    return ConversionStylesheet.class.getResource(resource);
	}
    }

    public ConversionStylesheet(String label, String systemId, Origin origin)
    {
	this.label = label;
	this.systemId = systemId;
	this.origin = origin;
    }

    public void setCustomizationTemplate(String template)
    {
	// Only default and alternate stylesheets can carry a customization template.
	assert (origin == Origin.DEFAULT || origin == Origin.ALTERNATE);
	customizationTemplate = template;
    }

    public String getCustomizationTemplate()
    {
	return customizationTemplate;
    }

    public boolean isCustomizable()
    {
	return customizationTemplate != null;
    }

    public boolean isEditable()
    {
	return (origin == Origin.USER);
    }

    public boolean isDiscardable()
    {
	return (origin == Origin.USER || origin == Origin.UNKNOWN);
    }

    @Override
    public boolean equals(Object obj)
    {
	// label and systemId must be non-null, or this throws NullPointerException.
	if (obj != null && (obj instanceof ConversionStylesheet)) {
	    ConversionStylesheet other = (ConversionStylesheet) obj;
	    return (label.equals(other.label) &&
		systemId.equals(other.systemId) &&
		origin == other.origin);
	}

	return false;
    }

    /**
     * HTML for list display: origin icon, bold label, then the system ID in small monospace text.
     */
    @Override
    public String toString()
    {
	StringBuilder buf = new StringBuilder();

	buf.append("<html>");
	ImageResource.appendHTMLImg(origin.getIconURL(), buf);

	buf.append("<b>");
	XMLText.escapeXML(label, buf);
	buf.append("</b><br>\n");

	buf.append("<tt ");
	buf.append("style=\"font-weight: normal; font-size: 0.8125em;\">\n");
	{
	    String theSystemId = systemId;

	    // A system ID longer than 60 characters keeps its first 27 and last 30 characters around
	    // "...". For example, 100 characters become 27 + 3 + 30 = 60.
	    int capacity = 60;
	    if (theSystemId.length() > capacity) {
		int keep = 30;
		int start = (capacity / 2) - 3;
		int end = theSystemId.length() - keep;

		theSystemId = theSystemId.substring(0, start) + "..." +
		    theSystemId.substring(end);
	    }

	    XMLText.escapeXML(theSystemId, buf);
	}
	buf.append("</tt>");

	return buf.toString();
    }

    @Override
    public int compareTo(ConversionStylesheet other)
    {
	// systemId is not consulted, so entries with the same origin and label compare as 0.
	int compare = origin.compareTo(other.origin);
	if (compare == 0)
	    compare = label.compareTo(other.label);

	return compare;
    }
}
