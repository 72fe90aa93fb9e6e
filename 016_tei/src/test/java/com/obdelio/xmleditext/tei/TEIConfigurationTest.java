/*
 * Loads the tei.xxe configuration from src/dist, a path relative to the working directory, and
 * checks that it loads without errors. It then inspects the parts the configuration defines:
 * detection of TEI documents by namespace; the schema, style sheet and template that must exist as
 * files beside it; and the command and validate hook that must be bound to classes of this add-on.
 * The root helper parses an inline XML string so that detection can be tested without files.
 */
package com.obdelio.xmleditext.tei;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.RelaxngInfo;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.config.ValidateHookInfo;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class TEIConfigurationTest {
    private static Element root(String xml) throws Exception {
        return new DocumentLoader().load(new InputSource(new StringReader(xml)))
            .getRootElement();
    }

    private static boolean isFile(URL url) {
        return URLUtil.urlToFile(url).isFile();
    }

    @Test
    void configurationDetectsTEIAndBindsTheAddOnClasses() throws Exception {
        Loader loader = new Loader();
        Configuration config =
            loader.loadTranslated(FileUtil.fileToURL(new File("src/dist/tei.xxe")));
        // Checked first so that a broken configuration fails here rather than in a later cast or
        // lookup.
        assertEquals(0, loader.getErrors().length);
        assertEquals("TEI", config.getName());

        DetectInfo detect = (DetectInfo) config.get("detect");
        assertTrue(detect.match(root("<TEI xmlns='http://www.tei-c.org/ns/1.0'/>"),
                                SchemaKind.NONE, null, null, "xml", null));
        // The same root name without the TEI namespace must not match, so detection depends on the
        // namespace and not only on the local name.
        assertFalse(detect.match(root("<TEI/>"), SchemaKind.NONE, null, null, "xml", null));

        // The files which the configuration names ship beside it.
        RelaxngInfo relaxng = (RelaxngInfo) config.get("relaxng");
        assertTrue(relaxng.isCompactSyntax());
        assertTrue(isFile(relaxng.getLocation().url));
        assertTrue(isFile(((CssInfo) config.get("css")).getStyleSheetInfo()[0].url));
        assertTrue(isFile(((TemplateInfo) config.get("template")).getEntries()[0].location.url));

        CommandRegistry registry = new CommandRegistry();
        ((CommandInfo) config.get("command")).registerCommands(registry, new ArrayList<String>());
        assertTrue(registry.getCommand("tei.editIndexTerm") instanceof EditIndexTerm);

        // Only the first hook is checked.
        assertTrue(((ValidateHookInfo) config.get("validateHook")).getValidateHooks()[0]
                   instanceof ValidateHookImpl);
    }
}
