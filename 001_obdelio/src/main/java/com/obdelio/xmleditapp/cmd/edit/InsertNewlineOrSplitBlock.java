/*
 * Bundles two commands into one CommandChoice: InsertControlChar with the parameter "\n", and
 * SplitBlock with no parameter.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xmledit.cmd.CommandChoice;
import com.obdelio.xmledit.cmd.edit.InsertControlChar;
import com.obdelio.xmledit.control.CommandEntry;

public final class InsertNewlineOrSplitBlock extends CommandChoice {
    public InsertNewlineOrSplitBlock() {
        super(new CommandEntry[] {
                  new CommandEntry(new InsertControlChar(), "\n", null),
                  new CommandEntry(new SplitBlock(), null, null)},
            false,
            true);
    }
}
