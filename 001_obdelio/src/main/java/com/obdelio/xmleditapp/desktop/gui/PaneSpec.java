/*
 * Extends the tool spec loading with a required icon URL and label for a pane, an optional helpId,
 * and translation of the label. createPane instantiates the configured AppPane class reflectively,
 * then sets its label, icon and bean properties. It then adds the pane as a part through addPart
 * before attaching help.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;

import java.awt.Component;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The specification of a {@link com.obdelio.xmleditapp.desktop.AppPane pane}.
 */
final class PaneSpec extends ToolSpec
{
    // Document --------------------------------------------------------

    public String label;
    public URL icon;

    // Construction ----------------------------------------------------

    public PaneSpec()
    {
	super("pane");
    }

    protected Map<String,GUIItemSpec> getPartSet(GUISpec gs)
    {
	return gs.paneSet;
    }

    // Loading ---------------------------------------------------------

    public void startElement(String name, Attributes atts, GUISpec gs)
    {
	// Whether this is the spec's own element is decided before the superclass call, which may
	// record the location.
	boolean first = "pane".equals(name) && (systemId == null);
	
	super.startElement(name, atts, gs);
	
	if (first)
	{
	    icon = getURL(atts, "icon", gs.getLocatorURL(), null);
	    // Icon and label are both checked, so each problem is reported. Either one missing clears
	    // the name read by the superclass.
	    if (icon == null)
	    {
		missingOrInvalidAttribute("icon", gs);
		// stop here
		this.name = null;
	    }

	    label = getNonEmptyToken(atts, "label", null);
	    if (label == null)
	    {
		missingOrInvalidAttribute("label", gs);
		// stop here
		this.name = null;
	    }

	    helpId = getNMTOKEN(atts, "helpId", null);
	}
    }

    // Translation -----------------------------------------------------

    public void translate(Map<String,String> map)
    {
	String translation = map.get(label);
	if (translation != null)
	    label = translation;
    }

    // Listing ---------------------------------------------------------

    protected void doListAttributes(PrintWriter out)
    {
	super.doListAttributes(out);

	out.print(" label=");
	out.print(label);
	out.print(" icon=");
	out.print(icon);
    }

    // Instantiation ---------------------------------------------------

    public AppPane createPane(GUISpec gs, App app)
    {
	// The pane is created without automatically added mnemonics.
	boolean addingMnemonics = DialogUtil.isAddingMnemonics();
	// The old setting is saved here and restored in finally, so it comes back whether construction
	// succeeds or fails.
	DialogUtil.setAddingMnemonics(false);

	AppPane pane = null;
	try
	{
	    Class c = Class.forName(className);
	    pane = (AppPane) c.getDeclaredConstructor().newInstance();
	}
	catch (Throwable e)
	{
	    cannotInstantiate(className, e, gs);
	    return null;
	}
	finally
	{
	    DialogUtil.setAddingMnemonics(addingMnemonics);
	}

	pane.setLabel(label);

	IconResource ir = new IconResource(icon);
	// An icon that cannot be loaded stops pane creation even though the instance was already
	// built; menus instead just skip a bad icon.
	if (ir.image == null)
	{
	    gs.errorList.add(GUISpec.newError(this, Msg.msg("badIcon", icon)));
	    return null;
	}
	pane.setIcon(ir);

	setBeanProperties(pane, gs);

	// If addPart fails, null is returned and no help is attached.
	if (!addPart(pane, name, gs, app))
	    return null;

	if (helpId != null)
	{
	    // Help is set on the pane itself and also registered with the App for the pane as a
	    // Component.
	    pane.setHelpId(helpId);
	    app.setHelpId((Component) pane, helpId);
	}

	return pane;
    }
}
