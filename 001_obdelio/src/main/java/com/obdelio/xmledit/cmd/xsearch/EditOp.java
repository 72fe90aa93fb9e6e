/*
 * Maps the two edit operations to and from their symbols, "=" for PUT and "X" for REMOVE, and
 * gives each a localized label through Msg; fromString returns null for any other text.
 */
package com.obdelio.xmledit.cmd.xsearch;

enum EditOp {
    PUT,
    REMOVE;

    public static EditOp fromString(String s) {
        if ("=".equals(s)) {
            return PUT;
        } else if ("X".equals(s)) {
            return REMOVE;
        }
        return null;
    }

    @Override
    public String toString() {
        switch (this) {
        case PUT:
            return "=";
        case REMOVE:
            return "X";
        }
        return "???";
    }

    public String toLabel() {
        switch (this) {
        case PUT:
            return Msg.msg("EO.put");
        case REMOVE:
            return Msg.msg("EO.remove");
        }
        return "???";
    }
}
