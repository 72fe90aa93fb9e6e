/*
 * Constants shared with the client side; the one shown is the default list of contextual commands.
 */
package com.obdelio.xmleditsrv.server;

/**
 * DEFAULT_CONTEXTUAL_COMMANDS is a flat array read two at a time: an even index holds a command
 * name and the next index holds its parameter, where null means none. The length must stay even. A
 * name may appear more than once with different parameters, as "paste" does with before, toOrInto
 * and after variants.
 */
interface ClientSideConstants
{
    // Pairs of command name and command parameter.
    public final static String[] DEFAULT_CONTEXTUAL_COMMANDS = new String[] {
        "undo", null,
        "redo", null,
        "repeat", null,
        "cut", "[implicitElement]",
        "copy", "[implicitElement]",
        "paste", "before[implicitElement]",
        "paste", "toOrInto",
        "paste", "after[implicitElement]",
        "delete", "[implicitElement]",
        "replace", "[implicitElement]",
        "insert", "before[implicitElement]",
        "insert", "into",
        "insert", "after[implicitElement]",
        "convert", "[implicitElement]",
        "wrap", "[implicitElement]",
        "editAttributes", "[implicitElement]",
        "listRepeatable", null,
        "copyChars", "[separateParagraphs]",
        "split", null,
        "join", null,
        "insertNode", "commentBefore[implicitElement]",
        "insertNode", "commentInto",
        "insertNode", "commentAfter[implicitElement]",
        "commentOut", null,
        "commentOut", "uncomment[implicitNode]",
        "insertNode", "piBefore[implicitElement]",
        "insertNode", "piInto",
        "insertNode", "piAfter[implicitElement]",
        "editPITarget", "[implicitNode]",
        "remark", null,
        "remark", "delete",
        "remark", "deleteAll",
        "remark", "previous",
        "remark", "next",
        "declareNamespace", null,
        "setStyleSheet", null
    };
}
