/*
 * Loads a short book into a document view through TestViews, turns editing off and back on, and
 * checks that the view ends up with the same bindings, in the same order, as it had when first
 * editable.
 */
package com.obdelio.xmledit.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.Binding;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentViewTest
{
    @Test
    void editingBindingsComeBackWhenAViewIsMadeEditableAgain(@TempDir Path dir) throws Exception
    {
        DocumentView view = TestViews.load(dir, "<book id='b'><title>T</title>" +
            "<chapter><title>C</title></chapter></book>");
        Binding[] editing = view.getBindings();

        view.setEditable(false);
        view.setEditable(true);

        assertArrayEquals(editing, view.getBindings());
    }
}
