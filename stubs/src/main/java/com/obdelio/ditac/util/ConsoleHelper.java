/*
 * Stand-in for the DITA converter's ConsoleHelper (the maker's DITA library is not on Maven
 * Central): reports messages to a console, filtered by verbosity, like domutil's ConsoleHelper.
 */
package com.obdelio.ditac.util;

import com.obdelio.util.Console;

public class ConsoleHelper extends com.obdelio.domutil.ConsoleHelper
{
    public ConsoleHelper(Console console)
    {
        super(console);
    }
}
