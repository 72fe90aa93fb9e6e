/*
 * Opens a file through an App whose preferences live in the temporary directory. It then appends
 * text inside one beginEdit/endEdit pair, sends a prefixes-changed event and undoes the edit.
 * isSaveNeeded must stay true after the undo, since the prefix change is not part of what was
 * undone.
 */
package com.obdelio.xmleditapp.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.PrefixesChangedEvent;
import com.obdelio.xmledit.edit.UndoManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenedDocumentTest {
    @TempDir
    Path dir;

    @Test
    void aPrefixChangeStillNeedsSavingAfterTheTextEditIsUndone() throws IOException {
        Path file = dir.resolve("doc.xml");
        Files.write(file, "<doc><p>hello</p></doc>".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> specs = new HashMap<String, Object>();
        // Preferences are stored under the temporary directory; initPreferences and initParts run
        // before any document is opened.
        specs.put("userPreferencesDirectory", dir.resolve("prefs").toFile());
        App app = new App(specs);
        app.initPreferences();
        app.initParts();

        OpenedDocument opened = new OpenedDocument(app);
        assertTrue(opened.open(file.toUri().toURL(), false));
        Document doc = opened.getDocument();
        TextNode text = (TextNode) doc.getRootElement().getFirstChildElement().getFirstChild();

        // The pair groups the append into one undoable edit, which undo() below reverses; the
        // prefix event is sent after endEdit, outside that edit.
        doc.beginEdit();
        text.appendText(" world");
        doc.endEdit();
        doc.notifyDocumentListeners(new PrefixesChangedEvent(app, doc));
        ((UndoManager) doc.getProperty(Constants.UNDO_MANAGER_PROPERTY)).undo();

        assertTrue(opened.isSaveNeeded());
    }
}
