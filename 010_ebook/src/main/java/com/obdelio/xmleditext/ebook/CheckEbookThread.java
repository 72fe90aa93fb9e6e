/*
 * Runs an ebook check in the background by processing the document as a dry run. Messages go to
 * the dialog through a console helper, and the dialog is told whether processing returned a
 * document.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.ConsoleHelper2;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Document;

final class CheckEbookThread extends CheckDocThread
{
    private final ConsoleHelper2 consoleHelper;
    private final AppProcessor processor;
    private final File tmpDir;

    public CheckEbookThread(URL docURL, String[] profile,
                            CommandEnv commandEnv, CheckEbookDialog dialog)
    {
        super("CheckEbookThread", docURL, dialog);

        // Messages are routed to the dialog at INFO verbosity. The processor receives them through
        // a ConsoleCommandEnv wrapping the caller's environment.
        consoleHelper = new ConsoleHelper2(dialog);
        consoleHelper.setVerbosity(Console.MessageType.INFO);

        CommandEnv env = new ConsoleCommandEnv(commandEnv, consoleHelper);
        processor = new AppProcessor(env);
        processor.setProfile(profile);
        // Dry run: the document is processed only to report problems.
        processor.setDryRun(true);

        tmpDir = getTmpDir();
    }

    public void run()
    {
        Document ebook = null;
        // Element pointers are enabled only while processing. The finally block switches them off
        // again even when processing throws.
        LoaderImpl.setAddingElementPointer(true);

        try {
            ebook = processor.process(docURL, tmpDir);

        } catch (Throwable ex) {
            // Any throwable is reported to the dialog, and ebook stays null, which signals
            // failure.
            consoleHelper.error(ThrowableUtil.reason(ex));

        } finally {
            LoaderImpl.setAddingElementPointer(false);
        }

        dialog.checkComplete(ebook != null);
    }
}
