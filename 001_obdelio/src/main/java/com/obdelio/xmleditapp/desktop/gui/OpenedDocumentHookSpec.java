/*
 * Loads an element that names a hook and a Java class, and registers it in a hook map under that
 * name. Later, createOpenedDocumentHook instantiates the class reflectively and adds the result to
 * the App. The element name and the map come from elementLocalName and getHookSet, so a subclass
 * can reuse the loading and listing for another element by passing its own name and overriding
 * getHookSet.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.OpenedDocumentHook;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The specification of an opened document hook.
 */
class OpenedDocumentHookSpec extends GUIItemSpec
{
    // Document --------------------------------------------------------    

    public String name;
    public String className;

    protected String elementLocalName;

    // Construction ----------------------------------------------------

    public OpenedDocumentHookSpec()
    {
	this("openedDocumentHook");
    }

    /**
     * Subclasses pass their own element name, which startElement, endElement and list all use.
     */
    protected OpenedDocumentHookSpec(String elementLocalName)
    {
	this.elementLocalName = elementLocalName;
    }

    protected Map<String,GUIItemSpec> getHookSet(GUISpec gs)
    {
	return gs.openedDocumentHookSet;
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
	else if (!"class".equals(name))
	{
	    unknownChildElement(name, gs);
	}
    }

    public void endElement(String name, char[] chars, int numChars, GUISpec gs)
    {
	if ("class".equals(name))
	{
	    // className comes from the text content of the class element.
	    className = getClassName(chars, numChars);
	}
	else if (elementLocalName.equals(name))
	{
	    gs.popLoader();

	    if (className == null)
	    {
		invalidElement(elementLocalName, gs);
	    }
	    else
	    {
		// A missing name was already reported at the start tag, so the spec is simply not
		// registered.
		if (this.name != null)
		    getHookSet(gs).put(this.name, this);
	    }
	}
    }

    // Listing ---------------------------------------------------------

    public void list(PrintWriter out)
    {
	out.print(elementLocalName);
	out.print(' ');
	out.print(name);
	out.print(" class=");
	out.println(className);
    }    

    // Instantiation ---------------------------------------------------

    public OpenedDocumentHook createOpenedDocumentHook(GUISpec gs, App app)
    {
	OpenedDocumentHook hook = null;

	try
	{
	    Class c = Class.forName(className);
	    // Needs a no-argument constructor and a class that implements OpenedDocumentHook. Any
	    // failure is reported, null is returned, and nothing is added to the App.
	    hook = (OpenedDocumentHook) c.getDeclaredConstructor().newInstance();
	}
	catch (Throwable e)
	{
	    cannotInstantiate(className, e, gs);
	    // fall through
	}

	if (hook != null)
	    app.addOpenedDocumentHook(hook);

	return hook;
    }    
}
