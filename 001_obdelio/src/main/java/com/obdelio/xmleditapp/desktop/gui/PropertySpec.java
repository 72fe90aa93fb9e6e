package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.desktop.App;

import java.util.Map;

/**
 * The specification of an application property: an object, instantiated from its "class" child,
 * which is stored in the {@link App} under the name of this property.
 */
final class PropertySpec extends OpenedDocumentHookSpec
{
    public PropertySpec()
    {
	super("property");
    }

    protected Map<String,GUIItemSpec> getHookSet(GUISpec gs)
    {
	return gs.propertySet;
    }

    // Instantiation ---------------------------------------------------

    public Object createProperty(GUISpec gs, App app)
    {
	Object value = null;

	try
	{
	    value = Class.forName(className).getDeclaredConstructor().newInstance();
	}
	catch (Throwable e)
	{
	    cannotInstantiate(className, e, gs);
	    return null;
	}

	app.putProperty(name, value);
	return value;
    }
}
