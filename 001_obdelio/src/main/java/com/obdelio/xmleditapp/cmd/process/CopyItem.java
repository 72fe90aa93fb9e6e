/*
 * Process-command step that copies the files or directories matched by a glob pattern to a
 * destination file or directory. Arguments and variables are substituted into both templates,
 * which are then resolved against the working directory. Each match is checked against copying
 * onto itself, then copied as a file or, when recursion is allowed, as a directory. The first
 * error aborts the step with a ProcessCommandItemException.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.IOException;

public final class CopyItem extends ProcessCommandItem
{
    private final String srcPattern;
    private final String dstPath;
    /**
     * Allows directories among the sources; without it a directory source is an error, or is
     * skipped when quiet is set.
     */
    private final boolean recurse;
    /**
     * Makes missing sources, and directories when recursion is off, get skipped instead of failing
     * the step.
     */
    private final boolean quiet;

    public CopyItem(String srcPattern,
                    String dstPath,
                    boolean recurse,
                    boolean quiet)
    {
        this.srcPattern = srcPattern;
        this.dstPath = dstPath;
        this.recurse = recurse;
        this.quiet = quiet;
    }

    public CopyItem copy()
    {
        return new CopyItem(srcPattern, dstPath, recurse, quiet);
    }

    public String getSourcePattern()
    {
        return srcPattern;
    }

    public String getDestinationPath()
    {
        return dstPath;
    }

    public boolean isRecursive()
    {
        return recurse;
    }

    public boolean isQuiet()
    {
        return quiet;
    }

    public String execute(
        Document document,
        File workingDir,
        String[] args,
        String allArgs,
        String[] variables,
        Console console)
        throws Exception
    {
        String srcTplt = substitute(srcPattern, args, allArgs, variables);
        String dstTplt = substitute(dstPath, args, allArgs, variables);

        console.showMessage(Msg.msg("copyingFiles", srcTplt, dstTplt),
            Console.MessageType.INFO);

        File[] srcFiles = glob(resolve(srcTplt, workingDir));
        File dstFile = resolve(dstTplt, workingDir);

        // With a directory destination each source keeps its own name inside it; otherwise dstFile
        // itself is the target of the copy.
        boolean dstIsDirectory = dstFile.isDirectory();

        // Several matches cannot all be copied to one file.
        if (srcFiles.length > 1 && !dstIsDirectory) {
            throw new ProcessCommandItemException(
                Msg.msg("copyDestinationNotADir", dstFile));
        }

        String reason;
        for (int i = 0; i < srcFiles.length; ++i) {
            File srcFile = srcFiles[i];
            if (!srcFile.exists() && quiet) {
                continue;
            }

            File dest = (!dstIsDirectory) ? dstFile :
                new File(dstFile, srcFile.getName());
            reason = null;
            try {
                // Ensure source and target are not the same.
                srcFile = srcFile.getCanonicalFile();
                dest = dest.getCanonicalFile();
                if (dest.equals(srcFile)) {
                    throw new IOException("cannot copy '" + srcFile +
                        "' to itself");
                }
            } catch (IOException ioe) {
                reason = ThrowableUtil.reason(ioe);
            }

            // Copying is tried only when the self-copy check produced no reason.
            if (reason == null) {
                if (srcFile.isDirectory()) {
                    if (!recurse) {
                        if (quiet) {
                            continue;
                        }
                        throw new ProcessCommandItemException(
                            Msg.msg("willNotCopyDir", srcFile));
                    }

                    try {
                        FileUtil.copyDir(srcFile, dest, false);
                    } catch (IOException ioe) {
                        reason = ThrowableUtil.reason(ioe);
                    }
                } else {
                    try {
                        FileUtil.copyFile(srcFile, dest);
                    } catch (IOException ioe) {
                        reason = ThrowableUtil.reason(ioe);
                    }
                }
            }

            // Any reason, from the check or from the copy itself, stops the loop before the
            // remaining sources are copied.
            if (reason != null) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotCopyFile", srcFile, dest, reason));
            }
        }

        return null;
    }
}
