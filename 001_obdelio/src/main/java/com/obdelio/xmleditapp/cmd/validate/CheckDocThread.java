/*
 * Runs a document check away from the event thread for a CheckDocDialog, which creates it in
 * createCheckDocThread and starts it; subclasses report through the stored dialog. Static helpers
 * build file paths in a temporary directory.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.URL;

public abstract class CheckDocThread extends Thread
{
    protected final URL docURL;
    protected final CheckDocDialog dialog;

    protected CheckDocThread(String name, URL docURL, CheckDocDialog dialog)
    {
	super(name);
	// A daemon thread does not keep the JVM alive at exit if a check is still running.
	setDaemon(true);

	this.docURL = docURL;
	this.dialog = dialog;
    }

    //-----------------------------------------------------------------------

    // "<tmpdir>/<basename>.<extension>", or "<tmpdir>/tmp.<extension>" if
    // no base name can be obtained from "docURL".
    //
    public static File getTmpFile(URL docURL, String extension)
    {
	String basename = URLUtil.getBaseName(docURL);
	if (basename == null) {
	    basename = "tmp";
	}

	String filename = FileUtil.setExtension(basename, extension);
	return new File(getTmpDir(), filename);
    }

    public static File getTmpDir()
    {
	File dir = null;

	String tmpdir = System.getProperty("java.io.tmpdir");
	if (tmpdir != null) {
	    dir = new File(tmpdir);
	    if (!dir.isDirectory()) {
		dir = null;
	    }
	}

	if (dir == null) {
	    // Used when java.io.tmpdir is unset or is not a directory: the current working directory.
	    dir = new File(".").getAbsoluteFile();
	}

	return dir;
    }
}
