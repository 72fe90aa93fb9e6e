/*
 * Maps the three replace operations to and from their symbols "*=", "=" and "X", returning null
 * from fromString for anything else. Labels come from Msg, and PUT and REMOVE reuse the EditOp
 * keys, so both enums show the same text for those two.
 */
package com.obdelio.xmledit.cmd.xsearch;

enum ReplaceOp {
    REPLACE,
    PUT,
    REMOVE;

    public static ReplaceOp fromString(String s) {
        if ("*=".equals(s)) {
            return REPLACE;
        } else if ("=".equals(s)) {
            return PUT;
        } else if ("X".equals(s)) {
            return REMOVE;
        }
        return null;
    }

    @Override
    public String toString() {
        switch (this) {
        case REPLACE:
            return "*=";
        case PUT:
            return "=";
        case REMOVE:
            return "X";
        }
        return "???";
    }

    public String toLabel() {
        switch (this) {
        case REPLACE:
            return Msg.msg("RO.replace");
        case PUT:
            return Msg.msg("EO.put");
        case REMOVE:
            return Msg.msg("EO.remove");
        }
        return "???";
    }
}
