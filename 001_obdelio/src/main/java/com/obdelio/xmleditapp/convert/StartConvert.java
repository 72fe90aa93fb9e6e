/*
 * Entry point that passes the command-line arguments to Start, naming Convert as the application
 * class.
 */
package com.obdelio.xmleditapp.convert;

import com.obdelio.xmleditapp.base.Start;

public final class StartConvert extends Start
{
    public static void main(String[] args)
    {
        Start start = new StartConvert();

        start.start(true, "com.obdelio.xmleditapp.convert.Convert", args);
    }
}
