package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

// "<tool>".
// No other element, attribute and text.
//
class ToolSpec extends PartSpec
{
    // name and className are inherited from PartSpec.

    public String helpId;

    /**
     * This constructor is for "<tool>". The protected one lets subclasses parse other element
     * names with the same attributes.
     */
    public ToolSpec()
    {
        super("tool");
    }

    protected ToolSpec(String elementLocalName)
    {
        super(elementLocalName);
    }

    // PartSpec
    //-------------------------------------------------------------------------

    protected Map<String, GUIItemSpec> getPartSet(GUISpec guiSpec)
    {
        return guiSpec.toolSet;
    }

    // parse
    //-------------------------------------------------------------------------

    public void startElement(String localName, Attributes attlist,
                             GUISpec guiSpec)
    {
        // This is evaluated before the superclass handles the element, so it reflects the state
        // prior to that call. Only a first "tool" element reads helpId; subclass element names
        // never do.
        boolean topLevel = 
            "tool".equals(localName) && this.systemId == null;

        super.startElement(localName, attlist, guiSpec);

        // Parse other attributes, specific to this class.

        if (topLevel) {
            this.helpId = getNMTOKEN(attlist, "helpId", null);
        }
    }

    // list (declared by GUIItem).
    //-------------------------------------------------------------------------

    protected void doListAttributes(PrintWriter out)
    {
        if (this.helpId != null) {
            out.print(" helpId=");
            out.print(this.helpId);
        }
    }

    // instantiation
    //-------------------------------------------------------------------------

    public AppTool createTool(GUISpec guiSpec,
                              App app)
    {
        // Instantiate the classname attribute.
        AppTool tool;

        try {
            // Any failure is reported and yields null. This includes a missing class, no
            // accessible no-arg constructor, or a class that is not an AppTool.
            tool = (AppTool) Class.forName(this.className)
                .getDeclaredConstructor().newInstance();
        } catch (Throwable ex) {
            cannotInstantiate(this.className, ex, guiSpec);
            return null;
        }
        
        // Inject property values.
        setBeanProperties(tool, guiSpec);

        // Register tool with App using the name of the <tool> element.
        if (!addPart(tool, this.name, guiSpec, app))
            return null;

        // Set tool's helpId.
        if (this.helpId != null) {
            tool.setHelpId(this.helpId);
            // The cast requires a tool with a helpId to also be a Component. Otherwise this
            // throws, outside the try block above.
            app.setHelpId((Component) tool, this.helpId);
        }

        return tool;
    }
}
