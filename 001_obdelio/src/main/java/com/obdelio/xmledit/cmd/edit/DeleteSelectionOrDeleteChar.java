package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandChoice;
import com.obdelio.xmledit.control.CommandEntry;

/**
 * Delete the selection if it exists otherwise delete the character under the cursor.
 *
 * <p>Command name: <tt>"deleteSelectionOrDeleteChar"</tt>, composed of
 * command {@linkplain Delete} (<tt>"delete"</tt>), command {@linkplain DeleteEmptyText}
 * (<tt>"deleteEmptyText"</tt>)
 * and {@linkplain DeleteChar} (<tt>"deleteChar"</tt>).</p>
 */
public final class DeleteSelectionOrDeleteChar extends CommandChoice {
    public DeleteSelectionOrDeleteChar() {
        // Entries are tried in this order. Delete gets no option, so it only handles an existing
        // selection. deleteEmptyText and deleteChar then receive "%0" as their parameter.
        super(new CommandEntry[]{
            new CommandEntry(new Delete(),null,null),
            new CommandEntry("deleteEmptyText", "%0", null),
            new CommandEntry("deleteChar", "%0", null)
            }, false, true);
    }
}
