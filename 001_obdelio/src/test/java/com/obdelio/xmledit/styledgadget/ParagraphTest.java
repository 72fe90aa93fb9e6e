package com.obdelio.xmledit.styledgadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styled.Style;

import org.junit.jupiter.api.Test;

class ParagraphTest
{
    @Test
    void textIsSplitIntoFragmentsWhichFitAndMergedBack()
    {
        Style style = new Style();
        Paragraph paragraph = new Paragraph(style);
        ParagraphText text = new ParagraphText(style,
            "one two three four five six seven eight nine ten eleven twelve");
        paragraph.addChild(text);

        paragraph.layout(80, -1, true);

        GadgetListImpl fragments = new GadgetListImpl();
        paragraph.getParagraphTexts(text.getTextAccess(), fragments);
        assertTrue(fragments.size > 2);
        assertSame(text, paragraph.getFirstParagraphText(text.getTextAccess()));
        int offset = 0;
        int y = -1;
        for (int i = 0; i < fragments.size; ++i) {
            ParagraphText fragment = (ParagraphText) fragments.list[i];
            // Consecutive ranges, one line each, within the width.
            assertEquals(offset, fragment.getRangeOffset());
            offset += fragment.getRangeLength();
            assertTrue(fragment.y > y);
            y = fragment.y;
            assertTrue(fragment.x + fragment.width <= 80);
        }
        assertEquals(text.getTextAccess().getTextLength(), offset);

        paragraph.layout(-1, -1, true);
        assertEquals(1, paragraph.getChildCount());
        assertEquals(offset, text.getRangeLength());
    }
}
