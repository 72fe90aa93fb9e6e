/*
 * Deletes the files and directories that match a pattern after substitution, resolving it against
 * the working directory and expanding it with glob. Directories are removed only when recurse is
 * set. The quiet flag skips matches that do not exist instead of failing on them.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

public final class DeleteItem extends ProcessCommandItem {
    public DeleteItem(String pattern, boolean recurse, boolean quiet) {
        this.pattern = pattern;
        this.recurse = recurse;
        this.quiet = quiet;
    }

    public DeleteItem copy() {
        return new DeleteItem(pattern, recurse, quiet);
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isRecursive() {
        return recurse;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public String execute(Document document, File workingDir,
        String[] args, String allArgs, String[] variables,
        Console console) throws Exception
    {
        String pat = pattern;
        pat = substitute(pat, args, allArgs, variables);

        console.showMessage(Msg.msg("deletingFiles", pat),
            Console.MessageType.INFO);

        // glob may return several files for a wildcard pattern, and the loop deletes them in array
        // order.
        File[] files = glob(resolve(pat, workingDir));

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];

            // With quiet set, a missing match is skipped silently. Without it, a missing "out.tmp"
            // is not a directory, delete returns false and cannotDeleteFile is thrown.
            if (file.exists() || !quiet) {
                if (file.isDirectory()) {
                    // A directory match without recurse aborts the item, and files already deleted
                    // earlier in the loop stay deleted.
                    if (!recurse) {
                        throw new ProcessCommandItemException(
                            Msg.msg("willNotDeleteDir", file));
                    }

                    if (!FileUtil.doDeleteFileOrDir(file)) {
                        throw new ProcessCommandItemException(
                            Msg.msg("cannotDeleteDir", file));
                    }
                } else {
                    if (!file.delete()) {
                        throw new ProcessCommandItemException(
                            Msg.msg("cannotDeleteFile", file));
                    }
                }
            }
        }

        return null;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private final String pattern;

    private final boolean recurse;
    private final boolean quiet;
}
