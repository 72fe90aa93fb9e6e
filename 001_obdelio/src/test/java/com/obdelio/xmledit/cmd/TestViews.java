/*
 * Writes a fixed book DTD and a document body into a directory, loads it and fails on any load
 * error, then shows it in a document view whose registry holds the editor commands. run drives a
 * command the way a binding does: prepare first, then execute with the same parameter. Tests share
 * these helpers so that each one starts from a valid document in a working view.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Loads a document checked against a small DTD and shows it in a document view without a dialog
 * parent, the editor commands being registered as the editor does.
 */
public final class TestViews {
    private TestViews() {
    }

    /**
     * Both files are rewritten on every call, so each test gets the same DTD with its own body.
     */
    public static DocumentView load(Path dir, String body) throws Exception {
        Files.writeString(dir.resolve("book.dtd"),
            "<!ELEMENT book (title, chapter+)>\n" +
            "<!ATTLIST book id ID #REQUIRED>\n" +
            "<!ELEMENT title (#PCDATA)>\n" +
            "<!ELEMENT chapter (title, (para | note)*)>\n" +
            "<!ATTLIST chapter id ID #IMPLIED ref IDREF #IMPLIED>\n" +
            "<!ELEMENT para (#PCDATA | em)*>\n" +
            "<!ELEMENT em (#PCDATA)>\n" +
            "<!ELEMENT note EMPTY>\n");
        Path file = dir.resolve("doc.xml");
        Files.writeString(file, "<!DOCTYPE book SYSTEM \"book.dtd\">\n" + body);
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        // Only the first error list is checked below; any error there stops the test before a view
        // exists.
        Document doc = LoadDocument.load(file.toUri().toURL(), 0, null, errors,
                                         new ArrayList<LoadError>());
        if (!errors.isEmpty()) {
            throw new IllegalStateException(errors.toString());
        }
        return show(doc);
    }

    public static DocumentView show(Document doc) {
        CommandEnv env = new ConsoleCommandEnv(new CommandEnv());
        // The commands are registered on the environment's registry before the pane and its view
        // are built from it.
        MostCommands.registerWith(env.getCommandRegistry());
        DocumentView view = new DocumentPane(env).getDocumentView();
        view.setDocument(doc);
        return view;
    }

    /**
     * Prepares then executes command as a binding does; null if it cannot be prepared.
     */
    public static CommandResult run(DocumentView view, String command, String parameter) {
        Command cmd = view.getCommandRegistry().getCommand(command);
        // A refused prepare returns null, which tests read as "the command did not apply".
        if (!cmd.prepareCommand(view, parameter, -1, -1)) {
            return null;
        }
        // Runs only after prepare has accepted the same view and parameter.
        return cmd.executeCommand(view, parameter, -1, -1);
    }
}
