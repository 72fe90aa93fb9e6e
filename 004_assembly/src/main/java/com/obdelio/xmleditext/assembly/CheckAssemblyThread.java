/*
 * Runs one assembly check. The constructor builds an AppProcessor that checks the realized
 * document with the chosen output selection and profile, and routes its messages to the dialog
 * through ConsoleHelper2. run processes the document into a temporary HTML file and tells the
 * dialog whether a document was produced. For a document not yet on disk, its copy is first saved
 * to a temporary XML file and processed from there.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.domutil.ConsoleHelper2;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Document;

final class CheckAssemblyThread extends CheckDocThread
{
    private final ConsoleHelper2 consoleHelper;
    private final AppProcessor processor;
    private final URL tmpURL;
    private final com.obdelio.xml.doc.Document newDocument;

    public
    CheckAssemblyThread(URL docURL,
                        com.obdelio.xml.doc.Document newDocument,
                        String[] selectedOutput,
                        String[] profile,
                        CommandEnv commandEnv,
                        CheckAssemblyDialog dialog)
    {
        super("CheckAssemblyThread", docURL, dialog);

        consoleHelper = new ConsoleHelper2(dialog);
        // INFO verbosity lets informational messages, not only errors, reach the dialog.
        consoleHelper.setVerbosity(Console.MessageType.INFO);

        CommandEnv env = new ConsoleCommandEnv(commandEnv, consoleHelper);

        processor = new AppProcessor(env);
        processor.setCheckRealizedDocument(true);

        // With no saved selection, the processor keeps whatever structure id and output format it
        // starts with.
        if (selectedOutput != null) {
            processor.setProcessedStructId(selectedOutput[0]);
            processor.setOutputFormat(selectedOutput[1]);
        }

        processor.setProfile(profile);

        tmpURL = FileUtil.fileToURL(getTmpFile(docURL, "html"));
        this.newDocument = newDocument;
    }

    /* RUN */

    public void
    run()
    {
        Document processedDoc = null;

        // Makes AppXLoader attach element pointers during this run; the finally block turns the
        // flag off again even if processing throws.
        LoaderImpl.setAddingElementPointer(true);
        try {
            URL url = docURL;
            if (newDocument != null) {
                // Saved to a temporary file, its location kept as xml:base.
                DocumentWriter.addXMLBase(newDocument, true);
                File file = getTmpFile(docURL, "xml");
                SaveDocument.save(newDocument, file);
                url = FileUtil.fileToURL(file);
            }
            processedDoc = processor.process(url, tmpURL);
        } catch (Throwable ex) {
            consoleHelper.error(ThrowableUtil.reason(ex));
        } finally {
            LoaderImpl.setAddingElementPointer(false);
        }

        dialog.checkComplete(processedDoc != null);
    }
}
