/*
 * Uploads files to a remote location given by a base URL. execute substitutes the base and
 * normalizes its trailing slash. It then turns each CopyAction into pairs of URLs, a local source
 * followed by its destination, expanding patterns and recursing into directories through addAll.
 * It checks that every destination shares the base's root and that the base protocol is
 * registered, then passes the list to FileTransfer with a progress monitor. That monitor forwards
 * messages to the console and asks the transfer to stop once a stop is requested.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Uploads files to the location specified by a base URL.
 */
public final class UploadItem extends ProcessCommandItem {
    /**
     * One upload rule: a file path or pattern to send, and where it goes relative to the base URL.
     */
    public static final class CopyAction {
        private final String  pattern;
        private final String  destination;
        private final boolean singleFile;

        /**
         * If singleFile is true then destination=file name => file is copied
         * to base + destination. Otherwise destination=directory => files are
         * copied to base + destination (a '/' is appended if missing).
         */
        public CopyAction(String pattern, String destination,
                          boolean singleFile) {
            this.pattern     = pattern;
            this.destination = destination;
            this.singleFile  = singleFile;
        }

        public String getPattern() {
            return pattern;
        }

        public String getDestination() {
            return destination;
        }

        public boolean isSingleFile() {
            return singleFile;
        }
    }

    private final String base;
    private final CopyAction[] copyActions;

    public UploadItem(String base, CopyAction[] copyActions) {
        this.base        = base;
        this.copyActions = copyActions;
    }

    public UploadItem copy() {
        return new  UploadItem(base, copyActions);
    }

    public String getBase() {
        return base;
    }

    public CopyAction[] getCopyActions() {
        return copyActions;
    }

    public String execute(Document doc, File workingDir,
			  String[] args, String allArgs,
			  String[] variables, final Console console)
	throws Exception {
	String baseStr = substitute(base, args, allArgs, variables);

	if (baseStr.endsWith("//") && baseStr.length() > 2) {
	    baseStr = baseStr.substring(0, baseStr.length() - 1);
	} else if (!baseStr.endsWith("/")) {
	    baseStr += '/';
	}

        URL base = URLUtil.createURL(baseStr);

        console.showMessage(Msg.msg(
	    "uploadingFilesTo", URLUtil.toDisplayForm(base)), Console.MessageType.INFO);

        // Prepare URL[] arrays and upload.

        ArrayList urlList = new ArrayList(); // ArrayList<URL>

        // urlList is built as a flat sequence source0, dest0, source1, dest1, and so on. The root
        // check below and FileTransfer both rely on this even/odd layout.
        for (CopyAction copyAction : copyActions) {
            if (copyAction.singleFile) {
                String fileStr = substitute(copyAction.pattern, args, allArgs, variables);
                File input = resolve(fileStr, workingDir);
                // A path that is not an existing file is globbed. It is accepted only when exactly
                // one regular file matches; zero or several matches end the whole upload with an
                // error before anything is sent.
                if (!input.isFile()) {
                    File[] inputFileList = glob(input);
                    if (inputFileList.length == 1 && inputFileList[0].isFile()) {
                        input = inputFileList[0];
                    } else {
		        throw new ProcessCommandItemException(
			    Msg.msg("notAFile", input));
                    }
                }

                urlList.add(FileUtil.fileToURL(input));

                String dest = substitute(copyAction.destination, args, allArgs, variables);
                urlList.add(URLUtil.createURL(base, dest));
            } else {
                String pattern = substitute(copyAction.pattern, args, allArgs, variables);
                File[] inputFileList = glob(resolve(pattern, workingDir));

                String dest = substitute(copyAction.destination, args, allArgs, variables);
		// A multi-file destination is a directory, so a trailing slash is forced so that each file
		// name is appended below it.
		if (!dest.endsWith("/")) {
		    dest += '/';
		}

		addAll(inputFileList, URLUtil.createURL(base, dest), urlList);
            }
        }

        int count = urlList.size();
        // If no actions matched any file, nothing is uploaded and no error is reported.
        if (count == 0) {
            return null;
        }

        URL[] sources = new URL[count];
        urlList.toArray(sources);

        URL root = URLUtil.getRoot(base);
        // Only odd indices hold destinations. Each must be on the same root as the base, because a
        // single transfer serves one root.
        for (int i = 1; i < sources.length; i += 2) {
            if (!URLUtil.sameRoot(sources[i], root)) {
                throw new ProcessCommandItemException(Msg.msg(
                    "useMultipleUploadItems", URLUtil.toDisplayForm(sources[i])));
            }
        }

        String protocol = base.getProtocol();
        // Checked after the URL list is built, so a bad pattern is reported before an unsupported
        // protocol.
        if (!DriveFactories.isRegisteredProtocol(protocol)) {
            throw new ProcessCommandItemException(
                Msg.msg("uploadProtocolNotSupported", protocol));
        }

        FileTransfer transfer = new FileTransfer(
            sources, null, 1, FileTransfer.Label.UPLOAD);

        // Each callback returns false once a stop is requested, which is how the transfer is asked
        // to abort. A non-null result is an error message and becomes an exception.
        String error = transfer.execute(new ProgressMonitor() {
            public void start() {
            }

            public boolean stepCount(int stepCount) {
                return !StoppableThread.stopIsRequested();
            }

            public boolean step(int i) {
                return !StoppableThread.stopIsRequested();
            }

            public boolean message(String msg,
                                   Console.MessageType messageType) {
                console.showMessage(msg, messageType);

                return !StoppableThread.stopIsRequested();
            }

            public void stop() {
            }
        });

	if (error != null) {
	    throw new ProcessCommandItemException(error);
	}

        return null;
    }

    /**
     * Appends a source/destination pair for each regular file and descends into directories,
     * creating a matching subdirectory URL. A directory whose listing is empty or null adds
     * nothing, so empty directories are not uploaded.
     */
    private static final void addAll(File[] fileList, URL destDir,
                                     ArrayList<URL> urlList) throws MalformedURLException {
        for (int i = 0; i < fileList.length; ++i) {
            File file = fileList[i];

            // Quote the file name for use as a URL path component.
            String fileName = URIComponent.quotePath(file.getName());

            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null && children.length > 0) {
                    // The slash makes the directory URL a container, so its children resolve
                    // inside it; "img" becomes "img/".
                    if (!fileName.endsWith("/")) {
                        fileName += '/';
                    }

                    addAll(children, URLUtil.createURL(destDir, fileName), urlList);
                }
            } else {
                urlList.add(FileUtil.fileToURL(file));
                urlList.add(URLUtil.newURL(destDir, fileName));
            }
        }
    }
}
