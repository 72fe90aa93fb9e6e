/*
 * Lets the user pick one value from a list in an item selector dialog and returns that value.
 * prepare splits the arguments into a title, a labeled flag and items and keeps them in a field
 * that doExecute reads, so prepare must run first on the same instance. Items come from the
 * arguments themselves or, with the form "@ file encoding", from the non-empty lines of a file.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;

public final class Pick extends CommandBase
    {
    /// The default constructor.

    public Pick()
	{ super(false, true); }
 
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	this.args = null;
	if (view.getDocument() != null && args != null) {
	    this.args = StringUtil.splitArguments(args);
	    // A title, a flag and at least one item are required.
	    return (this.args.length >= 3);
	}

	return false;
	}

    // -------------------------------------------------------------------

    private String[] args;

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	Component parent = view.getDialogParent();
	if (parent == null)
	    return CommandResult.STOPPED;

	String dialogTitle = this.args[0];
	// Only the exact string "true" turns on labeled mode.
	boolean labeled = "true".equals(this.args[1]);

	String[] items;
	int beg_, end_;

	// File mode needs exactly five arguments with "@" third; an "@" with any other count is an
	// ordinary item.
	if (this.args.length - 2 == 3 && "@".equals(this.args[2])) {
	    // Items are loaded from a file: @ file encoding
	    beg_ = 0;

	    try {
		items = loadFile(this.args[3], this.args[4]);
	    } catch (IOException ex) {
		com.obdelio.guiutil.Alert.showError(parent, 
		    Msg.msg("PICK.cannotLoadFile", this.args[3],
				ThrowableUtil.reason(ex)));
		return CommandResult.FAILED;
	    }

	    end_ = items.length;
	} else {
	    items = this.args;

	    beg_ = 2;
	    end_ = this.args.length;
	}

	LabeledValue[] lvalues;
	boolean singleWord = true;

	int maxValueLength = 0;

	if (labeled) {
	    // Labeled items alternate value then label, and an odd leftover is dropped: five items
	    // give two pairs and the fifth is ignored. Only values count toward the width.
	    lvalues = new LabeledValue[(end_ - beg_) / 2];
	    int j = 0;
	    int max = beg_ + 2*lvalues.length;
	    for (int i = beg_; i < max; i += 2) {
		String value = items[i];
		int valueLength = value.length();
		if (valueLength > maxValueLength)
		    maxValueLength = valueLength;
		lvalues[j++] = new LabeledValue(value, items[i+1]);
		// singleWord stays true only while no value contains a space, and only then is
		// space-to-append enabled on the dialog.
		if (singleWord && value.indexOf(' ') >= 0)
		    singleWord = false;
	    }
	} else {
	    lvalues = new LabeledValue[end_ - beg_];
	    int j = 0;
	    int max = beg_ + lvalues.length;
	    for (int i = beg_; i < max; ++i) {
		String value = items[i];
		int valueLength = value.length();
		if (valueLength > maxValueLength)
		    maxValueLength = valueLength;
		lvalues[j++] = new LabeledValue(value);
		if (singleWord && value.indexOf(' ') >= 0)
		    singleWord = false;
	    }
	}

	// Rows are the item count clamped to 10..30 and columns the longest value clamped to 10..60;
	// three items whose longest value has 75 characters give 10 rows and 60 columns.
	int height = lvalues.length;
	if (height < 10)
	    height = 10;
	else if (height > 30)
	    height = 30;

	int width = maxValueLength;
	if (width < 10)
	    width = 10;
	else if (width > 60)
	    width = 60;

	ItemSelectorDialog dialog = 
	    new ItemSelectorDialog(parent, dialogTitle, height, width);
	dialog.setSingleClick(true);
	dialog.setPressSpaceToAppend(singleWord);

	LabeledValue lvalue = 
	    (LabeledValue) dialog.selectItem(lvalues, false, null);
	// A null selection means the dialog was dismissed, so the command is canceled.
	if (lvalue == null)
	    return CommandResult.CANCELED;

	return CommandResult.done(lvalue.value);
	}

    // -------------------------------------------------------------------

    private static final String[] loadFile(String file, String encoding) 
	    throws IOException
	{
  	// "default" stands for the system default encoding; a name that urlOrFile can't turn into a
  	// URL becomes an IOException, which doExecute reports in an error dialog.
  	if ("default".equals(encoding))
  	    encoding = SystemUtil.defaultEncoding();

	URL url = URLUtil.urlOrFile(file);
	if (url == null)
	    throw new IOException(Msg.msg("PICK.notAFileName", file));

	return doLoadFile(url, encoding);
	}

    private static final String[] doLoadFile(URL url, String encoding) 
	    throws IOException
	{
	InputStream in = url.openStream();

	LineNumberReader r;
	try {
	    r = new LineNumberReader(new InputStreamReader(in, encoding));
	} catch (IOException ex) {
	    // If the reader can't be built, for instance for an unknown encoding name, the stream is
	    // closed before rethrowing; afterwards the finally block closes the reader and with it the
	    // stream.
	    in.close();
	    throw ex;
	}
	ArrayList<String> list = new ArrayList<String>();

	try {
	    String s;
	    while ((s = r.readLine()) != null) {
		// Blank lines are skipped, so they don't shift the value/label pairing in labeled mode.
		if (s.length() > 0)
		    list.add(s);
	    }
	} finally {
	    r.close();
	}

	String[] result = new String[list.size()];
	list.toArray(result);
	return result;
	}
    }
