/*
 * Creates a directory, including any missing parents, at a path that is substituted and resolved
 * against the working directory.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

import java.io.File;

public final class MkdirItem extends ProcessCommandItem {
    public MkdirItem(String path, boolean quiet) {
        this.path = path;
        this.quiet = quiet;
    }

    public MkdirItem copy() {
        return new MkdirItem(path, quiet);
    }

    public String getPath() {
        return path;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public String execute(Document document, File workingDir,
        String[] args, String allArgs, String[] variables,
        Console console) throws Exception
    {
        String pat = path;
        pat = substitute(pat, args, allArgs, variables);

        console.showMessage(Msg.msg("creatingDirectory", pat),
            Console.MessageType.INFO);

        File dir = resolve(pat, workingDir);

        // With quiet set, an existing directory is accepted without action. Without quiet, mkdirs
        // is still called, returns false for an existing directory, and the item fails with
        // cannotCreateDirectory.
        if (!dir.isDirectory() || !quiet) {
            if (!dir.mkdirs()) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotCreateDirectory", dir));
            }
        }

        return null;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private final String path;

    private final boolean quiet;
}
