package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;

import java.text.MessageFormat;

/**
 * Additional extension methods that can be called from stylesheets.
 */
public final class ExtensionMethods
{
    private ExtensionMethods()
    {
    }
    
    /**
     * Returns a description of the binding which triggers the command
     * whose name is the first argument, with the optional second argument
     * as its parameter. Returns <b>null</b> if there is no such command or
     * no such binding.
     * <p>The $c variable can be used in the command name. It is
     * substituted by the configuration name of the document.
     */
    public static StyleValue bindingDescription(StyleValue[] args,
        Node context, ViewFactoryBase viewFactory)
    {
        // A missing first argument, or one with no string value, gives null. So do an unknown
        // command and a command with no binding.
        if (args.length < 1) {
            return null;
        }
        String triggerStr = args[0].stringValue();
        if (triggerStr == null) {
            return null;
        }

        String parameter = null;
        if (args.length > 1) {
            parameter = args[1].stringValue();
        }

        DocumentView documentView = viewFactory.getDocumentView();

        // $c is left as is when the document or its configuration name is absent, so the lookup
        // then uses the literal name.
        if (triggerStr.indexOf("$c") >= 0) {
            Document doc = documentView.getDocument();
            if (doc != null) {
                String configName = (String)
                    doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
                if (configName != null) {
                    triggerStr = StringUtil.replaceAll(triggerStr,
                        "$c", configName);
                }
            }
        }
        
        Command command =
            documentView.getCommandRegistry().getCommand(triggerStr);
        if (command == null) {
            return null;
        }

        String description = null;
        if (command instanceof MacroCommand) {
            description = ((MacroCommand) command).getLabel();
        }
        if (description == null) {
            // The fallback appends the parameter after a space, or nothing when it is null.
            description = Msg.msg("EM.commandDescription",
                triggerStr, parameter==null? "" : " " + parameter);
        }
        
        String format = null;
        // A description containing {0} is itself used as the format, so the binding (argument 0)
        // and the description (argument 1) are both substituted into it.
        if (description.indexOf("{0}") >= 0) {
            format = description;
        } else {
            format = Msg.msg("EM.bindingDescription");
            assert format.indexOf("{0}") >= 0;
        }

        String b = null;
        for(Binding binding : documentView.getBindings()) 
        {
            // Commands match by identity and parameters by equality, with null matching null. The
            // first matching binding wins.
            if (binding.getCommand() == command &&
                ObjectUtil.equals(binding.getParameter(), parameter)) 
            {
                b = binding.triggerToString();
                break;
            }
        }
        if (b == null) {
            return null;
        }

        // MessageFormat treats apostrophes in the format as quote characters.
        return StyleValue.createString(MessageFormat.format(format, b,
                description));
    }
}
