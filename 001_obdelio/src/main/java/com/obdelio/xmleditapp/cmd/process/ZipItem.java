/*
 * Writes a ZIP archive whose contents come from several file sets. execute substitutes and
 * resolves the archive path, opens the output stream, and delegates to zipFilesOrDelete. That
 * method runs zipFiles and, on any failure, closes the stream and deletes the partial archive.
 * zipFiles resolves each set's base directory, globs its pattern against that directory, adds each
 * match, and recurses into directories through addAll. One set of canonical files is shared across
 * all sets, so a file is added at most once and the archive never includes itself.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.Zip;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipOutputStream;

/**
 * Creates a ZIP archive containing the specified sets of files.
 */
public class ZipItem extends ProcessCommandItem {
    /** A set of files. */
    public static final class FileSet {
        public final String files;
        public final String baseDir;
        /**
         * Passed to Zip.Archive.add for every entry of this set, including the contents of matched
         * directories.
         */
        public final boolean store;

        public FileSet(String files, String baseDir, boolean store) {
            this.files   = files;
            this.baseDir = baseDir;
            this.store   = store;
        }
    }

    protected final String archive;
    protected final FileSet[] fileSets;

    public ZipItem(String archive, FileSet[] fileSets) {
        this.archive  = archive;
        this.fileSets = fileSets;
    }

    public ZipItem copy() {
        return new  ZipItem(archive, fileSets);
    }

    public String getArchive() {
        return archive;
    }

    public FileSet[] getFileSets() {
        return fileSets;
    }

    public String execute(Document document, File workingDir,
			  String[] args, String allArgs,
			  String[] variables, Console console)
        throws IOException, ProcessCommandItemException {
        String zipFile = substitute(archive, args, allArgs, variables);
	console.showMessage(Msg.msg("creatingZipArchive", "zip", zipFile),
                            Console.MessageType.INFO);

	File output = resolve(zipFile, workingDir);
	// The archive is resolved against the working directory, whereas the files of a file set are
	// resolved against its own baseDir.
	ZipOutputStream ostream = new ZipOutputStream(new FileOutputStream(output));

        zipFilesOrDelete(ostream, output, workingDir, args, allArgs, variables,
                         console);
        return null;
    }

    /**
     * Runs zipFiles; when it fails, closes ostream and deletes the partial archive.
     */
    protected void zipFilesOrDelete(ZipOutputStream ostream, File output, File workingDir,
                                    String[] args, String allArgs,
                                    String[] variables, Console console)
        throws IOException, ProcessCommandItemException {
        // done stays false if zipFiles throws anything, including unchecked exceptions. The
        // cleanup then runs and the original exception still propagates, because a close failure
        // is swallowed.
        boolean done = false;
        try {
            zipFiles(ostream, output, workingDir, args, allArgs, variables,
                     console);
            done = true;
        } finally {
            if (!done) {
                try {
                    ostream.close();
                } catch (IOException ignored) {
                }
                output.delete();
            }
        }
    }

    protected void zipFiles(ZipOutputStream ostream, File output, File workingDir,
                            String[] args, String allArgs,
                            String[] variables, Console console)
        throws IOException, ProcessCommandItemException {
	Zip.Archive zipArchive = new Zip.Archive(ostream);

        HashSet processedFiles = new HashSet(); // Set<File>
        // Canonical form makes the archive match itself even when a pattern reaches it through a
        // different path spelling, such as "./out.zip" versus "out.zip".
        processedFiles.add(output.getCanonicalFile()); // The ZIP archive is not part of the ZIP itself.

	for (int i = 0; i < fileSets.length; ++i) {
	    FileSet fileSet = fileSets[i];
	    boolean store = fileSet.store;

            File baseDir = resolve(substitute(fileSet.baseDir, args, allArgs, variables), workingDir);
            // Every set needs an existing base directory. It is resolved against the working
            // directory, and the set's pattern is resolved against it.
            if (!baseDir.isDirectory()) {
                throw new ProcessCommandItemException(Msg.msg("notADir", baseDir));
            }

            String pattern = substitute(fileSet.files, args, allArgs, variables);
            File[] includeList = glob(resolve(pattern, baseDir));
            for (int ii = 0; ii < includeList.length; ++ii) {
        	File file = includeList[ii].getCanonicalFile();
        	// add returns false for a file already seen. A file covered by two overlapping sets is
        	// therefore stored once, with the first set's baseDir and store flag.
        	if (!processedFiles.add(file)) {
                    continue;
        	}

		// Note: does *not* filter out OS-specific files.

                console.showMessage(Msg.msg("addingToZip", file, output), Console.MessageType.INFO);

        	try {
                    zipArchive.add(file, baseDir, store);
                } catch(IllegalArgumentException e) {
                    throw new ProcessCommandItemException(Msg.msg(
                        "cannotAddToZip", file, baseDir, output,
                        ThrowableUtil.reason(e)));
                }

                // The directory entry itself is added first, then its whole subtree, all relative
                // to the same baseDir.
                if (file.isDirectory()) {
                    addAll(file, baseDir, output, zipArchive, store, processedFiles, console);
                }
            }
	}

	// Reached only when every set succeeded; on failure the caller closes the raw stream instead.
	zipArchive.close();
    }

    private void addAll(File dir, File baseDir, File output,
			Zip.Archive zipArchive, boolean store,
			HashSet<File> processedFiles, Console console)
	throws IOException, ProcessCommandItemException  {
        File[] includeList = FileUtil.checkedListFiles(dir);

        for (int i = 0; i < includeList.length; ++i) {
            File file = includeList[i].getCanonicalFile();
            // Because paths are canonical, a link back to a directory already added resolves to
            // that directory and is skipped, which also stops the recursion.
            if (!processedFiles.add(file)) {
                continue;
            }

            // Note: does *not* filter out OS-specific files.

            console.showMessage(Msg.msg("addingToZip", file, output), Console.MessageType.INFO);

            try {
                zipArchive.add(file, baseDir, store);
            } catch(IllegalArgumentException e) {
                throw new ProcessCommandItemException(Msg.msg(
                    "cannotAddToZip", file, baseDir, output,
                    ThrowableUtil.reason(e)));
            }

            if (file.isDirectory()) {
                addAll(file, baseDir, output, zipArchive, store, processedFiles, console);
            }
        }
    }
}
