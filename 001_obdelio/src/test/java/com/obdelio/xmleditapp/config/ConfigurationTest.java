/*
 * Loads configuration files written to a temporary directory through Loader.loadTranslated, then
 * inspects the parsed parts, which config.get returns by element name. The tests cover an include
 * with "$c" substitution and the document detection rules. They also cover errors reported with
 * their location while the rest still loads, and include cycles. Last come tool-bar buttons with a
 * text-style tool and a save-and-reload round trip. Errors are read from the same Loader after
 * each load.
 */
package com.obdelio.xmleditapp.config;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.FalseCommand;
import com.obdelio.xmleditapp.desktop.toolbar.TextStyleToggle;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ConfigurationTest {
    /**
     * The root element is left unclosed so that each file can add attributes such as name before
     * its ">".
     */
    private static final String HEAD =
        "<configuration xmlns='http://www.obdelio.com/xmleditor/schema/configuration'";

    @TempDir
    Path dir;

    /**
     * Writes the content as UTF-8 into the temporary directory and returns the file's URL, which
     * relative locations inside the file resolve against.
     */
    private URL write(String fileName, String content) throws Exception {
        File file = dir.resolve(fileName).toFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileUtil.fileToURL(file);
    }

    /**
     * Parses an XML string and returns its root element, used as input for the detection rules.
     */
    private static Element root(String xml) throws Exception {
        return new DocumentLoader().load(new InputSource(new StringReader(xml)))
            .getRootElement();
    }

    @Test
    void configurationWithIncludeLoadsAndDetectsItsDocuments() throws Exception {
        // The included file holds a CSS entry and a command whose name begins with "$c".
        write("common.xxe", HEAD + ">\n"
             + "<css name='Default' location='doc.css'/>\n"
             + "<command name='$c.nothing'><class>"
             + FalseCommand.class.getName() + "</class></command>\n"
             + "</configuration>");
        Loader loader = new Loader();
        Configuration config = loader.loadTranslated(write("doc.xxe", HEAD + " name='Doc' mimeType='text/x-doc'>\n"
            + "<detect><rootElementNamespace>urn:doc</rootElementNamespace>"
            + "<or><rootElementLocalName>doc</rootElementLocalName>"
            + "<fileNameExtension>doc</fileNameExtension></or></detect>\n"
            + "<schema><location>urn:doc doc.xsd</location></schema>\n"
            + "<template name='Blank' location='blank.xml' category='Docs/Simple'/>\n"
            + "<include location='common.xxe'/>\n"
            + "</configuration>"));

        assertEquals(0, loader.getErrors().length);
        assertEquals("Doc", config.getName());
        assertEquals("text/x-doc", config.getMIMEType());

        SchemaInfo schema = (SchemaInfo) config.get("schema");
        // "urn:doc doc.xsd" pairs a namespace with a relative path, and the path resolves against
        // the directory of doc.xxe.
        assertTrue(schema.getLocations()[0].url.toExternalForm().endsWith("/doc.xsd"));

        TemplateInfo.Entry template = ((TemplateInfo) config.get("template")).getEntries()[0];
        // The category "Docs/Simple" is split at "/" into two levels.
        assertArrayEquals(new String[] {"Docs", "Simple"}, template.category);
        // write("x", "") only supplies a URL in the same directory, against which "blank.xml"
        // gives the expected template location.
        assertEquals(new URL(write("x", ""), "blank.xml"), template.location.url);

        // From the included configuration, "$c" replaced by the name of the including one.
        CssInfo css = (CssInfo) config.get("css");
        assertEquals("Default", css.getStyleSheetInfo()[0].getTitle());
        CommandRegistry registry = new CommandRegistry();
        ((CommandInfo) config.get("command")).registerCommands(registry, new ArrayList<String>());
        // "$c.nothing" from common.xxe is registered as "Doc.nothing".
        assertTrue(registry.getCommand("Doc.nothing") instanceof FalseCommand);

        DetectInfo detect = (DetectInfo) config.get("detect");
        // The rule needs namespace urn:doc and either the local name doc or the extension doc. The
        // first root matches by name and the second by extension "doc". The third has neither, and
        // the fourth has no namespace.
        assertTrue(detect.match(root("<doc xmlns='urn:doc'/>"), SchemaKind.NONE,
                                null, null, "xml", null));
        assertTrue(detect.match(root("<book xmlns='urn:doc'/>"), SchemaKind.NONE,
                                null, null, "doc", null));
        assertFalse(detect.match(root("<book xmlns='urn:doc'/>"), SchemaKind.NONE,
                                 null, null, "xml", null));
        assertFalse(detect.match(root("<doc/>"), SchemaKind.NONE, null, null, "xml", null));
    }

    @Test
    void errorIsReportedWithItsLocationAndTheRestIsLoaded() throws Exception {
        Loader loader = new Loader();
        Configuration config = loader.loadTranslated(write("bad.xxe", HEAD + " name='Bad'>\n"
            + "<css name='Default' location='doc.css'/>\n"
            + "<template name='NoLocation'/>\n"
            + "<unknownThing/>\n"
            + "</configuration>"));

        LoadError[] errors = loader.getErrors();
        // In bad.xxe the third line holds the template with no location and the fourth the unknown
        // element; the css line before them is valid.
        assertEquals(2, errors.length);
        assertEquals(3, errors[0].lineNumber);
        String message = errors[0].getMessageWithLocation();
        assertTrue(message.contains("bad.xxe:3:"), message);
        assertTrue(message.contains("location"), message);
        assertEquals(4, errors[1].lineNumber);

        // The faulty template entry is dropped, while the valid css entry is kept.
        assertNull(config.get("template"));
        assertNotNull(config.get("css"));
    }

    @Test
    void includeCycleLoadsEachConfigurationOnce() throws Exception {
        Loader loader = new Loader();
        // b.xxe includes a.xxe, which in turn includes b.xxe.
        write("b.xxe", HEAD + "><include location='a.xxe'/>"
              + "<template name='FromB' location='b.xml'/></configuration>");
        Configuration config = loader.loadTranslated(write("a.xxe", HEAD + " name='A'>"
              + "<include location='b.xxe'/></configuration>"));

        assertEquals(0, loader.getErrors().length);
        // Exactly one template means b.xxe was read once despite the cycle.
        assertEquals(1, ((TemplateInfo) config.get("template")).getEntries().length);
    }

    @Test
    void textStyleToolGetsItsCommandOrMenuAndSortsItsStyles() throws Exception {
        // Both buttons use TextStyleToggle: the first binds one command with parameter "b", and
        // the second has a boolean property and a menu of two styles.
        String tool = "<class>" + TextStyleToggle.class.getName() + "</class>";
        Loader loader = new Loader();
        Configuration config = loader.loadTranslated(write("t.xxe", HEAD + " name='T'><toolBar>"
            + "<button toolTip='Bold'>" + tool
            + "<command name='toggleTextStyle' parameter='b'/></button>"
            + "<button>" + tool + "<property name='toggleShowsLabel' type='boolean' value='true'/>"
            + "<menu><item label='Italic' parameter='i'/><item label='Bold' parameter='b'/></menu>"
            + "</button></toolBar></configuration>"));

        assertEquals(0, loader.getErrors().length);
        ToolBarInfo.ItemSpec[] items =
            ((ToolBarInfo) config.get("toolBar")).getToolBarSpec(null).getItems();
        ToolBarInfo.ButtonSpec single = (ToolBarInfo.ButtonSpec) items[0];
        assertEquals("toggleTextStyle", single.commandName);
        assertEquals("b", single.commandParameter);

        ToolBarInfo.ButtonSpec menu = (ToolBarInfo.ButtonSpec) items[1];
        assertEquals("i", menu.menu[0].commandParameter);
        // The copy keeps the toggleShowsLabel property set in the configuration.
        TextStyleToggle toggle = ((TextStyleToggle) menu.tool).copyTool();
        assertTrue(toggle.getToggleShowsLabel());
        // Two styles are sorted when the tool is set up.
        toggle.initTool(menu, config, null, null);
        assertEquals(0, toggle.current);
    }

    @Test
    void savedConfigurationLoadsBackItsToolButtonsAndSchemaSyntax() throws Exception {
        Loader loader = new Loader();
        Configuration config = loader.loadTranslated(write("s.xxe", HEAD + " name='S'>"
            + "<relaxng location='s.rnc' compactSyntax='false'/><toolBar><button>"
            + "<class>" + TextStyleToggle.class.getName() + "</class>"
            + "<command name='toggleTextStyle' parameter='b'/></button></toolBar>"
            + "</configuration>"));
        File saved = dir.resolve("saved.xxe").toFile();
        // The configuration is saved as UTF-8 and read back with a new Loader, so errors from the
        // first load are not counted again.
        config.save(null, "UTF-8", saved);

        loader = new Loader();
        config = loader.loadTranslated(FileUtil.fileToURL(saved));
        assertEquals(0, loader.getErrors().length);
        // Both the schema's compactSyntax='false' and the button's tool class and command survive
        // the round trip.
        assertFalse(((RelaxngInfo) config.get("relaxng")).isCompactSyntax());
        ToolBarInfo.ButtonSpec button = (ToolBarInfo.ButtonSpec)
            ((ToolBarInfo) config.get("toolBar")).getToolBarSpec(null).getItems()[0];
        assertTrue(button.tool instanceof TextStyleToggle);
        assertEquals("toggleTextStyle", button.commandName);
    }
}
