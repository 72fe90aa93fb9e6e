/*
 * Builds an HTML table of the user input bindings of the current document view and shows it in an
 * information dialog. The rows come from the command registry's descriptions of the view's
 * bindings, and every header and cell text is XML-escaped before it goes into the markup. The
 * command needs a document to prepare and a dialog parent to execute.
 */
package com.obdelio.xmledit.cmd.help;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Show list of user input bindings for the current document.
 *
 */
public final class ListBindings extends CommandBase {
    public ListBindings() {
	super(false, true);
    }
    
    public boolean prepare(DocumentView view, String command, 
	int x, int y) {
	// Yes, insist on having a document.
	return view.getDocument() != null;
    }
    	
    public CommandResult doExecute(DocumentView view, String command, 
	int x, int y) {
	// Without a parent component there is nowhere to anchor the dialog, so the command stops
	// without showing anything.
	Component anchor = view.getDialogParent();
	if (anchor == null) {
	    return CommandResult.STOPPED;
	}
	
	StringBuilder sb = new StringBuilder();
	sb.append("<html><body text='black' bgcolor='white'>");
	sb.append("<table border='1' cellspacing='0'>\n");
	
	sb.append("<tr bgcolor='#F0F0F0'>");
	sb.append("<th nowrap='nowrap'>" + 
	    XMLText.escapeXML(Msg.msg("LB.userInput")) + "</th>\n");
	sb.append("<th nowrap='nowrap'>" + 
	    XMLText.escapeXML(Msg.msg("LB.command")) + "</th>\n");
	sb.append("<th nowrap='nowrap'>" + 
	    XMLText.escapeXML(Msg.msg("LB.parameter")) + "</th>");
	sb.append("</tr>\n");
	
	// Each description is read as a triple: index 0 is the user input, 1 the command and 2 its
	// parameter.
	for (String[] locVal : 
		 view.getCommandRegistry().getDescriptions(view.getBindings())) {
	    sb.append("<tr>");
	    
	    sb.append("<td nowrap='nowrap'>");
	    XMLText.escapeXML(locVal[0], sb);
	    sb.append("</td>");
	    
	    sb.append("<td nowrap='nowrap'>");
	    XMLText.escapeXML(locVal[1], sb);
	    sb.append("</td>");
	    
	    sb.append("<td nowrap='nowrap'>");
	    // An empty parameter gets a non-breaking space so that the cell still has content.
	    if (locVal[2].length() == 0) {
		sb.append("&nbsp;");
	    } else {
		XMLText.escapeXML(locVal[2], sb);
	    }
	    sb.append("</td>");
	    
	    sb.append("</tr>\n");
	}
	
	sb.append("</table></body></html>\n");
	
	// The localized title is used as is for the heading inside the content, and only the dialog's
	// title bar drops a trailing colon, so "Bindings:" becomes "Bindings".
	String title = Msg.msg("LB.bindings");
	Object[] message = 
	    Alert.createHTMLContent(title,
		sb.toString(), DialogUtil.pxDimension(650, 450));
	
	if (title.endsWith(":")) {
	    title = title.substring(0, title.length() - 1);
	}
	
	// The icon is static, so it is loaded on first use and then shared by all instances.
	if (icon == null) {
	    icon = new IconResource(ListBindings.class, "binding.png");
	}
	
	JOptionPane.showMessageDialog(DialogUtil.getDialogAnchor(anchor),
	    message, title, JOptionPane.INFORMATION_MESSAGE, icon);
	
	return CommandResult.DONE;
    }
    
    private static IconResource icon;
}
