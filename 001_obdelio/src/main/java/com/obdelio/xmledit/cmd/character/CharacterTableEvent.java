/*
 * Carries one pick from a CharacterTable: the raw mouse modifiers, the click point and the picked
 * character after the private use area map has been applied. All fields are final, so an event
 * never changes after it is created.
 */
package com.obdelio.xmledit.cmd.character;

import java.awt.Point;
import java.util.EventObject;

public class CharacterTableEvent extends EventObject
{
    public final int     modifiers;
    public final Point   point;
    public final char    character;

    public CharacterTableEvent(CharacterTable table, int modifiers,
                               Point point, char character)
    {
        super(table);
        this.modifiers = modifiers;
        this.point = point;
        this.character = character;
    }

    public CharacterTable getCharacterTable() {
        return (CharacterTable) source;
    }
}
