package com.obdelio.xmleditext.assembly;

import com.obdelio.domutil.ConsoleHelper2;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * Checks an assembly by realizing it into a temporary HTML file, with realized-document checking
 * enabled.
 */
final class CheckAssemblyThread extends CheckDocThread
{
    private final ConsoleHelper2 consoleHelper;
    private final AppProcessor processor;
    private final URL tmpURL;

    public
    CheckAssemblyThread(URL docURL,
                        String[] selectedOutput,
                        String[] profile,
                        CommandEnv commandEnv,
                        CheckAssemblyDialog dialog)
    {
        super("CheckAssemblyThread", docURL, dialog);

        consoleHelper = new ConsoleHelper2(dialog);
        consoleHelper.setVerbosity(Console.MessageType.INFO);

        CommandEnv env = new ConsoleCommandEnv(commandEnv, consoleHelper);

        processor = new AppProcessor(env);
        processor.setCheckRealizedDocument(true);

        // When null, no structure id or output format is set on the processor.
        if (selectedOutput != null) {
            processor.setProcessedStructId(selectedOutput[0]);
            processor.setOutputFormat(selectedOutput[1]);
        }

        processor.setProfile(profile);

        tmpURL = FileUtil.fileToURL(getTmpFile(docURL, "html"));
    }

    /* RUN */

    public void
    run()
    {
        Document processedDoc = null;

        // Element pointers are enabled only for this run; finally turns them off again even if
        // processing throws.
        LoaderImpl.setAddingElementPointer(true);
        try {
            processedDoc = processor.process(docURL, tmpURL);
        } catch (Throwable ex) {
            consoleHelper.error(ThrowableUtil.reason(ex));
        } finally {
            LoaderImpl.setAddingElementPointer(false);
        }

        dialog.checkComplete(processedDoc != null);
    }
}
