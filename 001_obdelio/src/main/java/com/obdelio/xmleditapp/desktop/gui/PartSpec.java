package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPart;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The specification of a part created by instantiating a class: an element with a name
 * attribute, a "class" child and "property" children. This class parses "part", an
 * {@link AppPart} without a component; subclasses parse the other kinds of parts.
 */
class PartSpec extends GUIItemSpec implements BeanPropertyList
{
    // Document --------------------------------------------------------

    public String name;
    public String className;
    public BeanProperty[] beanProperties;

    protected String elementLocalName;

    // Construction ----------------------------------------------------

    public PartSpec()
    {
	this("part");
    }

    protected PartSpec(String elementLocalName)
    {
	this.elementLocalName = elementLocalName;
    }

    /**
     * The map where the specs parsed by this class are registered. Subclasses return their own
     * map.
     */
    protected Map<String,GUIItemSpec> getPartSet(GUISpec gs)
    {
	return gs.partSet;
    }

    // Loading ---------------------------------------------------------

    public void startElement(String name, Attributes atts, GUISpec gs)
    {
	if (elementLocalName.equals(name))
	{
	    if (systemId == null)
	    {
		recordLocation(gs);

		this.name = getNMTOKEN(atts, "name", null);
		if (this.name == null)
		    missingOrInvalidAttribute("name", gs);
	    }
	    else
	    {
		unknownChildElement(name, gs);
	    }
	}
	else if ("class".equals(name))
	{
	    // ignore
	}
	else if ("property".equals(name))
	{
	    BeanProperty prop = new BeanProperty();
	    gs.pushLoader(prop);
	    prop.startElement(name, atts, gs);
	}
	else
	{
	    unknownChildElement(name, gs);
	}
    }

    public void endElement(String name, char[] chars, int numChars, GUISpec gs)
    {
	if ("class".equals(name))
	{
	    className = getClassName(chars, numChars);
	}
	else if (elementLocalName.equals(name))
	{
	    gs.popLoader();

	    // A missing class makes the element invalid; a missing name was reported at start.
	    if (className == null)
		invalidElement(elementLocalName, gs);
	    else if (this.name != null)
		getPartSet(gs).put(this.name, this);
	}
    }

    public void addBeanProperty(BeanProperty prop)
    {
	if (beanProperties == null)
	{
	    beanProperties = new BeanProperty[] { prop };
	}
	else
	{
	    BeanProperty[] props = new BeanProperty[beanProperties.length + 1];
	    System.arraycopy(beanProperties, 0, props, 0, beanProperties.length);
	    props[beanProperties.length] = prop;
	    beanProperties = props;
	}
    }

    // Listing ---------------------------------------------------------

    public void list(PrintWriter out)
    {
	out.print(elementLocalName);
	out.print(' ');
	out.print(name);
	doListAttributes(out);
	out.println();

	out.print("* class ");
	out.println(className);

	if (beanProperties != null)
	{
	    for (BeanProperty prop : beanProperties)
	    {
		out.print("* ");
		prop.list(out);
	    }
	}
    }

    /**
     * Prints the attributes specific to a subclass, each preceded by a space.
     */
    protected void doListAttributes(PrintWriter out)
    {
    }

    // Instantiation ---------------------------------------------------

    /**
     * Instantiates className and registers the part with app. Any failure is reported and yields
     * null.
     */
    public AppPart createPart(GUISpec gs, App app)
    {
	AppPart part = null;

	try
	{
	    part = (AppPart) Class.forName(className).getDeclaredConstructor().newInstance();
	}
	catch (Throwable e)
	{
	    cannotInstantiate(className, e, gs);
	    return null;
	}

	setBeanProperties(part, gs);

	if (!addPart(part, name, gs, app))
	    return null;

	return part;
    }

    /**
     * Applies the "property" children, in document order, to the newly created part.
     */
    protected void setBeanProperties(Object part, GUISpec gs)
    {
	if (beanProperties != null)
	{
	    for (BeanProperty prop : beanProperties)
		prop.apply(part, gs);
	}
    }
}
