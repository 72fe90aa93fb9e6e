/*
 * Lists chapter's child element fields as choices, fills a FieldChooser with them, and checks the
 * OK button: a typed label that is not a choice fires no event, while "note" fires one event
 * carrying that name and its field, after which the text field is disabled.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.view.DocumentView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The field chooser of the insert, convert, wrap and replace commands.
 */
class FieldChooserTest {
    @TempDir
    Path dir;

    @Test
    void theTypedLabelChoosesTheFieldAndOnlyAKnownLabelIsAccepted() throws Exception {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title>" +
            "<chapter><title>C</title><para>P</para></chapter></book>");
        Element chapter = (Element) view.getDocument().getRootElement().getChild(1);
        FieldChoice[] choices = FieldChoice.list(
            DocumentTypeUtil.getElementType(chapter).getChildElementFields(),
            true, true, false, chapter);

        FieldChooser chooser = new FieldChooser(8, 20);
        List<FieldChooserEvent> events = new ArrayList<FieldChooserEvent>();
        chooser.addFieldChooserListener(events::add);

        chooser.fillForm(choices, chapter);
        chooser.getTextField().setText("paragraph");
        chooser.getOKButton().doClick();
        // The DTD allows only title, para and note in chapter, so "paragraph" matches no choice.
        assertTrue(events.isEmpty(), "not a choice");

        chooser.getTextField().setText("note");
        chooser.getOKButton().doClick();
        assertEquals(1, events.size());
        // The single event holds the choice made from the typed label.
        FieldChoice choice = events.get(0).choice;
        assertSame(Name.get("note"), choice.name);
        assertNotNull(choice.field);
        assertFalse(chooser.getTextField().isEnabled(), "the form is cleared");
    }
}
