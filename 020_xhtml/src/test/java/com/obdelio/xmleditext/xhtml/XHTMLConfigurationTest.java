/*
 * Loads the XHTML configuration file from src/dist with a Loader and checks, after an error-free
 * load, each part it declares: detection accepts an html root in the XHTML namespace and rejects
 * one without a namespace, the DTD, style sheet and first template it names are existing files,
 * its command part registers the add-on's command classes under their names, and its attribute
 * editor part binds the class attribute to ClassChoicesFactory. Each part is fetched by its
 * element name and cast to its Info type before use.
 */
package com.obdelio.xmleditext.xhtml;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmleditapp.config.AttributeEditorInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.DtdInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditext.xhtml.iframe.EditIframe;
import com.obdelio.xmleditext.xhtml.table.HTMLTableEdit;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class XHTMLConfigurationTest {
    /**
     * Parses the markup from a string and returns only its root element, which is all the detect
     * test needs.
     */
    private static Element root(String xml) throws Exception {
        return new DocumentLoader().load(new InputSource(new StringReader(xml)))
            .getRootElement();
    }

    /**
     * True only if the URL maps to an existing regular file, so a directory or a missing path
     * fails the check.
     */
    private static boolean isFile(URL url) {
        return URLUtil.urlToFile(url).isFile();
    }

    @Test
    void configurationDetectsXHTMLAndBindsTheAddOnClasses() throws Exception {
        Loader loader = new Loader();
        Configuration config =
            loader.loadTranslated(FileUtil.fileToURL(new File("src/dist/xhtml.xxe")));
        // Any load error fails here first, before a partly built configuration could make the
        // later checks fail for another reason.
        assertEquals(0, loader.getErrors().length);
        assertEquals("XHTML", config.getName());

        DetectInfo detect = (DetectInfo) config.get("detect");
        assertTrue(detect.match(root("<html xmlns='http://www.w3.org/1999/xhtml'/>"),
                                SchemaKind.NONE, null, null, "html", null));
        // Same arguments with only the namespace removed: the local name html alone does not
        // satisfy detection.
        assertFalse(detect.match(root("<html/>"), SchemaKind.NONE, null, null, "html", null));

        // The files which the configuration names ship beside it.
        assertTrue(isFile(((DtdInfo) config.get("dtd")).getSystemId().url));
        assertTrue(isFile(((CssInfo) config.get("css")).getStyleSheetInfo()[0].url));
        assertTrue(isFile(((TemplateInfo) config.get("template")).getEntries()[0].location.url));

        // A fresh registry holds only what this configuration registers, so each lookup below can
        // only succeed through it.
        CommandRegistry registry = new CommandRegistry();
        ((CommandInfo) config.get("command")).registerCommands(registry, new ArrayList<String>());
        assertTrue(registry.getCommand("xhtml.preview") instanceof Preview);
        assertTrue(registry.getCommand("xhtml.editImageMap") instanceof EditImageMap);
        assertTrue(registry.getCommand("xhtml.tableEdit") instanceof HTMLTableEdit);
        assertTrue(registry.getCommand("xhtml.editIframe") instanceof EditIframe);

        ((AttributeEditorInfo) config.get("attributeEditor")).registerExtensions("XHTML");
        // registerExtensions files the entries under the key "XHTML", and the static getExtensions
        // reads them back under the same key.
        AttributeEditorInfo.Entry entry = AttributeEditorInfo.getExtensions("XHTML")[0];
        // assertSame requires the very same Name instance as the constant, not merely an equal
        // name.
        assertSame(Name.CLASS, entry.attributeName);
        assertTrue(entry.extension instanceof ClassChoicesFactory);
    }
}
