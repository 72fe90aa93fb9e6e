/*
 * Runs the PasteFromWord command end to end on a DITA topic. A catalog rewrite maps the
 * paste-from-word: scheme onto src/dist so that the stylesheet named in the parameter can be
 * found. The topic is written to a temporary file and bound through an xml-model instruction to
 * the DITA add-on's schema. The file is then loaded into a document view, with the DOT mark placed
 * in its only paragraph. After prepareCommand and executeCommand, the saved XML must show the Word
 * paragraph pasted after that paragraph. It must also show each Word heading turned into a section
 * that is a sibling of the other.
 */
package com.obdelio.xmleditext.paste_from_word;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.cmd.MostCommands;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasteFromWordTest
{
    @Test
    void wordHeadingsArePastedIntoADITATopicAsSections(@TempDir Path dir) throws Exception
    {
        // As the add-on's catalog.xml does, and the parameter of DITA > Paste from Word.
        XMLCatalogs.addRewriteURIEntry("paste-from-word:", new File("src/dist/").toURI().toString());
        // The parameter names the stylesheet with -t, sets transform.pasting with -p, and passes
        // the HTML inline after --html=. The Generator meta and the MsoNormal classes are what
        // mark the HTML as coming from Word.
        String parameter = "-t paste-from-word:xslt/topic.xslt -p transform.pasting yes --html=" +
            "<html xmlns=\"http://www.w3.org/TR/REC-html40\"><head>" +
            "<meta name=Generator content=\"Microsoft Word 15\"></head><body>" +
            "<p class=MsoNormal>Intro.</p><h1>First</h1><p class=MsoNormal>One.</p>" +
            "<h2>Second</h2><p class=MsoNormal>Two.</p></body></html>";

        // The topic, checked against the DITA add-on's schema, which keeps sections out of a p.
        Path file = dir.resolve("t.dita");
        Files.writeString(file, "<?xml-model href='" +
                          new File("../008_dita/src/dist/rng/topic.rnc").toURI() + "'?>" +
                          "<topic id='t'><title>T</title><body><p>Here.</p></body></topic>");
        Document doc = LoadDocument.load(file.toUri().toURL(), 0, null,
                                         new ArrayList<LoadError>(), new ArrayList<LoadError>());
        CommandEnv env = new ConsoleCommandEnv(new CommandEnv());
        MostCommands.registerWith(env.getCommandRegistry());
        DocumentView view = new DocumentPane(env).getDocumentView();
        view.setDocument(doc);
        // The root's children are title (0) and body (1), and body's child 0 is the paragraph, so
        // this addresses the text "Here.". Offset 5 is its end, which places the paste after that
        // paragraph's text.
        view.getMarkManager().set("DOT", (TextNode) doc.getRootElement().getChildElement(1)
                                  .getChildElement(0).getFirstChild(), 5);

        PasteFromWord command = new PasteFromWord();
        // The command must accept the parameter in prepareCommand before executeCommand is run
        // with the same arguments.
        assertTrue(command.prepareCommand(view, parameter, -1, -1));
        assertTrue(CommandResult.isDone(command.executeCommand(view, parameter, -1, -1)));

        String xml = SaveDocument.toString(doc.getRootElement(), -1);
        // Passing xml as the message shows the whole saved document when the expected fragment is
        // missing.
        assertTrue(xml.contains("<p>Here.</p><p>Intro.</p>" +
                                "<section><title>First</title><p>One.</p></section>" +
                                "<section><title>Second</title><p>Two.</p></section></body>"), xml);
    }
}
