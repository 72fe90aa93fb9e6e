/*
 * Checks the ebook add-on configuration file shipped in src/dist. The test loads it with no errors
 * and checks its name. It checks that its detect section accepts a root element in the ebook
 * namespace and rejects one in another namespace. It then registers the configuration's commands
 * in a fresh registry and checks that the bookDivision command and the document set factory are
 * instances of the add-on's own classes. The private helper parses an XML string and asks the
 * detect rule about its root element.
 */
package com.obdelio.xmleditext.ebook;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.config.Loader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The configuration shipped in src/dist (dist/addon/ebook/), loaded by the program.
 */
class EbookConfigurationTest
{
    private static boolean detects(DetectInfo detect, String xml) throws Exception
    {
        Element root = new DocumentLoader().load(new InputSource(new StringReader(xml)))
            .getRootElement();
        // The rule sees only the parsed root element, SchemaKind.NONE and the string "xml"; every
        // other argument is null, so the match can rest only on what the root element itself
        // carries.
        return detect.match(root, SchemaKind.NONE, null, null, "xml", null);
    }

    @Test
    void configurationDetectsEbooksAndBindsTheAddonClasses() throws Exception
    {
        Loader loader = new Loader();
        Configuration config = loader.loadTranslated(
            FileUtil.fileToURL(new File("src/dist/ebook.xxe")));

        // Load errors are checked first, so a broken configuration fails here and not later as a
        // cast or lookup failure on a missing section.
        assertEquals(0, loader.getErrors().length);
        assertEquals("Ebook Specification", config.getName());

        DetectInfo detect = (DetectInfo) config.get("detect");
        assertTrue(detects(detect, "<book xmlns='http://www.obdelio.com/schema/ebook'/>"));
        // Same local name "book" but another namespace: the detection must depend on the
        // namespace, not on the element name alone.
        assertFalse(detects(detect, "<book xmlns='http://docbook.org/ns/docbook'/>"));

        CommandRegistry registry = new CommandRegistry();
        ((CommandInfo) config.get("command")).registerCommands(registry, new ArrayList<String>());
        // The command is looked up under its "ebook." qualified name, so this also checks the name
        // the configuration registers it under.
        assertTrue(registry.getCommand("ebook.bookDivision") instanceof InsertOrEditBookDivision);

        DocumentSetFactoryInfo docSet = (DocumentSetFactoryInfo) config.get("documentSetFactory");
        assertTrue(docSet.getDocumentSetFactory() instanceof PageSetFactory);
    }
}
