/*
 * Loads the book document before each test and checks attribute editing against the DTD: the
 * putAttribute and removeAttribute commands, the AttributeEditor form driven through its Swing
 * components, the IDREF choices drawn from the IDs of the document, and date-time values taken
 * through the date-time dialog's calendar and back. The form is reached by walking its component
 * tree, so the tests depend on the order of its text fields and on the action commands of its
 * buttons.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Attributes edited by the commands and by the attribute editor, checked against the DTD.
 */
class AttributeCommandsTest {
    private static final Name ID = Name.get("id");
    private static final Name REF = Name.get("ref");

    @TempDir
    Path dir;

    private DocumentView view;
    private Element book, chapter;

    @BeforeEach
    void setUp() throws Exception {
        view = TestViews.load(dir, "<book id='b'><title>T</title>" +
                              "<chapter><title>C</title><para>P</para></chapter></book>");
        book = view.getDocument().getRootElement();
        // The body has no white space, so index 0 is the title and index 1 the chapter.
        chapter = (Element) book.getChild(1);
    }

    @Test
    void putAttributeChecksTheValueAgainstTheDataType() {
        view.selectNode(chapter);
        // The parameter gives the attribute name, then the value; c1 is a valid ID.
        assertTrue(CommandResult.isDone(TestViews.run(view, "putAttribute", "id c1")));
        assertEquals("c1", chapter.getAttribute(ID));

        // A null result means prepare refused the value, and the chapter keeps c1.
        assertNull(TestViews.run(view, "putAttribute", "id 1bad"), "not an NCName");
        assertEquals("c1", chapter.getAttribute(ID));
    }

    @Test
    void aRequiredAttributeIsRemovedOnlyWhenForced() {
        view.selectNode(book);
        // id is #REQUIRED on book, so a plain removal is refused; the [force] option below lets it
        // through.
        assertNull(TestViews.run(view, "removeAttribute", "id"));
        assertTrue(CommandResult.isDone(TestViews.run(view, "removeAttribute", "[force] id")));
        assertNull(book.getAttribute(ID));
    }

    @Test
    void theEditorFormSetsTheAttributeAndReportsTheEdit() {
        AttributeEditor editor = new AttributeEditor(false);
        List<AttributeEditorEvent> events = new ArrayList<AttributeEditorEvent>();
        editor.addAttributeEditorListener(events::add);
        editor.setDocument(view.getDocument());
        editor.setElement(chapter);

        editor.getNameTextField().setText("ref");
        valueField(editor).setText("b");
        // The set button is found by its action command, not by its label.
        button(editor, "set").doClick();

        assertEquals("b", chapter.getAttribute(REF));
        assertEquals(1, events.size());
        AttributeEditorEvent event = events.get(0);
        assertEquals(AttributeEditorEvent.Type.CHANGED, event.type);
        assertSame(REF, event.attributeName);
        // ref had no value before, so the event's old value is null.
        assertNull(event.attributeOldValue);
        assertTrue(event.usingForm);
    }

    @Test
    void idrefValuesAreChosenAmongTheIdsOfTheDocument() {
        // ref is an IDREF attribute of chapter.
        assertTrue(SetAttribute.canSet(chapter, REF,
                                       DocumentTypeUtil.getAttributeDataType(chapter, REF)));
        assertFalse(SetAttribute.canSet(chapter, ID,
                                        DocumentTypeUtil.getAttributeDataType(chapter, ID)));

        // book's "b" is the only ID in the document; its description joins the element name with
        // the text of its descendants.
        SetAttribute.ListItem[] items = IDChoicesFactory.collectItems(view.getDocument());
        assertEquals(1, items.length);
        assertEquals("b", items[0].value);
        assertEquals("book: T C P", items[0].description);
    }

    @Test
    void aDateTimeIsWrittenBackAsItWasRead() throws Exception {
        // A negative year must come back unchanged.
        assertEquals("-0044-03-15T12:30:00Z", roundTrip("-0044-03-15T12:30:00Z"));

        // 02:30 does not exist in Paris on that day, but the value names no such zone.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for the whole JVM, so it is restored in finally whatever the
        // assertion does.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals("2024-03-31T02:30:00Z", roundTrip("2024-03-31T02:30:00Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String roundTrip(String dateTime) throws Exception {
        // getCalendar fills these three ints and formatCalendar reads them back to rebuild the
        // zone part.
        int[] tzInfo = new int[3];
        Calendar calendar = SelectDateTimeDialog.getCalendar(
            DateTimeValue.parseDateTime(dateTime), tzInfo);
        return SelectDateTimeDialog.formatCalendar(calendar, true, true, tzInfo);
    }

    private static JTextField valueField(Container editor) {
        List<JTextField> fields = new ArrayList<JTextField>();
        collect(editor, JTextField.class, fields);
        // The name field comes first, then the value field.
        return fields.get(1);
    }

    /**
     * Fails with the command name when no button carries it.
     */
    private static AbstractButton button(Container editor, String command) {
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        collect(editor, AbstractButton.class, buttons);
        for (AbstractButton button : buttons) {
            if (command.equals(button.getActionCommand())) {
                return button;
            }
        }
        throw new AssertionError(command);
    }

    /**
     * Depth-first, each component before its children, so results keep the order of the component
     * tree.
     */
    private static <T> void collect(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }
}
