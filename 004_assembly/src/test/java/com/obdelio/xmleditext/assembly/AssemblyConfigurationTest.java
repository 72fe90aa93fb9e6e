/*
 * Loads the assembly add-on configuration from its source file and checks that it loads with no
 * errors and carries the expected name. Its detection is expected to accept a DocBook assembly
 * root and reject a DocBook article. Its command entry is expected to register SelectOutput as
 * "assembly.selectOutput", and its document-set entry to give a TopicSetFactory.
 */
package com.obdelio.xmleditext.assembly;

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
 * The configuration shipped in src/dist (dist/addon/assembly/), loaded by the program.
 */
class AssemblyConfigurationTest
{
    /**
     * Parses xml into a document and matches its root element against detect, with no schema kind,
     * the extension "xml" and null for the other arguments.
     */
    private static boolean detects(DetectInfo detect, String xml) throws Exception
    {
        Element root = new DocumentLoader().load(new InputSource(new StringReader(xml)))
            .getRootElement();
        return detect.match(root, SchemaKind.NONE, null, null, "xml", null);
    }

    @Test
    void configurationDetectsAssembliesAndBindsTheAddonClasses() throws Exception
    {
        Loader loader = new Loader();
        // The path is relative to the working directory, so the test has to run from the module's
        // directory.
        Configuration config = loader.loadTranslated(
            FileUtil.fileToURL(new File("src/dist/assembly.xxe")));

        assertEquals(0, loader.getErrors().length);
        assertEquals("DocBook Assembly 5.2", config.getName());

        DetectInfo detect = (DetectInfo) config.get("detect");
        assertTrue(detects(detect, "<assembly xmlns='http://docbook.org/ns/docbook'/>"));
        assertFalse(detects(detect, "<article xmlns='http://docbook.org/ns/docbook'/>"));

        CommandRegistry registry = new CommandRegistry();
        ((CommandInfo) config.get("command")).registerCommands(registry, new ArrayList<String>());
        assertTrue(registry.getCommand("assembly.selectOutput") instanceof SelectOutput);

        DocumentSetFactoryInfo docSet = (DocumentSetFactoryInfo) config.get("documentSetFactory");
        assertTrue(docSet.getDocumentSetFactory() instanceof TopicSetFactory);
    }
}
