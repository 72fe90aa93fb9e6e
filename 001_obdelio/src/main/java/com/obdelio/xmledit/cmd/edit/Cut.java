package com.obdelio.xmledit.cmd.edit;

/**
 * Cut command.
 *
 * <p>Command name: <tt>"cut"</tt>.</p>
 *
 * <p>Same as {@linkplain Delete} except that the deleted content is copied
 * to the XML clipboard. Supports the same options as {@linkplain Delete}.</p>
 */
public final class Cut extends Delete {
    public Cut() {
        // True makes every removal go through a cut call and store the returned data in the XML
        // clipboard.
        super(true);
    }
}
