/*
 * Reuses Fail's behavior unchanged, only passing true to its constructor.
 */
package com.obdelio.xmleditsrv.cmd;

import com.obdelio.xmleditapp.cmd.helper.Fail;

public final class Stop extends Fail
{
    public Stop()
    {
        super(true);
    }
}
