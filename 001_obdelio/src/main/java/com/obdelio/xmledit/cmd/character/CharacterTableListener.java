/*
 * Callback that CharacterTable invokes after a single click picks a character.
 */
package com.obdelio.xmledit.cmd.character;

import java.util.EventListener;

public interface CharacterTableListener extends EventListener
{
    void characterSelected(CharacterTableEvent evt);
}
