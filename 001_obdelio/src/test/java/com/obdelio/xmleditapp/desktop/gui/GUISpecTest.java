/*
 * Loads GUI specifications and checks the sets of commands, actions, tools, parts and panes, and
 * the layout they produce. One is shipped as the resource /gui/DesktopApp.xxe_gui; smaller ones
 * are written to a temporary directory. load reads a first spec and merge applies a later one on
 * top. Errors come back as GUIError arrays or gather in errorList. One test scans the
 * application's Java sources for names they ask the GUI for by string, and requires each name to
 * be defined in the shipped spec.
 */
package com.obdelio.xmleditapp.desktop.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xmleditapp.desktop.GUIError;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GUISpecTest {
    @TempDir
    Path dir;

    /**
     * Wraps the body in an XML declaration and a gui root element, then returns the file's URL.
     */
    private URL write(String name, String body) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, ("<?xml version=\"1.0\"?>\n<gui>\n" + body + "</gui>\n")
                    .getBytes(StandardCharsets.UTF_8));
        return file.toUri().toURL();
    }

    /**
     * Gives the names of tool-bar references in their order, for comparing a group's contents.
     */
    private static List<String> names(ToolBarRef[] refs) {
        return Arrays.stream(refs).map(r -> r.name).collect(Collectors.toList());
    }

    @Test
    void shippedSpecLoadsWithWhatTheEditPaneNeedsCreatedBeforeIt() {
        URL url = GUISpec.class.getResource("/gui/DesktopApp.xxe_gui");
        assertNotNull(url);

        GUISpec spec = new GUISpec();
        GUIError[] errors = spec.load(url);
        assertEquals(0, errors.length, Arrays.toString(errors));

        // EditPane.initApp requires these commands and actions to exist before it.
        for (String command : new String[] { "replace", "insert", "convert", "wrap" }) {
            // Each of these command specs names a class in the desktop.edit package.
            assertTrue(((CommandSpec) spec.commandSet.get(command)).className
                       .startsWith("com.obdelio.xmleditapp.desktop.edit."));
        }
        // Each of these actions must be both defined and listed among the layout's hidden actions.
        List<String> hidden = Arrays.asList(spec.layout.hiddenActions);
        for (String action : new String[] { "replaceAction", "insertBeforeAction",
                "insertAction", "insertAfterAction", "convertAction", "wrapAction" }) {
            assertNotNull(spec.actionSet.get(action), action);
            assertTrue(hidden.contains(action), action);
        }
        assertEquals("menuBar", spec.layout.menuBar);
        assertEquals("editPane", spec.layout.leftPanes.panes[0].name);
    }

    @Test
    void everyPartTheCodeAsksForByNameIsInTheShippedSpec() throws IOException {
        GUISpec spec = new GUISpec();
        spec.load(GUISpec.class.getResource("/gui/DesktopApp.xxe_gui"));

        // Matches literal calls such as getPart("name") and captures the name; calls whose
        // argument is not a quoted run of letters are not counted.
        Pattern call = Pattern.compile(
            "(ensurePartIsVisible|getPart|getAction)\\(\"([A-Za-z]+)\"\\)");
        int found = 0;
        // The path is relative to the working directory, so the scan finds sources only when it
        // runs from the module root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/com/obdelio/xmleditapp"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java"))
                                  .collect(Collectors.toList())) {
                Matcher m = call.matcher(Files.readString(file));
                while (m.find()) {
                    String name = m.group(2);
                    ++found;
                    assertTrue(spec.partSet.containsKey(name) || spec.paneSet.containsKey(name)
                               || spec.actionSet.containsKey(name)
                               || spec.toolSet.containsKey(name)
                               || spec.menuItemsSet.containsKey(name),
                               file.getFileName() + " asks for " + name);
                }
            }
        }
        // More than ten matches keeps the check from passing when the pattern or path finds no
        // calls at all.
        assertTrue(found > 10);
    }

    @Test
    void customizationInsertsIntoAGroupAndKeepsTheRestOfTheLayout() throws IOException {
        // The base layout has a group holding tool bars a and b, a menu bar, and a left pane
        // placed at the bottom.
        URL base = write("base.xml",
            "<layout label='Base'><menuBar name='bar'/>\n" +
            "<topToolBars><group name='g'><toolBar name='a'/><toolBar name='b' stretch='2'/>" +
            "</group></topToolBars>\n" +
            "<leftPanes><pane name='p' atBottom='true'/></leftPanes></layout>\n");
        // insert='after a' places "extra" just after "a" inside the group instead of replacing the
        // tool bars.
        URL custom = write("custom.xml",
            "<layout><topToolBars insert='after a'><toolBar name='extra'/></topToolBars>" +
            "</layout>\n");

        GUISpec spec = new GUISpec();
        assertEquals(0, spec.load(base).length);
        GUIError[] errors = spec.merge(custom);
        assertEquals(0, errors.length, Arrays.toString(errors));

        LayoutSpec layout = spec.layout;
        Group group = (Group) layout.topToolBars.toolBars[0];
        // The group now reads a, extra, b, while the label, the menu bar and atBottom stay as the
        // base set them.
        assertEquals(Arrays.asList("a", "extra", "b"), names(group.toolBars));
        assertEquals("Base", layout.label);
        assertEquals("bar", layout.menuBar);
        assertTrue(layout.leftPanes.panes[0].atBottom);
    }

    @Test
    void aLayoutWithoutMergeReplacesTheEarlierOne() throws IOException {
        URL base = write("base.xml", "<layout label='Base'><menuBar name='bar'/></layout>\n");
        // With no insert directive the new layout replaces the old one whole, so the label becomes
        // "Other" and menuBar null.
        URL custom = write("custom.xml", "<layout label='Other'/>\n");

        GUISpec spec = new GUISpec();
        spec.load(base);
        spec.merge(custom);

        assertEquals("Other", spec.layout.label);
        assertEquals(null, spec.layout.menuBar);
    }

    @Test
    void errorsAreReportedWithTheirLineAndStopFurtherMerges() throws IOException {
        URL url = write("bad.xml",
            "<action name='noLabel'><class>x.Y</class></action>\n" +
            "<unknown/>\n" +
            "<tool name='t'/>\n" +
            "<action name='ok' label='OK'><class>x.Z</class></action>\n");

        GUISpec spec = new GUISpec();
        GUIError[] errors = spec.load(url);

        // The lines are sorted so the check does not depend on the order in which errors are
        // reported.
        int[] lines = Arrays.stream(errors).mapToInt(e -> e.lineNumber).sorted().toArray();
        assertArrayEquals(new int[] { 3, 4, 5 }, lines);
        assertFalse(spec.actionSet.containsKey("noLabel"));
        assertFalse(spec.toolSet.containsKey("t"));
        // Loading goes on after an error.
        assertTrue(spec.actionSet.containsKey("ok"));
        // After load has reported errors, merge on the same spec throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> spec.merge(url));
    }

    @Test
    void anIncludeInsideAKeptConditionalLoads() throws IOException {
        write("inc.xml", "<action name='included' label='Included'><class>x.Y</class></action>\n");
        // The include sits between if and endif processing instructions on java.version; the kept
        // branch loads inc.xml relative to outer.xml.
        URL url = write("outer.xml", "<?if java.version?><include location='inc.xml'/><?endif?>\n");

        GUISpec spec = new GUISpec();
        GUIError[] errors = spec.load(url);
        assertEquals(0, errors.length, Arrays.toString(errors));
        assertTrue(spec.actionSet.containsKey("included"));
    }

    @Test
    void nestedPreferencesSheetsReferencesDoNotEndTheList() throws IOException {
        // "all" refers to the list "sub" before "sub" is defined, then to a plain sheet; the
        // reference must not end the list, so "general" is still read.
        URL url = write("prefs.xml",
            "<preferencesSheets name='all' label='All'>" +
            "<preferencesSheets name='sub'/><preferencesSheet name='general'/>" +
            "</preferencesSheets>\n" +
            "<preferencesSheets name='sub'><preferencesSheet name='other'/></preferencesSheets>\n");

        GUISpec spec = new GUISpec();
        assertEquals(0, spec.load(url).length);

        PreferencesSheetsSpec all = (PreferencesSheetsSpec) spec.preferencesSheetsSet.get("all");
        assertEquals(2, all.sheets.length);
        // The reference to another list is marked nested, and the plain sheet is not.
        assertTrue(all.sheets[0].nested);
        assertEquals("general", all.sheets[1].name);
        assertFalse(all.sheets[1].nested);
        assertNotNull(spec.preferencesSheetsSet.get("sub"));
    }

    @Test
    void preferencesSheetsListsReferringToEachOtherAreReportedNotFollowed() throws IOException {
        // Lists a and b refer to each other; loading accepts this, and the cycle only shows when
        // the sheets are created.
        URL url = write("cycle.xml",
            "<preferencesSheets name='a'><preferencesSheets name='b'/></preferencesSheets>\n" +
            "<preferencesSheets name='b'><preferencesSheets name='a'/></preferencesSheets>\n");

        GUISpec spec = new GUISpec();
        assertEquals(0, spec.load(url).length);

        // Lists without a label add nothing to the App themselves.
        ((PreferencesSheetsSpec) spec.preferencesSheetsSet.get("a"))
            .createPreferencesSheets(null, spec, null);
        // Creating from "a" records exactly one error for the cycle in errorList.
        assertEquals(1, spec.errorList.size());
    }
}
