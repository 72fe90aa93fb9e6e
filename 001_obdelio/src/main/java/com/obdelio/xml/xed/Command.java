package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

/**
 * A command written in Java. A script declares it with
 * <code>command name = "class.Name";</code> and calls it like its own commands,
 * <code>name(arg, ...);</code>. The class needs a public constructor without arguments.
 */
public abstract class Command
{
    /**
     * Runs the command. args holds the values (Variants) of the arguments of the call, context
     * is the node the call is run on, ctx the expression context of the script.
     */
    public abstract void executeCommand(Object[] args, XNode context, ExprContext ctx,
                                        Script script, Console console)
        throws Exception;
}
