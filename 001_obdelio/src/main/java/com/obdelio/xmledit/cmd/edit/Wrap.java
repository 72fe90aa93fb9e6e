package com.obdelio.xmledit.cmd.edit;

/**
   Wraps the field of your choice around the current selection.
*/
public class Wrap extends Convert {
    public Wrap() {
        // All behavior comes from Convert, constructed here with true.
        super(true);
    }
}
