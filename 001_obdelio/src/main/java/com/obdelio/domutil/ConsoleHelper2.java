package com.obdelio.domutil;

import com.obdelio.util.Console;

/**
 * A {@link ConsoleHelper} which is itself a console, so that it can be passed where a console is
 * expected.
 */
public class ConsoleHelper2 extends ConsoleHelper implements Console {
    public ConsoleHelper2(Console console) {
        super(console);
    }
}
