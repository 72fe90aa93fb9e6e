/*
 * Lays out a labeled item whose body is a division holding one paragraph with a 12 pixel top
 * margin, and checks that the start label's baseline lines up with the paragraph's first baseline
 * rather than with the item's top.
 */
package com.obdelio.xmledit.styledgadget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.xmledit.styled.Style;

import org.junit.jupiter.api.Test;

class LabeledItemTest
{
    @Test
    void markerIsOnTheFirstLineOfABlockItem()
    {
        Style spaced = new Style();
        spaced.marginTop = 12;
        Paragraph paragraph = new Paragraph(spaced);
        paragraph.addChild(new ParagraphText(spaced, "item text"));
        Division division = new Division(new Style());
        division.addChild(paragraph);
        TextLabel marker = new TextLabel(new Style(), "1.");
        LabeledItem item = new LabeledItem(new Style());
        item.setItem(division);
        item.setStartLabel(marker, 4);

        item.layout(300, -1, true);

        // paragraph.y is measured inside the division, so division.y is added to bring both sides
        // into the item's coordinates.
        assertEquals(division.y + paragraph.y + paragraph.getFirstBaseLine(),
                     marker.y + marker.getFirstBaseLine());
    }
}
