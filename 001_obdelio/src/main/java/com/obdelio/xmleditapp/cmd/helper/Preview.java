/*
 * Opens a file in a helper application chosen by its URI extension. prepare needs a document with
 * a source URL and resolves the target either to the last converted file recorded for the view or
 * to the argument read as a URL or file name, with the document's source URL passed in. It stores
 * the result for doExecute, which clears it before use.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.net.URL;

public final class Preview extends CommandBase
    {
    /// The default constructor.

    public Preview()
	{ super(false, true); }
 
  
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	this.previewedURL = null;
	Document doc = view.getDocument();
	URL docURL;
	if (doc == null || (docURL = doc.getSourceURL()) == null)
	    return false;

	if (args == null) 
	    return false;

	if ("[lastConverted]".equals(args))
	    previewedURL = SelectConvertedFile.getPreviewedURL(view);
	else
	    previewedURL = URLUtil.urlOrFile(args, false, true, docURL);
	
	if (previewedURL == null)
	    return false;

	return true;
	}

    // -------------------------------------------------------------------

    private URL previewedURL;

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	Component parent = view.getDialogParent();
	if (parent == null)
	    return CommandResult.STOPPED;

	URL url = previewedURL;
	previewedURL = null;

	// The recorded converted file is reset after being taken, so it is previewed through this path
	// only once.
	if ("[lastConverted]".equals(args))
	    SelectConvertedFile.setPreviewedURL(view, null);

	String cmd = HelperApplications.findByURIExtension(url,
			13, parent);
	// Without a matching helper command the result is FAILED; otherwise the command is invoked and
	// the URL becomes the result.
	if (cmd == null)
	    return CommandResult.FAILED;

	HelperApplications.doInvokeCommand(cmd, parent);
	return CommandResult.done(url);
	}
    }
